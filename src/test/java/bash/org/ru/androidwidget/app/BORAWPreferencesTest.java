/*
 * Robolectric tests that drive the settings activity without showing its dialogs. Each test resets
 * the served site and app state, opens BORAWPreferences, and feeds values through each
 * preference's change listener as a dialog would. It then checks summaries, the app's static
 * getters and, after a resume or restart, the main window or the stored source configuration.
 * Export, import, downloads and report sending run on real threads, so tests poll with await,
 * which keeps idling the main looper so that posted results land. The helpers all read mPrefs, so
 * openSettings must run before change, summary or click.
 */
package bash.org.ru.androidwidget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bash.org.ru.androidwidget.BORAWTestEnv;
import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.backup.BORAWFileDialog;
import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.acra.ReportField;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen, stop words and per-source settings, backup, the debug report. */
@RunWith(RobolectricTestRunner.class)
public class BORAWPreferencesTest {
	/**
	 * The first test asserts that every one of these keys is found on the screen, so a key renamed
	 * or dropped from the screen fails it.
	 */
	private static final String[] KEYS = { "prefNetType", "dontWorkInRouming", "quotes_slide_show_interval",
			"quotes_slide_show_can_reload_quotes", "quotes_slide_show_autostop_in_app", "hide_mainwindow_controls_interval",
			"CacheSizePrefs", "reloadConfirmation", "globalStopWordsList", "SourcesSettingsScreen", "sources_prefs_cat",
			"widgets_prefs_cat", "widgets_prefs_template", "widgets_defaultprefs_style", "widgets_defaultprefs_transparency",
			"widgets_defaultprefs_headerfontbold", "widgets_defaultprefs_quotefontbold", "send_debug_report_now",
			"ShowHelpQuote", "BackupMainPreference", "PrefsNavigation_useVolumeKey", "PrefsNavigation_useVolumeKeyForScroll",
			"PrefsNavigation_useVolumeKeyForScrollByPage", "dontCacheDuplicates", "wantShareQuoteId", "wantShareQuoteDate",
			"wantShareQuoteSource", "ScreenOrientPrefs", "PrefsQuoteHeaderFont", "PrefsQuoteBodyFont" };

	/**
	 * Reassigned by every openSettings call, so the helpers always act on the most recently opened
	 * screen.
	 */
	private BORAWPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		// The site must be up before the fresh app starts, because later main-window starts
		// download from it at once.
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
		// Fixes a known cache size of one page as the starting value; the first test changes it to
		// 10 and reads it back.
		BORAWApplication.saveStringSetting("CacheSizePrefs", "1");
	}

	private BORAWPreferences openSettings() {
		// setup() runs create, start and resume, so the preference hierarchy exists and
		// findPreference can see every key.
		return mPrefs = Robolectric.buildActivity(BORAWPreferences.class).setup().get();
	}

	/** What a preference's dialog or click does: ask the listener, keep the value if it agrees. */
	private boolean change(String key, Object value) {
		return change(mPrefs.findPreference(key), value);
	}

	/**
	 * A null listener counts as agreement. The value's type must match the preference: String for
	 * text and list preferences, Boolean for toggles. Any other preference kind falls to the
	 * TwoStatePreference cast and throws ClassCastException. The listener's answer is returned so
	 * a test can assert a veto, as with the slideshow interval of 3.
	 */
	private static boolean change(Preference p, Object value) {
		Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
		boolean ok = l == null || l.onPreferenceChange(p, value);
		if (ok && p instanceof EditTextPreference)
			((EditTextPreference) p).setText((String) value);
		else if (ok && p instanceof ListPreference)
			((ListPreference) p).setValue((String) value);
		else if (ok)
			((TwoStatePreference) p).setChecked((Boolean) value);
		return ok;
	}

	private String summary(String key) {
		// Throws NullPointerException if the key is absent or the preference has no summary.
		return mPrefs.findPreference(key).getSummary().toString();
	}

	private void click(String key) {
		Preference p = mPrefs.findPreference(key);
		// Fails the test unless the click listener reports the click as handled; a preference
		// without a click listener throws instead.
		assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
	}

	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs whatever the button's handler posted to the main thread before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	private static void await(Callable<Boolean> cond) throws Exception {
		// The deadline is ten seconds. Each round advances the main looper's clock by 100 ms and
		// gives background threads 20 ms of real time. If the deadline passes with the condition
		// still false, the final assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(cond.call());
	}

	private static ActivityController<BORAWMainWndActivity> startMainWindow() throws Exception {
		ActivityController<BORAWMainWndActivity> ctrl = Robolectric.buildActivity(BORAWMainWndActivity.class).setup();
		BORAWTestEnv.awaitDownloads(30000);
		// getNextStartedActivity removes each intent it returns, so this loop empties the main
		// window's queue of started activities.
		while (shadowOf(ctrl.get()).getNextStartedActivity() != null) // the About dialog of a first start
			;
		return ctrl;
	}

	@Test
	public void everyKeyIsThereSummariesFollowAndMainWindowTakesEffect() throws Exception {
		ActivityController<BORAWMainWndActivity> main = startMainWindow();
		// Paused while the settings change, so that resume at the end makes the main window pick
		// up the new values.
		main.pause();
		openSettings();
		for (String key : KEYS)
			assertNotNull(key, mPrefs.findPreference(key));
		// The transparency list must offer exactly 12 choices.
		assertEquals(12, ((ListPreference) mPrefs.findPreference("widgets_defaultprefs_transparency")).getEntries().length);

		// Value "1" selects Wi-Fi only, which disables the roaming toggle; "2" selects mobile,
		// which enables it again and makes getAllowedNetwork return 2.
		assertTrue(change("prefNetType", "1"));
		assertEquals(mPrefs.getString(R.string.PreferencesCategoryNetwork_prefNetTypeSummary_wifi), summary("prefNetType"));
		assertFalse(mPrefs.findPreference("dontWorkInRouming").isEnabled());
		assertTrue(change("prefNetType", "2"));
		assertEquals(mPrefs.getString(R.string.PreferencesCategoryNetwork_prefNetTypeSummary_mobi), summary("prefNetType"));
		assertTrue(mPrefs.findPreference("dontWorkInRouming").isEnabled());
		assertEquals(2, BORAWUtils.getAllowedNetwork());
		// Back to "0" so the network choice does not affect the rest of this test.
		change("prefNetType", "0");

		change("CacheSizePrefs", "10");
		// The summary is the format string filled with the new size, and readCacheSizeInPages
		// reads 10 back from storage.
		assertEquals(mPrefs.getString(R.string.CacheSettingsPrefsItemSummary, 10), summary("CacheSizePrefs"));
		assertEquals(10, BORAWApplication.readCacheSizeInPages());

		// Zero turns hiding off and shows the off summary; 7 shows the on summary with 7 and sets
		// the main window's delay to 7.
		change("hide_mainwindow_controls_interval", "0");
		assertEquals(mPrefs.getString(R.string.HideButtonsIntervalSummary_off), summary("hide_mainwindow_controls_interval"));
		change("hide_mainwindow_controls_interval", "7");
		assertEquals(mPrefs.getString(R.string.HideButtonsIntervalSummary_on, 7), summary("hide_mainwindow_controls_interval"));
		assertEquals(7, BORAWMainWndActivity.getDelayBeforeHideControls());

		// Confirmation starts on, which shows the first summary; turning it off switches the
		// summary and makes needConfirmReload false.
		assertEquals(mPrefs.getString(R.string.f5_confirmation_message_settings_symm_1), summary("reloadConfirmation"));
		change("reloadConfirmation", false);
		assertEquals(mPrefs.getString(R.string.f5_confirmation_message_settings_symm_0), summary("reloadConfirmation"));
		assertFalse(BORAWMainWndActivity.needConfirmReload());

		change("PrefsNavigation_useVolumeKey", false);
		assertEquals(mPrefs.getString(R.string.PrefsNavigation_useVolumeKey_NavSummaryOff), summary("PrefsNavigation_useVolumeKey"));
		change("PrefsNavigation_useVolumeKeyForScrollByPage", true);
		assertEquals(mPrefs.getString(R.string.PrefsNavigation_useVolumeKey_ScrollByPageSummary),
				summary("PrefsNavigation_useVolumeKeyForScrollByPage"));

		// the slideshow interval: 0 or at least 5 seconds
		String on30 = mPrefs.getString(R.string.SlideShowSettingsUpdatesIntervalUnits) + " 30";
		assertTrue(change("quotes_slide_show_interval", "30"));
		assertEquals(on30, summary("quotes_slide_show_interval"));
		// Three seconds is vetoed as below the minimum of 5, so both the stored interval (30) and
		// the summary stay as they were.
		assertFalse(change("quotes_slide_show_interval", "3"));
		assertEquals(30, BORAWApplication.getWidgetsRotationIntervalSec());
		assertEquals(on30, summary("quotes_slide_show_interval"));
		// Zero is accepted and turns the slideshow off.
		assertTrue(change("quotes_slide_show_interval", "0"));
		assertEquals(0, BORAWApplication.getWidgetsRotationIntervalSec());
		assertEquals(mPrefs.getString(R.string.SlideShowSettingsUpdatesIntervalSummary_off), summary("quotes_slide_show_interval"));

		// back in the main window: orientation, body font, share options
		change("ScreenOrientPrefs", "1");
		change("PrefsQuoteBodyFont", "2");
		for (String key : new String[] { "wantShareQuoteId", "wantShareQuoteDate", "wantShareQuoteSource" })
			change(key, false);
		main.resume();
		// One second of looper time lets the main window apply the settings it re-reads on resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		BORAWMainWndActivity act = main.get();
		// Orientation value "1" maps to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		// Body font value "2" must give 22 sp; both sides are compared in pixels, with half a
		// pixel of tolerance.
		float px22 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, act.getResources().getDisplayMetrics());
		assertEquals(px22, ((TextView) act.getCurrentView().findViewById(R.id.BodyView)).getTextSize(), 0.5f);
		BORAWQuote q = BORAWApplication.getQuotesManager().getCurrentQuote();
		// With id, date and source all switched off, the shared text is only the body plus the via
		// suffix, with its HTML stripped.
		assertEquals(Html.fromHtml(q.mBody + act.getString(R.string.ViaSuffix)).toString(), act.getCurrentQuote4Sharing());
	}

	@Test
	public void stopWordsAndPerSourceSettingsSurviveRestart() throws Exception {
		openSettings();
		// the global list replaced by one word that a quote on /index/1 holds
		assertTrue(change("globalStopWordsList", "{тёща}\n"));
		// The main window's first download happens after the change, so the new list filters it.
		ActivityController<BORAWMainWndActivity> main = startMainWindow();
		boolean election = false;
		// No cached quote may hold the stop word, and at least one must hold the second word,
		// which only gets through because the replaced list no longer applies.
		for (int i = 0; i < BORAWQuotesManager.getCurrentSourceQuotesCount(); i++) {
			String body = BORAWApplication.getQuotesManager().getQuoteByNumber(i).mBody.toLowerCase();
			assertFalse(body, body.contains("тёща"));
			election |= body.contains("выборы");
		}
		assertTrue("the old list no longer applies", election);

		main.pause();
		openSettings();
		// The group key is the prefix plus the source id. Its three children map, in order, to
		// mIsCacheable, mUseGloballStopWords and mPaginatingCurrent, which the checks after the
		// restart trace.
		PreferenceGroup index = (PreferenceGroup) mPrefs.findPreference("BORAW_SOURCE_KEY_bor_index");
		assertEquals(3, index.getPreferenceCount());
		change(index.getPreference(0), false);
		change(index.getPreference(1), false);
		change(index.getPreference(2), "3");
		assertEquals("3", index.getPreference(2).getSummary().toString());
		// With caching off, the first child shows its off summary.
		assertEquals(mPrefs.getString(R.string.SourcesPrefs_SourceCacheble_val0), index.getPreference(0).getSummary().toString());

		PreferenceGroup sources = (PreferenceGroup) mPrefs.findPreference("sources_prefs_cat");
		// The last group under the sources category holds the favourites settings; its first
		// toggle controls delete confirmation.
		PreferenceGroup favs = (PreferenceGroup) sources.getPreference(sources.getPreferenceCount() - 1);
		assertTrue(change(favs.getPreference(0), false));
		assertFalse(BORAWMainWndActivity.needConfirmFavDelete());
		assertEquals(mPrefs.getString(R.string.del_fav_confirm_Summary_0), favs.getPreference(0).getSummary().toString());

		main.resume();
		// A full teardown followed by an app reset makes every value below come back from storage
		// rather than from memory.
		main.pause().stop().destroy();
		BORAWApplication.reset();
		// Source 0 is the index source whose group was edited above.
		BORAWSourceDescription src = BORAWApplication.getSourceConfigurator().mSources.get(0);
		assertEquals("http://www.bash.im/index", src.mStrUrl);
		assertFalse(src.mIsCacheable);
		assertFalse(src.mUseGloballStopWords);
		assertEquals(3, src.mPaginatingCurrent);
		assertEquals("{тёща}\n", BORAWSourcesManager.sStopWords.getAsString());
		openSettings();
		assertEquals("{тёща}\n", ((EditTextPreference) mPrefs.findPreference("globalStopWordsList")).getText());
	}

	@Test
	public void backupExportSharesAndImportRestores() throws Exception {
		// A mounted external storage state lets the export write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startMainWindow();
		final int total = BORAWQuotesManager.getCurrentSourceQuotesCount();
		assertTrue(total > 0);
		openSettings();
		ResolveInfo sharer = new ResolveInfo();
		sharer.activityInfo = new ActivityInfo();
		sharer.activityInfo.packageName = "some.sharer";
		sharer.activityInfo.name = "some.sharer.Send";
		// Registers an activity for ACTION_SEND with any type, so the export's share intent has
		// somewhere to resolve.
		shadowOf(mPrefs.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), sharer);
		final ShadowActivity shadowPrefs = shadowOf(mPrefs);

		click("BackupMainPreference");
		// The positive button exports.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Export runs off the main thread, so the test waits for the chooser to be started.
		await(() -> shadowPrefs.peekNextStartedActivity() != null);
		Intent chooser = shadowPrefs.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream URI's path is the backup file itself, so its name, size and folder can
		// be checked directly.
		File backup = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(backup.getName().endsWith(".borawdb"));
		assertTrue(backup.length() > 0);
		assertEquals(BORAWApplication.getBackupsPath(), backup.getParent());
		// A file in the backups folder that is not a backup; the file dialog below must leave it
		// out of its list.
		assertTrue(new File(backup.getParent(), "notes.txt").createNewFile());

		BORAWApplication.quotesStorage().clearQuotes();
		assertEquals(0, BORAWQuotesManager.getCurrentSourceQuotesCount());
		// the import itself leaves the database open on the copied file, before the app's reset
		assertTrue(BORAWApplication.quotesStorage().importBackup(backup.getPath()));
		assertEquals(total, BORAWQuotesManager.getCurrentSourceQuotesCount());
		// An empty store makes the next dialog hide its export button.
		BORAWApplication.quotesStorage().clearQuotes();

		click("BackupMainPreference");
		// nothing left to export: no export button
		assertEquals(View.GONE, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		// The neutral button starts the file picker for import.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		Intent pick = shadowPrefs.getNextStartedActivity();
		assertEquals(BORAWFileDialog.class.getName(), pick.getComponent().getClassName());
		BORAWFileDialog dlg = Robolectric.buildActivity(BORAWFileDialog.class, pick).setup().get();
		ListView list = dlg.getListView();
		// Only the parent entry and the backup are listed; notes.txt is filtered out.
		assertEquals(2, list.getCount());
		assertEquals("../", list.getItemAtPosition(0));
		assertEquals(backup.getName(), list.getItemAtPosition(1));
		// Picking the backup finishes the dialog with RESULT_OK and the file's absolute path.
		shadowOf(list).performItemClick(1);
		assertTrue(dlg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		Intent result = shadowOf(dlg).getResultIntent();
		assertEquals(backup.getAbsolutePath(), result.getStringExtra(BORAWFileDialog.RESULT_PATH));

		// Hands the picker's result to the settings activity as its activity result; the import
		// runs in the background, so the test polls until the count is restored.
		shadowPrefs.receiveResult(pick, Activity.RESULT_OK, result);
		await(() -> BORAWQuotesManager.getCurrentSourceQuotesCount() == total);
	}

	@Test
	public void debugReportReachesAcra() throws Exception {
		openSettings();
		click("send_debug_report_now");
		// The positive button sends the report; sending is asynchronous, so the test waits until a
		// report has been captured.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		await(() -> !BORAWTestEnv.sReports.isEmpty());
		// The report must be marked as silent.
		assertEquals("true", BORAWTestEnv.sReports.get(0).getProperty(ReportField.IS_SILENT));
	}
}
