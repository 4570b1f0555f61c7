/*
 * Static helpers: a seconds-to-clock formatter, labels for stream itags, and saving and restoring
 * the Facebook session's token and expiry in a private preferences file.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Helpers shared by the adapters and the activities.
 */
public class Utility{
	/**
	 * Permissions asked for when signing in to share a video.
	 */
	public static final String[] PERMISSIONS = {"publish_stream"};
	static final String KEY = "facebook-session";
	static final String TOKEN = "access_token";
	static final String EXPIRES = "expires_in";

	/**
	 * e.g. 75 gives "1:15" and 3725 gives "1:02:05".
	 */
	public static String secondsToTime(int seconds){
		// Minutes wrap at 60 so hours are not counted twice: for 3725, h is 1, m is 3725 / 60 =
		// 62, then 62 % 60 = 2, and s is 5.
		int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		if(h > 0)
			return String.format("%d:%02d:%02d", h, m, s);
		return String.format("%d:%02d", m, s);
	}

	/**
	 * A label for the itags the format dialog offers.
	 */
	public static String fmt2String(int fmt){
		switch(fmt){
		case 18:
			return "MP4 360p";
		case 22:
			return "MP4 720p (HD)";
		case 37:
			return "MP4 1080p (HD)";
		}
		// Any other itag falls back to its number, so 5 gives "5".
		return String.valueOf(fmt);
	}

	public static boolean saveCredentials(Context context, Facebook facebook){
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		// commit writes at once and returns whether the write succeeded.
		return editor.commit();
	}

	public static boolean restoreCredentials(Context context, Facebook facebook){
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Loads whatever was saved, then reports whether the restored session counts as valid.
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}
}
