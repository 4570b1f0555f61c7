/*
 * Drives the app's browsing screens under Robolectric against the local video site that
 * AppLauncher.startHost starts, with one test per job. Each test builds a real activity and acts
 * as a user would. It then waits for worker threads to post their results to the main looper, and
 * checks list rows, dialogs, titles, preferences and the bound DownloadVideoService. Helpers count
 * VideoEntry rows, wait for a given count with thumbnails, scroll a list to its end and press
 * Back.
 */
package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test per browsing job: start, hot videos, search, channels, settings, Back on a list. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest{
	DownloadVideoService service;

	@Before
	public void setUp() throws Exception{
		service = AppLauncher.startHost();
		AppLauncher.server.versionCode = 1;
		// Cleared so that each test's activities open a fresh DbAdapter on that test's application
		// instead of reusing the static one from an earlier test.
		YoutubeDownloaderActivity.dbAdapter = null;
		// Marks the version check as done, so only the test that clears the flag again sees the
		// check run.
		YoutubeDownloaderActivity.isVersionChecked = true;
	}

	static void pref(String key, Object value){
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if(value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	/** Waits until the list holds n entries, all with thumbnails; returns the entries' authors. */
	static String loaded(final ListView list, final int n) throws Exception{
		// Only rows whose thumbnails have loaded are counted, so this waits for the lazy loader as
		// well as for the page.
		AppLauncher.waitFor(() -> entries(list, true) == n, 20);
		assertEquals(n, entries(list, true));
		String authors = "";
		// Each author is followed by a space, so five rows by carol give "carol carol carol carol
		// carol " with a trailing space.
		for(int i = 0; i < n; i++)
			authors += ((VideoEntry) list.getAdapter().getItem(i)).author + " ";
		return authors;
	}

	/** The VideoEntry rows of the list (with thumbnails if asked). */
	static int entries(ListView list, boolean withThumbnail){
		ListAdapter a = list.getAdapter();
		int n = 0;
		// Rows that are not VideoEntry objects, such as the row that loads more, are not counted.
		for(int i = 0; i < a.getCount(); i++)
			if(a.getItem(i) instanceof VideoEntry && (!withThumbnail || ((VideoEntry) a.getItem(i)).thumbnail != null))
				n++;
		return n;
	}

	/** Scrolls the list to its last row as a user's fling does. */
	static void scrollToEnd(ListView list){
		// Laying out with a tall height gives the list rows to place; the second layout applies
		// the selection, so the last rows become the visible ones, as after a fling.
		list.layout(0, 0, 320, 4000);
		list.setSelection(list.getAdapter().getCount() - 1);
		list.layout(0, 0, 320, 4000);
	}

	static boolean back(Activity a){
		// Calls onKeyDown directly and returns whether the activity consumed Back.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String message(AlertDialog d){
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void startGoesToHotListOrDownloadedList(){
		Activity a = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		assertEquals(HotVideoListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		pref("is_search_enabled", false);
		a = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		assertEquals(DownloadedVideoListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void hotVideosPageByScrollAndAllTab() throws Exception{
		// Cleared so that opening the list runs the version check; the asserts below see the flag
		// set again and a progress dialog shown.
		YoutubeDownloaderActivity.isVersionChecked = false;
		pref("current_local_hot_locale", "TW");
		HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		ListView local = a.findViewById(R.id.localHotVideoEntryList);
		assertTrue(loaded(local, 10).contains("alice"));
		assertTrue(YoutubeDownloaderActivity.isVersionChecked);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		a.getTabHost().setCurrentTabByTag("all");
		ListView all = a.findViewById(R.id.allHotVideoEntryList);
		loaded(all, 10);
		scrollToEnd(all);
		// Reaching the end makes the all tab page from 10 to 16 entries.
		loaded(all, 16);
	}

	@Test
	public void searchListsPagesAndRemembersKeywords() throws Exception{
		YoutubeDownloaderActivity a = Robolectric.buildActivity(YoutubeDownloaderActivity.class).setup().get();
		AutoCompleteTextView keyword = a.findViewById(R.id.keyword);
		a.findViewById(R.id.searchBtn).performClick();
		// An empty keyword is refused with a dialog before any search runs.
		assertEquals("Please enter a keyword.", message(ShadowAlertDialog.getLatestAlertDialog()));
		keyword.setText("taipei");
		a.findViewById(R.id.searchBtn).performClick();
		ListView list = a.findViewById(R.id.videoEntryList);
		loaded(list, 10);
		assertEquals("Search「taipei」: 12 results", shadowOf(a.getWindow()).getTitle().toString());
		scrollToEnd(list);
		loaded(list, 12);
		keyword.setText("tA");
		// The search stored "taipei", and suggestions match by prefix with ASCII case ignored, so
		// "tA" finds one and "x" finds none.
		assertEquals(1, keyword.getAdapter().getCount());
		keyword.setText("x");
		assertEquals(0, keyword.getAdapter().getCount());
	}

	@Test
	public void channelsListSubscriptionsAndCategories() throws Exception{
		ChannelVideoListActivity a = Robolectric.buildActivity(ChannelVideoListActivity.class).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.account)).setText("alice");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView channels = a.findViewById(R.id.channelList);
		AppLauncher.waitFor(() -> channels.getAdapter().getCount() >= 3, 20);
		assertEquals("New subscription videos", channels.getAdapter().getItem(0));
		assertEquals("bob", channels.getAdapter().getItem(1));
		assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(a).getString("account", ""));
		ListView videos = a.findViewById(R.id.channelVideoEntryList);
		// Row 0 is the subscriptions feed; its videos come from the subscribed channels, here bob
		// and carol but not dave.
		channels.performItemClick(null, 0, 0);
		String authors = loaded(videos, 10);
		assertTrue(authors.contains("bob") && authors.contains("carol") && !authors.contains("dave"));
		// Back from a video list returns to the channel list instead of asking whether to exit.
		assertTrue(back(a));
		assertEquals(View.VISIBLE, channels.getVisibility());
		channels.performItemClick(null, 2, 2);
		assertEquals("carol carol carol carol carol ", loaded(videos, 5));
		a.getTabHost().setCurrentTabByTag("category");
		ListView categories = a.findViewById(R.id.categoryList);
		ListView categoryVideos = a.findViewById(R.id.categoryVideoEntryList);
		String[] categoryAuthors = { "carol bob dave dave ", "alice alice ", "bob bob bob bob bob " };
		for(int i = 0; i < 3; i++){
			categories.performItemClick(null, i, i);
			// split drops the trailing empty string, so "carol bob dave dave " expects 4 rows.
			assertEquals(categoryAuthors[i], loaded(categoryVideos, categoryAuthors[i].split(" ").length));
			back(a);
			assertEquals(View.VISIBLE, categories.getVisibility());
		}
	}

	@Test
	public void settingsLocaleSummaryFollowsChoice(){
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference locale = (ListPreference) a.getPreferenceScreen().findPreference("current_local_hot_locale");
		locale.setValue("JP");
		assertEquals("Most popular videos of Japan", locale.getSummary().toString());
	}

	@Test
	public void backConfirmsExitOrStopsDownloads() throws Exception{
		HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		assertTrue(back(a));
		assertEquals("Exit the application?", message(ShadowAlertDialog.getLatestAlertDialog()));
		DownloadThread t = new DownloadThread(a, new VideoEntry(), 0, 18, "");
		// Set explicitly so that the later check shows it was the No button that stopped the
		// thread.
		t.isStopped = false;
		// Added straight to the service's list without being started, which is enough for Back to
		// see a download in progress.
		service.getAllDownloadTreads().add(t);
		back(a);
		AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Videos are still downloading. Exit and keep downloading? No cancels the downloads.", message(keep));
		keep.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isStopped);
		assertTrue(service.getAllDownloadTreads().isEmpty());
		// No also stops the service and finishes the activity.
		assertEquals(DownloadVideoService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
