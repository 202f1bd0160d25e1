/*
 * Drives BORAWMainWndActivity under Robolectric against the local site. Each test clears the app,
 * sets preferences before starting, and loads one page of four quotes with the help quote first.
 * It then acts through taps, keys, menus and dialogs and checks the header, body, toasts and
 * favourites count. The helpers build real MotionEvents and key events, and frames advances the
 * looper clock while drawing the window so that scrolls and animations settle. The header's "N из
 * M" text is the position check used throughout.
 */
package bash.org.ru.androidwidget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static bash.org.ru.androidwidget.BORAWTestEnv.toast;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import bash.org.ru.androidwidget.BORAWTestEnv;
import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Browsing, favourites, the quote's context menu, themes, About, the controls. */
@RunWith(RobolectricTestRunner.class)
public class BORAWMainWindowTest {
	/**
	 * Set by start().
	 */
	ActivityController<BORAWMainWndActivity> mCtrl;
	BORAWMainWndActivity mAct;
	/**
	 * Quote count of the current source, checked to be 4 in start().
	 */
	int mTotal;

	@Before
	public void setUp() throws Exception {
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
		// Stored before any manager reads the preferences.
		BORAWApplication.saveStringSetting("CacheSizePrefs", "1");
	}

	@After
	public void tearDown() {
		// The search term is static and would otherwise be offered in the next test's search
		// dialog.
		BORAWMainWndActivity.mSearchString = "";
	}

	/**
	 * Starts the main window over one stored page: the help quote and three quotes. The page is stored
	 * first because on a first start the source list reports its selection twice here (directly, then
	 * after layout), and a second report that meets the first download's writing stores it twice.
	 */
	void start() throws Exception {
		// Runs before the activity exists, so the page is already stored when the source list
		// reports its selection.
		BORAWApplication.getQuotesManager().reload();
		BORAWTestEnv.awaitDownloads(30000);
		mTotal = BORAWQuotesManager.getCurrentSourceQuotesCount();
		// The help quote plus the three quotes of the site's page.
		assertEquals(4, mTotal);
		mCtrl = Robolectric.buildActivity(BORAWMainWndActivity.class).setup();
		mAct = mCtrl.get();
		frames(2);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the clock and draws the window as a device's frames do, so smooth scrolls end. */
	void frames(int n) {
		View decor = mAct.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1x1 before the window has been laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		// Example: frames(2) runs 8 rounds of 100 ms, that is 0.8 s of looper time, drawing after
		// each round.
		for (int i = 0; i < n * 4; i++) {
			idle(100);
			decor.draw(new Canvas(b));
		}
	}

	TextView view(int id) {
		return (TextView) mAct.getCurrentView().findViewById(id);
	}

	String header() {
		return view(R.id.RatingLabel).getText().toString();
	}

	String body() {
		return view(R.id.BodyView).getText().toString();
	}

	/** A touch on the shown page at a fraction of the pager's width; held for holdMs. */
	void touch(float xPart, long holdMs) {
		int[] loc = new int[2];
		mAct.mQuotesViewPager.getLocationOnScreen(loc);
		// 100 px below the pager's top keeps the touch on the body. xPart 0.9 turns forward, 0.1
		// turns back and 0.5 hits the middle.
		float x = loc[0] + xPart * mAct.mQuotesViewPager.getWidth(), y = loc[1] + 100;
		View sv = mAct.getCurrentView().findViewById(R.id.TxtScrollView);
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t, so they form one gesture.
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The looper's clock moves during the hold, so a hold longer than the long-press timeout
		// gives a long press.
		idle(holdMs);
		sv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// a single tap is told once the double-tap timeout has passed
		idle(ViewConfiguration.getDoubleTapTimeout() + 50);
		// In all, a touch uses holdMs, plus the double-tap timeout and 50 ms, plus 0.8 s of
		// frames.
		frames(2);
	}

	void key(int code) {
		mAct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		mAct.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(1);
	}

	@Test
	public void browseByTapsAndVolumeKeysWithWrapAround() throws Exception {
		BORAWApplication.saveStringSetting("PrefsQuoteBodyFont", "6"); // the help quote outgrows the screen
		start();
		assertEquals("1 из 4", header());
		touch(0.9f, 50);
		assertEquals("2 из 4", header());
		touch(0.1f, 50);
		assertEquals("1 из 4", header());
		touch(0.1f, 50); // past the first: the last
		assertEquals("4 из 4", header());
		assertEquals(3, BORAWApplication.getQuotesManager().getCurrentQuoteNumber());
		touch(0.9f, 50); // past the last: the first
		assertEquals("1 из 4", header());
		assertEquals(0, BORAWApplication.getQuotesManager().getCurrentQuoteNumber());

		// volume down scrolls the long help quote first, then turns the page
		ScrollView sv = (ScrollView) mAct.getCurrentView().findViewById(R.id.TxtScrollView);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("1 из 4", header());
		assertTrue(sv.getScrollY() > 0);
		int presses = 1;
		// Capped at 40 presses, so a page that never turns ends the loop and fails the next
		// assert.
		while (header().equals("1 из 4") && presses++ < 40)
			key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("2 из 4", header());
		// More than two presses show that the help quote had to scroll before the page turned.
		assertTrue(presses > 2);
		key(KeyEvent.KEYCODE_VOLUME_UP); // a short quote turns back at once
		assertEquals("1 из 4", header());
	}

	View favBtn() {
		return mAct.getCurrentView().findViewById(R.id.FavBtn);
	}

	static int favs() {
		return BORAWQuotesManager.getFavsCount();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 100 ms idle lets the work posted by the click run.
		idle(100);
	}

	@Test
	public void favouritesAddRefuseRemoveListAndF5() throws Exception {
		start();
		favBtn().performClick(); // the help quote
		assertEquals("С этой цитатой избранное недоступно", toast());
		assertEquals(0, favs());

		mAct.showNextQuote();
		frames(1);
		String first = body();
		favBtn().performClick();
		assertEquals(1, favs());
		// The button's tag names its drawable, which tells whether the quote can be added or
		// removed.
		assertEquals(R.drawable.btn_favs_remove_states, favBtn().getTag());
		// Adding the same quote again returns false and leaves one favourite.
		assertFalse(BORAWApplication.getQuotesManager().addCurrentToFavs()); // a repeat
		assertEquals("Цитата уже в избранном", toast());
		assertEquals(1, favs());

		favBtn().performClick(); // removal asks first by default
		assertEquals(1, favs());
		yes();
		assertEquals(0, favs());
		assertEquals(R.drawable.btn_favs_add_states, favBtn().getTag());
		frames(1);
		// Without the confirm step, two clicks add and then at once remove, ending at zero.
		BORAWMainWndActivity.setShowConfirmForDeleteFav(false);
		favBtn().performClick();
		favBtn().performClick();
		assertEquals(0, favs());
		assertEquals(R.drawable.btn_favs_add_states, favBtn().getTag());

		favBtn().performClick();
		mAct.showNextQuote();
		frames(1);
		String second = body();
		favBtn().performClick();
		assertEquals(2, favs());

		// Favourites is the last source, so its id is the count of names minus one.
		int favSrc = BORAWApplication.getSourceConfigurator().getSourcesNames().size() - 1;
		mAct.getSupportActionBar().setSelectedNavigationItem(favSrc);
		frames(1);
		// The favourites are listed in the order they were added, so the first one added comes
		// first.
		assertEquals("1 из 2", header());
		assertEquals(first, body());
		mAct.processF5Press(); // F5 in favourites removes the current one, without asking now
		frames(1);
		assertEquals("1 из 1", header());
		assertEquals(second, body());
		BORAWMainWndActivity.setShowConfirmForDeleteFav(true);
		// With the confirm step back on, the removal waits for yes().
		mAct.processF5Press();
		yes();
		frames(1);
		assertEquals(0, favs());
		// An empty favourites list shows "0 из 0".
		assertEquals("0 из 0", header());
	}

	void context(int id) {
		// A bare menu item carrying only the id stands for the chosen menu entry.
		mAct.onContextItemSelected(new RoboMenuItem(id));
		idle(100);
	}

	/** Types into the latest dialog's field and presses OK. */
	static void answer(String text) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(text);
		yes();
	}

	/** An app that takes the intent it is registered for. */
	static ResolveInfo handler(String pkg) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		return ri;
	}

	Adapter longPressMenu() {
		// Held past the long-press timeout plus the tap timeout, with 100 ms to spare, so the
		// detector reports a long press and not a tap.
		touch(0.5f, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
		// The quote's menu is shown as an AlertDialog whose adapter holds the menu items.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
	}

	@Test
	public void contextMenuCopyShareGoToAndSearch() throws Exception {
		start();
		// a long press opens the quote's menu: the help quote can't be copied or shared
		assertEquals(2, longPressMenu().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		mAct.showNextQuote();
		frames(1);
		Adapter menu = longPressMenu();
		assertEquals(4, menu.getCount());
		assertEquals("Копировать", ((MenuItem) menu.getItem(0)).getTitle().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(100);
		ClipboardManager cm = (ClipboardManager) mAct.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = cm.getText().toString();
		// The same copied string is later expected as the share intent's text.
		assertTrue(copied, copied.contains("Купил умные часы.") && copied.contains("412424") && copied.contains("из программы"));
		assertEquals("Цитата скопирована", toast());

		context(R.id.send_quote); // no app to share with
		assertEquals("Нет приложений, через которые можно поделиться", toast());
		// Once an app is registered for plain-text sharing, the activity starts a chooser instead
		// of showing the toast.
		shadowOf(mAct.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), handler("x.sharer"));
		context(R.id.send_quote);
		Intent chooser = shadowOf(mAct).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(copied, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		context(R.id.goto_quote);
		answer("9");
		// 9 is outside 1 to 4, so the page stays at 2.
		assertEquals("Цитаты №9 нет: номер должен быть от 1 до 4", toast());
		assertEquals("2 из 4", header());
		context(R.id.goto_quote);
		// Numbers count from 1: "3" shows "3 из 4".
		answer("3");
		frames(1);
		assertEquals("3 из 4", header());

		context(R.id.search_quote);
		// The search runs forward from quote 2 and finds the term in quote 4, whose body gets
		// exactly one bold span over the match.
		answer("тёща");
		frames(1);
		assertEquals("4 из 4", header());
		Spanned found = (Spanned) view(R.id.BodyView).getText();
		StyleSpan[] bold = found.getSpans(0, found.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("тёща", found.subSequence(found.getSpanStart(bold[0]), found.getSpanEnd(bold[0])).toString());
		context(R.id.search_quote); // nothing after the current one: the search goes back
		answer("часы");
		frames(1);
		assertEquals("2 из 4", header());
		context(R.id.search_quote);
		answer("жираф");
		assertEquals("Ничего не найдено", toast());
		assertEquals("2 из 4", header());
		context(R.id.search_quote); // the last term is offered again
		assertEquals("жираф", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}

	/** The options menu as the window builds it; returns the themes submenu. */
	Menu themesMenu() {
		// A PopupMenu provides an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(mAct, mAct.getCurrentView()).getMenu();
		mAct.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Both creation and preparation run, as before a real options menu is shown.
		mAct.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.themesSubMenuId).getSubMenu();
	}

	static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		// The failure names the missing title.
		throw new AssertionError(title);
	}

	@Test
	public void nightThemeFromMenuIsRememberedAcrossRestart() throws Exception {
		start();
		int day = mAct.getResources().getColor(R.color.quote_font_color), night = mAct.getResources().getColor(R.color.quote_font_color_night);
		assertEquals(day, view(R.id.BodyView).getCurrentTextColor());
		Menu themes = themesMenu();
		assertEquals(2, themes.size());
		// The active theme's item is disabled, and day is active on a fresh start.
		assertFalse(item(themes, "День").isEnabled());
		mAct.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(themes, "Ночь"));
		frames(1);
		assertEquals(night, view(R.id.BodyView).getCurrentTextColor());
		assertFalse(item(themesMenu(), "Ночь").isEnabled());

		// A new activity instance made after destroy must still come up in the night theme.
		mCtrl.pause().stop().destroy();
		mCtrl = Robolectric.buildActivity(BORAWMainWndActivity.class).setup();
		mAct = mCtrl.get();
		frames(1);
		assertEquals("Ночь", BORAWMainWndActivity.sCurrentTheme);
		assertEquals(night, view(R.id.BodyView).getCurrentTextColor());
	}

	boolean controlsShown() {
		return mAct.getSupportActionBar().isShowing();
	}

	@Test
	public void controlsHideAfterSetDelayAndMiddleTapShowsThem() throws Exception {
		// A delay of 5 s, so after the 6 s idle below the controls are gone.
		BORAWApplication.saveStringSetting("hide_mainwindow_controls_interval", "5");
		start();
		idle(6000);
		assertFalse(controlsShown());
		touch(0.5f, 50);
		assertTrue(controlsShown());
		assertEquals("1 из 4", header());
		idle(3800); // the tap itself took about 0.9 s
		assertTrue(controlsShown());
		// About 0.9 + 3.8 + 1.0 = 5.7 s after the tap, which is past the 5 s delay.
		idle(1000);
		assertFalse(controlsShown());

		// leaving the window (its focus goes) leaves no hide pending; coming back hides them again
		touch(0.5f, 50);
		mCtrl.pause();
		mAct.onWindowFocusChanged(false);
		idle(60000);
		// Duration.ZERO means nothing is scheduled on the main looper, so no hide is pending.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		mCtrl.resume();
		mAct.onWindowFocusChanged(true);
		assertTrue(controlsShown());
		// 5.3 s covers the 5 s delay with a margin.
		idle(5300);
		assertFalse(controlsShown());

		BORAWApplication.saveStringSetting("hide_mainwindow_controls_interval", "0"); // never hide
		touch(0.5f, 50);
		idle(60000);
		assertTrue(controlsShown());
	}

	@Test
	public void aboutFromHomeButtonOnlineAndOffline() throws Exception {
		// Registered before start, so the rate button's intent has an app to go to.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=bash.org.ru.androidwidget"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, handler("x.market"));
		start();
		shadowOf(mAct).clearNextStartedActivities();
		// The home button opens About.
		shadowOf(mAct).clickMenuItem(android.R.id.home);
		Intent open = shadowOf(mAct).getNextStartedActivity();
		assertEquals(BORAWAboutDialog.class.getName(), open.getComponent().getClassName());

		// The started intent is fed to a new About activity, just as the system would start it.
		BORAWAboutDialog about = Robolectric.buildActivity(BORAWAboutDialog.class, open).setup().get();
		idle(100);
		ViewPager tabs = (ViewPager) about.findViewById(R.id.aboutdlg_view_flipper);
		PagerAdapter ad = tabs.getAdapter();
		assertEquals(3, ad.getCount());
		assertEquals("О программе|Изменения|Спасибо", ad.getPageTitle(0) + "|" + ad.getPageTitle(1) + "|" + ad.getPageTitle(2));
		assertEquals(0, tabs.getCurrentItem());
		assertTrue(aboutText(tabs).contains("Нажмите +1"));
		View plusOne = about.findViewById(R.id.plus_one_small_button);
		assertEquals(View.VISIBLE, plusOne.getVisibility());
		Button rate = (Button) about.findViewById(R.id.aboutDlgOk);
		assertEquals("Оценить", rate.getText().toString());
		rate.performClick();
		Intent toMarket = shadowOf(about).getNextStartedActivity();
		assertEquals(market.getData(), toMarket.getData());
		// After starting the store, rating also closes the About screen.
		assertTrue(about.isFinishing());

		// With no active network, the same intent gives an offline About without the rate and +1
		// buttons.
		shadowOf((ConnectivityManager) about.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		about = Robolectric.buildActivity(BORAWAboutDialog.class, open).setup().get();
		tabs = (ViewPager) about.findViewById(R.id.aboutdlg_view_flipper);
		assertEquals(View.GONE, about.findViewById(R.id.aboutDlgOk).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.plus_one_small_button).getVisibility());
		assertEquals("Закрыть", ((Button) about.findViewById(R.id.aboutDlgCancel)).getText().toString());
		assertFalse(aboutText(tabs).contains("+1"));

		// started without extras, as a launcher starts an activity: the first tab
		about = Robolectric.buildActivity(BORAWAboutDialog.class).setup().get();
		assertEquals(0, ((ViewPager) about.findViewById(R.id.aboutdlg_view_flipper)).getCurrentItem());
	}

	/** The About tab's text: the pager's child 0 is its title strip, child 1 the first tab. */
	static String aboutText(ViewPager tabs) {
		return ((TextView) tabs.getChildAt(1).findViewById(R.id.about_tab_tv)).getText().toString();
	}
}
