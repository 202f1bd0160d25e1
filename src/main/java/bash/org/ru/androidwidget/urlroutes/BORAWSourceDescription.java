/*
 * Describes one quote source: its title, base URL, caching flag, download pause, stop words, and
 * the regular expressions that pick the next-page link, quotes and page bounds out of downloaded
 * HTML. For paginated sources it tracks first, current and last page numbers. The setters clamp
 * the current page into the first/last range, and updatePagesNumberLimits refreshes that range
 * from a page's HTML. getPreferenceScreen builds an Android settings screen whose listeners write
 * edits straight back into these public fields. correctPatterns lets another description overwrite
 * expressions whose pattern text differs.
 */
package bash.org.ru.androidwidget.urlroutes;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWPreferences;
import bash.org.ru.androidwidget.utils.BORAWRegExpDescription;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BORAWSourceDescription {
	

	private static final String LOG_TAG = "BORAWSourceDescription";
	
	public String		mStrVisibleTitle = "bash.im/abysstop";
	/**
	 * Set by init to the MD5 of the visible title, so it follows the title, not the URL.
	 */
	public String 		mStrNameMd5;
	public String 		mStrUrl = "http://www.bash.im/abyss";
	public 			    boolean mIsCacheable = true;
	
	public BORAWRegExpDescription mRXNextPage = new BORAWRegExpDescription();
	public BORAWRegExpDescription mRXQuotes = new BORAWRegExpDescription();
	public BORAWRegExpDescription mRXQuoteId = new BORAWRegExpDescription();
	public BORAWRegExpDescription mRXQuoteDate = new BORAWRegExpDescription();
	public BORAWRegExpDescription mRXQuoteBody = new BORAWRegExpDescription();
	public BORAWRegExpDescription mRXFirstPage = new BORAWRegExpDescription();
	public BORAWRegExpDescription mRXLastPage = new BORAWRegExpDescription();
	

	
	public BORAWStopWordsList mStopWordsList = new BORAWStopWordsList();
	public long 			mPauseDownloads = 0;

	public boolean mIsPaginated = false;
	/**
	 * First and last may arrive in either order, so code works with their min and max; a current
	 * value of 0 is never clamped.
	 */
	public int mPaginatingFirst,
				mPaginatingCurrent,
				mPaginatingLast;
	
	public String mSettingsKey;
	public boolean mUseGloballStopWords;

	private static final String STOPWORDS_INDEX_PREFIX="StopWordNum_";
	
	public String getCurrentFirstPageUrl() {
		String resUrl = mStrUrl;
		if (mIsPaginated)
			resUrl += "/" +  String.valueOf(mPaginatingCurrent); 
		
		return resUrl;
	}

	
	public boolean hasStopWordsForQuotes() {
		return !mStopWordsList.isEmpty();
	}
	


	public boolean bodyContainsNextUrl() {
		return !mRXNextPage.isWholePage();
	}
	
	public void setPaginatingFirst(int iPaginatingFirst) {
		mPaginatingFirst = iPaginatingFirst;
		correctCurrentPageIndex();
	}
	
	public void setPaginatingCurrent(int iPaginating) {
		mPaginatingCurrent = iPaginating;
		correctCurrentPageIndex();
	}
	
	public void setPaginatingLast(int iPaginatingLast) {
		mPaginatingLast = iPaginatingLast;
		correctCurrentPageIndex();
	}
	
	/**
	 * Clamps a nonzero current page into [min(first,last), max(first,last)]. With first 1500 and
	 * last 1, current 2000 becomes 1500 and current -3 becomes 1. When both bounds are 0, any
	 * nonzero current becomes 0.
	 */
	private void correctCurrentPageIndex() {
		if (mPaginatingFirst  == 0 && mPaginatingCurrent == 0 && mPaginatingLast != 0) {
			
		}
		
		int iRealMin = Math.min(mPaginatingFirst, mPaginatingLast);
		int iRealMax = Math.max(mPaginatingFirst, mPaginatingLast);
		
		
		if (mPaginatingCurrent != 0 && (mPaginatingCurrent < iRealMin || mPaginatingCurrent > iRealMax)) {			
			mPaginatingCurrent = (mPaginatingCurrent > iRealMax) ? iRealMax : iRealMin;
		}
		
		if (mPaginatingFirst  == 0 && mPaginatingCurrent == 0 && mPaginatingLast != 0) {
			
		}
				
	}

	public BORAWSourceDescription() {
		// The page fields still hold their Java default of 0 here, so all three page numbers start
		// at 0.
		init("bash.im/abysstop", "http://www.bash.im/abysstop", false,
			new BORAWRegExpDescription(),new BORAWRegExpDescription(),new BORAWRegExpDescription(),new BORAWRegExpDescription(),
			new String[]{}, 0, false, 
			mPaginatingFirst, mPaginatingCurrent, mPaginatingLast, "BORAW_SOURCE_KEY_bor_abysstop", true, false);
		
	}
	
	
	public BORAWSourceDescription(String strVisibleTitle, String strUrl, boolean bIsCacheable,
				 BORAWRegExpDescription		rxNextPage,
				 BORAWRegExpDescription		rxQuotes,
				 BORAWRegExpDescription		rx1stPage,
				 BORAWRegExpDescription		rxLastPage,
				 String[] stopWords4Quotes,
				 long 			lDelay,
				 
				 boolean 			bIsPagenated,
				 int iPaginatingFirst, int iPaginatingCurrent, int iPaginatingLast, String settingsKey, boolean bGlobalStopList,
				 boolean bQuotesRated) {
		
		init(strVisibleTitle, strUrl, bIsCacheable,
				 rxNextPage,
				 rxQuotes,
				 rx1stPage,
				 rxLastPage,
				 stopWords4Quotes,
				 lDelay, bIsPagenated, 
					 iPaginatingFirst,  iPaginatingCurrent,  iPaginatingLast, settingsKey, bGlobalStopList,
					 bQuotesRated); 
	}

	/**
	 * Quote id, date and body expressions are not parameters; they keep their field defaults until
	 * correctPatterns replaces them.
	 */
	private void init(String strVisibleTitle, String strUrl, boolean bIsCacheable,
			 BORAWRegExpDescription		rxNextPage,
			 BORAWRegExpDescription		rxQuotes,
			 BORAWRegExpDescription		rx1stPage,
			 BORAWRegExpDescription		rxLastPage,
			
			 String[] stopWords4Quotes, 
			
			 long 			lDelay,
			 
			 boolean 			bIsPagenated,
			 int iPaginatingFirst, int iPaginatingCurrent, int iPaginatingLast,String strSettingsKey, boolean bUseGlobalStopList,
			 boolean bQuotesRated)
	{


				mStrVisibleTitle = strVisibleTitle;
				mStrNameMd5 = BORAWUtils.getMD5(mStrVisibleTitle);
				mStrUrl = strUrl;
				mIsCacheable = bIsCacheable;
				mRXNextPage = rxNextPage;
				mRXQuotes = rxQuotes;
		
		mStopWordsList.initStopWordsFromArray(stopWords4Quotes);

		
		
				mPauseDownloads = lDelay;
		
				mIsPaginated = bIsPagenated;
		
		// Each setter reclamps using the current page the object held before this call, not
		// iPaginatingCurrent.
		setPaginatingFirst( iPaginatingFirst);
		setPaginatingLast(iPaginatingLast);
		
		mSettingsKey = strSettingsKey;
		
		mUseGloballStopWords = bUseGlobalStopList;
		
				// This is assigned after the bounds are set, so the constructor's current page is
				// kept as given and not clamped.
				mPaginatingCurrent = iPaginatingCurrent;
		
				mRXFirstPage = rx1stPage;
				mRXLastPage = rxLastPage;
		}





	/**
	 * Builds a nested screen keyed by mSettingsKey. Each listener returns true so Android keeps
	 * the new value. Each listener also updates this object's field and the row summary
	 * immediately.
	 */
	public PreferenceScreen getPreferenceScreen(final Context context, PreferenceManager prefMgr) {
		PreferenceScreen sourcePrefsScreen = prefMgr.createPreferenceScreen(context);
		sourcePrefsScreen.setKey(mSettingsKey);
			
		sourcePrefsScreen.setTitle(mStrVisibleTitle);
		sourcePrefsScreen.setSummary(mStrUrl);
			
		CheckBoxPreference cacheblePref = new CheckBoxPreference(context);
			cacheblePref.setTitle(R.string.SourcesPrefs_SourceCacheble);
		cacheblePref.setSummary(mIsCacheable ? R.string.SourcesPrefs_SourceCacheble_val1 : R.string.SourcesPrefs_SourceCacheble_val0);
			cacheblePref.setChecked(mIsCacheable);
			
			cacheblePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					mIsCacheable = (Boolean)newValue;
					preference.setSummary(mIsCacheable ? R.string.SourcesPrefs_SourceCacheble_val1 : R.string.SourcesPrefs_SourceCacheble_val0);
				return true;
			}
			});
			
		sourcePrefsScreen.addPreference(cacheblePref);
		
		CheckBoxPreference globalStopsPref = new CheckBoxPreference(context);
		globalStopsPref.setTitle(R.string.SourcesPrefs_SourceUseGlobalStops);
		
		globalStopsPref.setSummary(mUseGloballStopWords ? 
				R.string.SourcesPrefs_SourceStopWordsSummary_val1 :  R.string.SourcesPrefs_SourceStopWordsSummary_val0);
		
		globalStopsPref.setChecked(mUseGloballStopWords);
		
		globalStopsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				mUseGloballStopWords = (Boolean)newValue;
				preference.setSummary(mUseGloballStopWords ? 
						R.string.SourcesPrefs_SourceStopWordsSummary_val1 : R.string.SourcesPrefs_SourceStopWordsSummary_val0);
			return true;
		}
		});
		
		sourcePrefsScreen.addPreference(globalStopsPref);
		
		
		if (mIsPaginated) {
			
			EditTextPreference startPgNumPref = BORAWPreferences.getEditTextPreference(context);
			
			
			BORAWUtils.switchInputTypeToPhone(startPgNumPref);
			
			String strCurr = String.valueOf(mPaginatingCurrent);
			
			int iMin = Math.min(mPaginatingFirst, mPaginatingLast);
			int iMax = Math.max(mPaginatingFirst, mPaginatingLast);
			
			String strMin = String.valueOf(iMin);
			String strMax = String.valueOf(iMax);
			
			startPgNumPref.setText(strCurr);
			
			// The format arguments go max first, then min. When both bounds are 0 the range is
			// unknown, and a no-data message replaces it.
			CharSequence strHtml = Html.fromHtml(context.getString(R.string.SourcesPrefs_FirstPageForPaginatedDescr, strMax, strMin));
			
			if (iMin==0 && iMax==0)
				strHtml = Html.fromHtml(context.getString(R.string.SourcesPrefs_FirstPageForPaginatedSummNoData));
			
			startPgNumPref.setDialogMessage(strHtml);
			
			
			startPgNumPref.setTitle(context.getString(R.string.SourcesPrefs_FirstPageForPaginatedTitle));
			
			// A page of 0 means no page was chosen, so the generic summary is shown instead of a
			// number.
			if (mPaginatingCurrent == 0)
				startPgNumPref.setSummary(R.string.SourcesPrefs_FirstPageForPaginatedSumm);
			else
				startPgNumPref.setSummary(String.valueOf(mPaginatingCurrent));
			
			
			
			startPgNumPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					
					
					// The typed text is parsed with 0 as the fallback and then clamped. The
					// summary shows the clamped value read back from mPaginatingCurrent, while the
					// preference stores the text as typed. E.g. with bounds 1..1500, input 9999 is
					// stored as 9999 but shown as 1500.
					int iNewVal = BORAWUtils.str2i((String)newValue, 0, "BORAWSourceDescription.startPgNumPref.onPreferenceChange");
					
					setPaginatingCurrent(iNewVal);
					
					iNewVal  = mPaginatingCurrent;
					
					
					
					
					if (iNewVal == 0)
						preference.setSummary(R.string.SourcesPrefs_FirstPageForPaginatedSumm);
					else
						preference.setSummary(String.valueOf(iNewVal));
					
					
				return true;
			}
			});
			
			sourcePrefsScreen.addPreference(startPgNumPref);
			
		}
		
		
		
		return sourcePrefsScreen;
	}
	
	/**
	 * Does nothing for unpaginated sources. The bounds are assigned directly, so the current page
	 * is not reclamped here.
	 */
	public void updatePagesNumberLimits(String strHtml) {
		
		if (mIsPaginated) {
			updateFirstPageNumber(strHtml);
			updateLastPageNumber(strHtml);
		}
	}
	
	private void updateFirstPageNumber(String html) {
		mPaginatingFirst = BORAWUtils.str2i(getFirstOrLastPageNumber(mRXFirstPage, html), 0, "BORAWSourceDescription.updateFirstPageNumber");
	}

	private void updateLastPageNumber(String html) {
		mPaginatingLast = BORAWUtils.str2i(getFirstOrLastPageNumber(mRXLastPage, html), 0, "BORAWSourceDescription.updateLastPageNumber");
	}


	/**
	 * The pattern is compiled on every call, and only the first match is used. Target groups are
	 * concatenated in listed order, skipping indexes above groupCount and empty or unmatched
	 * groups. With no match the result is empty. E.g. groups {1,2} capturing "15" and "00" give
	 * "1500".
	 */
	private String getFirstOrLastPageNumber(BORAWRegExpDescription rxDsc, String html) {
		String strRes = "";

		Pattern fistPageNumPattern = Pattern.compile(rxDsc.mStrPattern, rxDsc.mFlags);

		Matcher m = fistPageNumPattern.matcher(html);


		int[] iTargetGroups = rxDsc.mTargetGroupsIndexes;


		if (m.find()) {


			String strConcatenatedGroups = "";

			for (int iGroup : iTargetGroups) {
				if (m.groupCount() >= iGroup) {
					String gr = m.group(iGroup);

					if (!TextUtils.isEmpty(gr)) {
						strConcatenatedGroups += m.group(iGroup);
					}

				}
			}

			strRes += strConcatenatedGroups;

		}

		return strRes;
	}



	/**
	 * Pattern text alone decides: when the strings are equal, differing flags or target groups are
	 * not taken over. Each of the seven expressions is checked independently.
	 */
	public void correctPatterns(BORAWSourceDescription their) {
		if (needCorrectPattern(mRXNextPage, their.mRXNextPage))
			mRXNextPage = new BORAWRegExpDescription(their.mRXNextPage.mStrPattern, their.mRXNextPage.mFlags,their.mRXNextPage.mTargetGroupsIndexes);
		
		if (needCorrectPattern(mRXQuotes, their.mRXQuotes))
			mRXQuotes = new BORAWRegExpDescription(their.mRXQuotes.mStrPattern, their.mRXQuotes.mFlags,their.mRXQuotes.mTargetGroupsIndexes);
		
		if (needCorrectPattern(mRXQuoteId, their.mRXQuoteId))
				mRXQuoteId = new BORAWRegExpDescription(their.mRXQuoteId.mStrPattern, their.mRXQuoteId.mFlags,their.mRXQuoteId.mTargetGroupsIndexes);

		if (needCorrectPattern(mRXQuoteDate, their.mRXQuoteDate))
			mRXQuoteDate = new BORAWRegExpDescription(their.mRXQuoteDate.mStrPattern, their.mRXQuoteDate.mFlags,their.mRXQuoteDate.mTargetGroupsIndexes);

		if (needCorrectPattern(mRXQuoteBody, their.mRXQuoteBody))
			mRXQuoteBody = new BORAWRegExpDescription(their.mRXQuoteBody.mStrPattern, their.mRXQuoteBody.mFlags,their.mRXQuoteBody.mTargetGroupsIndexes);
		
		if (needCorrectPattern(mRXFirstPage, their.mRXFirstPage))
			mRXFirstPage = new BORAWRegExpDescription(their.mRXFirstPage.mStrPattern, their.mRXFirstPage.mFlags,their.mRXFirstPage.mTargetGroupsIndexes);
		
		if (needCorrectPattern(mRXLastPage, their.mRXLastPage))
			mRXLastPage = new BORAWRegExpDescription(their.mRXLastPage.mStrPattern, their.mRXLastPage.mFlags,their.mRXLastPage.mTargetGroupsIndexes);
		
		
	}
	
	/**
	 * TextUtils.equals treats two null patterns as equal, and null versus any text as different.
	 */
	protected boolean needCorrectPattern(BORAWRegExpDescription my, BORAWRegExpDescription their) {
		return !TextUtils.equals(my.mStrPattern, their.mStrPattern);
	}
	
}
