/*
 * Exposes the video database through a content provider: URIs under the provider authority are
 * matched either to the whole "video" collection or to a single "video/<id>" row, and each
 * operation forwards to the matching DbAdapter method. onCreate opens the adapter into a static
 * field that every call shares, so it has to run before any query, insert, update or delete;
 * shutdown closes it. A URI that matches neither pattern makes delete and update return 0 and
 * query and getType return null.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class DownloadedVideoContentProvider extends ContentProvider {
	
	//uri match to public
	public static final String PROVIDER_NAME = "tw.com.garrazo.youtube_downloader";
	public static final Uri CONTENT_URI = Uri.parse("content://"+PROVIDER_NAME);
	private static final int VIDEO_LIST = 1;
	private static final int VIDEO_ITEM = 2;


	//database
	private static DbAdapter dbAdapter;
	/**
	 * NO_MATCH is what match returns for a URI that fits neither registered pattern, so such a URI
	 * falls through every switch below.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static{
		uriMatcher.addURI(PROVIDER_NAME, "video", VIDEO_LIST);
		uriMatcher.addURI(PROVIDER_NAME, "video/*", VIDEO_ITEM);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int count = 0;
		switch(uriMatcher.match(uri)){
		
		case VIDEO_LIST:
			count = dbAdapter.removeAllVideoEntries();
			break;
		case VIDEO_ITEM:
			String videoId = uri.getPathSegments().get(1);
			count = dbAdapter.removeVideoEntry(videoId);
		    break;
		}
		
		return count;
				
	}

	@Override
	public String getType(Uri uri) {
		
		String type = null;
		
		switch(uriMatcher.match(uri)){
		case VIDEO_LIST:
			type = "vnd.android.cursor.dir/vnd.tw.com.garrazo.youtube_downloader.video";
			break;
		case VIDEO_ITEM:
			type =  "vnd.android.cursor.item/vnd.tw.com.garrazo.youtube_downloader.video";
		    break;
		}

		return type;
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// The uri argument is not consulted. A result of -1 from the adapter yields null;
		// otherwise the returned URI has the "video/<id>" item form, built from the inserted
		// videoId value.
		if(dbAdapter.insertVideoEntry(values)==-1){
			return null;
		}
		return Uri.parse(CONTENT_URI+"/video/"+values.getAsString("videoId"));
	}

	@Override
	public boolean onCreate() {
		
		dbAdapter = new DbAdapter(getContext()).open();
		return false;
	}
	
	@Override
	public void shutdown(){
		if(dbAdapter!=null){
			dbAdapter.close();
		}
	}

	@Override
	public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) {
		
		Cursor result = null;
		
		switch(uriMatcher.match(uri)){
		
		case VIDEO_LIST:
			result = dbAdapter.getAllVideoEntries();
			break;
		case VIDEO_ITEM:
			String videoId = uri.getPathSegments().get(1);
			result = dbAdapter.getVideoEntry(videoId);
		    break;
		}
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		// Only single-row URIs can be updated; the collection URI and unmatched URIs report 0 rows
		// changed.
		if(uriMatcher.match(uri)!=VIDEO_ITEM){
			return 0;
		}
		String videoId = uri.getPathSegments().get(1);
		return dbAdapter.updateVideoEntry(videoId, values);
		
	}
	
	

}
