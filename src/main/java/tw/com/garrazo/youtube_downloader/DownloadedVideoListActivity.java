/*
 * Builds the downloaded-videos screen from the video table each time it comes to the front. Rows
 * become VideoEntry objects with thumbnails read from the app's folder on external storage. A
 * tapped entry opens in a player chosen by which media file exists and by a preference. The two
 * static menu helpers are shared with PlayListActivity, so both screens offer the same seven
 * destinations, and each menu item's id picks its target activity.
 */
package tw.com.garrazo.youtube_downloader;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * The downloaded videos from the database, newest first, shown as completed entries with their
 * saved thumbnails. A tap plays one as the other lists play a completed entry.
 */
public class DownloadedVideoListActivity extends ListActivity{
	ArrayList<VideoEntry> videoEntries = new ArrayList<VideoEntry>();
	VideoEntryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(getResources().getText(R.string.downloaded));
		adapter = new VideoEntryAdapter(this, videoEntries);
		setListAdapter(adapter);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Opens the shared adapter here too, because this screen can come first, as when
		// SwitchActivity sends the user here with search disabled.
		if(YoutubeDownloaderActivity.dbAdapter == null){
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/";
		// The list is rebuilt on every resume so that downloads finished in the meantime show up;
		// clearing it first keeps rows from doubling.
		videoEntries.clear();
		Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getAllVideoEntries();
		while(cursor.moveToNext()){
			VideoEntry entry = new VideoEntry();
			entry.videoId = cursor.getString(cursor.getColumnIndex("videoId"));
			entry.title = cursor.getString(cursor.getColumnIndex("title"));
			entry.description = cursor.getString(cursor.getColumnIndex("description"));
			entry.duration = cursor.getInt(cursor.getColumnIndex("duration"));
			entry.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			entry.videoExtensionName = cursor.getString(cursor.getColumnIndex("extension"));
			// 3 is the completed state these rows are drawn with.
			entry.state = 3;
			// decodeFile gives null when the .jpg is missing or unreadable, which leaves the row
			// without a thumbnail.
			entry.thumbnail = BitmapFactory.decodeFile(folder + entry.fileName + ".jpg");
			videoEntries.add(entry);
		}
		cursor.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		VideoEntry entry = videoEntries.get(position);
		String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + entry.fileName;
		File file = new File(mediaFile + ".mp4");
		File mp3File = new File(mediaFile + ".mp3");
		File aacFile = new File(mediaFile + ".aac");
		Intent intent;
		// Files are tried in the order .mp4, .mp3, .aac. With only name.mp3 on the card, the mp3
		// goes to an external audio viewer; with none of the three, the tap does nothing.
		if(file.exists()){
			// Off by default, so an mp4 normally plays in PlayerActivity in Normal mode, which
			// also logs the play; the external viewer path logs nothing.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_default_player_enabled", false)){
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "video/mp4");
			}else{
				intent = new Intent(this, PlayerActivity.class);
				intent.putExtra("path", file.getAbsolutePath());
				intent.putExtra("mode", "Normal");
				intent.putExtra("videoId", entry.videoId);
			}
		}else if(mp3File.exists()){
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
		}else if(aacFile.exists()){
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");
		}else
			return;
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return createListMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		startListMenuItem(this, item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The options menu of this list and of the play list: the other screens.
	 */
	static boolean createListMenu(Activity activity, Menu menu){
		// Items are added in screen order, but each id is an index into the targets array of
		// startListMenuItem; Downloaded has id 5 and so opens DownloadedVideoListActivity. A new
		// item needs an id and an array slot that agree.
		menu.add(0, 0, 0, activity.getResources().getText(R.string.search)).setIcon(R.drawable.search);
		menu.add(0, 1, 0, activity.getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0, 5, 0, activity.getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 2, 0, activity.getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 6, 0, activity.getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0, 4, 0, activity.getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
		menu.add(0, 3, 0, activity.getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
		return true;
	}

	static void startListMenuItem(Activity activity, MenuItem item){
		Class<?>[] targets = {YoutubeDownloaderActivity.class, HotVideoListActivity.class, DownloadingVideoListActivity.class,
				SettingsActivity.class, PlayListActivity.class, DownloadedVideoListActivity.class, ChannelVideoListActivity.class};
		// Choosing the current screen starts nothing, so picking Downloaded from this list does
		// not stack a second copy.
		if(targets[item.getItemId()] != activity.getClass())
			activity.startActivity(new Intent(activity, targets[item.getItemId()]));
	}
}
