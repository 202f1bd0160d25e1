/*
 * Wraps one SQLite quotes table whose rows are addressed by quote_number, which readQuote accepts
 * only from 0 to the inherited rowsCount - 1. Single quotes are inserted with the next number.
 * Batches are written on an AsyncTask inside one transaction. Each deletion is followed by
 * renumbering, so positions stay contiguous. Lookups read a row by number, test for an exact body,
 * or search bodies for a substring forward and then backward from a position.
 */
package bash.org.ru.androidwidget.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.quotes.BORAWQuotesManager;

import java.util.ArrayList;

public class BORAWQuotesTable extends BORAWTable
{
	private final static String QUOTE_ID = "quote_id";
	private final static String QUOTE_RATE = "quote_rate";
	private final static String QUOTE_DATE = "quote_date";
	private final static String QUOTE_BODY = "quote_body";
	private final static String QUOTE_NUMBER = "quote_number";
	
	private final static String LOG_TAG = "BORAWQuotesTable";
	
	/**
	 * Static, so it is shared by every table instance; it is set true in onPreExecute and false in
	 * onPostExecute, both on the main thread.
	 */
	public static boolean mWriting = false;
	
	public BORAWQuotesTable(SQLiteDatabase db, String tableName)
	{
		super(db, tableName);
	}
	
	/**
	 * Renumbers rows 0, 1, 2… in cursor order. For example, if the cursor yields numbers 0, 1, 3,
	 * 4, the third row is changed from 3 to 2 and the fourth from 4 to 3.
	 */
	public void updateQuotesNumbers()
	{
		try
		{
			mDB.beginTransaction();
			
			Cursor c = openCursor (mTableName, new String[]{QUOTE_NUMBER}, null, null, null, null, null);
			
			if (c!=null)
				if (c.moveToFirst())
				{
					int i = 0;
					
					while (!c.isAfterLast())
					{
						int quote_number = c.getInt(0);
						// Only rows whose number is off are written, and each update matches the
						// row by its old number.
						if (quote_number!=i)
						{
							ContentValues args = new ContentValues();
							args.put(QUOTE_NUMBER, i);
							
							mDB.update(mTableName, args, QUOTE_NUMBER+"=?", new String[]{String.valueOf(quote_number)});
						}
						
						c.moveToNext();
						i++;
					}
				}
			
				closeCursor(c);
			
				mDB.setTransactionSuccessful();
			
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" Error:", e);
		}
		finally
		{
			mDB.endTransaction();
		}
		

	}

	

	/**
	 * quote_number is the autoincrementing primary key. A failed CREATE is logged, and the base
	 * method is still called afterwards.
	 */
	@Override
	protected void createTableIfNotExists()
	{
		final String CREATE_QUOTES_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s ("+
				QUOTE_NUMBER+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE"+
				", "+QUOTE_ID+" TEXT"+
				", "+QUOTE_RATE+" TEXT"+
				", "+QUOTE_DATE+" TEXT"+
				", "+QUOTE_BODY+" TEXT"+
				");";
		
		try
		{
			mDB.execSQL(String.format(CREATE_QUOTES_TABLE_TEMPLATE, mTableName));
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" Error:", e);
		}
		super.createTableIfNotExists();
	}
	
	/**
	 * Leaves out quote_number, which writeQuoteData adds itself.
	 */
	ContentValues quoteToCV(BORAWQuote quote)
	{
		ContentValues values = new ContentValues();
		values.put(QUOTE_ID, quote.mID);
		values.put(QUOTE_RATE, quote.mRate);
		values.put(QUOTE_DATE, quote.mDate);
		values.put(QUOTE_BODY, quote.mBody);
		
		return values;
	}
	
	public boolean addQuote(BORAWQuote quote)
	{
		return ((quote==null)?false:writeQuoteData(quote));
	}
	
	/**
	 * The new row takes rowsCount as its number, so a table holding 0..4 gets 5, and
	 * CONFLICT_REPLACE overwrites any row already holding that number. The target table is derived
	 * from the quote's source, not from mTableName. rowsCount is refreshed only when the insert
	 * reports success.
	 */
	boolean writeQuoteData(BORAWQuote quote)
	{
		ContentValues cv = quoteToCV(quote);
		cv.put(QUOTE_NUMBER, rowsCount);
		
		boolean added = -1 != insertWithOnConflictWrapper(mDB, BORAWDataBase.tableNameForQuote(quote), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		if (added)
			updateRowsCount();
		
		return added;
	}
	
	/**
	 * An out-of-range number returns null without a query. Columns 1 to 4 are id, rate, date and
	 * body in table order, because column 0 is quote_number.
	 */
	public BORAWQuote readQuote(int quoteNumber)
	{
		BORAWQuote res = null;
		
		if ((quoteNumber >=0)&&(quoteNumber<rowsCount))
		{
			try
			{
				Cursor c = openCursor (mTableName, null, QUOTE_NUMBER+"=?", new String[]{String.valueOf(quoteNumber)}, null, null, null);
				
				if (c!=null)
					if (c.moveToFirst())
					{
						if (!c.isAfterLast()) 
						{
							res = new BORAWQuote(
									c.getString(1),
									c.getString(2),
									c.getString(3),
									c.getString(4)
									);		       
				        }
					}
				
				closeCursor(c);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" Error:", e);
			}
		}
		
		return res;
	}
	
	
	/**
	 * Deletes every row with the same body. Renumbering runs as a nested transaction inside this
	 * one, so both commit together, and rowsCount is refreshed even when nothing was deleted.
	 */
	public boolean removeQuote(BORAWQuote fav)
	{
		boolean res = false;
		
		if(fav==null)
		{
			return res;
		}
		
		try
		{
			mDB.beginTransaction();
			try
			{
				res = mDB.delete(mTableName, QUOTE_BODY+"=?", new String[]{fav.mBody})>0;
				
				// keep quote numbers contiguous after a deletion
				if (res)
					updateQuotesNumbers();
				
				updateRowsCount();
				
				mDB.setTransactionSuccessful();
			}
			finally
			{
				mDB.endTransaction();
			}
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" Error:", e);
		}
		
		return res;
	}

	/**
	 * Returns true as soon as the background task is started, before anything is written; an empty
	 * list returns false and starts nothing.
	 */
	boolean writeQuotes(ArrayList<BORAWQuote> quotes)
	{
		boolean res = false;
		
		if (quotes.size()>0)
		{
			new BORAWQuotesCommitTask().execute(quotes);			
			res = true;
		}
		
		return res;
	}
	
	private class BORAWQuotesCommitTask extends AsyncTask<ArrayList<BORAWQuote>, Integer, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			// Flags the download and the write as active, then emits updates before the background
			// work begins.
			BORAWQuotesManager.sDownloadActive = true;
			mWriting = true;
			BORAWQuotesManager.emitUpdates(false);
		}

		@Override
		protected void onPostExecute(Boolean res)
		{
			mWriting = false;
		}

		/**
		 * Writes the whole batch in one transaction and publishes progress at indices 0, 10, 20
		 * and so on. It returns true only if rowsCount grew. An IndexOutOfBoundsException stops
		 * the loop, but the rows already added are still committed. The caller's list is cleared
		 * once the batch finishes.
		 */
		@Override
		protected Boolean doInBackground(ArrayList<BORAWQuote>... params)
		{
			ArrayList<BORAWQuote> quotes = params[0];
			boolean res = false;
			
			updateRowsCount();
			int iQuotesCountOnStart = rowsCount;
			
			if ((quotes!=null)&&(quotes.size()>0))
			{
				int iTotalQuotes = quotes.size();
				
				
				try
				{
					mDB.beginTransaction();
					
					for (int i=0; (i<iTotalQuotes);i++)
					{
						try
						{
							addQuote(quotes.get(i));
							
							if ((i%10)==0)
							{
								publishProgress (new Integer[]{i});
							}
							
						}
						catch (IndexOutOfBoundsException e)
						{
							Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" "+e.getMessage());
							break;
						}
						
					}
						
					mDB.setTransactionSuccessful();
					
				}
				finally
				{
					mDB.endTransaction();
				}

				updateRowsCount();
				res = (rowsCount > iQuotesCountOnStart);
				
				quotes.clear();
			}
			return res;
		}
		
		/**
		 * Progress is published but ignored here.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}
	}
	
	
	/**
	 * The LIMIT is appended to the WHERE clause. The body column (index 4) of the matched row is
	 * then compared with q.mBody, ignoring case.
	 */
	public boolean containsQuote(BORAWQuote q)
	{
		boolean res = false;		
		
		if (q!=null)
		{
			try
			{
				Cursor c = openCursor(mTableName, null, QUOTE_BODY+"=? LIMIT 1", new String[]{q.mBody}, null, null, null);
				
				if (c!=null)
					if (c.moveToFirst())
					{
						if (!c.isAfterLast()) 
						{
							res = c.getString(4).equalsIgnoreCase(q.mBody);		       
				        }
					}
					
					closeCursor(c);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" Error:", e);
			}
		}
		
		return res;
	}
	
	/**
	 * The text is bound as a parameter and wrapped in % wildcards for a substring match. The
	 * comparison is strict, so the row at startFrom itself is never returned. Empty text, or a
	 * startFrom outside 0..rowsCount-1, returns -1 without a query.
	 */
	private int findQuote(String text, int startFrom, boolean fwd)
	{
		int res = -1;
		
		if (!TextUtils.isEmpty(text) && (startFrom>=0)&&(startFrom<rowsCount))
		{
			try
			{
				Cursor c = openCursor(mTableName, new String[]{QUOTE_NUMBER}, QUOTE_BODY+" LIKE '%'||?||'%' and "+QUOTE_NUMBER+" "+(fwd?">":"<")+" ? LIMIT 1", new String[]{text,String.valueOf(startFrom)}, null, null, null);
				
				if (c!=null)
					if (c.moveToFirst())
					{
						if (!c.isAfterLast()) 
						{
							res = c.getInt(0);		       
				        }
					}
				
				closeCursor(c);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" Error:", e);
			}
		}
		
		return res;
	}
	
	/**
	 * Searches numbers above startFrom first and falls back to numbers below it. For example, with
	 * startFrom 5, a match only at 2 is still found, while a match only at 5 gives -1.
	 */
	public int getQuoteIndexThatContains(String text, int startFrom)
	{
		int res = findQuote(text, startFrom, true);
		
		if (res==-1)
			res = findQuote(text, startFrom, false);
		
		return res;
	}
}
