/*
 * Holds one video's data, shared by the feed parser, which fills its text, URL, rating and
 * duration fields, and the list adapter, which draws a row from them along with download progress
 * in state, mediaLen and downloadedBytes.
 */
package tw.com.garrazo.youtube_downloader;

import android.graphics.Bitmap;
import android.os.Handler;

public class VideoEntry{
	/**
	 * Local element names the feed parser compares against, given without namespace prefix.
	 */
	public static String ELEMENT_ROOT = "entry";
	public static String ELEMENT_ID = "id";
	public static String ELEMENT_TITLE = "title";
	public static String ELEMENT_DESCRIPTION = "description";
	public static String ELEMENT_PLAYER = "player";
	public static String ELEMENT_VIDEO_ID = "videoid";
	public static String ELEMENT_THUMBNAIL = "thumbnail";
	public static String ELEMENT_T_ID = "t";

	
	String id;
	String title = "";
	String description = "";
	String videoId;
	int format;
	String contentUrl;
	int duration;
	String thumbnailUrl;
	Bitmap thumbnail;
	//state=0:empty, 1:not started, 2:downloading, 3:completed, 4:converting, 
	int state;
	String fileName = "";
	long mediaLen;
	long downloadedBytes;
	Handler handler;
	String videoExtensionName;
	String streamingUrl;
	String author = "";
	long downloadTimeMillis;
	float rating;
	String t;
	String published;
	
	public VideoEntry(){
		// State 0 makes the adapter show the author where progress would go.
		downloadedBytes = 0;
		mediaLen = 0;
		state = 0;
	}
}
