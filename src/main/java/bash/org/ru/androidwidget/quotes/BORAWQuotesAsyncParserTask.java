/*
 * Splits a downloaded page into quotes on a worker thread using the current source's quote
 * pattern, then hands the accepted ones to the manager's OnParsed on the UI thread. For each
 * match, the configured groups are joined into one quote text. Texts hit by the source's own or
 * the global stop words are skipped, and the rest become BORAWQuote objects kept only if the
 * listener's isAcceptable approves them. cancel() ends the match loop through mCanceled and clears
 * the listener.
 */
package bash.org.ru.androidwidget.quotes;

import android.os.AsyncTask;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BORAWQuotesAsyncParserTask extends AsyncTask<String, Integer, Integer>
{
	private static String LOG_TAG = "BORAWQuotesAsyncParserTask";
	private BORAWQuotesManagerI mListener;
	private int mParsedQuotesCount = 0;
	public boolean mCanceled = false;
	/**
	 * Created anew on each run with non-empty html; it stays null for empty html, and
	 * onPostExecute then passes null on.
	 */
	ArrayList<BORAWQuote> quotesCollection;
	
    public void cancel()
    {
    	mCanceled = true;
    	cancel(true);
		// here we set listener to null value
    	if (mListener != null) mListener = null;
    }

    
	protected boolean ignoreByStopWords(BORAWSourceDescription src, String strQuoteSrc)
	{
		// True when either the source's own stop words or, if the source opts in, the shared
		// global stop words match the quote text; a null source ignores nothing.
		return ignoreByStopWordsLocal(src, strQuoteSrc) || ignoreByStopWordsGlobal(src, strQuoteSrc);

	}
	
	protected boolean ignoreByStopWordsLocal(BORAWSourceDescription src, String strQuoteSrc)
	{
		return src != null && src.hasStopWordsForQuotes() && src.mStopWordsList.needStop(strQuoteSrc);
	}

	protected boolean ignoreByStopWordsGlobal(BORAWSourceDescription src, String strQuoteSrc)
	{
		return src != null && src.mUseGloballStopWords && BORAWSourcesManager.sStopWords.needStop(strQuoteSrc);
	}
	
	public void setParsingProgressListener(BORAWQuotesManagerI loadedListener)
	{
		mListener = loadedListener;
	}
	
	public BORAWQuotesAsyncParserTask(BORAWQuotesManagerI listener)
	{
		setParsingProgressListener(listener);
	}
	
	
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }
    
    
    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Integer doInBackground(String... params)
    {
    	String strHtml = params[0];
    	
    	if(strHtml.length()!=0) {
	    	BORAWSourceDescription currentSrc = BORAWApplication.getSourceConfigurator().mCurrentSource;
	    	
	    	// update page limits on every received html
	    	if (currentSrc.mIsPaginated)
	    		currentSrc.updatePagesNumberLimits(strHtml);
	    	
	    	Pattern pattern = currentSrc.mRXQuotes.mPattern;
	    	Matcher matcher = pattern.matcher(strHtml);
	    	
	    	int[] iTargetGroups = currentSrc.mRXQuotes.mTargetGroupsIndexes;
	    	
	    	quotesCollection = new ArrayList<BORAWQuote>(); 
	    	
	    	while (matcher.find() && !mCanceled)
	    	{
	    		String strQuoteSrc = "";
	    		for(int iGroup :iTargetGroups)
	    		{
	        		// Group indexes beyond the pattern's group count are skipped, so target groups
	        		// {1, 3} on a two-group pattern use only group 1.
	        		if (matcher.groupCount() >= iGroup)
	        		{
	        			strQuoteSrc += matcher.group(iGroup);
	        		}
	    		}
	    		
	    		if (!ignoreByStopWords(currentSrc, strQuoteSrc))
	    		{
	    			BORAWQuote quote = new BORAWQuote(strQuoteSrc, currentSrc);
	    			// cancel() may clear mListener on the UI thread meanwhile
	    			BORAWQuotesManagerI listener = mListener;
	
	    			if ( listener != null && listener.isAcceptable(quote) ) 
	    			{
	    				quotesCollection.add(quote);
	    			}
	    			// Counts every quote that passed the stop words, including those the listener
	    			// rejected, so the returned count can exceed the collection size.
	    			mParsedQuotesCount++;
	    			publishProgress(mParsedQuotesCount);
	    		}

	    	}
    	}
    	return mParsedQuotesCount;
    }
    
    @Override
    protected void onPostExecute(Integer res)
    {
		if (mListener != null && !mCanceled)
		{
			mListener.OnParsed(quotesCollection);
		}
    }
}
