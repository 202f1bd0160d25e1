/*
 * Owns the app's SQLite database and routes every quote, favourite, stop-word and source request
 * to a table wrapper. initTables opens the database and, inside one transaction, builds the
 * favourites and sources wrappers. The per-source quotes table is chosen later by onSourceChanged,
 * which caches one wrapper per source hash in quotesTables and makes it current. Backup export
 * copies the database file into the app's external directory. Import copies a file over the
 * database and then rebuilds all table state.
 */
package bash.org.ru.androidwidget.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.quotes.BORAWQuote;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BORAWDataBase
{
	private final static String TABLE_NAME_QUOTES = "quotes";
	/**
	 * All favourites share this one table, and tableNameForQuote returns it for any quote that has
	 * no source description.
	 */
	private final static String TABLE_NAME_QUOTES_FAVORITE = "favsquotes";
	private final static String TABLE_NAME_SOURCES = "sources";
	private final static String LOG_TAG = "BORAWDataBase";
	
	public final static String DB_NAME = "storage";
	public final static int DATABASE_VERSION = 1;	
	
	/**
	 * Stays null until onSourceChanged runs, so the quote methods below (addQuote, getQuote,
	 * clearQuotes, findQuote and the like) need a source to be chosen first; correctQuotesNumbers
	 * is the only method here that checks it for null.
	 */
	private BORAWQuotesTable QuotesTable = null;
	private BORAWQuotesTable FavoritesTable;
	private BORAWSourcesTable SourcesTable;
	
	/**
	 * Keyed by a source's mStrNameMd5 and created empty by each initTables call, so wrappers built
	 * before a backup import are discarded.
	 */
	HashMap <String, BORAWQuotesTable> quotesTables;
	
	SQLiteDatabase dataBase = null;
	
	public void correctQuotesNumbers()
	{
		if (QuotesTable != null)
			QuotesTable.updateQuotesNumbers();
		
		if (FavoritesTable != null)
			FavoritesTable.updateQuotesNumbers();
	}
	
	/**
	 * Called by the constructor and again after a backup import. Any exception is logged and
	 * swallowed, so callers get no signal of failure, and fields not yet assigned keep their
	 * previous values.
	 */
	public void initTables(Context context)
	{
        try
        {	
        	dataBase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        	dataBase.beginTransaction();
            
        	quotesTables = new HashMap<String, BORAWQuotesTable>();
        	
            FavoritesTable = new BORAWQuotesTable(dataBase,TABLE_NAME_QUOTES_FAVORITE);
            SourcesTable = new BORAWSourcesTable(dataBase,TABLE_NAME_SOURCES);
            
            dataBase.setTransactionSuccessful();
        } 
        catch (Exception e) 
        {
			Log.e(LOG_TAG,"Error", e);
		}
        finally
        {
        	dataBase.endTransaction();        
        }         
	}
	
	public BORAWDataBase(Context context)
	{
		initTables(context);
	}
	
		
	public boolean addQuotes(ArrayList<BORAWQuote> quotes)
	{
		return QuotesTable.writeQuotes(quotes);
	}
	
	
	public boolean addQuote(BORAWQuote quote)
	{
		return QuotesTable.addQuote(quote);
	}
	
	public boolean addFavs(ArrayList<BORAWQuote> favs)
	{
		return FavoritesTable.writeQuotes(favs);
	}
	
	
	public boolean addFav(BORAWQuote quote)
	{
		return FavoritesTable.addQuote(quote);
	}	
	
	public boolean removeFav(BORAWQuote fav)
	{
		boolean res = FavoritesTable.removeQuote(fav);
		Log.d(LOG_TAG, (new Exception()).getStackTrace()[0].getMethodName()+" "+res);
		return res;			
	}
	
	public void clearQuotes()
	{
		QuotesTable.clearAll();
	}
	
	/**
	 * Returns the wrapper's cached rowsCount instead of querying, so the value is only as fresh as
	 * that wrapper's last count refresh.
	 */
	public int getQuotesCount(boolean isFav)
	{
		return (isFav?FavoritesTable.rowsCount:QuotesTable.rowsCount);
	}
	
	public BORAWQuote getQuote(int num)
	{
		return QuotesTable.readQuote(num);
	}
	
	
	public BORAWQuote getFav(int num)
	{
		return FavoritesTable.readQuote(num);
	}
	
	public String[] loadStopWords(int sourceID)
	{
		return SourcesTable.loadStopWords(sourceID);
	}
	
	public void saveStopWords(String[] words)
	{
		SourcesTable.saveCommonStopWords(words);
	}
		
	public ArrayList<BORAWSourceDescription> loadSources()
	{
		return SourcesTable.loadSources();
	}
	
	public void saveSources(ArrayList<BORAWSourceDescription> sourcesList)
	{
		SourcesTable.saveSources(sourcesList);
	}
	
	
	/**
	 * An empty favourites table is answered from the cached count, without running a query.
	 */
	public boolean favExists(BORAWQuote q)
	{
		return (FavoritesTable.rowsCount>0)? FavoritesTable.containsQuote(q) : false;
	}
	
	public int findQuote(String text, int startFrom, boolean inFavs)
	{
		return inFavs?FavoritesTable.getQuoteIndexThatContains(text, startFrom):QuotesTable.getQuoteIndexThatContains(text, startFrom);		
	}
	
	
	/**
	 * A quote whose source hash is "abc" maps to "quotes_abc", the same name onSourceChanged
	 * builds; a quote with no source description maps to the favourites table.
	 */
	public static String tableNameForQuote(BORAWQuote quote)
	{
		return quote.mSrcDescription==null?TABLE_NAME_QUOTES_FAVORITE:"quotes_"+quote.mSrcDescription.mStrNameMd5;
	}
	
	
	/**
	 * The first call for a source creates its wrapper, and later calls reuse the cached one, so
	 * switching back to a source does not rebuild it.
	 */
	public void onSourceChanged(BORAWSourceDescription src)
	{
		if (!quotesTables.containsKey(src.mStrNameMd5))
		{
			quotesTables.put(src.mStrNameMd5, new BORAWQuotesTable(dataBase,"quotes_"+src.mStrNameMd5));
		}
		
		QuotesTable = quotesTables.get(src.mStrNameMd5);
	}
	
	
	/**
	 * Returns the absolute path of the copy, or an empty string when the copy throws an
	 * IOException.
	 */
	public String  exportBackup()
	{
		// The pattern starts with a slash, giving a name of the form
		// "/dd-MM-yyyy-HH-mm-ss.borawdb" filled with the current time, which new File(dst,
		// fileName) places under the external directory.
		String fileName = new SimpleDateFormat("/dd-MM-yyyy-HH-mm-ss").format(new Date())+".borawdb";
		
		File dst = BORAWApplication.getOwnExternalDir();
		dst.mkdirs();
		
		File newDb = new File (dst, fileName);
		
		File oldDb = new File (dataBase.getPath());
		
		try 
		{
			// The destination is opened first: it is the one that may fail, and then no stream is left open.
			FileOutputStream out = new FileOutputStream(newDb);
			BORAWUtils.copyFile(new FileInputStream(oldDb), out);
		} 
		catch (IOException e) 
		{
			Log.w(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+": "+e.getMessage());
			return "";
		}
		
		
		return newDb.getAbsolutePath();
	}
	
	/**
	 * Returns false when dbPath does not exist or an IOException occurs, and true only after the
	 * database has been reopened and the state reset.
	 */
	public boolean importBackup(String dbPath)
	{
		Log.d(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+" importing from "+dbPath+" to "+dataBase.getPath());
		boolean result = false;
		
		File newDb = new File (dbPath);
		
		File oldDb = new File (dataBase.getPath());
		
		if (newDb.exists())
		{
			try 
			{
				Log.d(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+" before copying");
				// Overwrites the open database file, then closes the handle, reopens it on the
				// copied file and resets the quotes manager to quote 0.
				BORAWUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
				Log.d(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+" after copying");
				
				dataBase.close();
				
				Log.d(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+" after closing");
				
				initTables(BORAWApplication.getContext());
				// initTables has just emptied quotesTables, and QuotesTable still points at a
				// wrapper on the closed handle, so the current source must be selected again
				// before any quote access.
				onSourceChanged(BORAWApplication.getSourceConfigurator().mCurrentSource);
				
				BORAWApplication.getQuotesManager().goToQuoteNumber(0, false);
				
				Log.d(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+" after reset");
				
				
				
				result = true;
				
			} 
			catch (IOException e) 
			{
				Log.w(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+": "+e.getMessage());
			}
		}
		else
		{
			Log.d(LOG_TAG,(new Exception()).getStackTrace()[0].getMethodName()+" returning false");
		}
		
		return result;
	}


	/**
	 * Drops only the table literally named "quotes"; per-source tables are named "quotes_" plus a
	 * hash and are left untouched.
	 */
	public void removeTableQuotes() {
		dataBase.execSQL("DROP TABLE IF EXISTS quotes");
	}
}
