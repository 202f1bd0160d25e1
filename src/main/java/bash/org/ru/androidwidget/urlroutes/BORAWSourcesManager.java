/*
 * Builds the built-in quote sources, merges them with the sources kept in storage, and keeps the
 * current source in step with the saved preference and with the storage's current table. The
 * constructor loads the sources, then the stop words, then the saved selection; selectSourceById
 * needs mSources to be filled first. Ids are plain list indexes, so inserting into mSources or
 * reordering it changes every id, the saved one included.
 */
package bash.org.ru.androidwidget.urlroutes;

import android.text.TextUtils;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.utils.BORAWRegExpDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps the quote sources and the current one. A source's id is its position in mSources, which is
 * also its position in the main window's source list; the favourites source comes last and is
 * never downloaded.
 */
public class BORAWSourcesManager {

	private static final String LOG_TAG = "BORAWSourcesManager";

	/**
	 * Preference key that holds the index of the selected source.
	 */
	private static final String SAVED_SOURCE_ID = "savedSourceId";
	/**
	 * The favourites source is recognised by this address, not by its position.
	 */
	private static final String FAVS_URL = "boraw://favourites";
	/**
	 * Passed as the pause of the abyss source, in milliseconds.
	 */
	private static final long ABYSS_PAUSE_MSECS = 5000;

	// The site's page layout: a block per quote with id, rating, date and body, a pager with the
	// first and last page numbers, and a "next" link holding the path after the section's address.
	private static final int RX_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	/**
	 * Group 1 keeps one quote's actions and text blocks, which the id, date and body patterns then
	 * search.
	 */
	private static final String RX_QUOTES = "<div class=\"quote\">\\s*(<div class=\"actions\">.*?</div>\\s*<div class=\"text\">.*?</div>)";
	private static final String RX_QUOTE_ID = "class=\"id\">(#[^<]+)</";
	private static final String RX_QUOTE_DATE = "<span class=\"date\">([^<]*)</span>";
	private static final String RX_QUOTE_BODY = "<div class=\"text\">(.*?)</div>";
	/**
	 * Example: href="/abyss/page/2" gives group 1 "/page/2", the part after the section name.
	 */
	private static final String RX_NEXT_PAGE = "<a class=\"next\" href=\"/\\w+([^\"]*)\"";
	private static final String RX_FIRST_PAGE = "class=\"page\"[^>]*\\smin=\"(\\d+)\"";
	private static final String RX_LAST_PAGE = "class=\"page\"[^>]*\\smax=\"(\\d+)\"";

	/**
	 * Shared by all instances; the constructor refills it from storage.
	 */
	public static BORAWStopWordsList sStopWords = new BORAWStopWordsList();

	public ArrayList<BORAWSourceDescription> mSources;
	public BORAWSourceDescription mCurrentSource;

	/**
	 * Saved sources win over the built-in ones, but take the built-in patterns of the source with
	 * the same settings key. The global stop words are stored under source id 0.
	 */
	public BORAWSourcesManager() {
		// Built first, so that saved sources can take their patterns from it.
		ArrayList<BORAWSourceDescription> builtInSources = getBuiltInSources();
		mSources = BORAWApplication.quotesStorage().loadSources();
		// With nothing saved, the built-in list is used as it is, with favourites last.
		if (mSources == null || mSources.isEmpty())
			mSources = builtInSources;
		else
			for (BORAWSourceDescription src : mSources)
				for (BORAWSourceDescription builtIn : builtInSources)
					if (TextUtils.equals(src.mSettingsKey, builtIn.mSettingsKey))
						src.correctPatterns(builtIn);

		sStopWords.initStopWordsFromArray(BORAWApplication.quotesStorage().loadStopWords(0));

		// Runs last, because selection needs mSources and also tells the storage.
		selectSourceById(BORAWApplication.preferencesReader().getInt(SAVED_SOURCE_ID, 0));
	}

	private static BORAWRegExpDescription rx(String strPattern) {
		// Every site pattern returns capture group 1.
		return new BORAWRegExpDescription(strPattern, RX_FLAGS, new int[]{1});
	}

	private static BORAWSourceDescription siteSource(String strSection, boolean bIsCacheable, boolean bIsPaginated, boolean bHasNextLink, long lPause) {
		// Example: the section "abyss" gives the title "bash.im/abyss" and the key
		// "BORAW_SOURCE_KEY_bor_abyss". The next-page pattern is set when the source is paginated
		// or has a next link; the first-page and last-page patterns are set only when it is
		// paginated. Otherwise each gets an empty description.
		BORAWSourceDescription src = new BORAWSourceDescription("bash.im/" + strSection, "http://www.bash.im/" + strSection, bIsCacheable,
				(bIsPaginated || bHasNextLink) ? rx(RX_NEXT_PAGE) : new BORAWRegExpDescription(),
				rx(RX_QUOTES),
				bIsPaginated ? rx(RX_FIRST_PAGE) : new BORAWRegExpDescription(),
				bIsPaginated ? rx(RX_LAST_PAGE) : new BORAWRegExpDescription(),
				new String[]{}, lPause, bIsPaginated, 0, 0, 0, "BORAW_SOURCE_KEY_bor_" + strSection, true, false);
		// All site sources share the same id, date and body patterns.
		src.mRXQuoteId = rx(RX_QUOTE_ID);
		src.mRXQuoteDate = rx(RX_QUOTE_DATE);
		src.mRXQuoteBody = rx(RX_QUOTE_BODY);
		return src;
	}

	private static ArrayList<BORAWSourceDescription> getBuiltInSources() {
		ArrayList<BORAWSourceDescription> sources = new ArrayList<BORAWSourceDescription>();
		// This order fixes the built-in ids: index is 0, abyss is 4 and favourites is 7.
		sources.add(siteSource("index", true, true, false, 0));
		sources.add(siteSource("random", true, false, false, 0));
		sources.add(siteSource("best", false, false, false, 0));
		sources.add(siteSource("byrating", true, true, false, 0));
		sources.add(siteSource("abyss", true, false, true, ABYSS_PAUSE_MSECS));
		sources.add(siteSource("abysstop", false, false, false, 0));
		sources.add(siteSource("abyssbest", false, false, false, 0));
		// Favourites gets empty patterns, since nothing is parsed for it.
		sources.add(new BORAWSourceDescription("Избранное", FAVS_URL, false,
				new BORAWRegExpDescription(), new BORAWRegExpDescription(), new BORAWRegExpDescription(), new BORAWRegExpDescription(),
				new String[]{}, 0, false, 0, 0, 0, "BORAW_SOURCE_KEY_bor_favourites", true, false));
		return sources;
	}

	/**
	 * Built in the order of mSources, so a name's position is its source's id.
	 */
	public List<String> getSourcesNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (BORAWSourceDescription src : mSources)
			names.add(src.mStrVisibleTitle);
		return names;
	}

	/**
	 * An unknown id selects the first source. The id is kept under "savedSourceId", and the storage
	 * switches to the source's table.
	 */
	public void selectSourceById(int iSourceId) {
		// Example: a saved id of 9 with eight sources selects id 0.
		if (iSourceId < 0 || iSourceId >= mSources.size())
			iSourceId = 0;
		mCurrentSource = mSources.get(iSourceId);
		// Saved on every call, so the next start reopens this source.
		BORAWApplication.saveIntSetting(SAVED_SOURCE_ID, iSourceId);
		BORAWApplication.quotesStorage().onSourceChanged(mCurrentSource);
	}

	public int getCurrentSourceId() {
		return getSourceId(mCurrentSource);
	}

	public int getSourceId(BORAWSourceDescription src) {
		// Gives -1 when the source is not in the list.
		return mSources.indexOf(src);
	}

	public boolean isFavSource(int iSourceId) {
		// An id out of range, -1 included, is never the favourites source.
		return iSourceId >= 0 && iSourceId < mSources.size() && TextUtils.equals(mSources.get(iSourceId).mStrUrl, getFavsUrl());
	}

	public boolean isCurrentFavouriteSource() {
		return isFavSource(getCurrentSourceId());
	}

	public String getFavsUrl() {
		return FAVS_URL;
	}

	public void save() {
		BORAWApplication.quotesStorage().saveSources(mSources);
	}
}
