/*
 * Robolectric tests of reloading from the main window. setUp starts a fresh app with a one-page
 * cache, opens the main window, waits for its first download and clears the dialog record. Before
 * a reload, a test adds a dummy quote that only a fresh download removes. If the count then
 * returns to its earlier value, the reload really replaced the cached quotes.
 */
package bash.org.ru.androidwidget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.TextView;

import bash.org.ru.androidwidget.BORAWTestEnv;
import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main window's F5 with its confirmation, offline, swiping past the end, reload all. */
@RunWith(RobolectricTestRunner.class)
public class BORAWReloadTest {
	BORAWMainWndActivity mAct;

	@Before
	public void setUp() throws Exception {
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
		BORAWApplication.saveStringSetting(BORAWApplication.SETTINGS_KEY_PAGES_CACHE_SIZE, "1");
		mAct = Robolectric.buildActivity(BORAWMainWndActivity.class).setup().get();
		BORAWTestEnv.awaitDownloads(30000);
		// Clears dialogs shown during startup, so confirmation() sees only dialogs the test itself
		// triggers.
		ShadowAlertDialog.reset();
	}

	AlertDialog confirmation() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Reset after reading, so the next call returns null unless a new dialog was shown; the
		// check for no confirmation relies on this.
		ShadowAlertDialog.reset();
		return dlg;
	}

	static void yes(AlertDialog dlg) {
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted, which here starts the reload.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A quote that only a reload's fresh download removes; returns the count before it. */
	static int addStaleQuote() {
		int count = BORAWQuotesManager.getCurrentSourceQuotesCount();
		BORAWApplication.quotesStorage().addQuote(BORAWUtils.getDummyQuote());
		return count;
	}

	@Test
	public void f5AsksFirstReloadsAndRefusesOffline() throws Exception {
		shadowOf(mAct).clickMenuItem(R.id.settingsMenuReload);
		AlertDialog dlg = confirmation();
		assertEquals(Html.fromHtml(mAct.getString(R.string.f5_confirmation_message)).toString(),
				((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
		int count = addStaleQuote();
		yes(dlg);
		BORAWTestEnv.awaitDownloads(30000);
		assertEquals(count, BORAWQuotesManager.getCurrentSourceQuotesCount());

		// With confirmation switched off, the reload starts at once and no dialog appears.
		BORAWMainWndActivity.setShowConfirmForF5(false);
		addStaleQuote();
		shadowOf(mAct).clickMenuItem(R.id.settingsMenuReload);
		assertNull(confirmation());
		BORAWTestEnv.awaitDownloads(30000);
		assertEquals(count, BORAWQuotesManager.getCurrentSourceQuotesCount());

		ConnectivityManager cm = (ConnectivityManager) mAct.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports an active Wi-Fi network that is disconnected, so the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		int before = BORAWQuotesManager.getCurrentSourceQuotesCount();
		shadowOf(mAct).clickMenuItem(R.id.settingsMenuReload);
		// Offline, the reload starts no download, shows the no-connection toast and leaves the
		// quotes untouched.
		assertFalse(BORAWQuotesManager.isDownloading());
		assertEquals(Html.fromHtml(mAct.getString(R.string.NoCareerMessage)).toString(),
				BORAWTestEnv.toast());
		assertEquals(before, BORAWQuotesManager.getCurrentSourceQuotesCount());
	}

	@Test
	public void swipingPastTheLastQuoteOffersReload() {
		ViewPager pager = (ViewPager) mAct.findViewById(R.id.MainViewFlipper);
		// Jumps to the last view without animation, then reports the scroll as settled. The pager
		// is moved back to item 1, and the reload confirmation is shown.
		pager.setCurrentItem(BORAWMainWndActivity.getQuotesViewsCount() - 1, false);
		mAct.mQuotePageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(confirmation().isShowing());
	}

	@Test
	public void reloadAllWalksTheSourcesUpToFavourites() throws Exception {
		shadowOf(mAct).clickMenuItem(R.id.settingsMenuReloadAll);
		yes(confirmation());
		// Reload all fetches every source in turn, so it gets a longer timeout than a single
		// reload.
		BORAWTestEnv.awaitDownloads(60000);

		assertFalse(BORAWQuotesManager.sIsBatchDownloading);
		// The favourites source is last in the list, so its index is size minus one.
		int favs = BORAWApplication.getSourceConfigurator().mSources.size() - 1;
		// The batch ends on the source just before favourites, and the action bar's navigation
		// selection follows it.
		assertEquals(favs - 1, BORAWApplication.getSourceConfigurator().getCurrentSourceId());
		assertEquals(favs - 1, mAct.getSupportActionBar().getSelectedNavigationIndex());
		// Every source except favourites must now hold more than one quote, while favourites stays
		// empty.
		for (int i = 0; i < favs; i++) {
			BORAWApplication.getSourceConfigurator().selectSourceById(i);
			assertTrue("source " + i, BORAWQuotesManager.getCurrentSourceQuotesCount() > 1);
		}
		assertEquals(0, BORAWQuotesManager.getFavsCount());
	}
}
