/*
 * Stores source descriptions in a table whose name is given at construction, and their stop words
 * in a shared stop_words table keyed by source_id, where id 0 holds the common list. Table
 * creation runs from the base constructor; it creates both tables and seeds the common list when
 * stop_words is empty. saveSources rewrites everything in one transaction and numbers sources 1..n
 * by list position. loadSources reads rows back by fixed column index, rebuilds the regex fields
 * from JSON, attaches each source's stop words by that same position-based id and then applies the
 * old-domain URL rewrite.
 */
package bash.org.ru.androidwidget.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bash.org.ru.androidwidget.app.BORAWApplication;
import bash.org.ru.androidwidget.urlroutes.BORAWSourceDescription;
import bash.org.ru.androidwidget.urlroutes.BORAWSourcesManager;
import bash.org.ru.androidwidget.urlroutes.BORAWStopWordsList;
import bash.org.ru.androidwidget.utils.BORAWUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BORAWSourcesTable extends BORAWTable {

	private static final String Column_VisibleTitle = "VisibleTitle";
	private static final String Column_Url = "Url";
	private static final String Column_IsCacheable = "IsCacheable";
	private static final String Column_RXNextPage = "RXNextPage";
	private static final String Column_RXQuotes = "RXQuotes";
	private static final String Column_RXQuoteId = "RXQuoteId";
	private static final String Column_RXQuoteRate = "RXQuoteRate";
	private static final String Column_RXQuoteDate = "RXQuoteDate";
	private static final String Column_RXQuoteBody = "RXQuoteBody";
	private static final String Column_RXFirstPage = "RXFirstPage";
	private static final String Column_RXLastPage = "RXLastPage";
	private static final String Column_PauseDownloads = "PauseDownloads";
	private static final String Column_IsPaginated = "IsPaginated";
	private static final String Column_PaginatingFirst = "PaginatingFirst";
	private static final String Column_PaginatingCurrent = "PaginatingCurrent";
	private static final String Column_PaginatingLast = "PaginatingLast";
	private static final String Column_SettingsKey = "SettingsKey";
	private static final String Column_UseGloballStopWords = "UseGloballStopWords";
	private static final String Column_MinRate = "MinRate";
	private static final String Column_QuotesRated = "QuotesRated";

	private static final String TABLE_NAME_STOP_WORDS = "stop_words";
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String LOG_TAG = "BORAWSourcesTable";
	private static final String SOURCE_ID = "source_id";
	private static final String STOP_WORD = "stop_word";

	/**
	 * %s is filled with mTableName. The column order here fixes the cursor indexes used by
	 * loadSources: source_id is 0, VisibleTitle 1, and so on through UseGloballStopWords 18,
	 * MinRate 19 and QuotesRated 20, so inserting a column mid-list shifts every index after it.
	 */
	private static final String CREATE_SOURCES_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s (" +
			SOURCE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
			Column_VisibleTitle + " TEXT, " +
			Column_Url + " TEXT, " +
			Column_IsCacheable + " INTEGER, " +
			Column_RXNextPage + " TEXT, " +
			Column_RXQuotes + " TEXT, " +
			Column_RXQuoteId + " TEXT, " +
			Column_RXQuoteRate + " TEXT, " +
			Column_RXQuoteDate + " TEXT, " +
			Column_RXQuoteBody + " TEXT, " +
			Column_RXFirstPage + " TEXT, " +
			Column_RXLastPage + " TEXT, " +
			Column_PauseDownloads + " INTEGER, " +
			Column_IsPaginated + " INTEGER, " +
			Column_PaginatingFirst + " INTEGER, " +
			Column_PaginatingCurrent + " INTEGER, " +
			Column_PaginatingLast + " INTEGER, " +
			Column_SettingsKey + " TEXT, " +
			Column_UseGloballStopWords + " INTEGER, " +
			Column_MinRate + " INTEGER, " +
			Column_QuotesRated + " INTEGER" +
			");";
	/**
	 * The name is fixed and there is no key or unique constraint, so every instance shares these
	 * rows, and a CONFLICT_REPLACE insert never finds a conflict and simply adds a row.
	 */
	private static final String CREATE_STOPWORDS_TABLE_TEMPLATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_STOP_WORDS + " (" +
			SOURCE_ID + " INTEGER, " +
			STOP_WORD + " TEXT" +
			");";

    // Column indexes for loading sources
    public static final int VISIBLE_TITLE_ID = 1;
    public static final int URL_ID = 2;
    public static final int CACHEBLE_ID = 3;
    public static final int NEXT_PAGE_RX_ID = 4;
    public static final int QUOTES_RX_ID = 5;
    public static final int QUOTE_NUM_ID = 6;
    /**
     * Index 7 is RXQuoteRate, which sourceToCV always writes as an empty string and loadSources
     * does not read, hence the jump from 6 to 8.
     */
    public static final int QUOTE_DATE_ID = 8;
    public static final int QUOTE_BODY_ID = 9;
    public static final int FIRST_PAGE_RX_ID = 10;
    public static final int LAST_PAGE_RX_ID = 11;
    public static final int DOWNLOADING_PAUSE_ID = 12;
    public static final int PAGINATED_ID = 13;
    public static final int PAGINATING_FIRST_ID = 14;
    public static final int PAGINATING_CURRENT_ID = 15;
    public static final int PAGINATING_LAST_ID = 16;
    public static final int SETTINGS_KEY_ID = 17;
    /**
     * MinRate (19) and QuotesRated (20) have no index, as they are written with fixed values and
     * not read back.
     */
    public static final int USE_GLOBAL_STOPWORDS_ID = 18;
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public BORAWSourcesTable(SQLiteDatabase db, String tableName) {
		// The base constructor calls createTableIfNotExists, so the override below runs, and both
		// tables exist, before this constructor returns.
		super(db, tableName);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void createTableIfNotExists() {
		try {
			// Failures are logged, not thrown, and the seeding block below still runs.
			mDB.execSQL(String.format(CREATE_SOURCES_TABLE_TEMPLATE, mTableName));
			mDB.execSQL(CREATE_STOPWORDS_TABLE_TEMPLATE);
		} catch (Exception e) {
			Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
		}
		try {
			Cursor curs = openCursor(TABLE_NAME_STOP_WORDS, null, null, null, null, null, null);
			if (curs != null) {
				int iCount = curs.getCount();
				// Seeds the common list (id 0) only when stop_words holds no rows at all, so later
				// constructions keep whatever was saved since.
				if (iCount <= 0) {
					saveStopWords(BORAWStopWordsList.sDefaultStopWords, 0);
				}
			}
			closeCursor(curs);
		} catch (Exception e) {
			Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
		}
		super.createTableIfNotExists();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void saveCommonStopWords(String strings[]) {
		// Id 0 is the common-list slot; nothing deletes the old rows first, so each call adds to
		// them.
		saveStopWords(strings, 0);
	}

	protected void saveStopWords(BORAWStopWordsList stopWords, int iSourceId) {
		saveStopWords(stopWords.mStopWordsArray, iSourceId);
	}

	protected void saveStopWords(String strings[], int iSourceId) {
		try {
			Cursor curs = openCursor(TABLE_NAME_STOP_WORDS, null, null, null, null, null, null);
			int length = strings.length;
			try {
				short wordsCount = (short) length;
				try {
					// Called from saveSources this is a nested transaction: if an insert throws,
					// the catch skips setTransactionSuccessful and the endTransaction below marks
					// the outer transaction failed, so saveSources rolls back everything without
					// seeing an exception.
					mDB.beginTransaction();
					for (short i = 0; i < wordsCount; i++) {
						ContentValues values = new ContentValues();
						values.put(SOURCE_ID, iSourceId);
						values.put(STOP_WORD, strings[i]);
						// Each insert also recounts rowsCount, which the base class takes from the
						// sources table, not stop_words.
						insertWithOnConflictWrapper(mDB, TABLE_NAME_STOP_WORDS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
					mDB.setTransactionSuccessful();
				} catch (Exception e) {
					Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
				}
			} finally {
				mDB.endTransaction();
			}
			closeCursor(curs);
		} catch (Exception e) {
			Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public String[] loadStopWords(int iSourceId) {
		// Stays null when the id has no stop words or the query fails; an array is returned only
		// if at least one row matched, filled in cursor order.
		String res[] = null;
		try {
			Cursor c = openCursor(TABLE_NAME_STOP_WORDS, new String[]{
							STOP_WORD
					},
					SOURCE_ID + "=?",
					new String[]{
							String.valueOf(iSourceId)
					},
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					res = new String[c.getCount()];
					int sw_num = 0;
					while (!c.isAfterLast()) {
						String stopWord = c.getString(0);
						res[sw_num] = stopWord;
						c.moveToNext();
						sw_num++;
					}
				}
			}
			closeCursor(c);
		} catch (Exception e) {
			Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
		}
		return res;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void clearAll() {
		// The base deletes the sources rows and recounts; this also removes every stop word,
		// including the common id 0 list, so callers must save it again, as saveSources does.
		super.clearAll();
		try {
			mDB.delete(TABLE_NAME_STOP_WORDS, null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
		}
	}

	public void saveSources(ArrayList<BORAWSourceDescription> sources) {
		// Exceptions thrown in this method are not caught: the finally rolls the transaction back
		// and the exception reaches the caller.
		int sourcesCount = sources.size();
		try {
			mDB.beginTransaction();
			// Both tables are cleared inside the transaction, so a later failure restores the old rows.
			clearAll();
			saveStopWords(BORAWSourcesManager.sStopWords.mStopWordsArray, 0);
			for (int i = 0; i < sourcesCount; i++) {
				BORAWSourceDescription source = sources.get(i);
				// Ids follow list position, e.g. the third source gets id 3; loadSources relies on
				// this numbering to find each source's stop words.
				saveSource(source, i + 1);
			}
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

    /**
     * Regex fields are stored as JSON text from toJSONObject, and RXQuoteRate, MinRate and
     * QuotesRated get fixed values (empty string, 0, false) whatever the source holds. Booleans
     * are bound as 1 or 0, which loadSources reads back with getInt != 0.
     */
    public ContentValues sourceToCV(BORAWSourceDescription source){
        ContentValues values = new ContentValues();

        values.put(Column_VisibleTitle, source.mStrVisibleTitle);
        values.put(Column_Url, source.mStrUrl);
        values.put(Column_IsCacheable, source.mIsCacheable);
        values.put(Column_RXNextPage, source.mRXNextPage.toJSONObject().toString());
        values.put(Column_RXQuotes, source.mRXQuotes.toJSONObject().toString());
        values.put(Column_RXQuoteId, source.mRXQuoteId.toJSONObject().toString());
        values.put(Column_RXQuoteRate, "");
        values.put(Column_RXQuoteDate, source.mRXQuoteDate.toJSONObject().toString());
        values.put(Column_RXQuoteBody, source.mRXQuoteBody.toJSONObject().toString());
        values.put(Column_RXFirstPage, source.mRXFirstPage.toJSONObject().toString());
        values.put(Column_RXLastPage, source.mRXLastPage.toJSONObject().toString());
        values.put(Column_PauseDownloads, source.mPauseDownloads);
        values.put(Column_IsPaginated, source.mIsPaginated);
        values.put(Column_PaginatingFirst, source.mPaginatingFirst);
        values.put(Column_PaginatingCurrent, source.mPaginatingCurrent);
        values.put(Column_PaginatingLast, source.mPaginatingLast);
        values.put(Column_SettingsKey, source.mSettingsKey);
        values.put(Column_UseGloballStopWords, source.mUseGloballStopWords);
        values.put(Column_MinRate, 0);
        values.put(Column_QuotesRated, false);

        return values;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
	protected void saveSource(BORAWSourceDescription source, int iNumber) {
		if (source != null) {
			// -1 appends after the current rows: with rowsCount 3 the new id is 4. This relies on
			// rowsCount being recounted after every insert and clear.
			if (iNumber == -1)
				iNumber = rowsCount + 1;

			ContentValues values = sourceToCV(source);
			values.put(SOURCE_ID, iNumber);

			// CONFLICT_REPLACE on the source_id primary key overwrites a stored source with the
			// same id, but its earlier stop-word rows stay and the new ones are added beside them.
			insertWithOnConflictWrapper(mDB, mTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

			saveStopWords(source.mStopWordsList, iNumber);
		}
	}
	private String replaceBORWithBIM(final String src) {
		final String bor = "bash.org.ru";
		final String bim = "bash.im";
		return src.replace(bor, bim);
	}
	private BORAWSourceDescription correctUrls(BORAWSourceDescription src) {
		if (src != null) {

			// Applied only while BORAWApplication.mActualizedVersion is below 31; it edits src in
			// place and returns the same object, and the rewritten values are not written back to
			// the table here.
			if (BORAWApplication.mActualizedVersion < 31) {
				src.mStrVisibleTitle = replaceBORWithBIM(src.mStrVisibleTitle);
				src.mStrUrl = replaceBORWithBIM(src.mStrUrl);
				src.mRXNextPage.setPatternString(replaceBORWithBIM(src.mRXNextPage.mStrPattern));
				src.mRXQuotes.setPatternString(replaceBORWithBIM(src.mRXQuotes.mStrPattern));
				src.mRXQuoteId.setPatternString(replaceBORWithBIM(src.mRXQuoteId.mStrPattern));
				src.mRXQuoteDate.setPatternString(replaceBORWithBIM(src.mRXQuoteDate.mStrPattern));
				src.mRXQuoteBody.setPatternString(replaceBORWithBIM(src.mRXQuoteBody.mStrPattern));
				src.mRXFirstPage.setPatternString(replaceBORWithBIM(src.mRXFirstPage.mStrPattern));
				src.mRXLastPage.setPatternString(replaceBORWithBIM(src.mRXLastPage.mStrPattern));
			}
		}
		return src;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//TODO надо сделать это более универсально работающим
	public ArrayList<BORAWSourceDescription> loadSources() {
		// Stays empty when mDB is null, the table is empty or the query fails; if a row throws
		// midway, the sources read before it are returned.
		ArrayList<BORAWSourceDescription> res = new ArrayList<>();
		if (mDB != null) {
			try {
				Cursor c = openCursor(mTableName,
						null,
						null,
						null,
						null,
						null,
						null);
				if (c != null) {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							BORAWSourceDescription src = new BORAWSourceDescription();

							src.mStrVisibleTitle = c.getString(VISIBLE_TITLE_ID);
							// The hash is taken from the title as stored, before correctUrls may
							// rewrite it.
							src.mStrNameMd5 = BORAWUtils.getMD5(src.mStrVisibleTitle);
							src.mStrUrl = c.getString(URL_ID);
							src.mIsCacheable = (c.getInt(CACHEBLE_ID) != 0);
							try {
								// A JSONException is logged and the row is still kept; the field
								// that failed and those after it keep whatever new
								// BORAWSourceDescription set.
								src.mRXNextPage.fromJSONObject(new JSONObject(c.getString(NEXT_PAGE_RX_ID)));
								src.mRXQuotes.fromJSONObject(new JSONObject(c.getString(QUOTES_RX_ID)));
								src.mRXQuoteId.fromJSONObject(new JSONObject(c.getString(QUOTE_NUM_ID)));
								src.mRXQuoteDate.fromJSONObject(new JSONObject(c.getString(QUOTE_DATE_ID)));
								src.mRXQuoteBody.fromJSONObject(new JSONObject(c.getString(QUOTE_BODY_ID)));
								src.mRXFirstPage.fromJSONObject(new JSONObject(c.getString(FIRST_PAGE_RX_ID)));
								src.mRXLastPage.fromJSONObject(new JSONObject(c.getString(LAST_PAGE_RX_ID)));
							} catch (JSONException e) {
								Log.w(LOG_TAG, "fromJSONObject");
								Log.w(LOG_TAG, "JSONException: " + e.getMessage());
								e.printStackTrace();
							}
							src.mPauseDownloads = c.getInt(DOWNLOADING_PAUSE_ID);
							src.mIsPaginated =  (c.getInt(PAGINATED_ID) != 0);
							src.mPaginatingFirst = c.getInt(PAGINATING_FIRST_ID);
							src.mPaginatingCurrent = c.getInt(PAGINATING_CURRENT_ID);
							src.mPaginatingLast = c.getInt(PAGINATING_LAST_ID);
							src.mSettingsKey = c.getString(SETTINGS_KEY_ID);
							src.mUseGloballStopWords = (c.getInt(USE_GLOBAL_STOPWORDS_ID) != 0);

							// The stop-word id is the row's position (1 for the first row read),
							// matching the numbering saveSources assigns; column 0, source_id, is
							// not read.
							String strings[] = loadStopWords(res.size() + 1);
							src.mStopWordsList.initStopWordsFromArray(strings);

							src = correctUrls(src);
							res.add(src);

							c.moveToNext();
						}
					}
				}
				closeCursor(c);
			} catch (Exception e) {
				Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
			}
		}
		return res;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
}
