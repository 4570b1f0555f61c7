/*
 * Lists the play log from DbAdapter with the newest plays first, showing each row's title. A
 * tapped row is played again by passing its stored path, mode and videoId back to PlayerActivity.
 */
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
		// Queried again on each resume so that plays added while away appear; startManagingCursor
		// ties the cursor to this activity's lifecycle.
		cursor = YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries();
		startManagingCursor(cursor);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[]{"title"}, new int[]{android.R.id.text1}));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		// The list position matches the cursor's row order because the adapter shows the cursor as
		// it is, unsorted and unfiltered.
		cursor.moveToPosition(position);
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("path", cursor.getString(cursor.getColumnIndex("path")));
		// Passing mode back means an HQ row fetches its page again for a stream URL;
		// PlayerActivity logs the replay as a new row, which then lists first.
		intent.putExtra("mode", cursor.getString(cursor.getColumnIndex("mode")));
		intent.putExtra("videoId", cursor.getString(cursor.getColumnIndex("videoId")));
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return DownloadedVideoListActivity.createListMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		DownloadedVideoListActivity.startListMenuItem(this, item);
		return super.onOptionsItemSelected(item);
	}
}
