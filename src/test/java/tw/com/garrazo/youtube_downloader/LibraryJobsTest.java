/*
 * Robolectric tests of the library side of the app: each test plants finished downloads on the
 * emulated memory card and as rows in the database, then drives the hot list, the downloaded list,
 * the player, the play list and the content provider. The checks are the intents started, the
 * player's URI, the files left, the database rows and the toasts shown. Helpers wrap what the
 * tests share: saving a download, faking a long-press menu item, reading the next started intent
 * and the player's URI, and waiting on worker threads.
 */
package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library jobs: the downloaded list (9), play (10), delete (11), details and share (12), the
 * play list (14) and the content provider (15).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest{
	/**
	 * Prefix of the stream URLs the tests expect from a page's stream map; the HQ test appends the
	 * video id and "&itag=18" to it.
	 */
	static final String MEDIA = "http://v1.media.example/videoplayback?id=";

	@Before
	public void setUp() throws Exception{
		// Runs before each test; the server is started only on the first call, since AppLauncher
		// keeps it in a static field.
		AppLauncher.startHost();
		// With no adapter left over, saved or PlayerActivity.play opens a new DbAdapter on first
		// use.
		YoutubeDownloaderActivity.dbAdapter = null;
		YoutubeDownloaderActivity.isVersionChecked = true;
	}

	static File file(String name){
		// file("") names the folder itself, which saved creates before copying into it.
		return new File(Environment.getExternalStorageDirectory(), "MicroMacro-Youtube/" + name);
	}

	/** A finished download as DownloadThread leaves it: name.mp4, name.jpg and the row writeToDb puts. */
	static void saved(String videoId, String name) throws Exception{
		// Files.copy needs the parent folder and throws if the target already exists, so a given
		// name can be saved only once per test.
		file("").mkdirs();
		Files.copy(new File("stubs/videosite/video.mp4").toPath(), file(name + ".mp4").toPath());
		Files.copy(new File("stubs/videosite/thumb.jpg").toPath(), file(name + ".jpg").toPath());
		// Reuses an adapter the app already opened, so the row lands in the same database the
		// activities read.
		if(YoutubeDownloaderActivity.dbAdapter == null)
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		ContentValues values = new ContentValues();
		values.put("videoId", videoId);
		values.put("title", name);
		values.put("fileName", name);
		values.put("description", "About " + name);
		// Duration in seconds.
		values.put("duration", 95);
		values.put("timeSaved", System.currentTimeMillis());
		values.put("extension", ".mp4");
		YoutubeDownloaderActivity.dbAdapter.insertVideoEntry(values);
	}

	/** A long-press menu item at a list position. */
	static MenuItem item(final int id, int position){
		// Only the position is set; the view is null and the id is 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		// The proxy answers getItemId with id and getMenuInfo with the info above; every other
		// method returns null, and a method with a primitive return type would throw a
		// NullPointerException.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
				(proxy, method, args) -> method.getName().equals("getItemId") ? id : method.getName().equals("getMenuInfo") ? info : null);
	}

	static void waitFor(Callable<Boolean> done) throws Exception{
		// Fails the test when the condition is still false after 30 seconds of running main-thread
		// posts.
		assertTrue(AppLauncher.waitFor(done, 30));
	}

	/** The hot list with its first page shown. */
	static HotVideoListActivity hotList() throws Exception{
		final HotVideoListActivity hot = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		// The first page arrives through worker threads that post to the main looper, which
		// waitFor runs.
		waitFor(() -> hot.localHotVideoEntries.size() > 0);
		return hot;
	}

	static Intent started(Activity activity, Class<?> target){
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call reads
		// the next start; with none started, getComponent throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(target.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static String uriOf(PlayerActivity player){
		// Null until play has set a URI, which the HQ test polls for.
		return shadowOf(player.videoView).getVideoURIString();
	}

	@Test
	public void downloadedListShowsSavedVideosAndPlaysATappedOne() throws Exception{
		saved("Ct3cUcmbr0B", "Cat Meets Cucumber");
		DownloadedVideoListActivity list = Robolectric.buildActivity(DownloadedVideoListActivity.class).setup().get();
		assertEquals(1, list.getListAdapter().getCount());
		VideoEntry entry = (VideoEntry) list.getListAdapter().getItem(0);
		assertEquals("Cat Meets Cucumber", entry.title);
		assertNotNull(entry.thumbnail);
		list.getListView().performItemClick(null, 0, 0);
		Intent intent = started(list, PlayerActivity.class);
		assertEquals(file("Cat Meets Cucumber.mp4").getAbsolutePath(), intent.getStringExtra("path"));
		assertEquals("Normal", intent.getStringExtra("mode"));
		assertEquals("Ct3cUcmbr0B", intent.getStringExtra("videoId"));
	}

	@Test
	public void downloadedEntryPlaysLocallyAndOnlineHQPlaysTheItag18Stream() throws Exception{
		final HotVideoListActivity hot = hotList();
		VideoEntry entry = hot.localHotVideoEntries.get(0);
		saved(entry.videoId, "Saved");
		// State 3 marks the entry as downloaded, so a tap plays the saved file instead of the
		// online stream.
		entry.state = 3;
		hot.localHotVideoEntryList.performItemClick(null, 0, 0);
		Intent intent = started(hot, PlayerActivity.class);
		String path = file("Saved.mp4").getAbsolutePath();
		assertEquals(path, intent.getStringExtra("path"));
		assertEquals(path, uriOf(Robolectric.buildActivity(PlayerActivity.class, intent).setup().get()));

		VideoEntry other = hot.localHotVideoEntries.get(1);
		// Menu id 0 at position 1 starts the player in HQ mode for the second entry.
		hot.onContextItemSelected(item(0, 1));
		intent = started(hot, PlayerActivity.class);
		assertEquals("HQ", intent.getStringExtra("mode"));
		final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// getStreamUrl runs on its own thread and posts play, so the URI appears only after
		// waiting.
		waitFor(() -> uriOf(player) != null);
		assertEquals(MEDIA + other.videoId + "&itag=18", uriOf(player));
	}

	@Test
	public void deleteRemovesFilesRowAndPlaysAndShowsNotDownloaded() throws Exception{
		HotVideoListActivity hot = hotList();
		VideoEntry entry = hot.localHotVideoEntries.get(0);
		saved(entry.videoId, "Saved");
		entry.state = 3;
		// A play row for the file, so the test can check that delete also clears the play list.
		YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(entry.videoId, file("Saved.mp4").getPath(), "Normal");
		// Menu id 5 deletes: the .mp4, the .jpg, the video row and the play rows all go.
		hot.onContextItemSelected(item(5, 0));
		assertFalse(file("Saved.mp4").exists());
		assertFalse(file("Saved.jpg").exists());
		assertFalse(YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId).moveToFirst());
		assertEquals(0, YoutubeDownloaderActivity.dbAdapter.getAllPlayDetailListEntries().getCount());
		assertEquals(hot.getText(R.string.videoHasBeenDeleted), ShadowToast.getTextOfLatestToast());
		View row = hot.localAdapter.getView(0, null, hot.localHotVideoEntryList);
		// After delete the row's duration2 view shows the author again, as the test asserts for an
		// entry that is not downloaded.
		assertEquals(entry.author, ((TextView) row.findViewById(R.id.duration2)).getText().toString());
	}

	@Test
	public void detailsDialogAndShareToast() throws Exception{
		HotVideoListActivity hot = hotList();
		VideoEntry entry = hot.localHotVideoEntries.get(0);
		// Menu id 7 shows the details dialog with the entry's title and description.
		hot.onContextItemSelected(item(7, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(entry.title, shadowOf(dialog).getTitle().toString());
		assertEquals(entry.description, shadowOf(dialog).getMessage().toString());

		final String ok = hot.getText(R.string.successful).toString();
		// Menu id 12 shares; its toast comes later, hence the wait.
		hot.onContextItemSelected(item(12, 0));
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));

		// A cancelled sign-in: the failure toast, and the list closes (hot list, search, channels).
		ShadowToast.reset();
		YoutubeDownloaderActivity search = Robolectric.buildActivity(YoutubeDownloaderActivity.class).setup().get();
		ChannelVideoListActivity channels = Robolectric.buildActivity(ChannelVideoListActivity.class).setup().get();
		// Each of the three lists' listeners shows its own toast, so three are awaited before
		// checking the last one and that every activity is finishing.
		hot.new LoginDialogListener().onCancel();
		search.new LoginDialogListener().onCancel();
		channels.new LoginDialogListener().onCancel();
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(hot.getText(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertTrue(hot.isFinishing() && search.isFinishing() && channels.isFinishing());
	}

	@Test
	public void playListShowsPlaysNewestFirstAndPlaysOneAgain() throws Exception{
		saved("Ct3cUcmbr0B", "Cat Meets Cucumber");
		saved("Rk7pL2mQx9A", "Rock");
		for(String name : new String[]{"Cat Meets Cucumber", "Rock"}){
			Intent intent = new Intent().putExtra("path", file(name + ".mp4").getAbsolutePath()).putExtra("mode", "Normal")
					.putExtra("videoId", name.equals("Rock") ? "Rk7pL2mQx9A" : "Ct3cUcmbr0B");
			// Each setup calls play, which inserts a play row; Rock is recorded last and the list
			// shows it first.
			Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		}
		PlayListActivity plays = Robolectric.buildActivity(PlayListActivity.class).setup().get();
		ListView list = plays.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Column 4 of the play-list cursor holds the saved name.
		assertEquals("Rock", ((Cursor) list.getAdapter().getItem(0)).getString(4));
		assertEquals("Cat Meets Cucumber", ((Cursor) list.getAdapter().getItem(1)).getString(4));
		list.performItemClick(null, 1, 0);
		Intent intent = started(plays, PlayerActivity.class);
		assertEquals(file("Cat Meets Cucumber.mp4").getAbsolutePath(), intent.getStringExtra("path"));
		assertEquals("Normal", intent.getStringExtra("mode"));
		assertEquals("Ct3cUcmbr0B", intent.getStringExtra("videoId"));
	}

	@Test
	public void contentProviderQueriesInsertsUpdatesAndDeletes() throws Exception{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri all = Uri.parse("content://tw.com.garrazo.youtube_downloader/video");
		// The video id appended to the collection URI addresses one row, for update, query and
		// delete.
		Uri one = Uri.withAppendedPath(all, "Ct3cUcmbr0B");
		ContentValues values = new ContentValues();
		values.put("videoId", "Ct3cUcmbr0B");
		values.put("title", "Cat");
		resolver.insert(all, values);
		assertEquals(1, resolver.query(all, null, null, null, null).getCount());
		values.put("title", "Cat Meets Cucumber");
		// update returns the count of rows changed; one means the id matched the inserted row.
		assertEquals(1, resolver.update(one, values, null, null));
		Cursor cursor = resolver.query(one, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Cat Meets Cucumber", cursor.getString(cursor.getColumnIndex("title")));
		resolver.delete(one, null, null);
		assertEquals(0, resolver.query(all, null, null, null, null).getCount());
	}
}
