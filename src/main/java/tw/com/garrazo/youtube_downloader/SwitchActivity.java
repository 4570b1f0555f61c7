/*
 * Routes onward without a screen of its own. On each resume it reads "is_search_enabled" and opens
 * the hot video list when it is true (also the default when unset) or the downloaded video list
 * when false. It then finishes itself. The ad callbacks make the same choice after an interstitial
 * is dismissed or fails to load.
 */
package tw.com.garrazo.youtube_downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class SwitchActivity extends Activity implements AdListener{
	static final boolean isSMarket = false;
	static final boolean isCamangiMarket = false;
	static final boolean DEBUG = false;
	static final boolean NO_ADS = false;
	
	//for ads
	protected InterstitialAd interstitial;
	SharedPreferences settings;

	String deviceId = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Read in onResume rather than onCreate, so a changed setting is seen every time; the ad
    	// callbacks read this field too and so need onResume to have run first.
    	settings = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	boolean isSearchEnabled = settings.getBoolean("is_search_enabled", true);
    	
		if(isSearchEnabled){
			Intent intent = new Intent(this, HotVideoListActivity.class);
			startActivity(intent);
			// Finishing takes this activity off the back stack, so Back from the opened list does
			// not land here again.
			this.finish();
		}else{
			Intent intent = new Intent(this, DownloadedVideoListActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
	@Override
	public void onDismissScreen(Ad arg0) {
		//Go to the hot video activity
		boolean isSearchEnabled = settings.getBoolean("is_search_enabled", true);
		// Same route as onResume, so closing the ad leads to whichever list the setting picks.
		if(isSearchEnabled){
			Intent intent = new Intent(this, HotVideoListActivity.class);
			startActivity(intent);
			this.finish();
		}else{
			Intent intent = new Intent(this, DownloadedVideoListActivity.class);
			startActivity(intent);
			this.finish();
		}
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		//Go to the hot video activity if fail to get the ad
		boolean isSearchEnabled = settings.getBoolean("is_search_enabled", true);
		// A failed ad load still routes onward, so a missing ad does not leave the user on this
		// blank activity.
		if(isSearchEnabled){
			Intent intent = new Intent(this, HotVideoListActivity.class);
			startActivity(intent);
			this.finish();
		}else{
			Intent intent = new Intent(this, DownloadedVideoListActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	/**
	 * The interstitial ad is prepared, show it
	 */
	@Override
	public void onReceiveAd(Ad arg0) {
		interstitial.show();
	}
}
