/*
 * Downloads one page on a worker thread and hands its text to a quotes manager. The URL is the
 * first execute parameter, download errors go to OnDownloadError from the worker thread, and a
 * non-empty page reaches OnHtmlReceived on the UI thread. cancel() stops this by setting
 * mCanceled, clearing the listener and aborting any download in progress.
 */
package bash.org.ru.androidwidget.quotes;

import android.os.AsyncTask;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.utils.BORAWDownloadResult;
import bash.org.ru.androidwidget.utils.BORAWPageDownloader;

public class BORAWQuotesAsyncLoaderTask extends AsyncTask<String, Integer, String>
{
	private BORAWQuotesManagerI mListener;
	// created when the download starts
	private BORAWPageDownloader mDownloader = null;
	private static String LOG_TAG = "BORAWQuotesAsyncLoaderTask";
    public boolean mCanceled = false;
    
	
    /**
     * Sets the flag first so onPostExecute drops any result, then clears the listener so later
     * reports are skipped.
     */
    public void cancel()
    {
    	mCanceled = true;
    	cancel(true);

    	if (mListener != null) mListener = null;

		if (mDownloader != null) mDownloader.abort();

    }
    
    
    
	public void setOnPageLoadedListener(BORAWQuotesManagerI loadedListener)
	{
		mListener = loadedListener;
	}
	
    public BORAWQuotesAsyncLoaderTask(BORAWQuotesManagerI manager)
    {
       	setOnPageLoadedListener(manager);
    }
    
    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    }

    @Override
    protected String doInBackground(String... params)
    {
    	String result = "";
    	String strUrl = params[0];
    	// cancel() may clear mListener on the UI thread meanwhile; a cancelled task reports nothing
    	BORAWQuotesManagerI listener = mListener;
    	
    	// favorites are not downloaded
    	if (strUrl.equals(BORAWApplication.getSourceConfigurator().getFavsUrl()))
    	{
    		// Favorites get an empty error message and an empty result, so onPostExecute forwards
    		// nothing for them.
    		if (listener != null) listener.OnDownloadError("");
    	}
    	else
    	{
    		mDownloader = new BORAWPageDownloader();
    		
    		BORAWDownloadResult page = mDownloader.sendGet(strUrl);
    		listener = mListener;

    		if (page.mError)    		
    		{
    			if (listener != null) listener.OnDownloadError(page.mStrContent);
    		}
    		else
    			result = page.mStrContent;
    		
    	}
    	return result;
    }
    
    @Override
    protected void onPostExecute(String res)
    {
		if (!mCanceled)
		{
			// An empty result, left by a download error or the favorites URL, is never forwarded.
			if (mListener != null && res != null && res.length() != 0)
			{
				mListener.OnHtmlReceived(res);
			}
		}

    }
    
}
