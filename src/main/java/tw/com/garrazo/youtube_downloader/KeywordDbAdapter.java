/*
 * Keeps searched keywords in their own SQLite database, opened writable as soon as the adapter is
 * built. Each keyword is stored once and is listed newest first, either all of them or by prefix.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The searched keywords, newest first, for the keyword box's suggestions. Opened on construction.
 */
public class KeywordDbAdapter{
	static final String DATABASE_NAME = "keyword.db";
	static final String KEYWORD_TABLE = "keyword";

	private final SQLiteOpenHelper dbHelper;
	private final SQLiteDatabase db;

	public KeywordDbAdapter(Context context){
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1){
			@Override
			public void onCreate(SQLiteDatabase db){
				db.execSQL("CREATE TABLE " + KEYWORD_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT UNIQUE NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			}
		};
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * A keyword searched again moves to the top.
	 */
	public long insertKeywordEntry(String keyword){
		ContentValues values = new ContentValues();
		values.put("keyword", keyword);
		// REPLACE deletes the old row of a repeated keyword and inserts a fresh row with a higher
		// _id, which is what puts it first under _id DESC.
		return db.insertWithOnConflict(KEYWORD_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Cursor getAllKeywordEntries(){
		return db.query(KEYWORD_TABLE, null, null, null, null, null, "_id DESC");
	}

	public Cursor getAllPrefixKeywordEntries(String prefix){
		// SQLite's LIKE ignores ASCII case, so the prefix "tA" becomes "tA%" and matches a stored
		// "taipei".
		return db.query(KEYWORD_TABLE, null, "keyword LIKE ?", new String[]{prefix + "%"}, null, null, "_id DESC");
	}

	public void close(){
		dbHelper.close();
	}
}
