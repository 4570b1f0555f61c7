package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.garrazo.youtube_downloader.DownloadJobsTest.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules under the download jobs: the format choice, the stream map, resuming, the ADTS headers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest{
	@Before
	public void setUp() throws Exception{
		new DownloadJobsTest().setUp();
		dir().mkdirs();
	}

	static VideoEntry entry(String videoId, String title){
		VideoEntry e = new VideoEntry();
		e.videoId = videoId;
		e.title = title;
		e.contentUrl = "http://www.youtube.com/watch?v=" + videoId;
		e.thumbnail = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		return e;
	}

	static VideoEntry download(VideoEntry e, int type, int fmt) throws Exception{
		return download(e, type, fmt, null);
	}

	/** Downloads as the lists do, through the service, until the thread has ended. */
	static VideoEntry download(VideoEntry e, int type, int fmt, String url) throws Exception{
		final DownloadThread[] added = new DownloadThread[1];
		service.addOnDownloadThreadsUpdateListener(new DownloadThreadsUpdateListener(){
			public void threadAdded(DownloadThread t){
				added[0] = t;
			}

			public void threadRemoved(DownloadThread t){
			}
		});
		service.startNewDownloadThread(e, type, fmt, url);
		added[0].join(30000);
		assertFalse(added[0].isAlive());
		return e;
	}

	/** is_check_format on: the page's MP4 itags are offered; the one picked is saved, under "(1)" when the name is taken. */
	@Test
	public void formatDialogOffersThePagesItags() throws Exception{
		pref("is_check_format", true);
		Files.write(new File(dir(), "RockPop Live.mp4").toPath(), new byte[]{1});
		VideoEntry e = longPress(hot(), "Rk7pL2mQx9A", 2);
		assertTrue(AppLauncher.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		HashSet<String> labels = new HashSet<String>();
		int hd = -1;
		for(int i = 0; i < items.getCount(); i++){
			labels.add(items.getItem(i).toString());
			if(items.getItem(i).toString().equals("MP4 720p (HD)"))
				hd = i;
		}
		assertEquals(new HashSet<String>(Arrays.asList("MP4 360p", "MP4 720p (HD)", "MP4 1080p (HD)")), labels);
		shadowOf(dialog).clickOnItem(hd);
		waitState(e, 3);
		assertArrayEquals(bytes(new File("stubs/videosite/video.mp4")), bytes(new File(dir(), "RockPop Live(1).mp4")));
		assertEquals(1, new File(dir(), "RockPop Live.mp4").length());
		assertRow("Rk7pL2mQx9A", "RockPop Live(1)", ".mp4");
	}

	/** An MP3 whose .mp3 name is taken (no video of that name) is saved under "(1)"; the earlier .mp3 stays. */
	@Test
	public void audioNameTakenByAnAudioFile() throws Exception{
		Files.write(new File(dir(), "Cat Meets Cucumber.mp3").toPath(), new byte[]{1});
		assertEquals(3, download(entry("Ct3cUcmbr0B", "Cat Meets Cucumber"), 2, 5).state);
		assertEquals(1, new File(dir(), "Cat Meets Cucumber.mp3").length());
		assertRow("Ct3cUcmbr0B", "Cat Meets Cucumber(1)", ".mp4");
	}

	/** An itag the stream map lacks, a stream that answers 404, and a page with no stream map (which shows a toast): failed, state 0, no files, no row. */
	@Test
	public void pageWithoutTheStreamFails() throws Exception{
		assertEquals(0, download(entry("Op0phone_Rc", "Old Phone Recording"), 1, 22).state);
		assertEquals(0, download(entry("Op0phone_Rc", "Old Phone Recording"), 1, 18, "http://v1.media.example/videoplayback?id=Op0phone_Rc&itag=22").state);
		assertEquals(0, download(entry("Pv9reh-NoMp", "Private Rehearsal"), 1, 18).state);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("This video cannot be downloaded.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, dir().list().length);
		assertFalse(YoutubeDownloaderActivity.dbAdapter != null && YoutubeDownloaderActivity.dbAdapter.getVideoEntry("Op0phone_Rc").moveToFirst());
		assertFalse(YoutubeDownloaderActivity.dbAdapter != null && YoutubeDownloaderActivity.dbAdapter.getVideoEntry("Pv9reh-NoMp").moveToFirst());
	}

	/** A stream cut at 20000 bytes: with is_redownload_enabled off it fails, with it on a Range request completes it. */
	@Test
	public void earlyEndIsResumedWithRange() throws Exception{
		pref("is_redownload_enabled", false);
		assertEquals(0, download(entry("Hr6run-cut0", "Harbour Run"), 1, 18).state);
		assertEquals(20000, new File(dir(), "Harbour Run.mp4").length());
		assertFalse(new File(dir(), "Harbour Run.jpg").exists());
		pref("is_redownload_enabled", true);
		VideoEntry e = download(entry("Hr6run-cut0", "Harbour Run"), 1, 18);
		assertEquals(3, e.state);
		assertArrayEquals(bytes(new File("stubs/videosite/video.mp4")), bytes(new File(dir(), "Harbour Run(1).mp4")));
		assertRow("Hr6run-cut0", "Harbour Run(1)", ".mp4");
		// a redownload that fails removes its own partial file, not the saved one
		pref("is_redownload_enabled", false);
		assertEquals(0, download(entry("Hr6run-cut0", "Harbour Run"), 1, 18).state);
		assertTrue(new File(dir(), "Harbour Run(1).mp4").exists() && new File(dir(), "Harbour Run(1).jpg").exists());
		assertFalse(new File(dir(), "Harbour Run(2).mp4").exists());
	}

	/** Saved as MP3, then a video download of that name fails: the MP3 and its thumbnail stay. */
	@Test
	public void failedRedownloadKeepsTheSavedFiles() throws Exception{
		pref("is_redownload_enabled", false);
		Files.write(new File(dir(), "Harbour Run.mp3").toPath(), new byte[]{1});
		Files.write(new File(dir(), "Harbour Run.jpg").toPath(), new byte[]{1});
		ContentValues row = new ContentValues();
		row.put("videoId", "Hr6run-cut0");
		row.put("fileName", "Harbour Run");
		(YoutubeDownloaderActivity.dbAdapter = new DbAdapter(RuntimeEnvironment.getApplication()).open()).insertVideoEntry(row);
		assertEquals(0, download(entry("Hr6run-cut0", "Harbour Run"), 1, 18).state);
		assertEquals(new HashSet<String>(Arrays.asList("Harbour Run.mp3", "Harbour Run.jpg")), new HashSet<String>(Arrays.asList(dir().list())));
	}

	/** A resume pass whose server stalls times out as other read errors do, so a cancel ends the download. */
	@Test
	public void stalledResumeTimesOut() throws Exception{
		VideoEntry e = entry("Hr6run-cut0", "Harbour Run");
		service.startNewDownloadThread(e, 1, 18, "http://v1.media.example/videoplayback?id=Hr6run-cut0&itag=18&stall=20000");
		DownloadThread t = service.getAllDownloadTreads().get(0);
		assertTrue(AppLauncher.waitFor(() -> e.downloadedBytes == 20000, 10));
		Thread.sleep(12000);// the thread waits 10 s, then asks for the rest, which never comes
		service.removeDownloadThread(t);
		t.join(10000);
		assertFalse(t.isAlive());
		assertEquals(0, e.state);
	}

	/** Each ADTS header: sync, MPEG-4, no CRC, profile/sample rate/channels of the sequence header, the frame length. */
	@Test
	public void adtsHeaderFromSequenceHeader() throws Exception{
		Files.copy(new File("stubs/videosite/aac.flv").toPath(), new File(dir(), "a.tmp").toPath());
		VideoEntry e = entry("Nw2typh-O0d", "a");
		e.fileName = "a";
		DownloadThread t = new DownloadThread(RuntimeEnvironment.getApplication(), e, 3, 34, null);
		t.isStopped = false;
		t.extractAudio(e, 3);
		byte[] seq = audioTags("aac.flv").get(0), frame = audioTags("aac.flv").get(1);
		assertEquals(0, seq[1]);
		int objectType = (seq[2] & 255) >> 3, rate = (seq[2] & 7) << 1 | (seq[3] & 255) >> 7, channels = (seq[3] >> 3) & 15;
		int len = frame.length - 2 + 7;
		byte[] want = {(byte) 0xff, (byte) 0xf1, (byte) ((objectType - 1) << 6 | rate << 2 | channels >> 2),
				(byte) ((channels & 3) << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1f), (byte) 0xfc};
		assertArrayEquals(want, Arrays.copyOf(bytes(new File(dir(), "a.aac")), 7));
		assertFalse(new File(dir(), "a.tmp").exists());
	}

	/** An extraction that fails, here on an IO error (its .tmp is gone), ends the download as failed. */
	@Test
	public void failedExtractionFailsTheDownload(){
		VideoEntry e = entry("Ct3cUcmbr0B", "gone");
		e.fileName = "gone";
		DownloadThread t = new DownloadThread(RuntimeEnvironment.getApplication(), e, 2, 5, null);
		t.isStopped = false;
		t.extractAudio(e, 2);
		assertTrue(t.isStopped);
	}
}
