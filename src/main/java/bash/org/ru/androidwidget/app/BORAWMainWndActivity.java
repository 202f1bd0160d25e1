/*
 * Runs the main quote reader screen. It shows a ViewPager of quote fragments for the current
 * source, with an action-bar list for switching sources, volume-key and tap navigation, and a
 * context menu to copy, share, jump to a number or search. The action bar auto-hides. The pager
 * holds one page per quote (one page when the source is empty) plus a placeholder page at each
 * end; the page listener maps pages to quote numbers, reports real pages to the quotes manager
 * and, once scrolling settles on a placeholder, jumps silently to the real page at the other end,
 * so paging wraps around. A broadcast receiver is registered in onResume and removed in onPause;
 * it redraws the current quote when the current-quote update action arrives and passes
 * connectivity changes on. Preferences are reread on every resume into static flags and font
 * sizes.
 */
package bash.org.ru.androidwidget.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

public class BORAWMainWndActivity extends SherlockFragmentActivity implements BORAWQuoteInteractor, ActionBar.OnNavigationListener {
	/**
	 * Shared by every instance of the activity; it carries the delayed page switch, the delayed
	 * scroll restore and the controls-hide task, and removeCallbacks with mHideControlsTask
	 * cancels only that task.
	 */
	private final static Handler mHandler = new Handler();

	private static final String KEY_CHANGELOG_VERSION_VIEWED = "LCS4V";

	/**
	 * Milliseconds; in this class it is only used as the extra delay added to the controls-hide
	 * timeout and as the wait before restoring a saved scroll offset.
	 */
	private static final int sButtonsAnimationDuration = 250;

	/**
	 * Header parts that getCurrentQuote4Sharing includes; restoreSettings reloads them from
	 * preferences on every resume.
	 */
	private static boolean sShareQuoteId;
	private static boolean sShareQuoteDate;
	private static boolean sShareQuoteSource;

	/**
	 * Volume-key behaviour, reloaded in restoreSettings; these initial values match the preference
	 * defaults used there.
	 */
	private static boolean sUseVolumeKey = true;
	private static boolean sUseVolumeKeysForScroll = true;
	private static boolean sUseVolumeKeysForScrollByPage = false;

	private static LinearLayout mControlsFrame;

	/**
	 * Follows window focus: set true in onCreate, then by onWindowFocusChanged. hideControls hides
	 * the action bar only while it is true.
	 */
	public static boolean sCanGoFullscreen;

	/**
	 * Text sizes computed by updateFonts from the two font-size preferences.
	 */
	public static float mQuoteFont;
	public static float mHeaderFont;

	public static final String KEY_USE_VOLUME_BTN = "PrefsNavigation_useVolumeKey";
	private static final String KEY_USE_VOLUME_BTN_SCROLL = "PrefsNavigation_useVolumeKeyForScroll";
	public static final String KEY_USE_VOLUME_BTN_SCROLL_PAGE = "PrefsNavigation_useVolumeKeyForScrollByPage";
	public static final String KEY_SHOW_CONFIRM_DELETE_FAVORITES = "fav_delete_confirm";

	/**
	 * Preference flag for the reload confirmation; a missing entry counts as true, so the dialog
	 * is shown by default.
	 */
	private static final String KEY_SHOW_CONFIRM_F5_MESSAGE = "SCF5M";
	private static final String KEY_PREVIOUS_SEARCH = "PrevSearchKey";

	public static String sCurrentTheme;

	/**
	 * Display rotation captured in setPrefferedOrientation; it decides which volume key moves
	 * forward.
	 */
	private int mCurrentRotate;

	private static final String LOG_TAG = "BORAWMainWndActivity";
	private BORAWQuotesManager mQuotesMgr;

	public static BORAWTouchProcessor mTouchProc;

	/**
	 * A new receiver is created on each registerQuotesAndNetStateReceiver call and unregistered in
	 * onPause, so each one is registered exactly once.
	 */
	private BroadcastReceiver quoteAndNetStateReceiver = null;

	/**
	 * Milliseconds that showQuoteByViewNumber waits after refreshing the adapter before it
	 * switches page.
	 */
	static final int SWAP_DELAY_MSEC = 10;
	
    ViewPager mQuotesViewPager;
    QuotesViewPagerAdapter mQuotesViewPagerAdapter;

	/**
	 * Translates pager movement into quote navigation and performs the wrap-around at both
	 * placeholder ends.
	 */
	ViewPager.OnPageChangeListener mQuotePageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int screen) {
			// On a placeholder page this yields the wrapped quote number, but the manager is told
			// only for real pages, because the idle handler below moves off the placeholder
			// anyway.
			int quoteNum = viewNumToQuoteNum(screen);
			// Resets pager children 0 and 2 (child 1 is reached through getCurrentView), so pages
			// swiped in next start at their top.
			scrollScreenToTop(0);
			scrollScreenToTop(2);
			if (screen > 0 && screen < getQuotesViewsCount() - 1)
				mQuotesMgr.goToQuoteNumber(quoteNum, true);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// The jump waits for the idle state, so it happens after the swipe onto the
			// placeholder has finished.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				int screen = mQuotesViewPager.getCurrentItem();
				int quotesViewsCnt = getQuotesViewsCount();
				boolean isFirst = screen == 0;
				boolean isLast = quotesViewsCnt - 1 == screen;
				// Edge placeholder pages wrap around to the opposite end
				int target = isFirst ? quotesViewsCnt - 2 : isLast ? 1 : screen;
				// Example: 5 quotes give 7 pages; settling on page 0 jumps to page 5 (quote 4),
				// and settling on page 6 jumps to page 1 (quote 0).
				if (target != screen) {
					// Passing false turns off smooth scrolling, so the jump to the matching real
					// page is not animated.
					mQuotesViewPager.setCurrentItem(target, false);
					// Landing on page 1 through a wrap counts as a refresh press, but only for an
					// online, non-favourites source with no download running. With zero or one
					// quote the pager has 3 pages, so a wrap from page 0 also lands on page 1 and
					// triggers it.
					if (target == 1 && !BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource()
							&& BORAWUtils.isOnline() && !BORAWQuotesManager.isDownloading())
						processF5Press();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borwmainwndactivity_layout);
		mQuotesMgr = BORAWApplication.getQuotesManager();

		// The touch processor goes into a static field, so it always refers to the most recently
		// created activity.
		mTouchProc = new BORAWTouchProcessor(this);

		if (mQuotesViewPager == null)
			mQuotesViewPager = (ViewPager) findViewById(R.id.MainViewFlipper);
		if (mQuotesViewPagerAdapter == null)
			mQuotesViewPagerAdapter = new QuotesViewPagerAdapter(this.getSupportFragmentManager());
		mQuotesViewPager.setAdapter(mQuotesViewPagerAdapter);
		mQuotesViewPager.setOnPageChangeListener(mQuotePageChangeListener);
		// Tells the pager's parents not to intercept touch events.
		mQuotesViewPager.requestDisallowInterceptTouchEvent(true);
		
		sCanGoFullscreen = true;

		// Theme name comes from preferences, with a resource string as the fallback;
		// updateTheme(false) applies it without refreshing the pager.
		sCurrentTheme = BORAWApplication.preferencesReader().getString("defaultThemeName", getString(R.string.defaultThemeName));
		updateTheme(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate has set the content view, because initGUI looks up views and sets up
		// the action bar.
		initGUI();

		// hideControls hides the bar while focused, or schedules a later attempt; showControls
		// then shows it and restarts the timer. The pair leaves the action bar visible with one
		// hide pending.
		hideControls();
		showControls();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Because preferences are reread on every resume, changes made on a settings screen take
		// effect on return.
		restoreSettings();

		registerQuotesAndNetStateReceiver();
		BORAWQuotesManager.sIsMainShown = true;
		// onPause cancelled the pending hide; the delay starts again.
		scheduleControlsHide();
		
		// Pages are quote numbers shifted by one because page 0 is a placeholder; for example,
		// quote 0 is on page 1.
		showQuoteByViewNumber(mQuotesMgr.getCurrentQuoteNumber() + 1);
	}

	@Override
	protected void onPause() {
		// Sent before the receiver is removed, so other listeners of this action learn which quote
		// the user left on.
		sendBroadcast(new Intent("bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE"));

		super.onPause();

		unregisterReceiver(quoteAndNetStateReceiver);
		// Without focus the hide task re-posts itself, so it is cancelled while the window is away.
		mHandler.removeCallbacks(mHideControlsTask);

		BORAWQuotesManager.sIsMainShown = false;
		// Quote auto-sliding is rescheduled once the main window reports itself as no longer
		// shown.
		BORAWApplication.scheduleNextQuoteAutoSlide();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	void initGUI() {
		updateF5ButtonText();

		LinearLayout llControlsFrame = (LinearLayout) findViewById(R.id.ControlsFrame);
		// The layout's ControlsFrame stays hidden; showControls and hideControls act on the action
		// bar instead.
		llControlsFrame.setVisibility(View.GONE);

		setupClickListeners();

		prepareActionBar();

		processAboutDialogAutoShow();
	}

	void setupClickListeners() {
	}

	/**
	 * Each preference step changes the size by 2 around a base of 15 for the header and 18 for the
	 * body. Example: the defaults -2 and 0 give 11 and 18, and a body setting of 2 gives 22.
	 * Unparsable strings fall back to these defaults through str2i.
	 */
	void updateFonts() {
		SharedPreferences settings = BORAWApplication.preferencesReader();

		int iHeaderFontSz = BORAWUtils.str2i(settings.getString("PrefsQuoteHeaderFont", "-2"), -2, LOG_TAG + ".updateFonts");
		int iBodyFontSz = BORAWUtils.str2i(settings.getString("PrefsQuoteBodyFont", "0"), 0, LOG_TAG + ".updateFonts");

		mHeaderFont = iHeaderFontSz * 2 + 15;
		mQuoteFont = iBodyFontSz * 2 + 18;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are taken over only when enabled; otherwise they go to the default handling
		// and change the volume.
		if (sUseVolumeKey)
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				processVolumeUpPress();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				processVolumeDownPress();
				return true;
			default:
				break;
			}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Scrolls the primary quote's ScrollView one line, or one page, in the given direction. It
	 * returns true when text is still left that way, meaning the key press should only scroll. A
	 * false result, including when no ScrollView or BodyView is found, makes the caller change
	 * quote.
	 */
	boolean updateQuoteTextViewScroll(boolean bScrollDown) {
		
		ScrollView sv = getQuoteScrollFromScreen(1);
		if (sv != null) {
			TextView tv = (TextView) sv.findViewById(R.id.BodyView);
			if (tv != null) {
				int svHeight = sv.getHeight();
				int tvHeight = tv.getHeight();

				int digitMiltiplier = bScrollDown ? 1 : -1;

				int iLineHeight = tv.getLineHeight();

				// A page step is the visible height minus one line, so one line stays on
				// screen. Example: view 800 px with 40 px lines gives a step of 760.
				int iScrollStep = sUseVolumeKeysForScrollByPage ? (svHeight - iLineHeight) * digitMiltiplier : iLineHeight * digitMiltiplier;
				int iNewScroll = sv.getScrollY() + iScrollStep;

				// ScrollView clamps targets beyond either end, so the last step can move less than
				// iScrollStep.
				sv.smoothScrollTo(0, iNewScroll);

				if (bScrollDown)
					return sUseVolumeKeysForScrollByPage ? tvHeight - iNewScroll > 31 : tvHeight - iNewScroll > svHeight;
				// Page mode going up scrolls while the target is less than one step above the top.
				return sUseVolumeKeysForScrollByPage ? iNewScroll > iLineHeight - svHeight : iNewScroll > 0;
			}
		}
		return false;
	}

	/**
	 * Rotations 0 and 90 move forward; 180 and 270 reverse both keys, because the device is upside
	 * down relative to its natural orientation. The rotation is the one captured on the last
	 * resume.
	 */
	void processVolumeDownPress() {
		switch (mCurrentRotate) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			scrollDownOrShowNextQuote();
			break;

		case Surface.ROTATION_180:
		case Surface.ROTATION_270:
			scrollUpOrShowPrevQuote();
			break;
		}
	}

	void processVolumeUpPress() {
		switch (mCurrentRotate) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			scrollUpOrShowPrevQuote();
			break;

		case Surface.ROTATION_180:
		case Surface.ROTATION_270:
			scrollDownOrShowNextQuote();
			break;
		}
	}

	/**
	 * With scroll mode off the quote changes at once; with it on, the quote changes only when
	 * updateQuoteTextViewScroll reports that nothing is left below.
	 */
	void scrollDownOrShowNextQuote() {
		boolean bOnlyScroll = sUseVolumeKeysForScroll;
		if (bOnlyScroll)
			bOnlyScroll = updateQuoteTextViewScroll(true);
		if (!bOnlyScroll)
			showNextQuote();
	}

	void scrollUpOrShowPrevQuote() {
		boolean bOnlyScroll = sUseVolumeKeysForScroll;
		if (bOnlyScroll)
			bOnlyScroll = updateQuoteTextViewScroll(false);
		if (!bOnlyScroll)
			showPrevQuote();
	}

	/**
	 * Volume key releases are always reported as handled, whatever sUseVolumeKey says.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;

		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	void setUserPrefferedOrientation() {
		// The stored value is a string; 0 is the default and is also used when parsing fails.
		int iOrient = BORAWUtils.str2i(BORAWApplication.preferencesReader().getString("ScreenOrientPrefs", "0"), 0, LOG_TAG + ".setUserPrefferedOrientation");
		setPrefferedOrientation(iOrient);
	}

	private void restoreSettings() {
		SharedPreferences settings = BORAWApplication.preferencesReader();

		setUserPrefferedOrientation();

		updateFonts();

		sShareQuoteId = settings.getBoolean("wantShareQuoteId", true);
		sShareQuoteDate = settings.getBoolean("wantShareQuoteDate", true);
		sShareQuoteSource = settings.getBoolean("wantShareQuoteSource", true);

		BORAWQuotesManager.actualizeCacheCapacity();

		BORAWQuotesManager.sAreDublicatesIgnorable = settings.getBoolean("dontCacheDuplicates", true);

		// Saves the source configurator's state on every resume.
		BORAWApplication.getSourceConfigurator().save();

		sUseVolumeKey = settings.getBoolean(KEY_USE_VOLUME_BTN, true);
		sUseVolumeKeysForScroll = settings.getBoolean(KEY_USE_VOLUME_BTN_SCROLL, true);
		sUseVolumeKeysForScrollByPage = settings.getBoolean(KEY_USE_VOLUME_BTN_SCROLL_PAGE, false);
	}

	/**
	 * Maps 1 to landscape and 2 to portrait. Any other value, including 0, leaves the choice to
	 * the user and sensor.
	 */
	void setPrefferedOrientation(int iOrientId) {
		int orientation;
		switch (iOrientId) {
		case 1:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;

		case 2:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;

		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
			break;
		}
		setRequestedOrientation(orientation);

		// Display.getOrientation returns a Surface.ROTATION_* value; the volume-key handlers
		// switch on it.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mCurrentRotate = display.getOrientation();
	}

	/**
	 * Hides the item rather than greying it out; a null menu or an absent id is ignored.
	 */
	void disableContextMenuItem(ContextMenu menu, int idItem) {
		if (menu == null)
			return;
		MenuItem mi = menu.findItem(idItem);
		if (mi != null)
			mi.setVisible(false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (menu != null) {
			// The menu is rebuilt on every request, so items do not pile up when it is opened
			// again.
			menu.clear();

			menu.setHeaderTitle(R.string.ContextMenuHeaderTxt);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.quote_context_menu, menu);

			BORAWQuote q = mQuotesMgr.getCurrentQuote();

			// A body equal to getDummyBody(this, false) is treated as non-parsed. A null quote, or
			// a body equal to the true variant, also counts as a dummy quote.
			boolean bNonParsed = false;
			if (q != null)
				bNonParsed = q.mBody.equalsIgnoreCase(BORAWUtils.getDummyBody(this, false));
			boolean bIsDummyQuote = q == null || q.mBody.equalsIgnoreCase(BORAWUtils.getDummyBody(this, true)) || bNonParsed;
			// Dummy quotes cannot be copied. They can still be sent only from the favourites
			// source, and never when the body is the non-parsed one.
			if (bIsDummyQuote) {
				disableContextMenuItem(menu, R.id.copy_quote);
				if (!BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource() || bNonParsed)
					disableContextMenuItem(menu, R.id.send_quote);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// While the window has no focus, for example under a dialog or menu, the action bar is not
		// hidden.
		sCanGoFullscreen = hasFocus;

		if (hasFocus)
			restoreScroll();
		else
			saveScroll();
	}

	/**
	 * Prefers the view of the adapter's primary fragment, which setPrimaryItem tracks. Child 1 is
	 * the fallback until a primary item has been set.
	 */
	public View getCurrentView() {
		return mQuotesViewPagerAdapter.mCurrentView != null
				? mQuotesViewPagerAdapter.mCurrentView
				: mQuotesViewPager.getChildAt(1);
	}


	/**
	 * The quote number is stored along with the offset, so restoreScroll can check that the offset
	 * belongs to the quote now shown.
	 */
	void saveScroll() {
		ScrollView sv = getQuoteScrollFromScreen(1);
		if (sv != null) {
			BORAWApplication.saveIntSetting("Last_scroll", sv.getScrollY());
			BORAWApplication.saveIntSetting("Last_quote", mQuotesMgr.getCurrentQuoteNumber());
		}
	}

	void restoreScroll() {
		int iQuoteNum = BORAWApplication.preferencesReader().getInt("Last_quote", -1);
		// A saved offset is reapplied only to the same quote; any other quote starts at the top.
		if (iQuoteNum == mQuotesMgr.getCurrentQuoteNumber()) {
			final int iScroll = BORAWApplication.preferencesReader().getInt("Last_scroll", 0);
			final ScrollView sv = getQuoteScrollFromScreen(1);
			// Posted 250 ms later, and only when the offset differs, so an already correct
			// position is not touched.
			if (sv != null && sv.getScrollY() != iScroll)
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sv.smoothScrollTo(0, iScroll);
					}
				}, sButtonsAnimationDuration);
		} else 
			scrollScreenToTop(1);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bProcessed = false;
		switch (item.getItemId()) {
		case R.id.copy_quote: {
			String msg = getCurrentQuote4Sharing();
			// An empty text sends nothing, but the item still counts as handled.
			if (msg.length() != 0) {
				// Copying is done by broadcasting ACTION_SEND text to the app's clipboard receiver
				// rather than by using the clipboard here.
				Intent copy = new Intent(getBaseContext(), BORAWQuoteToClipboardReceiver.class);
				copy.setAction(Intent.ACTION_SEND);
				copy.setType("text/plain");
				copy.putExtra(Intent.EXTRA_TEXT, msg);
				sendBroadcast(copy);
			}
			bProcessed = true;
		}
			break;

		case R.id.send_quote:
			shareCurrentQuote();
			bProcessed = true;
			break;

		case R.id.goto_quote:
			showNavigateByNumber();
			bProcessed = true;
			break;
			
		case R.id.search_quote:
			showFindDialog();
			bProcessed = true;
			break;

		default:
			break;
		}

		// Unknown items go to the superclass, whose result is returned.
		if (!bProcessed)
			bProcessed = super.onContextItemSelected(item);
		return bProcessed;
	}

	/**
	 * Builds "id, date, source:<br>body" plus the ViaSuffix string, then converts the HTML to
	 * plain text. Example: with only date and source enabled, the text is "DATE, TITLE:<br>BODY"
	 * followed by the suffix, and Html.fromHtml turns the <br> into a line break and removes
	 * markup in the body. A null current quote is replaced by the dummy quote first.
	 */
	String getCurrentQuote4Sharing() {
		BORAWQuote quote = mQuotesMgr.getCurrentQuote();
		if (quote == null)
			quote = BORAWUtils.getDummyQuote();
		String strHeader = "";
		if (sShareQuoteId)
			strHeader = quote.mID;
		if (sShareQuoteDate) {
			if (strHeader.length() != 0)
				strHeader += ", ";
			strHeader += quote.mDate;
		}
		if (sShareQuoteSource) {
			if (strHeader.length() != 0)
				strHeader += ", ";
			// Uses the quote's own source title, falling back to the title of the currently
			// selected source.
			strHeader += quote.mSrcDescription == null ? BORAWApplication.getSourceConfigurator().mCurrentSource.mStrVisibleTitle : quote.mSrcDescription.mStrVisibleTitle;
		}
		if (strHeader.length() != 0)
			strHeader += ":<br>";
		strHeader += quote.mBody;
		// The body has just been appended, so the suffix is left out only when both the header and
		// the body are empty.
		if (strHeader.length() != 0)
			strHeader += getString(R.string.ViaSuffix);
		return Html.fromHtml(strHeader).toString();
	}

	void shareCurrentQuote() {
		String msg = getCurrentQuote4Sharing();
		if (msg.length() != 0) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, msg);
			// Warns when no activity accepts the intent, or when startActivity still throws
			// ActivityNotFoundException.
			boolean bShowWarn = !BORAWUtils.isCallableIntent(share);
			if (!bShowWarn)
				try {
					Intent sharerIntent = Intent.createChooser(share, getString(R.string.ShareChooserTitle));
					if (sharerIntent != null)
						startActivity(sharerIntent);
				} catch (ActivityNotFoundException e) {
					bShowWarn = true;
				}
			if (bShowWarn)
				BORAWUtils.showMessage(1, getString(R.string.HereIsNoAnySharerMsg));
		}
	}

	/**
	 * Hit test in screen coordinates with inclusive edges; a null view is never hit. Example: a
	 * 200x50 view at (10,100) accepts x from 10 to 210 and y from 100 to 150.
	 */
	boolean viewClicked(View v, int x, int y) {
		boolean bClicked = false;
		if (v != null) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int viewX = location[0];
			int viewY = location[1];

			int iTotalW = v.getWidth();
			int iTotalH = v.getHeight();

			bClicked = !(x < viewX || x > viewX + iTotalW) && !(y < viewY || y > viewY + iTotalH);
		}
		return bClicked;
	}

	private void showNavigateByNumber() {
		initJump2QuoteDlg().show();
	}
	
	private void showFindDialog() {
		initFindDlg().show();
	}

	/**
	 * Moves one page with animation; the page listener wraps around the ends once scrolling
	 * settles.
	 */
	void showNextQuote() {
		mQuotesViewPager.setCurrentItem(mQuotesViewPager.getCurrentItem() + 1, true);
	}

	void showPrevQuote() {
		mQuotesViewPager.setCurrentItem(mQuotesViewPager.getCurrentItem() - 1, true);
	}

	/**
	 * Takes a page number, which is the quote number plus one.
	 */
	void showQuoteByViewNumber(final int iViewNum) {
		refreshViewPager();
		// The switch is posted, not done at once, so it runs after the adapter refresh above has
		// returned.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mQuotesViewPager.setCurrentItem(iViewNum, true);
			}
		}, SWAP_DELAY_MSEC);
	}

	void updateCurrentQuoteView() {
		updateControls(BORAWUtils.isOnline());

		// Same page mapping as on resume: quote index plus one.
		int shownQuoteViewNumber = mQuotesMgr.getCurrentQuoteNumber() + 1;
		
		if (shownQuoteViewNumber != mQuotesViewPager.getCurrentItem())
			showQuoteByViewNumber(shownQuoteViewNumber);
		
		// Always refreshes, so live fragments are checked against the current source and count in
		// getItemPosition.
		refreshViewPager();
	}

	/**
	 * Shows the changelog tab once per new version code. The new code is stored before the report
	 * is sent and the dialog is shown. A missing entry reads as 0 and is reported as an install; a
	 * lower stored code is reported as an update from that code.
	 */
	private void processAboutDialogAutoShow() {
		int versionCode = BORAWUtils.getCurrentVersion(this);

		SharedPreferences sp = BORAWApplication.preferencesReader();
		int viewedChangelogVersion = sp.getInt(KEY_CHANGELOG_VERSION_VIEWED, 0);

		if (viewedChangelogVersion < versionCode) {
			BORAWApplication.saveIntSetting(KEY_CHANGELOG_VERSION_VIEWED, versionCode);
			String report = "4pda: " + (viewedChangelogVersion == 0? "Install" : "Update " + viewedChangelogVersion);
			BORAWApplication.sendWeeklyReport(report, true);
			showAboutDialog(BORAWAboutDialog.TAB_NUM_CHANGELOG);
		}
	}

	private void showAboutDialog(int initialTab) {
		Intent settingsActivity = new Intent(this, BORAWAboutDialog.class);
		Bundle extras = new Bundle();

		extras.putInt("BORAWAboutDialog.tab_to_show", initialTab);
		settingsActivity.putExtras(extras);

		startActivity(settingsActivity);
	}

	/**
	 * The refresh press has two meanings. On a normal source it reloads quotes; on the favourites
	 * source it removes the current quote from favourites. Either action runs directly or after a
	 * confirmation, depending on its preference.
	 */
	public void processF5Press() {
		Log.d(LOG_TAG, "processF5Press");
		if (mQuotesMgr == null)
			return;
		
		boolean bIsReload = !BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource();
		
		boolean bNeedMessageForF5 = bIsReload? needConfirmReload() : needConfirmFavDelete();

		if (!bNeedMessageForF5)  // Direct process
			if (bIsReload) {
				if (BORAWUtils.isOnline())
					requestForReload();
				else
					BORAWUtils.showNoCarrierMessage();
			} else {
				// Logs the name of this method, taken from a fresh stack trace.
				Log.d(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " del from act!");
				mQuotesMgr.removeCurrentFromFavs();
			}
		else if (bIsReload) {
			if (BORAWUtils.isOnline())
				showConfirmF5Dialog();
			else
				BORAWUtils.showNoCarrierMessage();

		} else {
			// On the favourites source, a quote whose body is the non-parsed placeholder gets no
			// delete confirmation.
			BORAWQuote q = mQuotesMgr.getCurrentQuote();
			boolean bNonParsed = false;
			if (q != null)
				bNonParsed = q.mBody.equalsIgnoreCase(BORAWUtils.getDummyBody(BORAWMainWndActivity.this, false));

			if (!bNonParsed) {
				BORAWQuoteViewFragment f = (BORAWQuoteViewFragment) mQuotesViewPagerAdapter.getItem(mQuotesViewPager.getCurrentItem());
				if (f != null)
					f.showDelFavConfirmationDlg(this);
			}
		}
	}

	private void showConfirmF5Dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.f5_confirmation_message_settings_title).setMessage(Html.fromHtml(getString(R.string.f5_confirmation_message)))
				.setPositiveButton(R.string.f5_confirmation_message_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						requestForReload();
					}
				}).setNegativeButton(R.string.f5_confirmation_message_no, null).setCancelable(true).create().show();
	}

	/**
	 * Online status is checked again because the confirmation dialog can be answered after the
	 * connection has changed.
	 */
	private void requestForReload() {
		if (BORAWUtils.isOnline())
			mQuotesMgr.reload();
		else
			BORAWUtils.showMessage(1, Html.fromHtml(getString(R.string.NoCareerMessage)));
	}

	/**
	 * The confirmation getters default to true; the setters write through the application's
	 * settings helpers, so these static methods work without an activity instance.
	 */
	public static boolean needConfirmReload() {
		return BORAWApplication.preferencesReader().getBoolean(KEY_SHOW_CONFIRM_F5_MESSAGE, true);
	}

	public static void setShowConfirmForF5(boolean bShow) {
		BORAWApplication.saveBoolSetting(KEY_SHOW_CONFIRM_F5_MESSAGE, bShow);
	}

	public static boolean needConfirmFavDelete() {
		return BORAWApplication.preferencesReader().getBoolean(KEY_SHOW_CONFIRM_DELETE_FAVORITES, true);
	}

	public static void setShowConfirmForDeleteFav(boolean bShow) {
		BORAWApplication.saveBoolSetting(KEY_SHOW_CONFIRM_DELETE_FAVORITES, bShow);
	}

	/**
	 * The range shown is 1 to the quote count, or 0 to 0 for an empty source. Example: 1234 quotes
	 * limit the input to 4 digits; 0 quotes allow 1 digit.
	 */
	private AlertDialog initJump2QuoteDlg() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.Nav2QuoteDlgTitle));

		final EditText input = new EditText(this);
		alert.setView(input);

		int iMaxQuoteNum = BORAWQuotesManager.getCurrentSourceQuotesCount();
		int iMinQuoteNum = iMaxQuoteNum == 0 ? 0 : 1;

		final int iFineMinQuoteNum = iMinQuoteNum;
		final int iFineMaxQuoteNum = iMaxQuoteNum;

		alert.setMessage(getString(R.string.Nav2QuoteDlgMsg, iMinQuoteNum, iMaxQuoteNum));

		// DigitsKeyListener also acts as an InputFilter here, so pasted text loses its non-digit
		// characters too.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.toString(iMaxQuoteNum).length()), DigitsKeyListener.getInstance() });
		input.setKeyListener(DigitsKeyListener.getInstance());

		alert.setPositiveButton(getString(R.string.Nav2QuoteDlgOkBtnTxt), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String strReqNum = input.getText().toString().trim();
				if (strReqNum.length() != 0) {
					// The count is read again at click time. A valid number n equals page n (quote
					// index n-1 plus one), so it is passed straight to showQuoteByViewNumber; for
					// example, 5 opens page 5, which shows quote index 4.
					int iNewQuoteNum = BORAWUtils.str2i(strReqNum, 1, LOG_TAG + ".initJump2QuoteDlg");
					if (iNewQuoteNum < 1 || iNewQuoteNum > BORAWQuotesManager.getCurrentSourceQuotesCount()) {
						if (BORAWQuotesManager.getCurrentSourceQuotesCount() > 0)
							BORAWUtils.showMessage(1, getString(R.string.Nav2QuoteInvalidNumber, iNewQuoteNum, iFineMinQuoteNum, iFineMaxQuoteNum));
						else
							BORAWUtils.showMessage(1, getString(R.string.Nav2QuoteEmptyPoolMesage));
					} else
						showQuoteByViewNumber(iNewQuoteNum);
				}
			}
		});
		alert.setNegativeButton(getString(R.string.Nav2QuoteDlgCancelBtnTxt), null);
		alert.setCancelable(true);

		return alert.create();
	}
	
	/**
	 * Search dialog, prefilled and fully selected with the last search text.
	 */
	private AlertDialog initFindDlg() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.FindQuoteDlgTitle));

		final EditText input = new EditText(this);
		final String prevSearch = BORAWApplication.preferencesReader().getString(KEY_PREVIOUS_SEARCH, "");
		
		input.setText(prevSearch);
        input.selectAll();
		alert.setView(input);
		
		alert.setPositiveButton(getString(R.string.Nav2QuoteDlgOkBtnTxt), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String lookingFor = input.getText().toString().trim();
				if (!TextUtils.isEmpty(lookingFor)) {
					// findQuote returns a quote index, or -1 when nothing matches.
					int id = mQuotesMgr.findQuote(lookingFor);
					if (id == -1)
						BORAWUtils.showMessage(1, getString(R.string.NothingFoundMessage));
					else {
						// The static search string goes to every fragment created or refilled
						// afterwards. Only a successful search replaces it.
						mSearchString = lookingFor;
						showQuoteByViewNumber(id + 1);
					}
					// Saved even when nothing matches, so the next dialog opens with it.
					BORAWApplication.saveStringSetting(KEY_PREVIOUS_SEARCH, lookingFor);
				}
			}
		});
		alert.setNegativeButton(getString(R.string.Nav2QuoteDlgCancelBtnTxt), null);
		alert.setCancelable(true);

		return alert.create();
	}

	/**
	 * Seconds before the action bar hides; 0 turns auto-hide off, and unparsable values fall back
	 * to 3.
	 */
	public static int getDelayBeforeHideControls() {
		return BORAWUtils.str2i(BORAWApplication.preferencesReader().getString("hide_mainwindow_controls_interval", "3"), 3, LOG_TAG + ".getDelayBeforeHideControls");
	}

	private final Runnable mHideControlsTask = new Runnable() {
		@Override
		public void run() {
			hideControls();
		} 
	};

	/**
	 * Removing any pending task first keeps at most one hide queued. Example: 3 seconds give a
	 * delay of 3000 + 250 = 3250 ms.
	 */
	private void scheduleControlsHide() {
		mHandler.removeCallbacks(mHideControlsTask);
		int iVal = getDelayBeforeHideControls();
		if (iVal != 0)
			mHandler.postDelayed(mHideControlsTask, iVal * 1000 + sButtonsAnimationDuration);
	}

	/**
	 * A null view counts as not hidden; both INVISIBLE and GONE count as hidden.
	 */
	static boolean isHidden(View v) {
		return v != null && v.getVisibility() != View.VISIBLE;
	}

	/**
	 * Whether the controls count as hidden depends only on the action bar.
	 */
	private boolean isControlsHidden() {
		return !getSupportActionBar().isShowing();
	}

	/**
	 * Shows controls, restart controls hide timeout.
	 */
	public void showControls() {
		if (isControlsHidden()) {
			getSupportActionBar().show();
		}
		scheduleControlsHide();
	}

	/**
	 * If auto-hide is set to 0 while focus is away, scheduleControlsHide posts nothing, so the bar
	 * stays visible.
	 */
	private void hideControls() {
		if (canGoFullscreen()) {
			getSupportActionBar().hide();
		} else
			scheduleControlsHide();
	}
	
	void updateControls(boolean bOnline) {
	}

	void updateF5ButtonText() {
	}

	/**
	 * Turns the action bar into a drop-down list of source names. The selected position is used
	 * directly as a source id in onNavigationItemSelected.
	 */
	void prepareActionBar() {
		final ActionBar actBar = getSupportActionBar();

		actBar.setDisplayShowTitleEnabled(false);
		actBar.setDisplayShowHomeEnabled(true);
		actBar.setHomeButtonEnabled(true);
		actBar.setDisplayUseLogoEnabled(false);
		actBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		List<String> lsSources = BORAWApplication.getSourceConfigurator().getSourcesNames();
		
	    ArrayAdapter<String> adapter = 
        new BORAWArrayAdapter(this, R.layout.sherlock_spinner_item, lsSources);
	    adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
	    actBar.setListNavigationCallbacks(adapter, this);

	    // Restores the saved source position, 0 by default.
	    getSupportActionBar().setSelectedNavigationItem(BORAWApplication.preferencesReader().getInt("savedSourceId", 0));
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// During a batch update the receiver moves the selection to follow the source being
		// downloaded; selections are refused meanwhile by returning false.
		if (BORAWQuotesManager.sIsBatchDownloading)
			return false;
		BORAWSourcesManager srcMgr = BORAWApplication.getSourceConfigurator();
		// Re-selecting the current source still reloads it when it has no quotes yet.
		if (srcMgr.getCurrentSourceId() != itemPosition || BORAWQuotesManager.getCurrentSourceQuotesCount() == 0) {
			srcMgr.selectSourceById(itemPosition);
			updateF5ButtonText();
			BORAWApplication.getQuotesManager().onSourceChanged();
		}
		return true;
	}

	public boolean canGoFullscreen() {
		return sCanGoFullscreen;
	}
	
	/**
	 * Does nothing without a themes manager. The pager is refreshed only when setTheme returns
	 * true, a refresh was asked for, and the adapter exists.
	 */
	protected void updateTheme(boolean refreshView) {
		if (BORAWApplication.themesMgr == null)
			return;
		if (BORAWApplication.themesMgr.setTheme(sCurrentTheme) && refreshView && mQuotesViewPagerAdapter != null)
			refreshViewPager();
	}
	
    /**
     * Makes the pager query getCount and getItemPosition again for each live fragment. An
     * IllegalStateException is logged with the method name and swallowed, so callers continue.
     */
    void refreshViewPager() {
        try {
            mQuotesViewPagerAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            Log.w(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " " + e.getMessage());
        }
    }
	
	/**
	 * The quote-update action reloads the shown page; a connectivity change forwards the online
	 * state to updateControls.
	 */
	private void registerQuotesAndNetStateReceiver() {
		quoteAndNetStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String strAction = intent.getAction();
				if (strAction.equals("bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE")) {
					updateCurrentQuoteView();
					// Keep the source selector in sync while a batch update walks through sources
					if (BORAWQuotesManager.sIsBatchDownloading) {
						// Compares the action-bar selection with the source the manager is on,
						// moving the selection only for a valid source id.
						int iCurrSelId = getSupportActionBar().getSelectedNavigationIndex();
						int iCurrSrcId = BORAWApplication.getSourceConfigurator().getCurrentSourceId();
						if (iCurrSrcId >= 0 && iCurrSelId != iCurrSrcId)
							getSupportActionBar().setSelectedNavigationItem(iCurrSrcId);
					}
				} else if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// EXTRA_NO_CONNECTIVITY true means no network at all; a missing extra counts
					// as online.
					boolean bOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					updateControls(bOnline);
				}
			}
		};

		// Register Broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		registerReceiver(quoteAndNetStateReceiver, intentFilter);
	}
	
    /**
     * Quote count, at least 1, plus the two placeholders. Example: 0 quotes give 3 pages and 5
     * quotes give 7.
     */
    public static int getQuotesViewsCount() {
        int quotesCnt = BORAWQuotesManager.getCurrentSourceQuotesCount();
        return (quotesCnt == 0 ? quotesCnt + 1 : quotesCnt)+2;
    }
    
    /**
     * With 0 or 1 quote every page shows quote 0. Otherwise, for example with 5 quotes, page 0
     * maps to quote 4, page 6 to quote 0 and page 3 to quote 2.
     */
    static int viewNumToQuoteNum(int viewNum) {
        int iQuotesCnt = BORAWQuotesManager.getCurrentSourceQuotesCount();
        if (iQuotesCnt <= 1)
            return 0;
        int quotesViewsCount = getQuotesViewsCount();
        boolean isFirst = viewNum == 0;
        boolean isLast = viewNum == (quotesViewsCount == 0 ? 0 : quotesViewsCount - 1);
        if (isFirst)
            return iQuotesCnt - 1;
        if (isLast)
            return 0;
        return viewNum - 1;
    }
	
	/**
	 * Screen 1 means the primary page; any other value is a pager child index. An index outside
	 * the child count, or a page without TxtScrollView, gives null.
	 */
	ScrollView getQuoteScrollFromScreen(int screen) {
		if (screen >= 0 && screen < mQuotesViewPager.getChildCount()) {
			View currentView = screen == 1 ? getCurrentView() : mQuotesViewPager.getChildAt(screen);
			if (currentView != null) {
				ScrollView view = (ScrollView) currentView.findViewById(R.id.TxtScrollView);
				if (view != null)
					return view;
			}
		}
		return null;
	}

	/**
	 * Jumps to the top at once, without smooth scrolling.
	 */
	void scrollScreenToTop(int screen) {
		ScrollView sv = getQuoteScrollFromScreen(screen);
		if (sv != null)
			sv.scrollTo(0, 0);
	}
	
    /**
     * Tap-zone edges and the pager's top, in screen pixels; -1 means the first tap has not
     * computed them yet.
     */
    int mLeftQuart = -1;
    int mRightQuart = -1;
    int mQuoteViewY = -1;

    /**
     * Taps on the left quarter show the previous quote and taps on the right quarter show the next
     * one. A tap in the middle brings back the action bar when it is hidden.
     */
    @Override
    public void onQuoteClicked(float x, float y) {
        if (mLeftQuart == -1) {
            int[] location = new int[2];
            mQuotesViewPager.getLocationOnScreen(location);
            int quoteViewX = location[0];
            mQuoteViewY = location[1];

            int quoteViewW = mQuotesViewPager.getWidth();
            int w = quoteViewX + quoteViewW;

            // w is the pager's right edge on screen, not its width. Example: at x 0 with width 480
            // and no padding, the quarter is 120, so x up to 120 goes back and x from 360 goes
            // forward. The zones are computed once and kept for the life of the activity.
            int quartW = w / 4;
            mLeftQuart = quoteViewX + quartW + mQuotesViewPager.getPaddingLeft();
            mRightQuart = quoteViewX + w - mQuotesViewPager.getPaddingRight() - quartW;
        }
        // Taps above the pager's top edge are ignored.
        if (y >= mQuoteViewY) {
            if (x <= mLeftQuart)
                showPrevQuote();
            else if (x >= mRightQuart)
                showNextQuote();
            else if (isControlsHidden()) 
                showControls();
        }
    }
    
    @Override
    public void onDoubleTapped() {
    }
    
    @Override
    public void onQuoteContextMenuRequested() {
        // Opens the context menu of the body text in pager child 1; onCreateContextMenu builds its
        // items.
        View quoteView = mQuotesViewPager.getChildAt(1);
        if (quoteView != null) {
            TextView bv = (TextView) quoteView.findViewById(R.id.BodyView);
            if (bv != null)
                bv.showContextMenu();
        }
    }


    /**
     * Uses the same confirmation preference and dialog as a single reload; when offline it only
     * shows the no-carrier message.
     */
    public void startLoadAllSources() {
        if (BORAWUtils.isOnline()) 
            if (needConfirmReload()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.f5_confirmation_message_settings_title)
                    .setMessage(Html.fromHtml(getString(R.string.f5_confirmation_message)))
                    .setPositiveButton(R.string.f5_confirmation_message_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startBatchUpdate();
                        }
                    }).setNegativeButton(R.string.f5_confirmation_message_no, null).setCancelable(true).create().show();
            } else
                startBatchUpdate();
        else
            BORAWUtils.showNoCarrierMessage();
    }

    /**
     * Sets the batch flag before selecting source 0 and reloading. While the flag is set, user
     * source selection is refused and the receiver keeps the selector in step.
     */
    private void startBatchUpdate() {
        if (BORAWUtils.isOnline()) {
            BORAWQuotesManager.sIsBatchDownloading = true;

            BORAWApplication.getSourceConfigurator().selectSourceById(0);
            
            mQuotesMgr.reload();
        } else
            BORAWUtils.showMessage(1, Html.fromHtml(getString(R.string.NoCareerMessage)));
    }
    
    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state;
     * getItemPosition decides on each refresh whether a live fragment is kept or rebuilt.
     */
    private class QuotesViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * View of the primary fragment, recorded in setPrimaryItem; null until the first call.
         */
        public View mCurrentView;
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Fragment f = (Fragment) object;
            if (f != null)
                mCurrentView = f.getView();
        }
        
        public QuotesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment from the page number and its mapped quote index,
            // plus the search string when it is not empty.
            BORAWQuoteViewFragment res = new BORAWQuoteViewFragment();
            int quoteNumber = viewNumToQuoteNum(position);
            Bundle args = new Bundle();
            args.putInt("BORAWQuoteViewFragment.ARG_NAME_QUOTE_NUM", quoteNumber);
            args.putInt("BORAWQuoteViewFragment.ARG_NAME_VIEW_NUM", position);
            if (mSearchString != null && !TextUtils.isEmpty(mSearchString))
                args.putString("BORAWQuoteViewFragment.ARG_NAME_SEARCH_STRING", mSearchString);
            res.setArguments(args);
            return res;
        }

        @Override
        public int getCount() {
            return getQuotesViewsCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy the fragment and build a new one through
            // getItem. That happens when the quote count or source differs, the current source or
            // its id is missing, or the fragment has no source id or view. Otherwise the view is
            // refilled in place with the current search string and stays at its own page.
            BORAWQuoteViewFragment f = (BORAWQuoteViewFragment) object;
            if (f != null && f.mSrcId != null) {             
                if (f.mQuotesTotal != BORAWQuotesManager.getCurrentSourceQuotesCount() ||
                    BORAWApplication.getSourceConfigurator().mCurrentSource == null ||
                    BORAWApplication.getSourceConfigurator().mCurrentSource.mStrNameMd5 == null ||
                    !TextUtils.equals(f.mSrcId, BORAWApplication.getSourceConfigurator().mCurrentSource.mStrNameMd5))
                    return POSITION_NONE;
                else {
                    View v = f.getView();
                    if (v != null) {
                        f.fillView(v, f.mMyQuoteId, mSearchString);
                        return f.mMyViewId;
                    }
                }
            }
            return POSITION_NONE;
        }
    }

    /**
     * Static, so every instance shares it; it starts empty, which getItem treats as no search
     * string.
     */
    static String mSearchString = "";
}
