/*
 * Robolectric tests for the browsing side: the SAX handlers run on inline documents, and the
 * hot-list and search activities run against the stub server that AppLauncher starts. setUp resets
 * the statics that the activities share (server version, database adapter, version-check flag)
 * before each test. Some tests hold feed responses with the server's feedsHeld latch, so that a
 * tab switch or a new search lands while a page is still loading. tearDown restores the locale and
 * opens that latch again. Helpers from BrowseJobsTest and DownloadJobsTest drive the lists and
 * menus.
 */
package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.io.StringReader;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The rules the browsing jobs rest on: feed parsing, the version check, paging, locale, keywords. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest{
	/**
	 * Declares every prefix the feed documents use, so media:, openSearch: and yt: elements parse
	 * as namespaced names rather than failing as unbound prefixes.
	 */
	static final String NS = " xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:yt='http://gdata.youtube.com/schemas/2007'";
	/**
	 * The default locale, captured at construction, so tearDown can undo the Locale.setDefault
	 * calls in the country test.
	 */
	Locale device = Locale.getDefault();

	@Before
	public void setUp() throws Exception{
		// Each test starts from version 1 on the server, no open database adapter and the version
		// check marked done. Only the update-prompt test clears the flag to get the prompt.
		AppLauncher.startHost();
		AppLauncher.server.versionCode = 1;
		YoutubeDownloaderActivity.dbAdapter = null;
		YoutubeDownloaderActivity.isVersionChecked = true;
	}

	@After
	public void tearDown(){
		Locale.setDefault(device);
		AppLauncher.server.versionCode = 1;
		// Releases feed responses still held by a test's latch, so no server thread is left
		// blocked. On a latch already at zero this call does nothing.
		AppLauncher.server.feedsHeld.countDown();
	}

	/**
	 * Returns the same handler it was given, typed as the caller's class, so a test can read
	 * results straight off the parse call.
	 */
	static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception{
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	@Test
	public void videoFeedWithoutOptionalParts() throws Exception{
		VideoFeedHandler h = parse(new VideoFeedHandler(), "<feed" + NS + "><title>feed</title><openSearch:totalResults>7</openSearch:totalResults>"
				+ "<entry><title>Bare</title><yt:videoid>Aa1bare_Xyz</yt:videoid>"
				+ "<media:thumbnail url='http://i.ytimg.com/vi/Aa1bare_Xyz/hqdefault.jpg'/><media:content url='rtsp://s/1'/><yt:rating numLikes='3'/></entry>"
				+ "<entry><title>Full</title><media:thumbnail url='http://i.ytimg.com/vi/x/default.jpg'/>"
				+ "<media:content url='rtsp://s/6' yt:format='6'/><gd:rating xmlns:gd='http://schemas.google.com/g/2005' average='4.5'/></entry></feed>");
		// The first entry carries a hqdefault thumbnail, content without yt:format and yt:rating,
		// and all three come out unset. The second entry's default.jpg thumbnail, format-6 content
		// and gd:rating average are kept.
		assertEquals(7, h.totalResults);
		assertEquals(2, h.getVideoEntries().size());
		VideoEntry bare = h.getVideoEntries().get(0), full = h.getVideoEntries().get(1);
		assertEquals("Bare", bare.title);
		assertEquals("Aa1bare_Xyz", bare.videoId);
		assertNull(bare.thumbnailUrl);
		assertNull(bare.streamingUrl);
		assertEquals(0, bare.rating, 0);
		assertEquals(0, bare.duration);
		assertEquals("http://i.ytimg.com/vi/x/default.jpg", full.thumbnailUrl);
		assertEquals("rtsp://s/6", full.streamingUrl);
		assertEquals(4.5, full.rating, 0);
		assertNull(full.videoId);
	}

	/** Indented documents, and text the parser hands over in pieces (around an entity). */
	@Test
	public void indentedDocumentsAndTextInPieces() throws Exception{
		// The entities split each text node into several characters() calls, so these values match
		// only if the handler joins the pieces.
		VideoFeedHandler h = parse(new VideoFeedHandler(), "<feed" + NS + ">\n <openSearch:totalResults>7</openSearch:totalResults>\n <entry>\n"
				+ "  <id>tag:v1</id>\n  <title>Tom &amp; Jerry</title>\n  <media:group>\n   <media:description>Cat &lt;3 mouse</media:description>\n"
				+ "   <yt:videoid>Aa1bare_Xyz</yt:videoid>\n  </media:group>\n </entry>\n</feed>\n");
		assertEquals(7, h.totalResults);
		VideoEntry e = h.getVideoEntries().get(0);
		assertEquals("tag:v1", e.id);
		assertEquals("Tom & Jerry", e.title);
		assertEquals("Cat <3 mouse", e.description);
		assertEquals("Aa1bare_Xyz", e.videoId);
		NewVersionInfo info = parse(new VersionCheckHandler(), "<version>\n <versionCode>12</versionCode>\n"
				+ " <description>Fixes &amp; more</description>\n</version>").getNewVersionInfo();
		assertEquals(12, info.versionCode);
		assertEquals("Fixes & more", info.description);
	}

	@Test
	public void versionDocumentWithoutOptionalParts() throws Exception{
		// An unsignedApkPath element is not what fills info.path, so path stays null next to the
		// set versionCode.
		NewVersionInfo info = parse(new VersionCheckHandler(), "<version><versionCode>3</versionCode>"
				+ "<unsignedApkPath>http://u/x.apk</unsignedApkPath></version>").getNewVersionInfo();
		assertEquals(3, info.versionCode);
		assertNull(info.versionName);
		assertNull(info.description);
		assertNull(info.path);
	}

	@Test
	public void higherServedVersionPromptsUpdateInsteadOfList() throws Exception{
		YoutubeDownloaderActivity.isVersionChecked = false;
		AppLauncher.server.versionCode = 2;
		HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		// The progress dialog shows first; waiting until the latest dialog is something else gives
		// the result of the check.
		AppLauncher.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("New version:"));
		// The served version 2 is above the app's, so the prompt replaces loading and the local
		// list stays empty with the flag still unset.
		assertEquals(0, a.localHotVideoEntries.size());
		assertFalse(YoutubeDownloaderActivity.isVersionChecked);
	}

	@Test
	public void lastPageShrinksAndDropsMoreRow() throws Exception{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("current_local_hot_locale", "TW").commit();
		HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		final ListView local = a.findViewById(R.id.localHotVideoEntryList);
		// A first page is 10 entries plus one trailing row that is not a VideoEntry, the row that
		// asks for more.
		AppLauncher.waitFor(() -> local.getAdapter().getCount() == 11, 20);
		assertFalse(local.getAdapter().getItem(10) instanceof VideoEntry);
		BrowseJobsTest.scrollToEnd(local);
		// The next page brings only 3 entries (13 in all), so the adapter count drops to 13,
		// losing the extra row.
		AppLauncher.waitFor(() -> a.localHotVideoEntries.size() == 13 && a.updateThread == null, 20);
		assertEquals(3, a.numOfEntries);
		assertEquals(13, local.getAdapter().getCount());
		BrowseJobsTest.scrollToEnd(local);
		// A scroll past the last page starts no thread and leaves localIndex at 11.
		assertNull(a.updateThread);
		assertEquals(11, a.localIndex);
	}

	/** A tab chosen while the other tab's first page is still loading gets its own page; the other loads again when chosen. */
	@Test
	public void tabChosenWhileFirstPageLoadsGetsItsPage() throws Exception{
		// A latch of 1 makes the server hold every feed until the countdown, so the tab switch
		// happens while the local page is pending.
		AppLauncher.server.feedsHeld = new CountDownLatch(1);
		HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		a.getTabHost().setCurrentTabByTag("all");
		AppLauncher.server.feedsHeld.countDown();
		BrowseJobsTest.loaded((ListView) a.findViewById(R.id.allHotVideoEntryList), 10);
		a.getTabHost().setCurrentTabByTag("local");
		BrowseJobsTest.loaded((ListView) a.findViewById(R.id.localHotVideoEntryList), 10);
	}

	/** A new search while the last keyword's next page is loading lists only the new keyword's results. */
	@Test
	public void newSearchWhileAPageLoads() throws Exception{
		YoutubeDownloaderActivity a = Robolectric.buildActivity(YoutubeDownloaderActivity.class).setup().get();
		AutoCompleteTextView keyword = a.findViewById(R.id.keyword);
		keyword.setText("taipei");
		a.findViewById(R.id.searchBtn).performClick();
		ListView list = a.findViewById(R.id.videoEntryList);
		BrowseJobsTest.loaded(list, 10);
		// Holding feeds here keeps the taipei next-page request, started by the scroll, in flight
		// while the cycling search begins.
		AppLauncher.server.feedsHeld = new CountDownLatch(1);
		BrowseJobsTest.scrollToEnd(list);
		keyword.setText("cycling");
		a.findViewById(R.id.searchBtn).performClick();
		AppLauncher.server.feedsHeld.countDown();
		// Only the one cycling result is listed; the late taipei page must not be appended.
		assertEquals("dave ", BrowseJobsTest.loaded(list, 1));
		assertEquals("Search「cycling」: 1 results", shadowOf(a.getWindow()).getTitle().toString());
	}

	/** is_check_format on and a page without the stream map: the spinner goes and the can't-download toast shows (hot list, search). */
	@Test
	public void formatLookupFailureEndsTheSpinner() throws Exception{
		DownloadJobsTest.pref("is_check_format", true);
		HotVideoListActivity hot = DownloadJobsTest.hot();
		// Pv9reh-NoMp's page has no stream map, so the format lookup fails. The spinner is read
		// after the press because the press creates it.
		DownloadJobsTest.longPress(hot, "Pv9reh-NoMp", 2);
		ProgressDialog spinner = hot.progressDialog;
		AppLauncher.waitFor(() -> !spinner.isShowing(), 20);
		assertFalse(spinner.isShowing());
		assertEquals("This video cannot be downloaded.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		YoutubeDownloaderActivity search = Robolectric.buildActivity(YoutubeDownloaderActivity.class).setup().get();
		((AutoCompleteTextView) search.findViewById(R.id.keyword)).setText("rehearsal");
		search.findViewById(R.id.searchBtn).performClick();
		BrowseJobsTest.loaded((ListView) search.findViewById(R.id.videoEntryList), 1);
		DownloadJobsTest.select(search, 2, 0);
		ProgressDialog searching = search.progressDialog;
		AppLauncher.waitFor(() -> !searching.isShowing(), 20);
		assertFalse(searching.isShowing());
		assertEquals("This video cannot be downloaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceCountryOutsideListGivesUsAndListedOneIsKept() throws Exception{
		String[][] cases = { { "ZZ", "US" }, { "JP", "JP" } };
		for(String[] c : cases){
			// Prefs are cleared in each case so the stored country is derived from the locale
			// again, not reused from the earlier case.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
			Locale.setDefault(new Locale("en", c[0]));
			Robolectric.buildActivity(HotVideoListActivity.class).setup();
			assertEquals(c[1], PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("current_local_hot_locale", ""));
		}
	}

	@Test
	public void keywordPrefixQueryNewestFirst(){
		KeywordDbAdapter k = new KeywordDbAdapter(RuntimeEnvironment.getApplication());
		for(String w : new String[]{ "taipei", "tai chi", "rock", "taipei" })
			k.insertKeywordEntry(w);
		// "TAI" still matches the lower-case rows, and the repeated "taipei" counts once. It comes
		// first because it was inserted last.
		Cursor c = k.getAllPrefixKeywordEntries("TAI");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("taipei", c.getString(c.getColumnIndex("keyword")));
		c.moveToNext();
		assertEquals("tai chi", c.getString(c.getColumnIndex("keyword")));
		// "ai" occurs inside the words but starts none of them, so the query matches on the start
		// only.
		assertEquals(0, k.getAllPrefixKeywordEntries("ai").getCount());
		assertEquals(3, k.getAllKeywordEntries().getCount());
		k.close();
	}
}
