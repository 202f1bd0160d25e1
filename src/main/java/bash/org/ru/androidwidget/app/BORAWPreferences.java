/*
 * Builds the app's settings screen. It inflates the preferences XML, then adds runtime entries:
 * one screen per configured quote source, one screen per widget size that has placed widgets, and
 * under it one item per widget. It also attaches listeners that push new values into
 * application-wide static state and refresh each item's summary. A change listener returning true
 * lets the framework store the value, and false rejects it. Backup export runs in an AsyncTask and
 * offers the file through a share chooser. Import goes through a file-picker activity whose
 * result, in onActivityResult, starts an import AsyncTask.
 */
package bash.org.ru.androidwidget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.backup.BORAWFileDialog;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;
import bash.org.ru.androidwidget.widget.BORAWConfigureActivity;
import bash.org.ru.androidwidget.widget.BORAWWidget;
import bash.org.ru.androidwidget.widget.BORAWWidget4x2;
import bash.org.ru.androidwidget.widget.BORAWWidget4x3;
import bash.org.ru.androidwidget.widget.BORAWWidget4x4;
import bash.org.ru.androidwidget.widget.BORAWWidgetStyler;

import java.io.File;
import java.util.ArrayList;

public class BORAWPreferences extends PreferenceActivity {

	/**
	 * Tag for every Log call in this class; each call adds the current method name, taken from a
	 * fresh exception's first stack frame.
	 */
	private static final String LOG_TAG = "BORAWPreferences"; 
	
	/**
	 * Key of the category in the XML where addWidgetsSettings appends one screen per widget size;
	 * if it is missing, no widget entries are added.
	 */
	private static final String WIDGETS_PREFS_CAT = "widgets_prefs_cat";

	/**
	 * These three keys are not looked up in the XML; fillWidget assigns them with setKey to the
	 * per-size screens it builds.
	 */
	private static final String WIDGET_4x2_PREFS_CAT = "widget_4x2_prefs_cat";
	private static final String WIDGET_4x3_PREFS_CAT = "widget_4x3_prefs_cat";
	private static final String WIDGET_4x4_PREFS_CAT = "widget_4x4_prefs_cat";
	
	/**
	 * Category that receives one generated screen per source; addSourcesSettings skips the loop if
	 * it is absent.
	 */
	private static final String SOURCES_PREFS_CAT = "sources_prefs_cat";
	private static final String GLOBAL_STOPWORDS_LIST = "globalStopWordsList"; 
	
	private static final String CONFIRM_F5 = "reloadConfirmation";
	
	public static final String PREFFERED_NETWORK_TYPES = "prefNetType";

	
	public static final String HIDE_MAINWINDOW_CONTROLS_INTERVAL = "hide_mainwindow_controls_interval";
	public static final String QUOTES_SLIDE_SHOW_CAN_RELOAD = "quotes_slide_show_can_reload_quotes";
	public static final String QUOTES_SLIDE_SHOW_AUTOSTOP_IN_APP = "quotes_slide_show_autostop_in_app";
	/**
	 * Holds the widget rotation interval in seconds as text, edited through an EditTextPreference.
	 */
	public static final String UPDATE_WIDGETS_INTERVAL = "quotes_slide_show_interval";
	public static final String SEND_DEBUG_REPORT = "send_debug_report_now";
	public static final String SHOW_HELP_QUOTE = "ShowHelpQuote";
	
	/**
	 * ListPreference whose string value is a page count; the listener parses it and falls back to
	 * BORAWApplication.DEFAULT_CACHE_SIZE.
	 */
	public static final String CACHE_SIZE = "CacheSizePrefs";

	public static final String BACKUP_PREF = "BackupMainPreference";
	
	/**
	 * Only the style and transparency defaults are wired here; the style list gets entries from
	 * BORAWWidgetStyler, and the transparency list is created in code on newer systems.
	 */
	public static final String DEFAULT_WIDGETS_STYLE = "widgets_defaultprefs_style";
	public static final String DEFAULT_WIDGETS_TRANSPARENCY = "widgets_defaultprefs_transparency";
	public static final String DEFAULT_WIDGETS_HEADER_FONT_BOLD = "widgets_defaultprefs_headerfontbold";
	public static final String DEFAULT_WIDGETS_HEADER_FONT_SIZE = "widgets_defaultprefs_headerfontsize";
	public static final String DEFAULT_WIDGETS_QUOTE_FONT_SIZE = "widgets_defaultprefs_quotefontsize";
	public static final String DEFAULT_WIDGETS_QUOTE_FONT_BOLD = "widgets_defaultprefs_quotefontbold";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before every helper below, since they all find items by key in this inflated
		// tree. Several helpers dereference the result without a null check, so their keys must
		// exist in the XML.
		addPreferencesFromResource(R.xml.preferences);

		addF5Request();
		
		addGlobalStopWordsListSettings();
		addSourcesSettings();
		// Order matters here only so that the source and widget screens are appended to categories
		// the XML has already created.
		addWidgetsSettings();
		
		processNetworkSettings();
		processWidgetsQuotesRotationInterval();
		processHideButtonsIntervalPrefs();
		processDebugReportPrefs();
		
		// Besides the keys handled here, the preferences also store the value the framework
		// persists after each change listener returns true.
		setCashChangeListener();
		
		setBackupSettingsListener();

		setVolumeKeysOptionsListener();
		
		return;
	}
	
	/**
	 * Shows the current interval and a dialog message naming the minimum allowed interval. On
	 * change, it hands the parsed number to BORAWApplication and accepts the edit only if the
	 * application kept exactly that number.
	 */
	private void processWidgetsQuotesRotationInterval()
	{
		EditTextPreference textEditPref = getEditTextPreference(UPDATE_WIDGETS_INTERVAL);
		
		textEditPref.setSummary(getWidgetsQuotesRotationIntervalSummury(BORAWApplication.getWidgetsRotationIntervalSec()));
		textEditPref.setDialogMessage(getString(R.string.SlideShowSettingsUpdatesIntervalDlgMsg, BORAWApplication.MIN_WIDGET_UPDATE_INTERVAL_SECONDS));
		
		textEditPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean bOk = false;
				
				// Text that str2i cannot turn into a number yields its second argument, 0, which
				// the summary shows as "off".
				int iInterval = BORAWUtils.str2i((String)newValue, 0, "BORAWPreferences.WidgetsUpdatesInterval");
				
				BORAWApplication.setWidgetsRotationIntervalSec(iInterval);
				
				// the application may reject the requested interval
				int iNewInterval = BORAWApplication.getWidgetsRotationIntervalSec();
				// Returning false here keeps the old stored text and summary. Example: a request
				// of 3 is not stored, so 3 is compared with the old interval, the change is
				// dropped and the old summary stays.
				bOk = iInterval == iNewInterval;
				
				if (bOk)
				{
					preference.setSummary(getWidgetsQuotesRotationIntervalSummury(iNewInterval));
				}

				return bOk;
			} 
		});
	}
	
	/**
	 * Zero means rotation is off. Any other value becomes the units label, a space and the number;
	 * for example, 30 gives "<units> 30".
	 */
	private String getWidgetsQuotesRotationIntervalSummury(int iInterval)
	{
		return iInterval == 0 ? 
				getString(R.string.SlideShowSettingsUpdatesIntervalSummary_off)
			:
				getString(R.string.SlideShowSettingsUpdatesIntervalUnits) + " " + String.valueOf(iInterval);
	}
	
	/**
	 * Keeps the allowed network type in BORAWUtils in step with the list. The summary shows the
	 * stored type, not the raw list value.
	 */
	private void processNetworkSettings()
	{
		ListPreference networksTypesPref = (ListPreference)this.findPreference(PREFFERED_NETWORK_TYPES);
				
		int iPreferredType = BORAWUtils.getAllowedNetwork(); 
		networksTypesPref.setSummary(getNetworkTypeName(iPreferredType));
		
		networksTypesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				int iType = BORAWUtils.str2i((String)newValue, 0, "BORAWPreferences.processNetworkSettings"); 
				
				// The value is written through BORAWUtils and read back on the next line, so the
				// summary and roaming checkbox follow whatever BORAWUtils actually kept.
				BORAWUtils.setAllowedNetwork(iType);
				iType = BORAWUtils.getAllowedNetwork();
				
				preference.setSummary(getNetworkTypeName(iType));
				
				// roaming option makes no sense for Wi-Fi only
				CheckBoxPreference roamingCheckBox = (CheckBoxPreference)findPreference("dontWorkInRouming");
				// Disabled only when the stored type is Wi-Fi; mobile or "both" leave roaming
				// editable.
				roamingCheckBox.setEnabled(iType != BORAWUtils.NETWORK_WIFI);
				
				return true;
			}
		});
	}
	
	/**
	 * Maps a network type to its summary text. Any id other than the Wi-Fi and mobile constants
	 * falls to the "both" text.
	 */
	private String getNetworkTypeName(int id)
	{
		String str = "";
		
		switch (id)
		{
			case BORAWUtils.NETWORK_WIFI: str = getString(R.string.PreferencesCategoryNetwork_prefNetTypeSummary_wifi); break;
			case BORAWUtils.NETWORK_MOBILE: str = getString(R.string.PreferencesCategoryNetwork_prefNetTypeSummary_mobi); break;
			default: str = getString(R.string.PreferencesCategoryNetwork_prefNetTypeSummary_both); break;
		}
		
		return str;
	}
	
	/**
	 * Binds the reload-confirmation checkbox to BORAWMainWndActivity's flag and shows summary 1
	 * when confirmation is on, summary 0 when off. Nothing is attached if the XML has no such key.
	 */
	private void addF5Request()
	{
		CheckBoxPreference confirmF5 = (CheckBoxPreference)findPreference(CONFIRM_F5);

		if (confirmF5 != null)
		{
			boolean bShow = BORAWMainWndActivity.needConfirmReload();

			confirmF5.setSummary(bShow ? 
					R.string.f5_confirmation_message_settings_symm_1: 
					R.string.f5_confirmation_message_settings_symm_0
				);

			confirmF5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// A CheckBoxPreference always reports its new state as a Boolean, so this cast
					// holds.
					boolean bNeeded = (Boolean)newValue;
					BORAWMainWndActivity.setShowConfirmForF5(bNeeded);
					
					// Reads the flag back after setting it, so the summary shows the state
					// BORAWMainWndActivity actually holds.
					preference.setSummary(BORAWMainWndActivity.needConfirmReload() ? 
							R.string.f5_confirmation_message_settings_symm_1: 
							R.string.f5_confirmation_message_settings_symm_0
						);

					return true;
				}
			});
		}
		

		return;
	}
	
	/**
	 * Prefills the dialog with the in-memory global stop words. On change, it re-parses the text
	 * into BORAWSourcesManager.sStopWords and saves the parsed array through the quotes storage.
	 */
	private void addGlobalStopWordsListSettings()
	{
		EditTextPreference editStoWords = (EditTextPreference)findPreference(GLOBAL_STOPWORDS_LIST);

		if (editStoWords != null) 
		{
			editStoWords.setDialogMessage(getBaseContext().getString(R.string.SourcesPrefs_SourceStopWordsDlgMsg));
			editStoWords.setText(BORAWSourcesManager.sStopWords.getAsString());

			editStoWords.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Parsing comes first, so storage receives the parsed array rather than the
					// raw text.
					BORAWSourcesManager.sStopWords.initStopWordsFromString((String)newValue);
					BORAWApplication.quotesStorage().saveStopWords(BORAWSourcesManager.sStopWords.mStopWordsArray);

					return true;
				} 
			});
		}
	}

	/**
	 * For each source in the manager's list, appends a screen to the sources category. The
	 * favorites source gets the screen built by createFavsOptions; every other source builds its
	 * own. Clicking the sources screen then opens an informational dialog.
	 */
	private void addSourcesSettings()
	{
		PreferenceCategory sourcesCat = (PreferenceCategory)findPreference(SOURCES_PREFS_CAT);

		if (sourcesCat != null)
		{
			BORAWSourcesManager srcMgr = BORAWApplication.getSourceConfigurator();
			ArrayList<BORAWSourceDescription> sourcesList = srcMgr.mSources;

			int iSourcesCount = sourcesList.size();

			for (int i=0; i < iSourcesCount; ++i)
			{
				BORAWSourceDescription currentSource = sourcesList.get(i);

				PreferenceScreen currPrefs;
				
				// The source's id, not its object, decides whether it is the favorites source.
				if (srcMgr.isFavSource(srcMgr.getSourceId(currentSource)))
					currPrefs = createFavsOptions(currentSource.mStrVisibleTitle, currentSource.mStrUrl);
				else
					currPrefs = currentSource.getPreferenceScreen(this, getPreferenceManager());

				sourcesCat.addPreference(currPrefs);
			}
		}

		PreferenceScreen srcScr = (PreferenceScreen)findPreference("SourcesSettingsScreen");

		if (srcScr != null)
		{
			srcScr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					Log.d(LOG_TAG,new Exception().getStackTrace()[0].getMethodName());

					// The dialog has only an OK button with no action and cannot be dismissed with
					// Back; the title, button and message strings are rendered as HTML.
					new AlertDialog.Builder(BORAWPreferences.this).
					setTitle(Html.fromHtml(getString(R.string.SrcSettingsDlgTitle))).
					setPositiveButton(Html.fromHtml(getString(R.string.SrcSettingsDlgBtnOk)), null).
					setCancelable(false).
					setMessage(Html.fromHtml(getString(R.string.SrcSettingsDlgMessage))).
					show();

					return false;
				}
			});
		}
		
		return;
	}
	
	/**
	 * Builds the favorites screen with the given title and the given summary (the source URL at
	 * the call site). Inside is one checkbox for delete confirmation. The checkbox has no key, so
	 * the framework does not persist it; its state is read from and written to
	 * BORAWMainWndActivity.
	 */
	PreferenceScreen createFavsOptions(String title, String summury)
	{
		PreferenceScreen sourcePrefsScreen = getPreferenceManager().createPreferenceScreen(this);
		sourcePrefsScreen.setTitle(title);
		sourcePrefsScreen.setSummary(summury);
		
		CheckBoxPreference confirmDeleteFavCheckBox = new CheckBoxPreference(this);
		confirmDeleteFavCheckBox.setTitle(R.string.del_fav_confirm_Title);
		
		boolean bShow = BORAWMainWndActivity.needConfirmFavDelete();
		confirmDeleteFavCheckBox.setSummary(bShow ? 
				R.string.del_fav_confirm_Summary_1: 
				R.string.del_fav_confirm_Summary_0
			);
		// Checked state comes from the activity's flag rather than from stored preferences,
		// because this checkbox has no key.
		confirmDeleteFavCheckBox.setChecked(bShow);
		confirmDeleteFavCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean bShow = (Boolean)newValue;
				BORAWMainWndActivity.setShowConfirmForDeleteFav(bShow);
				
				preference.setSummary(BORAWMainWndActivity.needConfirmFavDelete() ? 
						R.string.del_fav_confirm_Summary_1: 
						R.string.del_fav_confirm_Summary_0
					);

				return true;
			}
		});
		
		sourcePrefsScreen.addPreference(confirmDeleteFavCheckBox);
		
		return sourcePrefsScreen;
	}

	/**
	 * Adds per-size widget screens, or a placeholder when no widgets of any size exist. Then it
	 * fills the default-style list and, on newer systems, adds a transparency list to the widget
	 * template screen.
	 */
	private void addWidgetsSettings()
	{
		PreferenceCategory widgetsCat = (PreferenceCategory)findPreference(WIDGETS_PREFS_CAT);

		PreferenceManager prefMgr = getPreferenceManager();

		int iWidgetsCount = 0;
		
		if (widgetsCat != null)
		{
			// Each call returns how many widgets of that size are placed; the sum decides whether
			// the placeholder is needed.
			iWidgetsCount += fillWidget(widgetsCat, new BORAWWidget4x2(), WIDGET_4x2_PREFS_CAT, R.string.widget_name_4x2 ,R.string.Widgets4x2_summary,
					new ComponentName(this,BORAWWidget4x2.class));

			iWidgetsCount += fillWidget(widgetsCat, new BORAWWidget4x3(), WIDGET_4x3_PREFS_CAT, R.string.widget_name_4x3, R.string.Widgets4x3_summary, 
					new ComponentName(this,BORAWWidget4x3.class));
			
			iWidgetsCount += fillWidget(widgetsCat, new BORAWWidget4x4(), WIDGET_4x4_PREFS_CAT, R.string.widget_name_4x4, R.string.Widgets4x4_summary, 
					new ComponentName(this,BORAWWidget4x4.class));

			// For example, with no 4x2, 4x3 or 4x4 widgets on the home screen, all three calls
			// return 0 and this "no widgets" entry is shown instead.
			if (iWidgetsCount == 0)
			{
				PreferenceScreen pscr = prefMgr.createPreferenceScreen(getBaseContext());
				pscr.setTitle(getBaseContext().getString(R.string.WidgetsPrefs_NoWidgetsTitle));
				pscr.setSummary(getBaseContext().getString(R.string.WidgetsPrefs_NoWidgetsSumm));
				widgetsCat.addPreference(pscr);
			}
		}
		
		// No null check: the XML must contain this key or the call below throws.
		ListPreference styleList = (ListPreference)findPreference(DEFAULT_WIDGETS_STYLE);
		styleList.setEntries(BORAWWidgetStyler.getStylesNamesForPrefferences());
		styleList.setEntryValues(BORAWWidgetStyler.getStylesValuesForPrefferences());

		if (BORAWUtils.OS.EqualsOrNewer_08)
		{
			PreferenceScreen templateScr = (PreferenceScreen)getPreferenceManager().findPreference("widgets_prefs_template");
		
			
			if (templateScr != null)
			{
				Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName());
				
				ListPreference transparencyList = new ListPreference(this);
				transparencyList.setTitle(R.string.widget_prefs_transparency_name);
				// This key makes the framework persist the chosen transparency under the same name
				// the widget defaults use.
				transparencyList.setKey(BORAWPreferences.DEFAULT_WIDGETS_TRANSPARENCY);
				// Entries and values come from the light style's visibility options, whatever the
				// default style is.
				transparencyList.setEntries(BORAWWidgetStyler.light.getVisibilityOptionsNames());
				transparencyList.setEntryValues(BORAWWidgetStyler.light.getVisibilityOptionsValues());
				templateScr.addPreference(transparencyList);
			}
		}


		return;
	}

	/**
	 * Returns the number of placed widgets for compName, or 0 when widget.anyCreated is false. It
	 * builds a screen keyed PREFS_CAT holding one item per widget id, and each item opens
	 * BORAWConfigureActivity for that id. The size screen is added to rootCat only when at least
	 * one id exists. Example: ids 5 and 9 give items "<name> #5" and "<name> #9", and the method
	 * returns 2.
	 */
	private int fillWidget(final PreferenceCategory rootCat, final BORAWWidget widget, final String PREFS_CAT, int titleStringId, int summaryStringId, ComponentName compName)
	{
		int count = 0;
		
		if (widget.anyCreated(this))
		{
			PreferenceManager prefMgr = getPreferenceManager();

			PreferenceScreen pscr = prefMgr.createPreferenceScreen(this);
			pscr.setKey(PREFS_CAT);
			pscr.setTitle(getString(titleStringId));
			pscr.setSummary(getString(summaryStringId));

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); 
			final int[] widgetsIds = appWidgetManager.getAppWidgetIds(compName);

			if (widgetsIds.length != 0)
			{
				for (int widgetId : widgetsIds)
				{
					// The loop variable is copied into a final local so the anonymous listener can
					// capture it.
					final int f_widgetId = widgetId;

					PreferenceScreen p = prefMgr.createPreferenceScreen(this);
					p.setTitle(getString(titleStringId) + " #" + widgetId);
					p.setSummary(getString(R.string.PrefsConfigWidgetSummary));
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(Preference preference)
						{
							Intent configureWidget = new Intent(BORAWPreferences.this, BORAWConfigureActivity.class);
							Bundle b = new Bundle();
							// The widget id travels under the platform's standard extra; the extra
							// flag is set to true on every launch from here.
							b.putInt( AppWidgetManager.EXTRA_APPWIDGET_ID, f_widgetId );
							b.putBoolean("BORAWConfigureActivity.creating", true);
							configureWidget.putExtras( b );
							
							startActivity(configureWidget);
							
							// Returning true marks the click as handled.
							return true;
						} 
					}
					);
					
					pscr.addPreference(p);
				}

				rootCat.addPreference(pscr);
			}
			
			count = widgetsIds.length;
		}
		
		
		return count;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Static flag shared with BORAWQuotesManager; it is true from onStart until onStop.
		BORAWQuotesManager.sIsSettingsShown = true;

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		BORAWQuotesManager.sIsSettingsShown = false;
		// Reschedules the next automatic slide after the screen stops being visible.
		BORAWApplication.scheduleNextQuoteAutoSlide();
	}

	/**
	 * Shows the delay before the main window hides its controls, reading 0 as "off". The listener
	 * only refreshes the summary and always returns true, so storing the value is left to the
	 * framework.
	 */
	private void processHideButtonsIntervalPrefs()
	{
		EditTextPreference intervalPrefs = getEditTextPreference(HIDE_MAINWINDOW_CONTROLS_INTERVAL);
		
		if (intervalPrefs != null)
		{
			intervalPrefs.setDialogMessage(Html.fromHtml(getString(R.string.HideButtonsIntervalDlgMsg)));
			
			int interval = BORAWMainWndActivity.getDelayBeforeHideControls();
			intervalPrefs.setSummary(interval == 0 ? 
					getString(R.string.HideButtonsIntervalSummary_off)
				:
					getString(R.string.HideButtonsIntervalSummary_on, interval));
			
			intervalPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					boolean bApply = true;
					
					int iInterval = BORAWUtils.str2i((String)newValue, 0, "BORAWPreferences.processHideButtonsIntervalPrefs");
					
					// For example, "0" shows the off summary, while "15" formats 15 into the on
					// summary.
					preference.setSummary(iInterval == 0 ? 
							preference.getContext().getString(R.string.HideButtonsIntervalSummary_off)
						:
							preference.getContext().getString(R.string.HideButtonsIntervalSummary_on, iInterval));
					
					return bApply;
				} 
			});
		}
	}
	
	/**
	 * Creates a new, unattached EditTextPreference for any context and applies
	 * BORAWUtils.switchInputTypeToPhone to it.
	 */
	public static EditTextPreference getEditTextPreference(Context context)
	{
		EditTextPreference res = new EditTextPreference(context);
		BORAWUtils.switchInputTypeToPhone(res);
		
		return res;
	}
	
	/**
	 * Looks up an existing item by key and applies the same input-type switch. The lookup result
	 * goes to BORAWUtils unchecked, so a missing key passes null.
	 */
	public EditTextPreference getEditTextPreference(String key)
	{
		EditTextPreference res = (EditTextPreference)findPreference(key);
		BORAWUtils.switchInputTypeToPhone(res);
		
		return res;
	}
	
	/**
	 * Clicking asks for confirmation. OK sends a report through BORAWApplication.sendSilentReport
	 * with a null argument, and Cancel does nothing.
	 */
	void processDebugReportPrefs()
	{
		Preference sendReport = findPreference(SEND_DEBUG_REPORT);
	
		sendReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(preference.getContext());
				
				adb.setTitle(R.string.DebugReportSettings_confirm_title).
				setPositiveButton(R.string.DebugReportSettings_confirm_btn_ok, new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							BORAWApplication.sendSilentReport(null);
						}}).
				setNegativeButton(R.string.DebugReportSettings_confirm_btn_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{}
					}).
				setCancelable(true).
				setMessage(Html.fromHtml(getString(R.string.DebugReportSettings_confirm_message))).
				show();
				
				return true;
			} 
		});
	}
	
	/**
	 * The page count is formatted into the summary string; for example, 50 yields that string with
	 * 50 in place.
	 */
	String getCacheSizeSummary(int iPages)
	{
		return getString(R.string.CacheSettingsPrefsItemSummary, iPages);
	}
	
	void setCashChangeListener()
	{
		// No null check: the XML must contain this list.
		ListPreference cacheSizeList = (ListPreference)findPreference(CACHE_SIZE);
		
		cacheSizeList.setSummary(getCacheSizeSummary(BORAWApplication.readCacheSizeInPages()));
		
		cacheSizeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Text that cannot be parsed falls back to BORAWApplication.DEFAULT_CACHE_SIZE for
				// the summary.
				int iPages = BORAWUtils.str2i((String)newValue, BORAWApplication.DEFAULT_CACHE_SIZE, "BORAWPreferences.setCashChangeListener.onPreferenceChange");
				
				preference.setSummary(getCacheSizeSummary(iPages));
				
				// Runs inside the change listener, before it returns true.
				BORAWQuotesManager.actualizeCacheCapacity();
				
				return true;
			}
		});
	}

	/**
	 * Request codes matched in onActivityResult; this class only starts the file dialog with
	 * REQUEST_LOAD, and the REQUEST_SAVE branch only logs.
	 */
	static int REQUEST_SAVE = 1;
	static int REQUEST_LOAD = 2;
	
	/**
	 * Opens a dialog with Import and Cancel, plus Export only when
	 * BORAWApplication.canExportBackup allows it. When export is not allowed, a note is added to
	 * the message instead.
	 */
	private void setBackupSettingsListener()
	{
		Preference backupPref = findPreference(BACKUP_PREF);
		
		backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(preference.getContext());
				dlg.setTitle(R.string.PreferencesCategoryBackup);
				
				String msg = getString(R.string.PreferencesCategoryBackupDlgMessage);
				
				if (BORAWApplication.canExportBackup())
				{
					dlg.setPositiveButton(R.string.PreferencesCategoryBackup_export, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Not cancelable, so the user waits for the task. Its maximum is
							// quotes plus favorites, and the task's onPreExecute shows it.
							ProgressDialog dlg = new ProgressDialog(BORAWPreferences.this);
							dlg.setTitle(getString(R.string.ExportBackupTitle));
							dlg.setMax(BORAWQuotesManager.getQuotesCount() + BORAWQuotesManager.getFavsCount());
							dlg.setCancelable(false);
							
							BORAWExportBackupTask task = new BORAWExportBackupTask(dlg);
							task.execute();
						}
					});
				}
				else
				{
					// The message is assembled as HTML and rendered once by Html.fromHtml when the
					// dialog text is set.
					msg += "<small><br><br>" + getString(R.string.PreferencesCategoryBackupDlgMessageNothingExport) + "</small>";
				}
				
				dlg.setNeutralButton(R.string.PreferencesCategoryBackup_import, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The file dialog starts in the backups folder, accepts only files (not
						// folders) with the .borawdb extension, and returns its choice to
						// onActivityResult under REQUEST_LOAD.
						Intent intent = new Intent(getBaseContext(), BORAWFileDialog.class);
						intent.putExtra("START_PATH", BORAWApplication.getBackupsPath());
		
						//can user select directories or not
						intent.putExtra("CAN_SELECT_DIR",false);

						//show only backup files
						intent.putExtra("FORMAT_FILTER",new String[]{ ".borawdb"});
		
						intent.putExtra("SELECTION_MODE", 1);
		
						startActivityForResult(intent, REQUEST_LOAD);
					}
				});
				
				// The final message is the base text, the optional no-export note, and a closing
				// line naming the backups path in small type.
				dlg.setMessage(Html.fromHtml(msg + "<small><br><br>" + getString(R.string.PreferencesCategoryBackupDlgMessageEnd, BORAWApplication.getBackupsPath()) + "</small>"));
				dlg.setNegativeButton(Html.fromHtml("<small>"+getString(R.string.Nav2QuoteDlgCancelBtnTxt)+"</small>"),
						new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).
				setCancelable(true);
				
				dlg.show();
				
				return true;
			}
		});
	}

	/**
	 * Consumes clicks on the help-quote item without doing anything.
	 */
	void setHelpTourClickListener()
	{
		Preference sendReport = findPreference(SHOW_HELP_QUOTE);
		
		sendReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				return true;
			} 
		});
	}
	
	/**
	 * Receives the result of BORAWFileDialog; on success the selected file path
	 * is taken from the result and, for REQUEST_LOAD, the backup is imported.
	 */
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		Log.d(LOG_TAG,new Exception().getStackTrace()[0].getMethodName());

		if (resultCode == Activity.RESULT_OK)
		{
			Log.d(LOG_TAG,new Exception().getStackTrace()[0].getMethodName() + " processing...");
			
			// The path is read for either request code but used only by the load branch. A result
			// other than RESULT_OK ignores the intent entirely.
			String filePath = data.getStringExtra("RESULT_PATH");

			if (requestCode == REQUEST_SAVE)
			{
				Log.d(LOG_TAG,new Exception().getStackTrace()[0].getMethodName() + " saving...");
			}
			else
			if (requestCode == REQUEST_LOAD)
			{
				Log.d(LOG_TAG,new Exception().getStackTrace()[0].getMethodName() + " loading...");
				
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setTitle(getString(R.string.ImportBackupTitle));
				// Uses the same maximum as export; the import task shows and later dismisses this
				// dialog.
				dlg.setMax(BORAWQuotesManager.getQuotesCount() + BORAWQuotesManager.getFavsCount());
				dlg.setCancelable(false);
				
				BORAWImportBackupTask task = new BORAWImportBackupTask(dlg);
				task.execute(filePath);
			}
		}
		
		return;
	}
	
	/**
	 * Runs the export off the UI thread. onPreExecute and onPostExecute run on the UI thread, so
	 * they can show and dismiss the progress dialog and start the share chooser.
	 */
	private class BORAWExportBackupTask extends AsyncTask<Void, Integer, String>
	{
		private ProgressDialog progressDialog = null;
		
		public BORAWExportBackupTask(ProgressDialog dlg)
		{
			progressDialog = dlg;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (progressDialog != null && !progressDialog.isShowing())
				progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{}

		@Override
		protected String doInBackground(Void... params)
		{
			// The result is the path of the written backup; null or empty means there is nothing
			// to share.
			return BORAWApplication.quotesStorage().exportBackup();
		}
		
		@Override
		protected void onPostExecute(String filePath)
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (filePath != null && !TextUtils.isEmpty(filePath))
			{
				// Generic send intent with any MIME type and the file URI as the stream extra.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("*/*");
				share.putExtra(Intent.EXTRA_SUBJECT, "BORAW backup");

				Uri  uri = Uri.fromFile(new File(filePath));
				share.putExtra(Intent.EXTRA_STREAM, uri);
				
				// If no activity can handle the send intent, or the chooser launch throws
				// ActivityNotFoundException, a long toast is shown instead.
				boolean bShowWarn = !BORAWUtils.isCallableIntent(share);
				
				if (!bShowWarn)
				{
					try
					{
						Intent sharerIntent = Intent.createChooser(share, getString(R.string.ShareBackupChooserTitle));
						
						if (sharerIntent != null)
							startActivity(sharerIntent);
					}
					catch (ActivityNotFoundException e)
					{
						bShowWarn = true;
					}
				}
				
				if (bShowWarn)
					BORAWUtils.showMessage(Toast.LENGTH_LONG, getString(R.string.HereIsNoAnySharerMsg));
			}
		}
	}
	
	/**
	 * Imports the backup file given as the single execute argument. The progress dialog follows
	 * the same show-and-dismiss pattern as export.
	 */
	private class BORAWImportBackupTask extends AsyncTask<String, Integer, Boolean>
	{
		private ProgressDialog progressDialog = null;
		
		public BORAWImportBackupTask(ProgressDialog dlg)
		{
			progressDialog = dlg;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (progressDialog != null && !progressDialog.isShowing())
				progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{}

		@Override
		protected Boolean doInBackground(String ... params)
		{
			// params[0] is the path from onActivityResult; the storage reports success as a
			// primitive boolean, so the boxed result is never null.
			boolean bOk = BORAWApplication.quotesStorage().importBackup(params[0]);
			
			return bOk;
		}
		
		@Override
		protected void onPostExecute(Boolean imported)
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			// The application is reset only after a successful import; on failure the dialog just
			// closes.
			if (imported)
				BORAWApplication.reset();
		}
	}
	
	/**
	 * Keeps the summaries of the two volume-key checkboxes in step with their new state. Either
	 * listener is skipped if its key is missing, and both return true so the framework stores the
	 * change.
	 */
	private void setVolumeKeysOptionsListener()
	{
		final CheckBoxPreference volumeKeysCheckBox = (CheckBoxPreference)findPreference("PrefsNavigation_useVolumeKey");
		final CheckBoxPreference byPageCheckBox = (CheckBoxPreference)findPreference("PrefsNavigation_useVolumeKeyForScrollByPage");

		if (byPageCheckBox != null)
		{
			byPageCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					byPageCheckBox.setSummary((Boolean)newValue ? 
							R.string.PrefsNavigation_useVolumeKey_ScrollByPageSummary 
						: 
							R.string.PrefsNavigation_useVolumeKey_ScrollByLineSummary);
					
					return true;
				}
			});
		}
		
		if (volumeKeysCheckBox != null)
		{
			volumeKeysCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					volumeKeysCheckBox.setSummary((Boolean)newValue ? R.string.PrefsNavigation_useVolumeKey_NavSummaryOn : R.string.PrefsNavigation_useVolumeKey_NavSummaryOff);
					
					return true;
				}
			});
		}
	}
}
