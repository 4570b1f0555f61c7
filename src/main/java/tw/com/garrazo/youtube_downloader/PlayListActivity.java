package tw.com.garrazo.youtube_downloader;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The videos played in PlayerActivity, newest first; a tap plays one again the same way.
 */
public class PlayListActivity extends ListActivity{
	Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(getResources().getText(R.string.playList));
	}

	@Override
	public void onResume(){
		super.onResume();
		if(YoutubeDownloaderActivity.dbAdapter == null){
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		cursor = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries();
		startManagingCursor(cursor);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[]{"title"}, new int[]{android.R.id.text1}));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		cursor.moveToPosition(position);
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("path", cursor.getString(cursor.getColumnIndex("path")));
		intent.putExtra("mode", cursor.getString(cursor.getColumnIndex("mode")));
		intent.putExtra("videoId", cursor.getString(cursor.getColumnIndex("videoId")));
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getResources().getText(R.string.search)).setIcon(R.drawable.search);
		menu.add(0, 1, 0, getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0, 5, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 2, 0, getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 6, 0, getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0, 3, 0, getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
		return true;
	}

	/**
	 * Search, today and channels replace the play list, as the play list replaces them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case 0:
			startActivity(new Intent(this, YoutubeDownloaderActivity.class));
			finish();
			break;
		case 1:
			startActivity(new Intent(this, HotVideoListActivity.class));
			finish();
			break;
		case 2:
			startActivity(new Intent(this, DownloadingVideoListActivity.class));
			break;
		case 3:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case 5:
			startActivity(new Intent(this, DownloadedVideoListActivity.class));
			break;
		case 6:
			startActivity(new Intent(this, ChannelVideoListActivity.class));
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
