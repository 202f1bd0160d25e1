/*
 * Exercises the quotes manager's downloads against a local site: reloads, source switches, batch
 * downloads, pagination, stop words, repeats, error quotes and the storage upgrade. Every test
 * starts from a fresh app with one cached page, so a plain reload of the default source gives the
 * help quote plus three quotes. The helpers reach the app-wide singletons through BORAWApplication
 * and read stored quotes by position. Downloads run asynchronously, so every reload is paired with
 * a bounded wait. BORAWApplication.reset() stands for a restart, and tests check what is read back
 * from preferences and storage after it.
 */
package bash.org.ru.androidwidget.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import bash.org.ru.androidwidget.BORAWTestEnv;
import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sources, reloads and the download rules against the stand-in site; the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class BORAWDownloadTest {
	/**
	 * Upper bound for one download; the abyss test alone spends over 5 s pausing between its
	 * pages.
	 */
	private static final long WAIT_MS = 30000;
	private String mHelpId;

	@Before
	public void setUp() throws Exception {
		BORAWTestEnv.startSite();
		BORAWTestEnv.freshApp();
		// With one cached page the default source stays at three downloaded quotes; tests that
		// need more pages raise this.
		BORAWApplication.saveStringSetting(BORAWApplication.SETTINGS_KEY_PAGES_CACHE_SIZE, "1");
		// The help quote's id, which comes first in the list whenever the help quote is shown.
		mHelpId = ctx().getString(R.string.DummyQuoteId);
	}

	private static Context ctx() {
		return BORAWApplication.getContext();
	}

	private static BORAWSourcesManager sources() {
		return BORAWApplication.getSourceConfigurator();
	}

	private static BORAWQuotesManager quotes() {
		return BORAWApplication.getQuotesManager();
	}

	/** The ids of the current source's stored quotes, in order. */
	private static List<String> ids() {
		// Walks positions 0 to count-1, so the help quote is included at index 0 when it is
		// stored.
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < BORAWQuotesManager.getCurrentSourceQuotesCount(); i++)
			res.add(quotes().getQuoteByNumber(i).mID);
		return res;
	}

	private static BORAWQuote quoteById(String id) {
		// The id must be stored; an unknown id yields index -1, which is passed on unchanged.
		return quotes().getQuoteByNumber(ids().indexOf(id));
	}

	private static void reloadAndWait() throws InterruptedException {
		// reload() only starts the download, so the wait is needed before any quotes can be read.
		quotes().reload();
		BORAWTestEnv.awaitDownloads(WAIT_MS);
	}

	// The choice outlives a restart, and a source with stored quotes is shown without a download.
	@Test
	public void switchingSourceKeepsChoiceAndUsesStoredQuotes() throws Exception {
		reloadAndWait();
		List<String> index = ids();
		assertEquals(Arrays.asList(mHelpId, "#412424", "#412423", "#412422"), index);

		// as the main window's source list does
		sources().selectSourceById(2);
		// Selecting a source does not load it by itself; onSourceChanged loads the new source's
		// quotes or starts a download for it.
		quotes().onSourceChanged();
		BORAWTestEnv.awaitDownloads(WAIT_MS);
		List<String> best = ids();
		assertEquals("#412410", best.get(1)); // best: the highest rating first
		// The choice is saved under savedSourceId, which is what the restart reads back.
		assertEquals(2, BORAWApplication.preferencesReader().getInt("savedSourceId", -1));

		BORAWApplication.reset(); // a restart
		assertEquals(2, sources().getCurrentSourceId());
		assertEquals("bash.im/best", sources().mCurrentSource.mStrVisibleTitle);
		assertEquals(best, ids());
		assertFalse(BORAWQuotesManager.isDownloading());

		sources().selectSourceById(0);
		quotes().onSourceChanged();
		// The index quotes have been stored since the first reload, so switching back reads them
		// and starts no download.
		assertFalse("stored quotes need no download", BORAWQuotesManager.isDownloading());
		assertEquals(index, ids());
		assertEquals(mHelpId, quotes().getCurrentQuote().mID);
	}

	// F5 downloads anew; without an allowed network it keeps the stored quotes and downloads nothing.
	@Test
	public void reloadDownloadsAnewAndOfflineKeepsStoredQuotes() throws Exception {
		reloadAndWait();
		List<String> stored = ids();
		// An extra stored quote the site does not serve; the next reload replaces the stored list,
		// so it is gone and the ids match the first download.
		BORAWApplication.quotesStorage().addQuote(new BORAWQuote("#1", "", "2000-01-01", "stale", sources().mCurrentSource));
		assertEquals(stored.size() + 1, BORAWQuotesManager.getCurrentSourceQuotesCount());
		reloadAndWait();
		assertEquals(stored, ids());

		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network makes isOnline false, so reload starts nothing and the
		// stored list stays.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		quotes().reload();
		assertFalse(BORAWQuotesManager.isDownloading());
		BORAWTestEnv.awaitDownloads(WAIT_MS);
		assertEquals(stored, ids());

		// the allowed network type (prefNetType: 0 any, 1 Wi-Fi, 2 mobile) and roaming on mobile
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// On a connected mobile network: any type, the default, passes; Wi-Fi only fails; mobile
		// only passes; roaming then fails until the roaming setting is turned off.
		assertTrue(BORAWUtils.isOnline());
		BORAWApplication.saveStringSetting("prefNetType", "1");
		assertFalse(BORAWUtils.isOnline());
		BORAWApplication.saveStringSetting("prefNetType", "2");
		assertTrue(BORAWUtils.isOnline());
		shadowOf((TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		assertFalse("no roaming by default", BORAWUtils.isOnline());
		BORAWApplication.saveBoolSetting(BORAWUtils.KEY_DO_NOT_USE_MOBILE_IN_ROAMING, false);
		assertTrue(BORAWUtils.isOnline());
	}

	// A batch, started as the main window starts it, downloads every source and stops before favourites.
	@Test
	public void batchReloadWalksSourcesUpToFavourites() throws Exception {
		// The flag is set before reload, as the main window does, so each finished source moves
		// the download on to the next one.
		BORAWQuotesManager.sIsBatchDownloading = true;
		sources().selectSourceById(0);
		quotes().reload();
		BORAWTestEnv.awaitDownloads(60000);

		// Favourites are the last source, so ids 0 to favId-1 are the ones a batch downloads; it
		// ends on favId-1 and clears the flag.
		int favId = sources().mSources.size() - 1;
		assertTrue(sources().isFavSource(favId));
		assertFalse(BORAWQuotesManager.sIsBatchDownloading);
		assertEquals(favId - 1, sources().getCurrentSourceId());
		for (int id = 0; id < favId; id++) {
			sources().selectSourceById(id);
			// More than one stored quote means real quotes arrived, not only a single help or
			// error quote.
			assertTrue("source " + id, BORAWQuotesManager.getCurrentSourceQuotesCount() > 1);
		}
		// The batch never downloads into favourites.
		assertEquals(0, BORAWQuotesManager.getFavsCount());
	}

	// A paginated source reads its page limits; the cache size bounds the pages; a repeat and
	// quotes with a global stop word ("выборы", "сори за уг") are dropped; the help quote comes first.
	@Test
	public void paginatedSourceReadsLimitsWithinCacheSize() throws Exception {
		// Two cached pages, so the first two pages of the paginated index are read.
		BORAWApplication.saveStringSetting(BORAWApplication.SETTINGS_KEY_PAGES_CACHE_SIZE, "2");
		reloadAndWait();
		BORAWSourceDescription index = sources().mCurrentSource;
		assertEquals(1, index.mPaginatingFirst);
		assertEquals(5, index.mPaginatingLast);
		assertEquals(2, BORAWQuotesManager.sCachedPagesCount);
		// Seven quotes from two pages; the gaps in the ids are the dropped repeat and the
		// stop-word quotes.
		assertEquals(Arrays.asList(mHelpId, "#412424", "#412423", "#412422", "#412419", "#412418", "#412417", "#412415"), ids());
		assertEquals("2013-05-14 22:41", quotes().getQuoteByNumber(1).mDate);

		// a quote parsed from a page survives its JSON form whole
		BORAWQuote parsed = new BORAWQuote("<span class=\"date\">2013-05-14 22:41</span><a class=\"id\">#7</a>"
				+ "<div class=\"text\">тело</div>", index);
		// The round trip through toJSONObject and fromJSONObject must keep both equals and
		// hashCode.
		assertEquals(parsed, BORAWQuote.fromJSONObject(parsed.toJSONObject()));
		assertEquals(parsed.hashCode(), BORAWQuote.fromJSONObject(parsed.toJSONObject()).hashCode());
	}

	// With "dontCacheDuplicates" off a repeat is kept and marked; per-source stop words (kept
	// with the sources over a restart) skip quotes, and a source may leave the global list out.
	@Test
	public void repeatsMarkedAndPerSourceStopWords() throws Exception {
		BORAWSourceDescription index = sources().mCurrentSource;
		// A stop word for this source only, with the global list switched off for it.
		index.mStopWordsList.initStopWordsFromArray(new String[] { "тёща" });
		index.mUseGloballStopWords = false;
		// This save stores the edited stop word and flag.
		sources().save();
		sources().mSources.get(1).mRXQuotes = null; // a source that can't be written: the saved list stays
		try {
			// This save is expected to throw NullPointerException; the test fails if it returns
			// normally.
			sources().save();
			fail();
		} catch (NullPointerException e) {
		}
		// The restart reads the sources back from storage, so the stop word and flag must come
		// from the first save and not from the objects edited above.
		BORAWApplication.reset();
		BORAWQuotesManager.sAreDublicatesIgnorable = false; // as the main window reads "dontCacheDuplicates"
		// Without the help quote, the list starts with the first downloaded quote.
		BORAWApplication.saveBoolSetting("ShowHelpQuote", false);

		reloadAndWait();
		// Compared with the default reload (#412424, #412423, #412422), #412422 is now left out,
		// while #412421 and the repeat #412420 are kept.
		assertEquals(Arrays.asList("#412424", "#412423", "#412421", "#412420"), ids());
		// the marker names the earlier quote's place among the accepted ones (1-based)
		assertEquals(ctx().getString(R.string.DuplicateTxt, 2) + quoteById("#412423").mBody, quoteById("#412420").mBody);
	}

	// The abyss follows its next link after a 5 s pause; relative links become absolute; the
	// windows-1251 page arrives as Cyrillic text.
	@Test
	public void abyssFollowsNextLinkAfterPause() throws Exception {
		// Two cached pages make the abyss fetch its first page and then the page its next link
		// points to.
		BORAWApplication.saveStringSetting(BORAWApplication.SETTINGS_KEY_PAGES_CACHE_SIZE, "2");
		sources().selectSourceById(4);
		assertEquals("bash.im/abyss", sources().mCurrentSource.mStrVisibleTitle);
		// The clock is read before and after to show the 5 s wait between the two fetches.
		long start = SystemClock.uptimeMillis();
		reloadAndWait();
		assertTrue("paused between pages", SystemClock.uptimeMillis() - start >= 5000);
		assertEquals(Arrays.asList(mHelpId, "#412401", "#412402", "#412403", "#412404", "#412405",
				"#412406", "#412407", "#412408", "#412409", "#412410"), ids());
		// The relative link in this body has been made absolute against the site root.
		assertTrue(quoteById("#412407").mBody.contains("<a href=\"http://www.bash.im/quote/412404\">#412404</a>"));
		// The Cyrillic phrase survives whole, so the windows-1251 page was decoded correctly.
		assertTrue(quoteById("#412401").mBody.contains("в тексте ошибки написано «обратитесь к администратору»"));
	}

	// A failed download (404, or nothing listening) is stored as a quote with the error.
	@Test
	public void siteErrorBecomesErrorQuote() throws Exception {
		sources().selectSourceById(2);
		// Points the best source at a path the site answers with 404.
		sources().mCurrentSource.mStrUrl = "http://www.bash.im/nosuchsection";
		reloadAndWait();
		// Only one quote is stored, under the help quote's id, and its body carries the error.
		assertEquals(1, BORAWQuotesManager.getCurrentSourceQuotesCount());
		BORAWQuote err = quotes().getQuoteByNumber(0);
		assertEquals(mHelpId, err.mID);
		assertTrue(err.mBody, err.mBody.contains("404"));

		// Port 0 gets a free port; closing the socket at once leaves a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = closed.getLocalPort();
		closed.close(); // nothing listens there now
		sources().mCurrentSource.mStrUrl = "http://localhost:" + port + "/best";
		reloadAndWait();
		// This time two quotes are stored, and the refused connection's message is at position 1.
		assertEquals(2, BORAWQuotesManager.getCurrentSourceQuotesCount());
		String body = quotes().getQuoteByNumber(1).mBody;
		assertTrue(body, body.contains("refused"));
		// A failed download leaves the batch flag off.
		assertFalse(BORAWQuotesManager.sIsBatchDownloading);

		// a download cancelled (as a source switch cancels it) and then failing reports to no one
		BORAWQuotesAsyncLoaderTask task = new BORAWQuotesAsyncLoaderTask(quotes());
		// doInBackground is called directly on the test thread; after cancel() a failing URL
		// yields an empty string.
		task.cancel();
		assertEquals("", task.doInBackground("http://www.bash.im/nosuchsection"));
	}

	// From version 16 the upgrade drops the old quotes table, plain files and per-widget settings.
	@Test
	public void upgradeDropsOldTablesFilesAndSettings() throws Exception {
		// Recreates the old layout: a quotes table in the storage database, three plain files and
		// per-widget keys, with the migration marker at 16.
		SQLiteDatabase db = ctx().openOrCreateDatabase("storage", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS quotes (quote_body TEXT)");
		db.close();
		for (String name : new String[] { "quotes", "favouriteQuotes", "sources" }) {
			FileOutputStream out = ctx().openFileOutput(name, Context.MODE_PRIVATE);
			out.write(1);
			out.close();
		}
		BORAWApplication.saveIntSetting("boraw_migrated_to_version", 16);
		BORAWApplication.saveStringSetting("PrefsWidget4x2_7", "old");
		BORAWApplication.saveBoolSetting("StyleForWidget4x4_3", true);

		// The restart runs the upgrade from the stored marker.
		BORAWApplication.reset();

		db = ctx().openOrCreateDatabase("storage", 0, null);
		// sqlite_master lists the database's tables, so zero rows means the quotes table is gone.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { "quotes" });
		assertEquals(0, c.getCount());
		c.close();
		db.close();
		for (String name : new String[] { "quotes", "favouriteQuotes", "sources" })
			assertFalse(name, ctx().getFileStreamPath(name).exists());
		assertFalse(BORAWApplication.preferencesReader().contains("PrefsWidget4x2_7"));
		assertFalse(BORAWApplication.preferencesReader().contains("StyleForWidget4x4_3"));
		// Settings not tied to a widget, such as the cache size set in setUp, are kept.
		assertEquals("1", BORAWApplication.preferencesReader().getString(BORAWApplication.SETTINGS_KEY_PAGES_CACHE_SIZE, ""));
		// The marker now holds the current version.
		assertEquals(BORAWUtils.getCurrentVersion(ctx()), BORAWApplication.preferencesReader().getInt("boraw_migrated_to_version", 0));
	}
}
