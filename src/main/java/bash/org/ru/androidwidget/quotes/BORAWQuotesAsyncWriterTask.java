/*
 * Saves a list of quotes to the application's quote storage on a worker thread, then calls
 * OnWritingFinished on the UI thread unless cancel() has cleared the listener first.
 */
package bash.org.ru.androidwidget.quotes;

import android.os.AsyncTask;

import bash.org.ru.androidwidget.app.BORAWApplication;

import java.util.ArrayList;

public class BORAWQuotesAsyncWriterTask extends AsyncTask<ArrayList<BORAWQuote>, Integer, Void> 
{
	private static final String LOG_TAG = "BORAWQuotesAsyncWriterTask";
	private BORAWQuotesManagerI mListener;
    public boolean mCanceled = false;
    
    public void cancel()
    {
    	mCanceled = true;
    	cancel(true);
		// here we set listener to null value
    	if (mListener != null) mListener = null;
    }

    
	public BORAWQuotesAsyncWriterTask(BORAWQuotesManagerI listener)
	{
		mListener = listener;
	}
	
	@Override
    protected void onPreExecute() 
	{
    }
	
	@Override
    protected void onPostExecute(Void v)
    {
    	if (mListener != null)
    	{
   			mListener.OnWritingFinished();
    	}
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) 
    {
    }
	
    @Override
    protected Void doInBackground(ArrayList<BORAWQuote>... params)
    {
    	// Only the first list passed to execute is stored; any further lists are ignored.
    	BORAWApplication.quotesStorage().addQuotes(params[0]);
    	return null;
    }  
}
