/*
 * Drives the 4x2 widget provider, its configure activity, the settings screen and the style scan
 * through Robolectric's shadow AppWidgetManager and main looper. A test either binds an id and
 * opens the configure screen for it, or creates the widget outright. It then reads the drawn views
 * with getViewFor, and reads the quote body through the list the widget's service fills. The
 * provider and the slideshow post their work to the main looper, so tests advance it with idle and
 * wait for downloads with a timeout. BORAWWidgetStyler keeps styles and cached widget descriptions
 * in static fields, so cached descriptions are cleared in setUp and again wherever settings must
 * be read as a new process would.
 */
package bash.org.ru.androidwidget.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static bash.org.ru.androidwidget.BORAWTestEnv.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.XmlResourceParser;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bash.org.ru.androidwidget.BORAWTestEnv;
import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.app.BORAWMainWndActivity;
import bash.org.ru.androidwidget.app.BORAWPreferences;
import bash.org.ru.androidwidget.app.BORAWThemesManager;
import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;

/** The widgets, their configure screen, slideshow, settings and style packages. */
@RunWith(RobolectricTestRunner.class)
public class BORAWWidgetTest {
	/**
	 * Opaque silver as an ARGB int, matched against the colour picker's swatch tags.
	 */
	static final int SILVER = 0xFFC0C0C0;
	Context ctx;
	ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
		// descriptions cached by an earlier test read that test's preferences
		BORAWWidgetStyler.mWidgets.clear();
		// One cached page keeps every download small.
		BORAWApplication.saveStringSetting("CacheSizePrefs", "1");
		ctx = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
	}

	static void idle(int sec) {
		// Runs the main-looper tasks due within the given seconds of virtual time; this is what
		// drives the slideshow's timed steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec));
	}

	/** The launcher binds a new 4x2 widget id (its configure screen comes next). */
	int bindNew(int id) {
		// Only records the id with this provider info; the test opens the configure screen for it
		// itself.
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(ctx, BORAWWidget4x2.class);
		info.minWidth = 250;
		info.minHeight = 110;
		widgets.addBoundWidget(id, info);
		return id;
	}

	static ActivityController<BORAWConfigureActivity> configure(int id, boolean edit) {
		// EDIT_EXISTENT_WIDGET false stands for a newly placed widget, true for the settings
		// screen's edit of a placed one.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BORAWConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(BORAWConfigureActivity.EDIT_EXISTENT_WIDGET, edit);
		return Robolectric.buildActivity(BORAWConfigureActivity.class, i).setup();
	}

	static void click(Activity a, int block, int id) {
		// Both font blocks use the same child ids, so the block is found first and then the row
		// inside it.
		a.findViewById(block).findViewById(id).performClick();
	}

	static void pickNumber(int value) {
		// The number dialog is the latest one, opened by the size row clicked just before.
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(value);
		d.findViewById(R.id.numPickerOk).performClick();
	}

	static void pickColour(int colour) {
		// Each colour swatch is tagged with its colour int, so findViewWithTag finds it by value.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(colour).performClick();
	}

	static void selectStyle(BORAWConfigureActivity a, BORAWStyle style) {
		// mThemesByIds maps pager positions to style ids; moving the pager is how a style is
		// picked.
		for (int i = 0; i < a.mThemesByIds.length; i++)
			if (a.mThemesByIds[i].equals(style.getStyleId()))
				((ViewPager) a.findViewById(R.id.styles_view_flipper)).setCurrentItem(i);
	}

	/** The body row, as the home screen gets it: the widget's list through BORAWService's factory. */
	TextView bodyRow(int id) {
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id); // a fresh view binds the list to the service
		ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.QuoteListView);
		// The list holds exactly one row: the current quote's body.
		assertEquals(1, list.getAdapter().getCount());
		return (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.QuoteView);
	}

	float sp(int size) {
		// Converts sp to pixels with the test display's metrics, the unit TextView.getTextSize
		// reports.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, ctx.getResources().getDisplayMetrics());
	}

	static String plain(String html) {
		// Strips the markup so a body can be compared with the text a TextView shows.
		return Html.fromHtml(html).toString();
	}

	void assertShows(View w, int num) throws Exception {
		// num is 1-based as the widget shows it; the manager counts from 0.
		BORAWQuote q = BORAWApplication.getQuotesManager().getQuoteByNumber(num - 1);
		assertEquals(q.mID, text(w, R.id.LabelQuoteId));
		// For example, num 3 with 11 quotes stored reads "3 из 11".
		assertEquals(num + " из " + BORAWQuotesManager.getCurrentSourceQuotesCount(), text(w, R.id.LabelQuoteRate));
		assertEquals(q.mDate, text(w, R.id.LabelQuoteDate));
	}

	@Test
	public void configureOkSavesPickedSettingsAndDrawsWidget() throws Exception {
		BORAWApplication.getQuotesManager().reload();
		BORAWTestEnv.awaitDownloads(30000);
		// Index 2 becomes current, so the widget should show quote 3.
		BORAWApplication.getQuotesManager().goToQuoteNumber(2, true);
		// the provider info names the configure screen the home screen opens on placing
		XmlResourceParser x = ctx.getResources().getXml(R.xml.widget_4x2);
		// Advances the parser to the root element of the provider info XML.
		while (x.next() != XmlPullParser.START_TAG) {
		}
		assertEquals(BORAWConfigureActivity.class.getName(), x.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		int id = bindNew(7);
		BORAWConfigureActivity a = configure(id, false).get();
		ViewPager styles = (ViewPager) a.findViewById(R.id.styles_view_flipper);
		ViewPager backgrounds = (ViewPager) a.findViewById(R.id.style_options_flipper);
		assertEquals(BORAWWidgetStyler.mStyles.size(), styles.getAdapter().getCount());

		selectStyle(a, BORAWWidgetStyler.elegant);
		// The elegant style offers eight backgrounds; position 6 is the red one.
		assertEquals(8, backgrounds.getAdapter().getCount());
		backgrounds.setCurrentItem(6);   // «Красный»
		click(a, R.id.body_font_config, R.id.font_sz);
		pickNumber(22);
		TextView preview = bodyRow(id);   // the preview draws the widget being set up
		// The preview body begins with the preview text, filled with the app name and an empty
		// second value.
		assertTrue(preview.getText().toString().startsWith(plain(a.getString(R.string.WidgetPreviewBodyContent, a.getString(R.string.app_name), ""))));
		assertEquals(sp(22), preview.getTextSize(), 0.01);
		click(a, R.id.header_font_config, R.id.font_sz_title);
		pickNumber(11);
		// Setting the header size leaves the body size at 22.
		assertEquals("22", text(a.findViewById(R.id.body_font_config), R.id.font_sz));
		click(a, R.id.body_font_config, R.id.font_boldness);     // "Нет" -> bold
		click(a, R.id.header_font_config, R.id.font_boldness);   // "Да" -> plain
		click(a, R.id.body_font_config, R.id.font_color);
		pickColour(SILVER);
		assertEquals("#c0c0c0", text(a.findViewById(R.id.body_font_config), R.id.font_color));

		// OK saves the picked settings, returns RESULT_OK with the widget id and asks for a
		// redraw.
		a.findViewById(R.id.wgt_conf_btn_ok).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The redraw is posted to the main looper, so one second is idled before the view is read.
		idle(1);

		View w = widgets.getViewFor(id);
		assertShows(w, 3);
		// The background bitmap's top-left pixel gives the red background's colour.
		assertEquals(0xFF8E1B1B, ((BitmapDrawable) w.findViewById(R.id.BgrHolder).getBackground()).getBitmap().getPixel(0, 0));
		assertEquals(SILVER, ((TextView) w.findViewById(R.id.LabelQuoteId)).getCurrentTextColor());
		TextView body = bodyRow(id);
		assertEquals(plain(BORAWApplication.getQuotesManager().getCurrentQuote().mBody), body.getText().toString());
		assertEquals(SILVER, body.getCurrentTextColor());
		assertEquals(sp(22), body.getTextSize(), 0.01);

		// read back as a new process would: the shared style at its own colour, no cached description
		BORAWWidgetStyler.mWidgets.clear();
		// The shared style object is given another colour; reading the description must restore
		// silver from this widget's own settings.
		BORAWWidgetStyler.elegant.mFontColor = Color.WHITE;
		WidgetDescription d = BORAWWidgetStyler.getWgtDscr(id);
		assertSame(BORAWWidgetStyler.elegant, d.mStyle);
		// Background position 6 of the elegant style maps to widget_bg_elegant_6.
		assertEquals(R.drawable.widget_bg_elegant_6, d.mBackgroundDrawableId);
		assertEquals(22, d.mStyle.mBodyFontSz);
		assertEquals(11, d.mStyle.mHeaderFontSz);
		assertTrue(d.mStyle.mBodyFontBold);
		assertFalse(d.mStyle.mHeaderFontBold);
		assertEquals(SILVER, d.mStyle.mFontColor);
	}

	@Test
	public void cancelDeletesNewWidgetAndRestoresEditedOne() throws Exception {
		int fresh = bindNew(8);
		BORAWConfigureActivity a = configure(fresh, false).get();
		click(a, R.id.body_font_config, R.id.font_boldness);
		a.findViewById(R.id.wgt_conf_btn_cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Every per-widget key ends in "_" plus the id; none may remain for the cancelled new
		// widget.
		for (String key : BORAWApplication.preferencesReader().getAll().keySet())
			assertFalse(key, key.endsWith("_" + fresh));

		int id = bindNew(9);
		// OK with nothing changed stores the defaults, which give the light style.
		configure(id, false).get().findViewById(R.id.wgt_conf_btn_ok).performClick();
		WidgetDescription before = BORAWWidgetStyler.getWgtDscr(id);
		assertSame(BORAWWidgetStyler.light, before.mStyle);
		// The defaults are kept so they can be compared after the edit is cancelled.
		boolean bold = before.mStyle.mBodyFontBold;
		int colour = before.mStyle.mFontColor;
		int size = before.mStyle.mBodyFontSz;

		ActivityController<BORAWConfigureActivity> edit = configure(id, true);
		a = edit.get();
		click(a, R.id.body_font_config, R.id.font_boldness);
		click(a, R.id.body_font_config, R.id.font_sz);
		pickNumber(33);
		selectStyle(a, BORAWWidgetStyler.dark);
		// the picked style takes the font tab's edits, and they stay when the screen comes back
		assertEquals(33, BORAWConfigureActivity.mDscr.mStyle.mBodyFontSz);
		ViewPager backgrounds = (ViewPager) a.findViewById(R.id.style_options_flipper);
		backgrounds.setCurrentItem(3);
		// Pausing and resuming the activity must keep the chosen style, background position and
		// size.
		edit.pause().resume();
		assertSame(BORAWWidgetStyler.dark, BORAWConfigureActivity.mDscr.mStyle);
		assertEquals(3, backgrounds.getCurrentItem());
		assertEquals("33", text(a.findViewById(R.id.body_font_config), R.id.font_sz));
		click(a, R.id.body_font_config, R.id.font_color);
		pickColour(Color.RED);
		// Cancelling an edit puts back the settings stored before the edit began.
		a.findViewById(R.id.wgt_conf_btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		idle(1);

		WidgetDescription d = BORAWWidgetStyler.getWgtDscr(id);
		assertSame(BORAWWidgetStyler.light, d.mStyle);
		assertEquals(bold, d.mStyle.mBodyFontBold);
		assertEquals(size, d.mStyle.mBodyFontSz);
		assertEquals(colour, d.mStyle.mFontColor);
		// The stored style id is still light's.
		assertEquals(BORAWWidgetStyler.light.getStyleId(),
				BORAWApplication.preferencesReader().getString("PrefsWidget_Style_" + id, null));
		// redrawn in the light style (its own "open" button) and colour
		View w = widgets.getViewFor(id);
		assertNotNull(w.findViewById(R.id.BtnShowFull));
		assertEquals(colour, ((TextView) w.findViewById(R.id.LabelQuoteId)).getCurrentTextColor());
		assertEquals(sp(size), bodyRow(id).getTextSize(), 0.01);

		// the back key leaves as Cancel does
		a = configure(id, true).get();
		selectStyle(a, BORAWWidgetStyler.dark);
		// Back on an edit throws away the dark choice, just as Cancel does.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertSame(BORAWWidgetStyler.light, BORAWWidgetStyler.getWgtDscr(id).mStyle);
	}

	void send(String action) {
		// Sends a button action straight to the provider class, then runs the work it posted.
		ctx.sendBroadcast(new Intent(action).setClass(ctx, BORAWWidget4x2.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int progress(View w) {
		// VISIBLE while a download runs, GONE otherwise.
		return w.findViewById(R.id.WidgetProgress).getVisibility();
	}

	@Test
	public void widgetShowsQuoteMovesOnButtonsAndLoadsPastTheEnd() throws Exception {
		// the first widget on an empty store loads the source, showing progress meanwhile
		int id = widgets.createWidget(BORAWWidget4x2.class, R.layout.widget_multiline_light_sc);
		assertTrue(BORAWQuotesManager.isDownloading());
		assertEquals(View.VISIBLE, progress(widgets.getViewFor(id)));
		BORAWTestEnv.awaitDownloads(30000);
		View w = widgets.getViewFor(id);
		assertEquals(View.GONE, progress(w));
		assertShows(w, 1);
		assertEquals(plain(BORAWApplication.getQuotesManager().getCurrentQuote().mBody), bodyRow(id).getText().toString());

		send(BORAWWidget.MAKE_REQUEST_4_NEXT);
		w = widgets.getViewFor(id);
		assertShows(w, 2);
		assertEquals(plain(BORAWApplication.getQuotesManager().getCurrentQuote().mBody), bodyRow(id).getText().toString());
		send(BORAWWidget.MAKE_REQUEST_4_PREV);
		assertShows(widgets.getViewFor(id), 1);
		// Prev from the first quote wraps to the last.
		send(BORAWWidget.MAKE_REQUEST_4_PREV);
		int total = BORAWQuotesManager.getCurrentSourceQuotesCount();
		assertShows(widgets.getViewFor(id), total);

		// the middle button opens the main window
		widgets.getViewFor(id).findViewById(R.id.BtnShowFull).performClick();
		// The button's intent starts the main window, and the application shadow records it.
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BORAWMainWndActivity.class.getName(), main.getComponent().getClassName());

		// next past the last quote loads the source again (two pages now, so more quotes)
		BORAWApplication.saveStringSetting("CacheSizePrefs", "2");
		send(BORAWWidget.MAKE_REQUEST_4_NEXT);
		BORAWTestEnv.awaitDownloads(30000);
		assertTrue(BORAWQuotesManager.getCurrentSourceQuotesCount() > total);
		assertEquals(View.GONE, progress(widgets.getViewFor(id)));
		// After the reload the widget shows quote 1 of the larger set.
		assertShows(widgets.getViewFor(id), 1);
	}

	@Test
	public void slideshowAdvancesStopsAndPausesWhileTheAppIsShown() throws Exception {
		int id = widgets.createWidget(BORAWWidget4x2.class, R.layout.widget_multiline_light_sc);
		BORAWTestEnv.awaitDownloads(30000);
		int total = BORAWQuotesManager.getCurrentSourceQuotesCount();
		// Ten seconds pass with no change, because the rotation interval starts at 0.
		idle(10);
		assertShows(widgets.getViewFor(id), 1);   // off by default

		// With a 5 s interval: no change at 4 s, the next quote at 5 s, and the one after at 10 s.
		BORAWApplication.setWidgetsRotationIntervalSec(5);
		idle(4);
		assertShows(widgets.getViewFor(id), 1);
		idle(1);
		assertShows(widgets.getViewFor(id), 2);
		idle(5);
		assertShows(widgets.getViewFor(id), 3);

		// paused while the main window is shown, going on when it closes
		ActivityController<BORAWMainWndActivity> main = Robolectric.buildActivity(BORAWMainWndActivity.class).setup();
		idle(10);
		assertShows(widgets.getViewFor(id), 3);
		main.pause().stop();
		idle(5);
		assertShows(widgets.getViewFor(id), 4);
		// unless the setting lets it run in the app too
		BORAWApplication.saveBoolSetting("quotes_slide_show_autostop_in_app", false);
		main.start().resume();   // showing the quote again restarts the interval
		idle(6);
		// For example, with 11 quotes, 1 + 4 % 11 = 5; with 4 quotes, 1 + 0 wraps back to 1.
		assertShows(widgets.getViewFor(id), 1 + 4 % total);   // the fifth, or the first again
		main.pause().stop().destroy();

		// 0 stops it
		BORAWApplication.setWidgetsRotationIntervalSec(0);
		// The last quote is made current and stays shown while the interval is 0.
		BORAWApplication.getQuotesManager().goToQuoteNumber(total - 1, false);
		idle(20);
		assertShows(widgets.getViewFor(id), total);

		// at the end it wraps, or reloads the source when so set
		BORAWApplication.setWidgetsRotationIntervalSec(5);
		// From the last quote the next step wraps to the first without a download, so the count is
		// unchanged.
		idle(5);
		assertShows(widgets.getViewFor(id), 1);
		assertEquals(total, BORAWQuotesManager.getCurrentSourceQuotesCount());
		BORAWApplication.saveBoolSetting("quotes_slide_show_can_reload_quotes", true);
		BORAWApplication.saveStringSetting("CacheSizePrefs", "2");   // a reload then brings more quotes
		// Back to the last quote; with reloads allowed, the next step downloads the source instead
		// of wrapping.
		BORAWApplication.getQuotesManager().goToQuoteNumber(total - 1, false);
		idle(5);
		BORAWTestEnv.awaitDownloads(30000);
		// Stopping the slideshow before the checks keeps further steps from moving past quote 1.
		BORAWApplication.setWidgetsRotationIntervalSec(0);
		assertTrue(BORAWQuotesManager.getCurrentSourceQuotesCount() > total);
		assertShows(widgets.getViewFor(id), 1);
	}

	@Test
	public void settingsListPlacedWidgetsAndRemovingOneDropsItsSettings() throws Exception {
		int id = widgets.createWidget(BORAWWidget4x2.class, R.layout.widget_multiline_light_sc);
		BORAWTestEnv.awaitDownloads(30000);
		// The setters store this widget's settings, which the settings screen then lists.
		WidgetDescription d = BORAWWidgetStyler.getWgtDscr(id);
		d.setTheme(BORAWWidgetStyler.dark.getStyleId());
		d.setSelectedThemeOption(2);
		d.setBodyFontSize(20);
		d.setHeaderFontSize(10);
		d.setBodyFontIsBold(false);
		d.setHeaderFontIsBold(false);
		d.setFontColor(Color.RED);

		ActivityController<BORAWPreferences> settings = Robolectric.buildActivity(BORAWPreferences.class).setup();
		// Only categories for sizes that are placed appear; no 4x3 widget exists.
		assertNull(settings.get().findPreference("widget_4x3_prefs_cat"));
		PreferenceScreen placed = (PreferenceScreen) settings.get().findPreference("widget_4x2_prefs_cat");
		assertEquals(1, placed.getPreferenceCount());
		Preference entry = placed.getPreference(0);
		assertTrue(entry.getTitle().toString().endsWith("#" + id));
		// Clicking the entry opens the configure screen for that id in edit mode.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		Intent conf = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(BORAWConfigureActivity.class.getName(), conf.getComponent().getClassName());
		assertEquals(id, conf.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(conf.getBooleanExtra(BORAWConfigureActivity.EDIT_EXISTENT_WIDGET, false));
		settings.pause().stop().destroy();

		// the home screen removes it: the provider hears APPWIDGET_DELETED
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(ctx, BORAWWidget4x2.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The deleted broadcast is handled on the main looper; afterwards no key ending in "_"
		// plus the id remains.
		shadowOf(Looper.getMainLooper()).idle();
		for (String key : BORAWApplication.preferencesReader().getAll().keySet())
			assertFalse(key, key.endsWith("_" + id));
	}

	@Test
	public void defaultStyleBackgroundAndBoldApplyToANewWidget() throws Exception {
		// Default style dark, background position 4 and both fonts not bold, stored as the
		// defaults screen stores them.
		BORAWApplication.saveStringSetting("widgets_defaultprefs_style", BORAWWidgetStyler.dark.getStyleId());
		BORAWApplication.saveStringSetting("widgets_defaultprefs_transparency", "4");
		BORAWApplication.saveBoolSetting("widgets_defaultprefs_headerfontbold", false);
		BORAWApplication.saveBoolSetting("widgets_defaultprefs_quotefontbold", false);
		int id = bindNew(11);
		BORAWConfigureActivity a = configure(id, false).get();
		assertEquals(BORAWWidgetStyler.dark.getStyleId(),
				a.mThemesByIds[((ViewPager) a.findViewById(R.id.styles_view_flipper)).getCurrentItem()]);
		assertEquals(4, ((ViewPager) a.findViewById(R.id.style_options_flipper)).getCurrentItem());
		assertEquals(a.getString(R.string.no), text(a.findViewById(R.id.body_font_config), R.id.font_boldness));
		assertEquals(a.getString(R.string.no), text(a.findViewById(R.id.header_font_config), R.id.font_boldness));
		a.findViewById(R.id.wgt_conf_btn_ok).performClick();

		BORAWWidgetStyler.mWidgets.clear();
		WidgetDescription d = BORAWWidgetStyler.getWgtDscr(id);
		assertSame(BORAWWidgetStyler.dark, d.mStyle);
		// Dark's background at position 4 maps to widget_bg_dark_40.
		assertEquals(R.drawable.widget_bg_dark_40, d.mBackgroundDrawableId);
		assertFalse(d.mStyle.mBodyFontBold);
		assertFalse(d.mStyle.mHeaderFontBold);
	}

	void packageBroadcast(String action, String pkg, boolean installed) {
		// The package is installed or deleted before the broadcast, so the rescan sees the new
		// state.
		if (installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			shadowOf(ctx.getPackageManager()).installPackage(info);
		} else {
			shadowOf(ctx.getPackageManager()).deletePackage(pkg);
		}
		// Package broadcasts carry the package name in a package: URI.
		ctx.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric can't hand the app another package's resources, so an installed style package
	 * gives a style of the fallback values and a theme package no theme: what is checked is the
	 * rescan on install and removal, and that the built-in styles and themes stay.
	 */
	@Test
	public void installingOrRemovingAPackageRescansStylesAndThemes() throws Exception {
		String pkg = "test.boraw.themes.widget.green";
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg, true);
		// Three built-in styles plus one from the installed package; the built-ins keep their
		// identity, with dark under id "1".
		assertEquals(4, BORAWWidgetStyler.mStyles.size());
		assertSame(BORAWWidgetStyler.light, BORAWWidgetStyler.getStyle(BORAWWidgetStyler.light.getStyleId()));
		assertSame(BORAWWidgetStyler.dark, BORAWWidgetStyler.getStyle("1"));
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, false);
		// Removal rescans and drops that package's style.
		assertEquals(3, BORAWWidgetStyler.mStyles.size());

		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "test.boraw.themes.app.blue", true);
		// An app theme package adds no theme here, but the built-in day and night themes stay
		// valid.
		assertTrue(BORAWThemesManager.isValidName(ctx.getString(R.string.defaultThemeName)));
		assertTrue(BORAWThemesManager.isValidName(ctx.getString(R.string.defaultThemeNameNigth)));
	}
}
