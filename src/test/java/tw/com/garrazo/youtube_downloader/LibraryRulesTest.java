package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.garrazo.youtube_downloader.LibraryJobsTest.MEDIA;
import static tw.com.garrazo.youtube_downloader.LibraryJobsTest.file;
import static tw.com.garrazo.youtube_downloader.LibraryJobsTest.item;
import static tw.com.garrazo.youtube_downloader.LibraryJobsTest.saved;
import static tw.com.garrazo.youtube_downloader.LibraryJobsTest.started;
import static tw.com.garrazo.youtube_downloader.LibraryJobsTest.waitFor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules and error paths under the library jobs: one row per videoId on a repeated download,
 * the play branches of the long-press menu, the search list's own menu, the provider's unknown
 * URI and the player on a page without a stream.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest{
	DownloadVideoService service;

	@Before
	public void setUp() throws Exception{
		service = AppLauncher.startHost();
		YoutubeDownloaderActivity.dbAdapter = null;
		YoutubeDownloaderActivity.isVersionChecked = true;
	}

	static void assertViewer(Intent intent, String name, String type){
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file(name)), intent.getData());
		assertEquals(type, intent.getType());
	}

	@Test
	public void repeatedDownloadKeepsOneRowWithTheNewFileName() throws Exception{
		saved("Ct3cUcmbr0B", "Cat Meets Cucumber");
		VideoEntry entry = new VideoEntry();
		entry.videoId = "Ct3cUcmbr0B";
		entry.title = "Cat Meets Cucumber";
		entry.contentUrl = "http://www.youtube.com/watch?v=Ct3cUcmbr0B";
		entry.thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		service.startNewDownloadThread(entry, 1, 18, null);
		waitFor(() -> service.getAllDownloadTreads().isEmpty());
		Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getAllVideoEntries();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Cat Meets Cucumber(1)", cursor.getString(cursor.getColumnIndex("fileName")));
	}

	@Test
	public void playMenuOpensTheViewerForAudioAndDefaultPlayerAndStreamsOnlineView() throws Exception{
		HotVideoListActivity hot = LibraryJobsTest.hotList();
		VideoEntry entry = hot.localHotVideoEntries.get(0);
		saved(entry.videoId, "Saved");
		Files.copy(file("Saved.mp4").toPath(), file("Saved.mp3").toPath());
		Files.copy(file("Saved.mp4").toPath(), file("Saved.aac").toPath());
		hot.onContextItemSelected(item(9, 0));
		assertViewer(shadowOf(hot).getNextStartedActivity(), "Saved.mp3", "audio/mp3");
		hot.onContextItemSelected(item(11, 0));
		assertViewer(shadowOf(hot).getNextStartedActivity(), "Saved.aac", "audio/aac");
		hot.onContextItemSelected(item(1, 0));
		Intent intent = started(hot, PlayerActivity.class);
		assertEquals(MEDIA + entry.videoId + "&itag=18", intent.getStringExtra("path"));
		assertEquals("Normal", intent.getStringExtra("mode"));

		PreferenceManager.getDefaultSharedPreferences(hot).edit().putBoolean("is_default_player_enabled", true).commit();
		hot.onContextItemSelected(item(4, 0));
		assertViewer(shadowOf(hot).getNextStartedActivity(), "Saved.mp4", "video/mp4");
		Activity list = Robolectric.buildActivity(DownloadedVideoListActivity.class).setup().get();
		((DownloadedVideoListActivity) list).getListView().performItemClick(null, 0, 0);
		assertViewer(shadowOf(list).getNextStartedActivity(), "Saved.mp4", "video/mp4");
	}

	@Test
	public void searchListPlaysHQAndDeletesItsMediaStoreRows() throws Exception{
		final YoutubeDownloaderActivity search = Robolectric.buildActivity(YoutubeDownloaderActivity.class).setup().get();
		search.keywordInput.setText("cat");
		search.searchBtn.performClick();
		waitFor(() -> search.videoEntries.size() > 0);
		VideoEntry entry = search.videoEntries.get(0);
		search.onContextItemSelected(item(android.view.Menu.NONE, 0));
		Intent intent = started(search, PlayerActivity.class);
		assertEquals("HQ", intent.getStringExtra("mode"));
		assertEquals(entry.contentUrl, intent.getStringExtra("path"));

		saved(entry.videoId, "Saved");
		search.onContextItemSelected(item(5, 0));
		assertFalse(file("Saved.mp4").exists());
		assertFalse(YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId).moveToFirst());
		ShadowContentResolver.DeleteStatement delete = shadowOf(search.getContentResolver()).getDeleteStatements().get(0);
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, delete.getUri());
		assertEquals("tags = ?", delete.getWhere());
		assertEquals(entry.videoId, delete.getSelectionArgs()[0]);
	}

	@Test
	public void providerAnswersNothingForAnUnknownUri(){
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri unknown = Uri.parse("content://tw.com.garrazo.youtube_downloader/channel");
		assertNull(resolver.query(unknown, null, null, null, null));
		assertNull(resolver.getType(unknown));
	}

	@Test
	public void hqPlayerOnAPageWithoutStreamShowsErrorAndFinishes() throws Exception{
		Intent intent = new Intent().putExtra("path", "http://www.youtube.com/watch?v=Pv9reh-NoMp").putExtra("mode", "HQ")
				.putExtra("videoId", "Pv9reh-NoMp");
		final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		waitFor(() -> player.isFinishing());
		assertEquals(player.getText(R.string.canNotDownloadVideo), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(player.videoView).getVideoURIString());
		assertEquals(0, new DbAdapter(player).open().getAllPlayDetailListEntries().getCount());
	}
}
