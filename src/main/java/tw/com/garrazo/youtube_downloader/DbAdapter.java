/*
 * Wraps one SQLite database with two tables: the downloaded videos, each videoId stored once, and
 * a log with one row per play. A caller builds a DbAdapter and calls open before any query or
 * write, and the activities here share one instance through YoutubeDownloaderActivity.dbAdapter.
 * Play rows are joined to video rows by videoId only when read, so a play whose video was never
 * saved, or was later removed, still lists under its videoId.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store of the downloaded videos (one row per videoId, as DownloadThread.writeToDb puts
 * them) and of the play list, one row per play in PlayerActivity.
 */
public class DbAdapter{
	static final String DATABASE_NAME = "youtube_downloader.db";
	static final int DATABASE_VERSION = 1;
	static final String VIDEO_TABLE = "video";
	static final String PLAY_DETAIL_LIST_TABLE = "playDetailList";

	private final Context context;
	/**
	 * Both stay null until open runs, and every query method uses db, so open must come first.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// videoId is UNIQUE, so a second insert for the same id fails and db.insert returns -1
			// instead of adding a row.
			db.execSQL("CREATE TABLE " + VIDEO_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT UNIQUE NOT NULL, "
					+ "title TEXT, fileName TEXT, description TEXT, duration INTEGER, timeSaved INTEGER, extension TEXT)");
			db.execSQL("CREATE TABLE " + PLAY_DETAIL_LIST_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT, "
					+ "path TEXT, mode TEXT, timePlayed INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		}
	}

	public DbAdapter(Context context){
		this.context = context;
	}

	public DbAdapter open(){
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close(){
		dbHelper.close();
	}

	public Cursor getVideoEntry(String videoId){
		return db.query(VIDEO_TABLE, null, "videoId = ?", new String[]{videoId}, null, null, null);
	}

	/**
	 * Newest download first.
	 */
	public Cursor getAllVideoEntries(){
		return db.query(VIDEO_TABLE, null, null, null, null, null, "timeSaved DESC");
	}

	public long insertVideoEntry(ContentValues values){
		return db.insert(VIDEO_TABLE, null, values);
	}

	public int updateVideoEntry(String videoId, ContentValues values){
		// Returns the number of rows changed: 1 when the videoId is stored and 0 otherwise, since
		// the id is unique.
		return db.update(VIDEO_TABLE, values, "videoId = ?", new String[]{videoId});
	}

	public int removeVideoEntry(String videoId){
		return db.delete(VIDEO_TABLE, "videoId = ?", new String[]{videoId});
	}

	public int removeAllVideoEntries(){
		// Clears only the video table; play rows stay and afterwards list under their videoId.
		return db.delete(VIDEO_TABLE, null, null);
	}

	public long insertPlayDetailListEntry(String videoId, String path, String mode){
		ContentValues values = new ContentValues();
		values.put("videoId", videoId);
		values.put("path", path);
		values.put("mode", mode);
		// Milliseconds since the epoch; the play list is ordered by _id, which grows with each
		// insert, not by this value.
		values.put("timePlayed", System.currentTimeMillis());
		return db.insert(PLAY_DETAIL_LIST_TABLE, null, values);
	}

	/**
	 * Newest play first; title is the downloaded row's title where there is one, else the videoId.
	 */
	public Cursor getAllPlayDetailListEntries(){
		// _id is selected because cursor adapters such as PlayListActivity's SimpleCursorAdapter
		// need that column; the LEFT JOIN keeps plays with no matching video row.
		return db.rawQuery("SELECT p._id, p.videoId, p.path, p.mode, COALESCE(v.title, p.videoId) AS title FROM "
				+ PLAY_DETAIL_LIST_TABLE + " p LEFT JOIN " + VIDEO_TABLE + " v ON p.videoId = v.videoId ORDER BY p._id DESC", null);
	}

	public int removePlayDetailListEntriesByVideoId(String videoId){
		return db.delete(PLAY_DETAIL_LIST_TABLE, "videoId = ?", new String[]{videoId});
	}
}
