package tw.com.garrazo.youtube_downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** The rules the browsing jobs rest on: feed parsing, the version check, paging, locale, keywords. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest{
	static final String NS = " xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:yt='http://gdata.youtube.com/schemas/2007'";
	Locale device = Locale.getDefault();

	@Before
	public void setUp() throws Exception{
		AppLauncher.startHost();
		AppLauncher.server.versionCode = 1;
		YoutubeDownloaderActivity.dbAdapter = null;
		YoutubeDownloaderActivity.isVersionChecked = true;
	}

	@After
	public void tearDown(){
		Locale.setDefault(device);
		AppLauncher.server.versionCode = 1;
	}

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

	@Test
	public void versionDocumentWithoutOptionalParts() throws Exception{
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
		AppLauncher.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("New version:"));
		assertEquals(0, a.localHotVideoEntries.size());
		assertFalse(YoutubeDownloaderActivity.isVersionChecked);
	}

	@Test
	public void lastPageShrinksAndDropsMoreRow() throws Exception{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("current_local_hot_locale", "TW").commit();
		HotVideoListActivity a = Robolectric.buildActivity(HotVideoListActivity.class).setup().get();
		final ListView local = a.findViewById(R.id.localHotVideoEntryList);
		AppLauncher.waitFor(() -> local.getAdapter().getCount() == 11, 20);
		assertFalse(local.getAdapter().getItem(10) instanceof VideoEntry);
		BrowseJobsTest.scrollToEnd(local);
		AppLauncher.waitFor(() -> a.localHotVideoEntries.size() == 13 && a.updateThread == null, 20);
		assertEquals(3, a.numOfEntries);
		assertEquals(13, local.getAdapter().getCount());
		BrowseJobsTest.scrollToEnd(local);
		assertNull(a.updateThread);
		assertEquals(11, a.localIndex);
	}

	@Test
	public void deviceCountryOutsideListGivesUsAndListedOneIsKept() throws Exception{
		String[][] cases = { { "ZZ", "US" }, { "JP", "JP" } };
		for(String[] c : cases){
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
		Cursor c = k.getAllPrefixKeywordEntries("TAI");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("taipei", c.getString(c.getColumnIndex("keyword")));
		c.moveToNext();
		assertEquals("tai chi", c.getString(c.getColumnIndex("keyword")));
		assertEquals(0, k.getAllPrefixKeywordEntries("ai").getCount());
		assertEquals(3, k.getAllKeywordEntries().getCount());
		k.close();
	}
}
