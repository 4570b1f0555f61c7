/*
 * Robolectric tests for the download jobs, and the helpers that DownloadRulesTest reuses by static
 * import. setUp starts the stub host and keeps its DownloadVideoService in a static field, so
 * helpers and rule tests can watch its threads. A test opens the hot list with hot(), starts a
 * download by simulating a context-menu pick with longPress or select, and waits for the entry's
 * state with waitState. It then checks the output file against the stub media, the database row
 * and the last MediaStore insert. audioTags reads the stub FLV files, so the MP3 and AAC outputs
 * can be compared with the audio they came from.
 */
package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 5 to 8: download as video, MP3 and AAC from the hot list; the downloading list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest{
	/**
	 * Replaced in every setUp with the service of the freshly started host; DownloadRulesTest
	 * reads it through its static import.
	 */
	static DownloadVideoService service;

	@Before
	public void setUp() throws Exception{
		service = AppLauncher.startHost();
		YoutubeDownloaderActivity.dbAdapter = null;
		YoutubeDownloaderActivity.isVersionChecked = true;
	}

	static File dir(){
		return new File(Environment.getExternalStorageDirectory(), "MicroMacro-Youtube");
	}

	static void pref(String key, boolean value){
		// Uses commit rather than apply, so the value is stored before the activity that reads it
		// is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	/** The hot list's local tab once its first page and thumbnails are in. */
	static HotVideoListActivity hot() throws Exception{
		final HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		// Returns false while any entry still lacks its thumbnail, so a test never long-presses a
		// row whose thumbnail is still loading.
		assertTrue(AppLauncher.waitFor(() -> {
			for(VideoEntry e : a.localHotVideoEntries)
				if(e.thumbnail == null)
					return false;
			return a.localHotVideoEntries.size() == 10;
		}, 30));
		return a;
	}

	/** Long-presses the row of videoId and picks menu item itemId; returns the row's entry. */
	static VideoEntry longPress(HotVideoListActivity a, String videoId, int itemId){
		int pos = 0;
		// Linear search by videoId; an id that is not listed runs past the end and get throws
		// IndexOutOfBoundsException.
		while(!a.localHotVideoEntries.get(pos).videoId.equals(videoId))
			pos++;
		select(a, itemId, pos);
		return a.localHotVideoEntries.get(pos);
	}

	static void select(Activity a, int itemId, int pos){
		// No view is needed, so the view is null; position and id both carry pos, as a long-press
		// on that row would report.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, pos);
		// The anonymous subclass supplies getMenuInfo, which onContextItemSelected reads to learn
		// which row was pressed.
		a.onContextItemSelected(new RoboMenuItem(itemId){
			public ContextMenu.ContextMenuInfo getMenuInfo(){
				return info;
			}
		});
	}

	static void waitState(VideoEntry e, int state) throws Exception{
		// Also waits for the service to have no threads, so files and rows are final before the
		// asserts. The assert below reports a timeout as a wrong state.
		AppLauncher.waitFor(() -> e.state == state && service.getAllDownloadTreads().isEmpty(), 30);
		assertEquals(state, e.state);
	}

	static byte[] bytes(File f) throws Exception{
		return Files.readAllBytes(f.toPath());
	}

	/** The payloads of the FLV's audio tags (sound format byte first). */
	static List<byte[]> audioTags(String flv) throws Exception{
		byte[] f = bytes(new File("stubs/videosite", flv));
		List<byte[]> tags = new ArrayList<byte[]>();
		// Skips the 13 bytes of FLV header and first back-pointer. Each tag has an 11-byte header
		// whose bytes 1 to 3 give the data size, then a 4-byte previous-tag size. For example,
		// size bytes 00 01 00 give len 256, so the next tag starts at p + 271.
		for(int p = 13; p + 11 <= f.length;){
			int len = (f[p + 1] & 255) << 16 | (f[p + 2] & 255) << 8 | f[p + 3] & 255;
			// Tag type 8 marks audio; video and script tags are stepped over.
			if(f[p] == 8)
				tags.add(Arrays.copyOfRange(f, p + 11, p + 11 + len));
			p += 11 + len + 4;
		}
		return tags;
	}

	static void assertRow(String videoId, String fileName, String extension){
		Cursor c = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(videoId);
		assertTrue(c.moveToFirst());
		assertEquals(fileName, c.getString(c.getColumnIndex("fileName")));
		assertEquals(extension, c.getString(c.getColumnIndex("extension")));
		c.close();
	}

	static void assertMediaStoreRow(Uri table, String path){
		ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// Only the most recent insert is checked, so this must run right after the download being
		// tested.
		ShadowContentResolver.InsertStatement s = r.getInsertStatements().get(r.getInsertStatements().size() - 1);
		assertEquals(table, s.getUri());
		assertEquals(path, s.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void downloadAsVideo() throws Exception{
		// With the format check off, no format dialog comes up and the download starts from the
		// menu pick alone.
		pref("is_check_format", false);
		HotVideoListActivity a = hot();
		VideoEntry e = longPress(a, "Rk7pL2mQx9A", 2);
		waitState(e, 3);
		File mp4 = new File(dir(), "RockPop Live.mp4");
		assertArrayEquals(bytes(new File("stubs/videosite/video.mp4")), bytes(mp4));
		assertTrue(new File(dir(), "RockPop Live.jpg").length() > 0);
		assertRow("Rk7pL2mQx9A", "RockPop Live", ".mp4");
		assertMediaStoreRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mp4.getAbsolutePath());
		ListView list = a.localHotVideoEntryList;
		int pos = a.localHotVideoEntries.indexOf(e);
		// The row's duration2 view shows the state text once the download is done.
		TextView state = (TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.duration2);
		assertEquals("Completed", state.getText().toString());
	}

	@Test
	public void downloadAsMp3() throws Exception{
		VideoEntry e = longPress(hot(), "Ct3cUcmbr0B", 8);
		waitState(e, 3);
		File mp3 = new File(dir(), "Cat Meets Cucumber.mp3");
		byte[] out = bytes(mp3);
		List<byte[]> tags = audioTags("mp3.flv");
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		for(byte[] t : tags)
			want.write(t, 1, t.length - 1);
		// After a 33-byte first frame, the MP3 is each audio tag's payload minus its leading
		// sound-format byte, in order.
		assertArrayEquals(want.toByteArray(), Arrays.copyOfRange(out, 33, out.length));
		assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xf3, (byte) 0x80, 0x64}, Arrays.copyOf(out, 4));
		assertEquals("Xing", new String(out, 21, 4, "US-ASCII"));
		// The four big-endian bytes after the Xing tag and its 4 flag bytes hold the frame count,
		// one per FLV audio tag. With 120 tags they read 00 00 00 78.
		assertEquals(tags.size(), (out[29] & 255) << 24 | (out[30] & 255) << 16 | (out[31] & 255) << 8 | out[32] & 255);
		assertFalse(new File(dir(), "Cat Meets Cucumber.tmp").exists());
		assertTrue(new File(dir(), "Cat Meets Cucumber.jpg").exists());
		// The row keeps ".mp4" as its extension even though the saved file is an .mp3.
		assertRow("Ct3cUcmbr0B", "Cat Meets Cucumber", ".mp4");
		assertMediaStoreRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mp3.getAbsolutePath());
	}

	@Test
	public void downloadAsAac() throws Exception{
		VideoEntry e = longPress(hot(), "Nw2typh-O0d", 10);
		waitState(e, 3);
		File aac = new File(dir(), "Typhoon Update.aac");
		byte[] out = bytes(aac);
		// walk the ADTS frames by their length field; the payloads are the FLV's raw AAC packets
		ByteArrayOutputStream got = new ByteArrayOutputStream(), want = new ByteArrayOutputStream();
		for(int p = 0; p < out.length;){
			// 0xFFF1 is the ADTS sync word with MPEG-4 and no CRC.
			assertEquals(0xfff1, (out[p] & 255) << 8 | out[p + 1] & 255);
			// The 13-bit frame length counts the 7-byte header. For example, out[3]&3 = 0, out[4]
			// = 0x34 and out[5] below 0x20 give 416, so 409 payload bytes follow.
			int len = (out[p + 3] & 3) << 11 | (out[p + 4] & 255) << 3 | (out[p + 5] & 255) >> 5;
			got.write(out, p + 7, len - 7);
			p += len;
		}
		for(byte[] t : audioTags("aac.flv"))
			if(t[1] == 1)
				want.write(t, 2, t.length - 2);
		assertArrayEquals(want.toByteArray(), got.toByteArray());
		assertFalse(new File(dir(), "Typhoon Update.tmp").exists());
		assertRow("Nw2typh-O0d", "Typhoon Update", ".mp4");
		assertMediaStoreRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, aac.getAbsolutePath());
	}

	/** Shared links in the three forms, one per download type; the list shows them; cancel one, cancel all. */
	@Test
	public void downloadingList() throws Exception{
		// Hr6run-cut0's stream stops at 20000 bytes and the thread waits 10 s to resume: the downloads stay listed
		Intent[] shares = {new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:Hr6run-cut0")),
				new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://www.youtube.com/watch?v=Hr6run-cut0&feature=share"),
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=Hr6run-cut0"))};
		DownloadingVideoListActivity a = null;
		for(int type = 0; type < 3; type++){
			// Each pass opens a new activity for the next link form, and the share dialog's item
			// index picks the download type. At the end, a holds the last activity, whose list
			// shows all three threads.
			a = Robolectric.buildActivity(DownloadingVideoListActivity.class, shares[type].setClass(RuntimeEnvironment.getApplication(), DownloadingVideoListActivity.class)).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(3, dialog.getListView().getAdapter().getCount());
			shadowOf(dialog).clickOnItem(type);
			final int n = type + 1;
			// Each thread must be running (state 2) before the next share, so the thread list
			// order matches the type order.
			assertTrue(AppLauncher.waitFor(() -> service.getAllDownloadTreads().size() == n && service.getAllDownloadTreads().get(n - 1).entry.state == 2, 20));
		}
		final ListView list = a.videoEntryDownloadingList;
		AppLauncher.waitFor(() -> list.getAdapter().getCount() == 3, 5);
		String[] shown = {"67%/29 KB", "69%/27 KB", "67%/29 KB"};// 20000 bytes of video.mp4, mp3.flv, aac.flv
		for(int i = 0; i < 3; i++)
			assertEquals(shown[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sizeDownloading)).getText().toString());
		List<DownloadThread> threads = new ArrayList<DownloadThread>(service.getAllDownloadTreads());
		// Menu item 1 on row 0 cancels that one download. The second thread moves to row 0 and the
		// cancelled entry drops to state 0.
		select(a, 1, 0);
		assertEquals(2, list.getAdapter().getCount());
		assertSame(threads.get(1), list.getAdapter().getItem(0));
		assertEquals(0, threads.get(0).entry.state);
		// Menu item 2 cancels every remaining download, emptying the list.
		select(a, 2, 0);
		assertEquals(0, list.getAdapter().getCount());
		for(DownloadThread t : threads){
			assertTrue(t.isStopped);
			// The join waits up to 15 s because a thread may still be in its 10 s wait before it
			// notices the stop.
			t.join(15000);
			assertEquals(0, t.entry.state);
		}
		// a stopped download keeps its partial file and gets no thumbnail and no row
		assertEquals(20000, new File(dir(), "Harbour Run.mp4").length());
		// The names count up: the video takes "Harbour Run.mp4", then the audio downloads get
		// "(1)" and "(2)".
		assertEquals(20000, new File(dir(), "Harbour Run(1).tmp").length());
		// the MP3's and the AAC's .tmp are two files
		assertArrayEquals(Arrays.copyOf(bytes(new File("stubs/videosite/mp3.flv")), 20000), bytes(new File(dir(), "Harbour Run(1).tmp")));
		assertArrayEquals(Arrays.copyOf(bytes(new File("stubs/videosite/aac.flv")), 20000), bytes(new File(dir(), "Harbour Run(2).tmp")));
		assertFalse(new File(dir(), "Harbour Run.jpg").exists());
		assertFalse(YoutubeDownloaderActivity.dbAdapter.getVideoEntry("Hr6run-cut0").moveToFirst());
	}

	/** With the memory card unmounted the list says so and makes no folder. */
	@Test
	public void downloadingListWithoutMemoryCard() throws Exception{
		// setup runs with storage unmounted, so the alert must come before any folder is made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.buildActivity(DownloadingVideoListActivity.class).setup();
		assertFalse(dir().exists());
		assertEquals("Please insert a memory card.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Shared links with slashes after the colon or a short id give the id as it stands. */
	@Test
	public void sharedLinkIds() throws Exception{
		String[][] links = {{"vnd.youtube://Hr6run-cut0", "Hr6run-cut0"}, {"vnd.youtube:Hr6run", "Hr6run"}, {"http://www.youtube.com/watch?v=Hr6run", "Hr6run"}};
		for(String[] link : links){
			Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).setClass(RuntimeEnvironment.getApplication(), DownloadingVideoListActivity.class);
			assertEquals(link[1], Robolectric.buildActivity(DownloadingVideoListActivity.class, share).setup().get().videoId);
		}
	}

	/** A closed downloading list stops updating itself and leaves the service's listeners. */
	@Test
	public void closedDownloadingListLetsGo() throws Exception{
		ActivityController<DownloadingVideoListActivity> c = Robolectric.buildActivity(DownloadingVideoListActivity.class).setup();
		c.pause().stop().destroy();
		// The sleeps around idling the main looper give any delayed refresh time to be posted and
		// run. A message 0 still queued afterwards would mean the destroyed activity is still
		// scheduling updates.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		assertFalse(c.get().handler.hasMessages(0));
		assertFalse(service.listeners.contains(c.get()));
	}
}
