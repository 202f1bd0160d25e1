/*
 * Manages the quotes for the currently selected source: it downloads pages from the web, keeps
 * track of the shown quote number and lets the user move through quotes and favourites.
 * Downloading runs as a chain of asynchronous steps. A loader task is started with this manager,
 * OnHtmlReceived starts a parser task, OnParsed starts a writer task, and OnWritingFinished either
 * schedules the next page or ends the run. Almost all state is static and shared by every
 * instance, and the constructor resets it. The current quote number and the next page URL are
 * persisted in settings, and every visible change is announced through a broadcast.
 */
package bash.org.ru.androidwidget.quotes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.storage.BORAWDataBase;
import bash.org.ru.androidwidget.storage.BORAWQuotesTable;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BORAWQuotesManager implements BORAWQuotesManagerI
{
    /**
     * Number of pages a full download run aims for, kept within MIN_CACHE_SIZE..MAX_CACHE_SIZE by
     * actualizeCacheCapacity.
     */
    public static int sCacheCapacity;
    /**
     * Pages received in the current run; incremented in OnHtmlReceived, reset to 0 in
     * initForNewDownloading and compared against sPagesToBeDownloadedCount.
     */
    public static int sCachedPagesCount;
    public static boolean sAreDublicatesIgnorable;
    /**
     * Bodies of quotes accepted during the current run, used for duplicate detection; while it is
     * non-empty, isDownloading reports true.
     */
    private static ArrayList<String> sQuotesHashes;
    public static int sPagesToBeDownloadedCount;
    public static boolean sIsMainShown = false;
    public static boolean sIsSettingsShown = false;
    public static boolean sIsBatchDownloading = false;
    public static boolean sDownloadActive;
    private static BORAWQuotesAsyncLoaderTask mDownloadTask = null;
    private static BORAWQuotesAsyncParserTask mParsingTask = null;
    /**
     * Pause of 5000 ms between pages, used only for sources whose mPauseDownloads is positive.
     */
    private static final long RANDOM_PAGE_DELAY_MSECS = 1000 * 5;
    private static final String LOG_TAG = "BORAWQuotesManager";
    public static boolean isAppShown()
    {
        return (sIsMainShown || sIsSettingsShown);
    }
    /**
     * Resets the shared static state; quote 0 is chosen only when no stored quotes could be
     * restored, since loadPrevQuotes may also overwrite sNextPageUrl.
     */
    public BORAWQuotesManager()
    {
        sAreDublicatesIgnorable = true;
        sQuotesHashes = new ArrayList<String>();
        sCacheCapacity = 1;
        sCachedPagesCount = 0;
        sDownloadActive = false;
        sNextPageUrl = BORAWApplication.getSourceConfigurator().mCurrentSource.getCurrentFirstPageUrl();
        if (!loadPrevQuotes())
            sCurrentQuoteNum = 0;
    }
    public static int getCurrentSourceQuotesCount()
    {
        BORAWDataBase db = BORAWApplication.quotesStorage();
        boolean bIsFav = BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource();
        return db.getQuotesCount(bIsFav);
    }
    public static int getFavsCount()
    {
        BORAWDataBase db = BORAWApplication.quotesStorage();
        return db.getQuotesCount(true);
    }
    public static int getQuotesCount()
    {
        BORAWDataBase db = BORAWApplication.quotesStorage();
        return db.getQuotesCount(false);
    }
    public static void actualizeCacheCapacity()
    {
        // The settings value is clamped into [MIN_CACHE_SIZE, MAX_CACHE_SIZE] and also becomes the
        // page target of the next run.
        sCacheCapacity = Math.max(BORAWApplication.MIN_CACHE_SIZE, BORAWApplication.readCacheSizeInPages());
        sCacheCapacity = Math.min(sCacheCapacity, BORAWApplication.MAX_CACHE_SIZE);
        sPagesToBeDownloadedCount = sCacheCapacity;
    }
    /**
     * Returns true only if a live task was cancelled, in which case the download state has already
     * been reset; reload relies on this so that it does not reset twice.
     */
    boolean abortAsyncTasks()
    {
        sDownloadActive = false;
        boolean bNeedReinit = false;
        if (null != mDownloadTask && !mDownloadTask.mCanceled)
        {
            mDownloadTask.cancel();
            mDownloadTask = null;
            bNeedReinit = true;
        }
        if (null != mParsingTask  && !mParsingTask.mCanceled)
        {
            mParsingTask.cancel();
            mParsingTask = null;
            bNeedReinit = true;
        }
        if (bNeedReinit)
            initForNewDownloading();
        return bNeedReinit;
    }
    protected void startQuotesDownloadingFromWeb()
    {
        // Cancels any running chain first so that only one download pipeline is active.
        abortAsyncTasks();
        sDownloadActive = true;
        BORAWSourcesManager srcMgr = BORAWApplication.getSourceConfigurator();
        // Sources that are not cacheable fetch exactly one page per run.
        if (!srcMgr.mCurrentSource.mIsCacheable)
            sPagesToBeDownloadedCount = 1;
        mDownloadTask = new BORAWQuotesAsyncLoaderTask(this);
        // Loader parameters in order: page URL, quote regex, and number of pages as a string.
        String[] params = {sNextPageUrl, srcMgr.mCurrentSource.mRXQuotes.mStrPattern, 
        								   String.valueOf(sPagesToBeDownloadedCount)};
        mDownloadTask.execute(params);
        BORAWApplication.sendWeeklyReport("ping", false);
    }
    /**
     * The next URL is the source base URL plus the concatenated target groups of the first
     * next-page regex match; groups above groupCount are skipped. For example, base "X" with
     * groups {1,2} matching "a" and "b" gives "Xab". With no match the base URL alone is used, and
     * the result is persisted.
     */
    private static void extractNextPageUrl(String strHtml)
    {
        BORAWSourceDescription currSrc = BORAWApplication.getSourceConfigurator().mCurrentSource;
        sNextPageUrl = currSrc.mStrUrl;
        if (currSrc.bodyContainsNextUrl())
        {
            Pattern nextPageUrlPattern = Pattern.compile(currSrc.mRXNextPage.mStrPattern, currSrc.mRXNextPage.mFlags);
            Matcher matcher = nextPageUrlPattern.matcher(strHtml);
            int[] iTargetGroups = currSrc.mRXNextPage.mTargetGroupsIndexes;
            if (matcher.find())
            {
                String strConcatenatedGroups = "";
                for (int iGroup: iTargetGroups)
                    if (matcher.groupCount() >= iGroup)
                        strConcatenatedGroups += matcher.group(iGroup);
                sNextPageUrl = sNextPageUrl + strConcatenatedGroups;
            }
        }
        BORAWApplication.saveStringSetting(SAVED_NEXT_URL, sNextPageUrl);
    }
    private static String sNextPageUrl;
    private static final String SAVED_NEXT_URL = "NextUrl";
    private static final String SAVED_QUOTE_NUMBER = "lastShownQuoteNum";
    @Override
    public void OnWritingFinished()
    {
        // Runs when a page's quotes are stored; it either schedules the next page or finishes the
        // run.
        sDownloadActive = false;
        emitUpdates(false);
        if (canContinueDownloading())
        {
            long lStartAfterMSecs = 1; // almost no delay
            if (BORAWApplication.getSourceConfigurator().mCurrentSource.mPauseDownloads > 0)
                lStartAfterMSecs = RANDOM_PAGE_DELAY_MSECS;
            // The second broadcast, with reload allowed, tells the widget that downloading
            // continues.
            emitUpdates(true); // call this once again to signal that download is in progress
            mHandler.postDelayed(mScheduledDownloadingTask, lStartAfterMSecs);
        }
        else 
        { // no more pages to fetch: go on with the next source of a batch or finish
            // When no batch step follows, the batch flag and the duplicate cache are cleared and
            // the run is marked complete.
            if (!nextBatchStep())
            {
                sIsBatchDownloading = false;
               	clearQuotesCaches();
            }
        }
    }
    private Handler mHandler = new Handler();
    /**
     * Posted through mHandler so that the next page starts after the chosen delay;
     * initForNewDownloading removes it if still pending.
     */
    private Runnable mScheduledDownloadingTask = new Runnable()
    {
        @Override
        public void run()
        {        	
            startQuotesDownloadingFromWeb();
        }
    };
    /**
     * Continues only while fewer pages than the target have arrived and the device is online.
     */
    private boolean canContinueDownloading()
    {
        return sCachedPagesCount < sPagesToBeDownloadedCount && BORAWUtils.isOnline();
    }
    @Override
    public void OnParsed(ArrayList<BORAWQuote> quotes)
    {
        // The result is handed to the writer even when it is null or empty.
        mParsingTask = null;
        if (quotes != null && quotes.size() > 0)
        {
            emitUpdates(false);
            // The help quote is put at the front only for the first page of a run, and only if the
            // ShowHelpQuote preference is on (default true).
            if (1 == sCachedPagesCount && BORAWApplication.preferencesReader().getBoolean("ShowHelpQuote", true))
                quotes.add(0, BORAWUtils.getDummyQuote());
        }
        new BORAWQuotesAsyncWriterTask(this).execute(quotes);
    }
    /**
     * Resets everything for a fresh run: it drops a pending page task, re-reads the capacity, sets
     * quote 0 (which broadcasts), zeroes the page counter, clears caches and points back to the
     * source's first page.
     */
    private void initForNewDownloading()
    {
        mHandler.removeCallbacks(mScheduledDownloadingTask);
        actualizeCacheCapacity();
        rememberQuoteNumber(0, false);
        sCachedPagesCount = 0;
        clearQuotesCaches();
        BORAWSourceDescription currSrc = BORAWApplication.getSourceConfigurator().mCurrentSource;
        sNextPageUrl = currSrc.getCurrentFirstPageUrl();        
    }
    public void onSourceChanged() 
    {
        // With stored quotes, the source is just shown from its first quote; otherwise a full
        // reload is done.
        if (loadPrevQuotes())
        { // reload explicitly
            goToQuoteNumber(0, false);
        }
        else 
        { // reload smartly
            reload();
        }
    }
    /**
     * Favourite sources are never downloaded; other sources download when online and otherwise
     * fall back to saved quotes.
     */
    public void reload()
    {
        if (!abortAsyncTasks())
            initForNewDownloading();
        
        boolean bIsFav = BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource();
        if (bIsFav)
            loadQuotesFromLocalStorage();
        else if (BORAWUtils.isOnline() && !bIsFav)
            startQuotesDownloadingFromWeb();
        else 
            loadPrevQuotes();
    }
    /**
     * Marks the pipeline idle by dropping task references and broadcasting without allowing a
     * widget reload.
     */
    private void reloadCompleted()
    { // download succeeded, or error occured
        sDownloadActive = false;
        mDownloadTask = null;
        mParsingTask = null;
        emitUpdates(false);
    }
    /**
     * During a batch, moves to the next source id and reloads it, returning true. It stops at the
     * end of the list or at a favourites source.
     */
    private boolean nextBatchStep()
    {
        if (sIsBatchDownloading)
        {
            BORAWSourcesManager srcMgr = BORAWApplication.getSourceConfigurator();
            int currentSrcId = srcMgr.getCurrentSourceId();
            int nextSrcId = currentSrcId + 1;
            if (nextSrcId < 0 || nextSrcId >= srcMgr.mSources.size() 
            		|| srcMgr.isFavSource(nextSrcId))
                return false;  
            srcMgr.selectSourceById(nextSrcId);
            reload();
            return true;
        }
        return false;
    }
    private static int sCurrentQuoteNum;
    public BORAWQuote getCurrentQuote()
    {
        BORAWQuote retQuote = getQuoteByNumber(getCurrentQuoteNumber());
        return retQuote;
    }
    public BORAWQuote getPrevQuote()
    {
        return getQuoteByNumber(getPrevQuoteNumber()); 
    }
    /**
     * Wraps backwards: with 5 quotes, current 0 gives 4 and current 3 gives 2; with no quotes the
     * result is 0.
     */
    public int getPrevQuoteNumber()
    {
        int iPrevId = 0, 
        iQuotesCount = getCurrentSourceQuotesCount(),
        iCurrNum = getCurrentQuoteNumber();
        if (iQuotesCount > 0)
        { // in case it`s 0 then don`t do something special 
            if (0 == iCurrNum)
                iPrevId = iQuotesCount - 1; // first, return the last
            else 
                iPrevId = iCurrNum - 1;
        }
        return iPrevId;
    }
    public int getCurrentQuoteNumber()
    {
        return sCurrentQuoteNum; 
    }
    /**
     * Wraps forwards: with 5 quotes, current 4 gives 0 and current 1 gives 2.
     */
    public int getNextQuoteNumber()
    {
        int iNextId = 0, 
        iQuotesCount = getCurrentSourceQuotesCount(), 
        iCurrNum = getCurrentQuoteNumber();
        if (iQuotesCount > 0)
        { // in case it`s 0 then don`t do something special
            if (iCurrNum < iQuotesCount - 1)
                iNextId = iCurrNum +1; // otherwise wrap to the first
        }
        return iNextId;
    }
    /**
     * Returns null for numbers outside 0..count-1; it reads from the favourites or regular storage
     * to match the current source.
     */
    public BORAWQuote getQuoteByNumber(int iNum)
    {
        BORAWQuote quote = null;
        if (iNum >= 0 && iNum < getCurrentSourceQuotesCount())
        {
            boolean isFav = BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource();
            if (isFav)
                quote = BORAWApplication.quotesStorage().getFav(iNum);
            else 
                quote = BORAWApplication.quotesStorage().getQuote(iNum);
        }
        return quote;
    }
    /**
     * A non-empty error message is stored as a quote of the current source so that it can be shown
     * in place of content.
     */
    @Override
    public void OnDownloadError(String strMsg)
    {
        Log.d(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " " + sCachedPagesCount);
        if (null != strMsg && strMsg.length() != 0)
        {
            BORAWQuote quote = BORAWUtils.getDummyQuote();
            quote.mBody = strMsg;
            quote.mSrcDescription = BORAWApplication.getSourceConfigurator().mCurrentSource;
            BORAWApplication.quotesStorage().addQuote(quote);
        }
        // A failed download also ends any batch run.
        sIsBatchDownloading = false; // a failed download ends a batch
        reloadCompleted();
        clearQuotesCaches();
    }
    @Override
    public void OnHtmlReceived(String strHtml)
    {
        sCachedPagesCount++;
        mDownloadTask = null;
        if (0 == strHtml.length())
            return;
        // Old quotes are cleared only when the first page of a run arrives, so they stay visible
        // until new content exists.
        if (1 == sCachedPagesCount)
            BORAWApplication.quotesStorage().clearQuotes();
        extractNextPageUrl(strHtml);
        mParsingTask = new BORAWQuotesAsyncParserTask(this);
        String[] params = {strHtml, BORAWApplication.getSourceConfigurator().mCurrentSource.mRXQuotes.mStrPattern};
        mParsingTask.execute(params);
    }
    /**
     * Duplicates are detected by exact body text within the current run. They are rejected when
     * ignorable; otherwise they are kept with a prefix holding the 1-based position of the last
     * earlier copy (list index 2 gives 3). The unprefixed body is what gets recorded.
     */
    @Override
    public boolean isAcceptable(BORAWQuote quote)
    {
        if (quote != null)
        {
            String strHash = quote.mBody;
            int iLastId = sQuotesHashes.lastIndexOf(strHash);
            if (iLastId != -1)
            {
                if (sAreDublicatesIgnorable)
                    return false;
                else 
                    quote.mBody = 
                        BORAWApplication.getContext().getString(R.string.DuplicateTxt, iLastId + 1) + quote.mBody; 
            }
            sQuotesHashes.add(strHash);
            return true;
        }
        return false;
    }
    /**
     * Broadcasts UPDATE_CURRENT_QUOTE; the extra tells receivers whether they may start a reload
     * themselves.
     */
    public static void emitUpdates(boolean bWgtCanStartReload)
    {
        Intent broadcast = new Intent(UPDATE_CURRENT_QUOTE);
        broadcast.putExtra("WIDGET_CAN_START_RELOADING", bWgtCanStartReload);
        Context ctx = BORAWApplication.getContext();
        ctx.sendBroadcast(broadcast);
    }
    /**
     * For non-favourite sources with downloading allowed, wrapping to quote 0 triggers a reload.
     * For example, with 10 quotes and current 9, the next number is 0, so a reload happens and
     * quote 9 is not wrapped to 0.
     */
    public void goToNextQuote(boolean bDownloadIfNeeded)
    {
        int iCurrentQuoteNum = getNextQuoteNumber(),
         iTotalQuotes = getCurrentSourceQuotesCount();
        if (bDownloadIfNeeded && 
        		(!BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource()) && 
        		(iTotalQuotes == 0 || iCurrentQuoteNum <= 0 || iCurrentQuoteNum >= iTotalQuotes))
        {
            reload();
            if (!BORAWUtils.isOnline())
            {
                BORAWUtils.showMessage(Toast.LENGTH_LONG, 
                        Html.fromHtml(BORAWApplication.getContext().getString(R.string.NoCareerMessage)));
            }
        }
        else 
        {
            if (iCurrentQuoteNum > iTotalQuotes)
                iCurrentQuoteNum = 0;
            rememberQuoteNumber(iCurrentQuoteNum, false);
        }
    }
    public void goToPrevQuote()
    {
        int iCurrent = getPrevQuoteNumber(), 
        iTotal = getCurrentSourceQuotesCount();
        if (iCurrent < 0)
            iCurrent = iTotal -1;
        rememberQuoteNumber(iCurrent, false);
    }
    /**
     * Sets the exact number without reloading and persists it; the auto slide is rescheduled only
     * when quotes exist, and a broadcast is sent unless silently is set.
     */
    private static void rememberQuoteNumber(int iNum, boolean silently)
    { // never reload, set exact number
        sCurrentQuoteNum = iNum;
        BORAWApplication.saveIntSetting(SAVED_QUOTE_NUMBER, sCurrentQuoteNum);
        if (getCurrentSourceQuotesCount() > 0)
            BORAWApplication.scheduleNextQuoteAutoSlide();
        if (!silently)
            emitUpdates(true);
    }
    /**
     * Out-of-range numbers wrap: with 5 quotes, -1 becomes 4 and 5 becomes 0. With 0 quotes, -1
     * becomes -1, which is clamped to 0.
     */
    public void goToQuoteNumber(int iNum, boolean silently)
    { // doesn`t cause reloading
        int iTargetId = iNum;
        if (iTargetId < 0)
            iTargetId = getCurrentSourceQuotesCount()-1;
        else if (iTargetId >= getCurrentSourceQuotesCount())
            iTargetId = 0;
        iTargetId = Math.max(0, iTargetId);
        rememberQuoteNumber(Math.min(iTargetId, getCurrentSourceQuotesCount()), silently);
    }
    /**
     * Reads nothing itself; it is true for a favourites source, or when the current source has
     * stored quotes.
     */
    private boolean loadQuotesFromLocalStorage()
    {
        boolean 
            bIsFav = BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource();
        return bIsFav || (getCurrentSourceQuotesCount() > 0);
    }
    /**
     * Restores the saved quote number and next URL only when stored quotes are available; the URL
     * defaults to the source's first page.
     */
    boolean loadPrevQuotes()
    {
        BORAWSourcesManager srcMgr = BORAWApplication.getSourceConfigurator();
        boolean 
            bLoaded = loadQuotesFromLocalStorage();
        if (bLoaded)
        { // Fetch last saved quote and page url
            SharedPreferences prefs = BORAWApplication.preferencesReader();
            sCurrentQuoteNum = prefs.getInt(SAVED_QUOTE_NUMBER, /*default =*/0);
            sNextPageUrl = prefs.getString(SAVED_NEXT_URL, srcMgr.mCurrentSource.getCurrentFirstPageUrl());
        }
        return bLoaded;
    }
    /**
     * Returns true only when the quote was added. Help quotes, quotes already in favourites and
     * calls made on the favourites source itself produce a message instead. A null quote or a
     * failed insert returns false silently.
     */
    public boolean addCurrentToFavs()
    {
        int toastStringId = -1;
        if (!BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource())
        {
            BORAWQuote currQuote = getCurrentQuote();
            if (currQuote != null) 
            {
                BORAWDataBase db = BORAWApplication.quotesStorage();
                boolean isRegularFaq = TextUtils.equals(currQuote.mBody, BORAWUtils.getDummyBody(BORAWApplication.getContext(), false)),
                    isFavoritesFaq = TextUtils.equals(currQuote.mBody, BORAWUtils.getDummyBody(BORAWApplication.getContext(), true));
                if (isRegularFaq || isFavoritesFaq) // help quotes can't be added to favourites
                    toastStringId = R.string.FavsMsg4BadGuy;
                else if (getFavsCount() > 0 && db.favExists(currQuote)) 
                    toastStringId = R.string.QuoteAlreadyExistsMsg;
                else if (db.addFav(currQuote))
                {
                    emitUpdates(false);
                    return true; // everything is good
                }
            }
        }
        else 
            toastStringId = R.string.FavsMsg4BadGuy;
        if (-1 != toastStringId)
            BORAWUtils.showMessage(Toast.LENGTH_LONG, Html.fromHtml(
                BORAWApplication.getContext().getString(toastStringId)));
        return false;
    }
    /**
     * On the favourites source the position is clamped to the new count: with 3 favourites and
     * current 2, removal leaves 2, so quote 1 is shown.
     */
    public void removeCurrentFromFavs()
    {
        int iNewNum, 
            iCurrNum;
        Log.d(LOG_TAG, new Exception().getStackTrace()[0].getMethodName());
        BORAWQuote quote = getCurrentQuote();
        if (quote != null && getFavsCount() > 0) 
        {
            BORAWDataBase db = BORAWApplication.quotesStorage();
            iCurrNum = getCurrentQuoteNumber();
            Log.d(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " quote OK! #" + iCurrNum);
            if (db.removeFav(quote))
            {
                if (BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource())
                { // special stuff, otherwise just emit updates:
                    iNewNum = Math.max(0, Math.min(getFavsCount() - 1, iCurrNum));
                    goToQuoteNumber(iNewNum, false);
                }
                else 
                    emitUpdates(false);
            }
        }
        else 
            BORAWUtils.showMessage(Toast.LENGTH_LONG, 
                Html.fromHtml(BORAWApplication.getContext().getString(R.string.FavsMsg4BadGuy)));
    }
    /**
     * Delegates the text search to storage, starting from the current quote number in the current
     * source's set.
     */
    public int findQuote(String text)
    {
        int ret = BORAWApplication.quotesStorage().findQuote(text, sCurrentQuoteNum, 
            BORAWApplication.getSourceConfigurator().isCurrentFavouriteSource());
        return ret;
    }
    private static final String UPDATE_CURRENT_QUOTE =
        "bash.org.ru.androidwidget.widget.BORAWWidget.UPDATE_CURRENT_QUOTE";
    /**
     * Reports activity if any stage of the pipeline is pending, including the run's duplicate
     * cache and the table's writing flag.
     */
    public static boolean isDownloading()
    {
        return (sDownloadActive || sQuotesHashes.size() > 0 || 
                mDownloadTask != null || mParsingTask != null || 
                BORAWQuotesTable.mWriting);
    }
    /**
     * Clears the duplicate cache and marks the pipeline idle, which also broadcasts an update.
     */
    public void clearQuotesCaches()
    {
        sQuotesHashes.clear();
        sDownloadActive = false;
        reloadCompleted();
    }
}
