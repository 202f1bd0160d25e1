/*
 * Wraps one table of an SQLiteDatabase by name and caches its row count in rowsCount, refreshed at
 * construction, on clearAll and after each insert through insertWithOnConflictWrapper.
 * BORAWSourcesTable overrides createTableIfNotExists and calls this version last to set the count.
 */
package bash.org.ru.androidwidget.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWTable {

	protected SQLiteDatabase mDB;
	protected String mTableName;

	public int rowsCount;

	public BORAWTable(SQLiteDatabase db, String tableName){
		mDB = db;
		mTableName = tableName;
		rowsCount = 0;
		// Runs from the constructor, so a subclass override executes before the subclass
		// constructor body and can rely only on static members and the two fields set above.
		createTableIfNotExists();
	}

	public void updateRowsCount(){
		rowsCount = (int) DatabaseUtils.queryNumEntries(mDB, mTableName);
	}

	protected void createTableIfNotExists(){
		updateRowsCount();
	}

	protected void clearAll() {
		try {
			mDB.delete(mTableName, null, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, new Exception().getStackTrace()[0].getMethodName() + " Error:", e);
		}
		updateRowsCount();
	}

	protected void closeCursor(Cursor c){
		if (c != null)
			c.close();
	}

	protected Cursor openCursor(String tableName,
								String[] columns,
								String selection,
								String[] selectionArgs,
								String groupBy,
								String having,
								String orderBy){
		return mDB.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	//TODO Завернул в Wrapper андроидоподобный insertWithOnConflict
	// что бы он работал на 2.1
	public long insertWithOnConflictWrapper(SQLiteDatabase db, String table, String nullColumnHack,
			   ContentValues initialValues, int conflictAlgorithm){
		long res;
		// Older systems fall back to plain insert, which ignores conflictAlgorithm, so a duplicate
		// primary key there returns -1 instead of replacing the row.
		if (BORAWUtils.OS.EqualsOrNewer_08) {
			res = db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
		}else{
			res = db.insert(table, nullColumnHack, initialValues);
		}
		// Always recounts mTableName, even when table names another table.
		updateRowsCount();
		return res;
	}


	private static final String LOG_TAG = "BORAWTable";
}
