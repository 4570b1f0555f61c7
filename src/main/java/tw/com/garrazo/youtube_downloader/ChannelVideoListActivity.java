/*
 * Shows two tabs of YouTube GData feeds: a subscriptions tab that first lists the account's
 * subscribed channels and then one channel's videos, and a category tab that lists today's most
 * popular videos for a category or the account's favorites and uploads. Tapping a list row sets
 * that tab's type and mode fields and calls getVideoNext, which resets paging and has
 * getVideoEntries fetch and SAX-parse one page on a worker thread; scrolling to the bottom fetches
 * the next page. Worker threads change the shared lists and send what codes to a main-thread
 * Handler, which redraws the views, and a polling thread sends a redraw every 500 ms while the
 * activity is in the foreground. Long-press menus play, delete, share or hand videos to the bound
 * DownloadVideoService, so those items depend on the service connection having completed.
 */
package tw.com.garrazo.youtube_downloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tab activity for the subscription and category feeds; it implements Runnable so run() can serve
 * as its own display-refresh loop, started from onCreate and onResume.
 */
public class ChannelVideoListActivity extends TabActivity implements Runnable {
    static final String TAG = "ChannelVideoListActivity";
    static final boolean DEBUG = false;
    /**
     * Facebook session used by share(); Utility restores its credentials before each share and
     * saves them after a successful login.
     */
    private Facebook facebook;
    /**
     * YouTube user name used in the subscriptions, new-subscription-videos, favorites and uploads
     * feed URLs; it comes from the "account" preference or from the prompt dialog.
     */
    String account;
    /**
     * Name of the subscribed channel last tapped; its uploads feed is loaded when channelType is
     * 1.
     */
    String channel;
    /**
     * Value taken from the categoryValues array and placed after most_popular_ in the standard
     * feed URL when categoryType is 0.
     */
    String category;
    
    /**
     * 0 loads the account's new-subscription videos and 1 loads the uploads of the channel field.
     */
    int channelType;
    /**
     * 0 loads today's most popular videos for category, 1 the account's favorites and 2 the
     * account's uploads.
     */
    int categoryType;
    /**
     * 0 means the tab shows its list panel and 1 its video panel; onTabChanged and the back key
     * read these to restore the matching panel and window title.
     */
    int channelMode;
    int categoryMode;
    
    LinearLayout channelListPanel;
    LinearLayout channelVideoListPanel;
    LinearLayout categoryListPanel;
    LinearLayout categoryVideoListPanel;
    
    /**
     * Video picked from the last long-press menu; onContextItemSelected sets it, and the format
     * dialog and postToWall read it later.
     */
    VideoEntry entry;
    
    // advert
    LinearLayout ad;
    
    /**
     * Total result count reported by the last parsed video feed; it is shared by both tabs and
     * ends paging once the next start index would pass it.
     */
    int totalResults;
    
    String path;
    String pageUrl = "http://youtube.com/get_video?video_id=";
    String formatUrl = "&fmt=";
    /**
     * Page size for every feed request, shared by both tabs and the subscription list; a short
     * last page shrinks it to that page's size and getVideoNext puts it back to 10.
     */
    int numOfEntries = 10;
    /**
     * 1-based start-index of the last requested page of the subscriptions tab's video list;
     * categoryIndex plays the same role for the category tab.
     */
    int channelIndex = 1;
    int categoryIndex = 1;
    // The subscription list's own paging, apart from the channel's video list.
    int channelListIndex = 1;
    /**
     * Total subscription count from the last subscriptions feed, compared with channelListIndex to
     * decide whether another page exists.
     */
    int channelListTotalResults;
    /**
     * Non-null while a video page is being fetched; getVideoEntries and the scroll listeners check
     * it so only one page request runs at a time. getChannelThread guards the subscription list
     * the same way.
     */
    Thread updateThread;
    Thread getChannelThread;
    
    Cursor cursor;
    /**
     * Progress dialog shared by every fetch; each new fetch replaces it and cancelling it finishes
     * the activity.
     */
    ProgressDialog progressDialog;
    
    ListView channelList;
    ListView categoryList;
    
    /**
     * Names backing channelListAdapter; row 0 is the new-subscription-videos label added with the
     * first page, so channel names start at position 1.
     */
    ArrayList<String> channelEntries;
    ChannelAdapter channelListAdapter;
    
    // channel
    ArrayList<VideoEntry> channelVideoEntries;
    VideoEntryAdapter channelAdapter;
    ListView channelVideoEntryList;
    
    // category
    ArrayList<VideoEntry> categoryVideoEntries;
    VideoEntryAdapter categoryAdapter;
    ListView categoryVideoEntryList;
    
    /**
     * Adapter of the tab whose page is being fetched, assigned by getVideoEntries before its
     * worker starts.
     */
    VideoEntryAdapter adapter;
    
    /**
     * Handler created on the main thread; background code sends what 20 to redraw the current
     * tab's video list and 30 to rebind the subscription list, and what 10 is ignored.
     */
    Handler handler;
    boolean isStopDownload = false;
    Thread updateDisplayThread;
    Object lock = new Object();
    /**
     * Threads that getVideoNext interrupts and removes before loading a new feed.
     */
    Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();
    
    // service
    private ServiceConnection mConnection;
    /**
     * Set when the service connection comes up and cleared on disconnect; the download, cancel and
     * exit paths call it directly.
     */
    private DownloadVideoService serviceBinder;
    
    String currentPath = "";
    /**
     * True from onResume until onPause or onDestroy; run() keeps sending redraws only while it is
     * set.
     */
    boolean isFg = false;
    
    private final BroadcastReceiver receiver = new UpdateIntentReceiver();
    
    /**
     * Maps a format code string to its download URL; getVideoFormatInfo fills it and dialog 1
     * lists its keys.
     */
    Map<String, String> fmtUrl = new Hashtable<String, String>();
    NewVersionInfo newVersionInfo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to come before setContentView, which is why the title bar is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.channel_list);
        
        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        
        TabHost mTabHost = getTabHost();
        // 如果 api 版本大於 5
        if(Integer.parseInt(Build.VERSION.SDK) > 5) {
            // Above API level 5 the tabs get inflated indicator views through setupTab; at level 5
            // or lower they use a text and drawable indicator with the content given by view id.
            setupTab(mTabHost, findViewById(R.id.channelVideoEntryListPane), 
                "channel", getResources().getText(R.string.subscriptions).toString());
            setupTab(mTabHost, findViewById(R.id.categoryVideoEntryListPane), 
                "category", getResources().getText(R.string.category).toString());
        }
        else {
            mTabHost.addTab(mTabHost.newTabSpec("channel").setIndicator(
                getResources().getText(R.string.subscriptions), 
                getResources().getDrawable(R.drawable.subscriptions_old)
                ).setContent(R.id.channelVideoEntryListPane));
            mTabHost.addTab(mTabHost.newTabSpec("category").setIndicator(
                    getResources().getText(R.string.category), 
                    getResources().getDrawable(R.drawable.categories_old)).setContent(
                    R.id.categoryVideoEntryListPane));   
        }
        // Selecting the category tab and then the subscriptions tab shows each tab's content once
        // and leaves the subscriptions tab current; the tab change listener is set later, so these
        // two calls do not trigger it.
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
        
        channelList = (ListView) findViewById(R.id.channelList);
        categoryList = (ListView) findViewById(R.id.categoryList);
        
        channelListPanel = (LinearLayout) findViewById(R.id.channelListPanel);
        channelVideoListPanel = (LinearLayout) findViewById(R.id.channelVideoListPanel);
        categoryListPanel = (LinearLayout) findViewById(R.id.categoryListPanel);
        categoryVideoListPanel = (LinearLayout) findViewById(R.id.categoryVideoListPanel);
        
        // The categories array gives the row labels; the click handler below indexes
        // categoryValues and categories with the same position, so both arrays must line up, with
        // rows 0 and 1 standing for favorites and uploads.
        String[] categories = getResources().getStringArray(R.array.categories);
        categoryList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, categories));
        
        channelEntries = new ArrayList<String>();
        channelListAdapter = new ChannelAdapter(this, channelEntries);
        channelList.setAdapter(channelListAdapter);
        // Row 0 opens the account's new-subscription videos and any other row opens that channel's
        // uploads; both switch the tab to its video panel, set channelMode to 1 and start a fresh
        // load.
        channelList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                channelMode = 1;
                if(position == 0) {
                    channelType = 0;
                    getWindow().setTitle(getResources().getText(R.string.newSubscriptionVideos));
                    TextView channelName = (TextView) findViewById(R.id.channelName);
                    channelName.setText(getResources().getText(R.string.newSubscriptionVideos) + " - " + account);
                }
                else {
                    channel = channelEntries.get(position);
                    channelType = 1;
                    getWindow().setTitle(getResources().getText(
                        R.string.subscriptions) + "：" + channel);
                    TextView channelName = (TextView) findViewById(R.id.channelName);
                    channelName.setText(channel);
                }
                channelListPanel.setVisibility(View.GONE);
                channelVideoListPanel.setVisibility(View.VISIBLE);
                
                getVideoNext();
            }
        });
        
        channelList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The list carries one extra first row for new-subscription videos, hence the
                // minus one before comparing with the page size; the fetch starts only when the
                // last row is visible.
                if(totalItemCount - 1 >= numOfEntries
                   && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    // Example with 25 subscriptions and pages of 10: from index 1, 1 + 10 <= 25
                    // moves channelListIndex to 11; from 11, 21 <= 25 moves it to 21; that fetch
                    // shrinks numOfEntries to 5, and 21 + 5 <= 25 then fails, so paging stops.
                    if(getChannelThread == null && 
                       (channelListIndex + numOfEntries <= channelListTotalResults))
                    {
                        channelListIndex += numOfEntries;
                        getChannelNext(channelListIndex, numOfEntries);
                    }
                }
            }
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {    
            }
        });
        
        // channel video list
        channelVideoEntryList = (ListView) findViewById(R.id.channelVideoEntryList);
        registerForContextMenu(channelVideoEntryList);
        channelVideoEntries = new ArrayList<VideoEntry>();
        channelAdapter = new VideoEntryAdapter(this, channelVideoEntries);
        channelVideoEntryList.setAdapter(channelAdapter);
        channelVideoEntryList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last row is visible, no fetch is running and a
                // further page exists. Example with totalResults 35: pages start at 1, 11, 21 and
                // 31; the fetch at 31 shrinks numOfEntries to 5, and 31 + 5 <= 35 then fails.
                if(totalItemCount >= numOfEntries
                   && (firstVisibleItem + visibleItemCount) == totalItemCount
                   && updateThread == null && (channelIndex + numOfEntries <= totalResults))
                {
                    // The index is advanced before the call because getVideoEntries captures it as
                    // this page's start when checking for a short last page.
                    channelIndex += numOfEntries;
                    getVideoEntries(channelIndex, numOfEntries);
                }
            }
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        
        channelVideoEntryList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
                // Positions at or past the entry count carry no video, such as a trailing row, so
                // a tap there does nothing.
                if(position >= channelVideoEntries.size()) return;
                channelMode = 1;
                final VideoEntry entry = channelVideoEntries.get(position);
                // Only entries in state 3 are looked up in the database for a file to play;
                // entries in other states get a hint to long-press for the menu.
                if(entry.state == 3) {
                    // The stored fileName is tried with .mp4, then .mp3, then .aac in the app's
                    // folder on external storage; the first file that exists is opened, and
                    // nothing happens if none does.
                    Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
                    cursor.moveToFirst();
                    
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    cursor.close();
                    
                    String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                       "/MicroMacro-Youtube/" + fileName + ".mp4";
                    
                    String mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                          "/MicroMacro-Youtube/" + fileName + ".mp3";
                    
                    String aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                          "/MicroMacro-Youtube/" + fileName + ".aac";
                    
                    File file = new File(mediaFile);
                    File mp3File = new File(mp3MediaFile);
                    File aacFile = new File(aacMediaFile);
                    if(file.exists()) {
                        Intent intent = null;
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChannelVideoListActivity.this);
                        // With the is_default_player_enabled preference on, the mp4 is handed to
                        // any system viewer; otherwise PlayerActivity gets its path, the video id
                        // and mode Normal.
                        if(settings.getBoolean("is_default_player_enabled", false)) {
                            intent = new Intent(android.content.Intent.ACTION_VIEW); 
                            intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                        }
                        else {
                            intent = new Intent(ChannelVideoListActivity.this, PlayerActivity.class); 
                            intent.putExtra("path", mediaFile);
                            intent.putExtra("mode", "Normal");
                            intent.putExtra("videoId", entry.videoId);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent); 
                    }
                    else if(mp3File.exists()) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);//開檔
                        intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");//開始指定程式
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent); 
                    }
                    else if(aacFile.exists()) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);//開檔
                        intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");//開始指定程式
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent); 
                    }
                }
                else {
                    Toast.makeText(ChannelVideoListActivity.this, 
                            getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // Row 0 is favorites and row 1 uploads, both of which need an account name; every other
        // row is a most-popular category.
        categoryList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                categoryMode = 1;
                if(position == 0) {  // my favorite
                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChannelVideoListActivity.this);
                    account = settings.getString("account", "");
                    // With no saved account a prompt asks for one; the panel switches and loading
                    // starts only after OK, the name is saved only when the box is checked, and
                    // the box state is saved either way.
                    if(account.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChannelVideoListActivity.this);
                        LayoutInflater factory = LayoutInflater.from(ChannelVideoListActivity.this);
                        final View view = factory.inflate(R.layout.input_account, null);
                        
                        builder.setTitle(getResources().getText(R.string.usernameTitle));
                        builder.setView(view);
                        
                        final CheckBox saveAccount = (CheckBox) view.findViewById(R.id.saveAccount);
                        saveAccount.setChecked(settings.getBoolean("saveAccount", true));
                        
                        builder.setPositiveButton(getResources().getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    account = ((EditText) view.findViewById(R.id.account)).getEditableText().toString();
                                    
                                    categoryListPanel.setVisibility(View.GONE);
                                    categoryVideoListPanel.setVisibility(View.VISIBLE);
                                    getWindow().setTitle(getResources().getText(
                                            R.string.myFavorite) + " - " + account);
                                    
                                    boolean checked = saveAccount.isChecked();
                                    
                                    SharedPreferences.Editor editor = settings.edit();
                                    if(checked) {
                                        editor.putString("account", account);
                                    }
                                    editor.putBoolean("saveAccount", checked);
                                    editor.commit();
                                    
                                    // categoryType is set before getVideoNext because the worker
                                    // reads it when it builds the feed URL.
                                    categoryType = 1;
                                    getVideoNext();
                                }
                            });
                        builder.create().show();
                    }
                    else {
                        categoryListPanel.setVisibility(View.GONE);
                        categoryVideoListPanel.setVisibility(View.VISIBLE);
                        getWindow().setTitle(getResources().getText(
                                R.string.myFavorite) + " - " + account);
                        categoryType = 1;
                        
                        TextView categoryName = (TextView) findViewById(R.id.categoryName);
                        categoryName.setText(getResources().getText(
                                R.string.myFavorite) + " - " + account);
                        
                        getVideoNext();
                    }
                }
                else if(position == 1) { // my uploads
                    // Same account flow as favorites, ending with categoryType 2 so the uploads
                    // feed of the account is loaded.
                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChannelVideoListActivity.this);
                    account = settings.getString("account", "");
                    if(account.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChannelVideoListActivity.this);
                        LayoutInflater factory = LayoutInflater.from(ChannelVideoListActivity.this);
                        final View view = factory.inflate(R.layout.input_account, null);
                        
                        builder.setTitle(getResources().getText(R.string.usernameTitle));
                        builder.setView(view);
                        
                        final CheckBox saveAccount = (CheckBox) view.findViewById(R.id.saveAccount);
                        saveAccount.setChecked(settings.getBoolean("saveAccount", true));
                        
                        builder.setPositiveButton(getResources().getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    account = ((EditText) view.findViewById(R.id.account)).getEditableText().toString();
                                    
                                    categoryListPanel.setVisibility(View.GONE);
                                    categoryVideoListPanel.setVisibility(View.VISIBLE);
                                    getWindow().setTitle(getResources().getText(
                                            R.string.myUpload) + " - " + account);
                                    
                                    boolean checked = saveAccount.isChecked();
                                    
                                    SharedPreferences.Editor editor = settings.edit();
                                    if(checked) {
                                        editor.putString("account", account);
                                    }
                                    editor.putBoolean("saveAccount", checked);
                                    editor.commit();
                                    
                                    categoryType = 2;
                                    getVideoNext();
                                }
                            });
                        builder.create().show();
                    }
                    else {
                        categoryListPanel.setVisibility(View.GONE);
                        categoryVideoListPanel.setVisibility(View.VISIBLE);
                        getWindow().setTitle(getResources().getText(
                                R.string.myUpload) + " - " + account);
                        
                        TextView categoryName = (TextView) findViewById(R.id.categoryName);
                        categoryName.setText(getResources().getText(
                                R.string.myUpload) + " - " + account);
                        
                        categoryType = 2;
                        getVideoNext();
                    }
                }
                else {
                    categoryListPanel.setVisibility(View.GONE);
                    categoryVideoListPanel.setVisibility(View.VISIBLE);
                    
                    // categoryValues holds the URL part for each row, so row n of categories maps
                    // directly to categoryValues[n].
                    String[] categoryValues = getResources().getStringArray(R.array.categoryValues);
                    category = categoryValues[position];
                    
                    getWindow().setTitle(getResources().getText(
                            R.string.mostPopularToday) + "："
                            + getResources().getStringArray(R.array.categories)[position]);
                    
                    TextView categoryName = (TextView) findViewById(R.id.categoryName);
                    categoryName.setText(getResources().getText(
                            R.string.mostPopularToday) + "："
                            + getResources().getStringArray(R.array.categories)[position]);
                    
                    categoryType = 0;
                    getVideoNext();
                }
            }
        });
        
        // 類別清單
        categoryVideoEntryList = (ListView) findViewById(R.id.categoryVideoEntryList);
        registerForContextMenu(categoryVideoEntryList);
        categoryVideoEntries = new ArrayList<VideoEntry>();
        categoryAdapter = new VideoEntryAdapter(this, categoryVideoEntries);
        categoryVideoEntryList.setAdapter(categoryAdapter);
        categoryVideoEntryList.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if(totalItemCount >= numOfEntries
                   && (firstVisibleItem + visibleItemCount) == totalItemCount
                   && updateThread == null
                   && (categoryIndex + numOfEntries <= totalResults))
                {
                    categoryIndex += numOfEntries;
                    getVideoEntries(categoryIndex, numOfEntries);
                }
            }
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        
        categoryVideoEntryList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
                if(position >= categoryVideoEntries.size()) return;
                
                final VideoEntry entry = categoryVideoEntries.get(position);
                if(entry.state == 3) {
                    Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
                    cursor.moveToFirst();
                    
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    cursor.close();
                    
                    String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                       "/MicroMacro-Youtube/" + fileName + ".mp4";
                    
                    String mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                          "/MicroMacro-Youtube/" + fileName + ".mp3";
                    
                    String aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                          "/MicroMacro-Youtube/" + fileName + ".aac";
                    
                    File file = new File(mediaFile);
                    File mp3File = new File(mp3MediaFile);
                    File aacFile = new File(aacMediaFile);
                    if(file.exists()) {
                        Intent intent = null;
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChannelVideoListActivity.this);
                        if(settings.getBoolean("is_default_player_enabled", false)) {
                            intent = new Intent(android.content.Intent.ACTION_VIEW); 
                            intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                        }
                        else {
                            intent = new Intent(ChannelVideoListActivity.this, PlayerActivity.class); 
                            intent.putExtra("path", mediaFile);
                            intent.putExtra("mode", "Normal");
                            intent.putExtra("videoId", entry.videoId);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent); 
                    }
                    else if(mp3File.exists()) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);//開檔
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");//開始指定程式
                        startActivity(intent); 
                    }
                    else if(aacFile.exists()) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);//開檔
                        intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");//開始指定程式
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent); 
                    }
                }
                else {
                    Toast.makeText(ChannelVideoListActivity.this, 
                            getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // Switching tabs only restores the panel and window title that match the tab's mode field;
        // no feed is reloaded.
        mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(tabId.equals("channel")) {
                    if(channelMode == 0) {
                        channelListPanel.setVisibility(View.VISIBLE);
                        channelVideoListPanel.setVisibility(View.GONE);
                        
                        getWindow().setTitle(getResources().getText(
                                R.string.channel));
                    }
                    else {
                        channelListPanel.setVisibility(View.GONE);
                        channelVideoListPanel.setVisibility(View.VISIBLE);
                        if(channelType == 0) {
                            getWindow().setTitle(getResources().getText(
                                    R.string.newSubscriptionVideos));
                        }
                        else {
                            getWindow().setTitle(getResources().getText(
                                    R.string.subscriptions) + "：" + channel);
                        }
                    }
                }
                else if(tabId.equals("category")) {
                    if(categoryMode == 0) {
                        categoryListPanel.setVisibility(View.VISIBLE);
                        categoryVideoListPanel.setVisibility(View.GONE);
                        
                        getWindow().setTitle(getResources().getText(
                                R.string.channel));
                    }
                    else {
                        categoryListPanel.setVisibility(View.GONE);
                        categoryVideoListPanel.setVisibility(View.VISIBLE);
                        getWindow().setTitle(getResources().getText(
                                R.string.category) + "：" + category);
                    }
                }
            }
        });
        
        // serviceBinder stays null until the bind completes, so the download, cancel and exit
        // paths that call it depend on this callback having run.
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                serviceBinder = null;
            }
        };
        
        // 開始 service
        Intent intent = new Intent(this, DownloadVideoService.class);
        
        // Starting the service as well as binding it keeps it running after the unbind in
        // onDestroy, until stopService is called from the exit dialogs.
        startService(intent);
        Intent bindIntent = new Intent(this, DownloadVideoService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        
        // 更新畫面的 Thread
        updateDisplayThread = new Thread(this);
        // isFg is still false here and run() ends once it sees false; onResume starts a new
        // refresh thread whenever this field has been cleared.
        updateDisplayThread.start();
        
        try {
            // Created in onCreate on the main thread, so handleMessage runs there and may touch
            // views; the current tab is read each time a message is handled, not when it was sent.
            handler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    
                    int mode = getTabHost().getCurrentTabTag().equals("channel") ? 0 : 1;
                    if(msg.what != 10) {
                        if(msg.what == 20) { // refresh list
                            if(mode == 0) {
                                if(channelAdapter != null) channelAdapter.notifyDataSetChanged();
                            }
                            else {
                                if(categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
                            }
                        }
                        else if(msg.what == 30) {
                            // setEntries re-points the adapter at channelEntries, which the worker
                            // has already extended, before the redraw.
                            channelListAdapter.setEntries(channelEntries);
                            channelListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
        } catch(Exception e) {}
        
        // Both tabs start on their list panels; getChannel then switches the category tab to its
        // video panel when an account is saved.
        channelListPanel.setVisibility(View.VISIBLE);
        channelVideoListPanel.setVisibility(View.GONE);
        categoryListPanel.setVisibility(View.VISIBLE);
        categoryVideoListPanel.setVisibility(View.GONE);
        // Loads the first page of subscriptions, asking for an account first when none is saved.
        getChannel();
        
        //advert initialize
        AdView adView3 = (AdView)findViewById(R.id.ad3);
        // Each ad view in the layout gets its own request.
        adView3.loadAd(new AdRequest());
        
        AdView adView4 = (AdView)findViewById(R.id.ad4);
        adView4.loadAd(new AdRequest());
        
        AdView adView8 = (AdView)findViewById(R.id.ad8);
        adView8.loadAd(new AdRequest());
        
        AdView adView9 = (AdView)findViewById(R.id.ad9);
        adView9.loadAd(new AdRequest());
    }
        
    /**
     * Adds a tab whose content is the given existing view and whose indicator is a view inflated
     * with tabText; the content factory returns that same view object each time it is asked.
     */
    private void setupTab(TabHost mTabHost, final View view, final String tag, String tabText) {
        final View tabview = createTabView(mTabHost.getContext(), tabText);
        
        TabSpec mTabSpec = mTabHost.newTabSpec(tag)
        .setContent(new TabContentFactory() {
            public View createTabContent(String tag) {
                return view;
            }
        });
        
        Class<?> tabSpecClass = mTabSpec.getClass();
        
        // setIndicator(View) is looked up by reflection since older APIs lack it
        try {
            Method setIndicatorMethod = tabSpecClass.getMethod("setIndicator", 
                new Class[] {View.class});
            
            // If the method lookup or the call throws, the exception is swallowed and the tab is
            // still added, with no indicator set.
            setIndicatorMethod.invoke(mTabSpec, tabview);
        } catch(Exception e) {}
                
        mTabHost.addTab(mTabSpec);
    }

    /**
     * Inflates the tab indicator layout and writes the label into its tabsText view.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
    
    /**
     * Reads the saved account; when present it shows the progress dialog and fetches the first
     * page of subscriptions, otherwise it asks for an account and does both after OK. Cancelling
     * the progress dialog finishes the activity.
     */
    private void getChannel() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        account = settings.getString("account", "");
        
        if(!account.equals("")) {
            categoryListPanel.setVisibility(View.GONE);
            categoryVideoListPanel.setVisibility(View.VISIBLE);
            getWindow().setTitle(getResources().getText(R.string.channel));
            
            progressDialog = ProgressDialog.show(this, null,
                getResources().getText(R.string.searching), true, true,
                new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            
            getChannelNext(channelListIndex, 10);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ChannelVideoListActivity.this);
            LayoutInflater factory = LayoutInflater.from(ChannelVideoListActivity.this);
            final View view = factory.inflate(R.layout.input_account, null);
            
            builder.setTitle(getResources().getText(R.string.usernameTitle));
            builder.setView(view);
            
            final CheckBox saveAccount = (CheckBox) view.findViewById(R.id.saveAccount);
            saveAccount.setChecked(settings.getBoolean("saveAccount", true));
            
            builder.setPositiveButton(getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        account = ((EditText) view.findViewById(R.id.account)).getEditableText().toString();
                        
                        categoryListPanel.setVisibility(View.GONE);
                        categoryVideoListPanel.setVisibility(View.VISIBLE);
                        getWindow().setTitle(getResources().getText(
                                R.string.subscriptions) + "：" + channel);
                        
                        boolean checked = saveAccount.isChecked();
                        
                        SharedPreferences.Editor editor = settings.edit();
                        if(checked) {
                            editor.putString("account", account);
                        }
                        editor.putBoolean("saveAccount", checked);
                        editor.commit();
                        
                        progressDialog = ProgressDialog.show(ChannelVideoListActivity.this, null,
                            getResources().getText(R.string.searching), true, true,
                            new DialogInterface.OnCancelListener() {
                                
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        getChannelNext(channelListIndex, 10);
                    }
                });
            builder.create().show();
        }    
    }

    /**
     * Fetches one page of subscriptions on a worker thread, appends the user names to
     * channelEntries and asks the handler to rebind the list. A call while getChannelThread is set
     * does nothing, because the field is cleared only at the end of the worker's run().
     */
    private void getChannelNext(final int startIndex, final int count) {
        if(getChannelThread == null) {
            getChannelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The page size in the URL is numOfEntries, and the URL goes into the shared
                    // path field.
                    path = "http://gdata.youtube.com/feeds/api/users/" + account +
                           "/subscriptions?start-index=" + startIndex + "&max-results=" +
                           numOfEntries + "&v=2";
                    
                    try {
                        URL url = new URL(path);
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                        
                        InputStream is = httpUrlConnection.getInputStream();
                        
                        // XML parser
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        SAXParser parser = factory.newSAXParser();
                        XMLReader reader = parser.getXMLReader();
                        
                        ChannelListFeedHandler xmlHandler = new ChannelListFeedHandler();
                        
                        reader.setContentHandler(xmlHandler);
                        // The SAX parse fills the handler with the username texts and
                        // totalResults; any network or parse error goes to the catch below and
                        // leaves the list as it was.
                        reader.parse(new InputSource(is));
                        is.close();
                        channelListTotalResults = xmlHandler.totalResults;
                        
                        httpUrlConnection.disconnect();
                        
                        if(getChannelThread == null) {
                            channelListAdapter.setHasMoreData(false);
                            updateThread = null;
                            updateChannelList();
                            return;
                        }
                        
                        // The list is created by startDocument, so it is non-null after a parse;
                        // the first page also gets the new-subscription-videos label placed ahead
                        // of the names.
                        if(xmlHandler.getChannelEntries() != null) {
                            if(channelListIndex == 1) {
                                channelEntries.add(getResources().getString(
                                        R.string.newSubscriptionVideos));
                            }
                            
                            channelEntries.addAll(xmlHandler.getChannelEntries());
                            // Example: with channelListIndex 21, a page of 10 and 25
                            // subscriptions, 31 > 25, so numOfEntries becomes 25 - 21 + 1 = 5 and
                            // the more row is turned off; otherwise a further page exists and the
                            // more row stays.
                            if(channelListIndex + numOfEntries > channelListTotalResults) {
                                numOfEntries = (channelListTotalResults - channelListIndex) + 1;
                                channelListAdapter.setHasMoreData(false);
                            }
                            else{
                                channelListAdapter.setHasMoreData(true);
                            }
                            
                            updateChannelList();
                        }
                        else {
                            numOfEntries = 0;
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    // Cleared whether the fetch worked or failed, so a later scroll can start a
                    // new one; the progress dialog is then dismissed from this worker thread.
                    getChannelThread = null;
                    
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });    
            getChannelThread.start();
        }
    }
        
    /**
     * Posts what 30 so the main thread rebinds and redraws the subscription list.
     */
    private void updateChannelList() {
        Message msg = new Message();
        msg.what = 30;
        handler.sendMessage(msg);
    }
          
    private void getCategory() {
        
    }
    
    /**
     * Starts a fresh load for the current tab: shows the progress dialog, empties that tab's list
     * and resets its start index to 1, puts the shared page size back to 10 and totalResults to 0,
     * interrupts the threads in threadPool and fetches the first page.
     */
    void getVideoNext() {
        progressDialog = ProgressDialog.show(this, null, 
           getResources().getText(R.string.searching), true, true,
           new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        
        System.gc();
        // The tab is read again here, so the tab to load must already be current; the click
        // handlers run on the visible tab, which meets this.
        int mode = getTabHost().getCurrentTabTag().equals("channel") ? 0 : 1;
        
        if(mode == 0) {
            channelIndex = 1;
            channelVideoEntries.clear();
            // The now empty list is redrawn with the more-data flag off before the first page
            // arrives.
            if(channelAdapter != null) {
                channelAdapter.setHasMoreData(false);
                updateList();
            }
        }
        else {
            categoryIndex = 1;
            
            categoryVideoEntries.clear();
            
            if(categoryAdapter != null) {
                categoryAdapter.setHasMoreData(false);
                updateList();
            }
        }
                
        numOfEntries = 10;
        totalResults = 0;
        
        // shutdown download thread.
        Enumeration<Thread> threads = threadPool.elements();
        while(threads.hasMoreElements()) {
            Thread t = threads.nextElement();
            t.interrupt();
            threadPool.remove(t);
        }
        
        getVideoEntries(1, numOfEntries);
    }
    
    /**
     * Fetches one page for the current tab on a worker thread, appends the parsed entries to that
     * tab's list, updates the paging state, redraws, dismisses the progress dialog and starts one
     * thumbnail download thread per new entry. A call while updateThread is set does nothing.
     */
    private void getVideoEntries(final int startIndex, final int count) {
        if(updateThread == null) {
            // The list and start index are captured here on the main thread, so results go to the
            // tab that asked even if the user switches tabs during the fetch.
            final int mode = getTabHost().getCurrentTabTag().equals("channel") ? 0 : 1;
            
            final ArrayList<VideoEntry> videoEntries = mode == 0 ? channelVideoEntries : categoryVideoEntries;
            
            adapter = mode == 0 ? channelAdapter : categoryAdapter;
            
            final int index = mode == 0 ? channelIndex : categoryIndex;
            
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = null;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChannelVideoListActivity.this);
                    // Region code for the most-popular feed, from the current_local_hot_locale
                    // preference with TW as the default.
                    String locale = settings.getString("current_local_hot_locale", "TW");
                    if(mode == 0) {
                        if(channelType == 0) {
                            path = "http://gdata.youtube.com/feeds/api/users/" + account +
                                   "/newsubscriptionvideos?start-index=" + startIndex + "&max-results=" +
                                   numOfEntries + "&v=2";
                        }
                        else {
                            path = "http://gdata.youtube.com/feeds/api/users/" + channel +
                                   "/uploads?start-index=" + startIndex + "&max-results=" +
                                   numOfEntries + "&v=2";
                        }
                    }
                    else {
                        // 今天最熱門
                        if(categoryType == 0) {
                            // Only this feed uses count; the others use the shared numOfEntries,
                            // and every caller passes numOfEntries as count anyway.
                            path = "http://gdata.youtube.com/feeds/api/standardfeeds/" + locale + 
                                   "/most_popular_" + category + "?time=today" + 
                                   "&start-index=" + startIndex + "&max-results=" + 
                                   count + "&v=2";
                        }
                        else if(categoryType == 1) { // 我的最愛
                            // With a null account path stays null, new URL fails, and the catch
                            // below clears updateThread and dismisses the dialog.
                            if(account != null) {
                                path = "http://gdata.youtube.com/feeds/api/users/" + account +
                                       "/favorites?start-index=" + startIndex + "&max-results=" +
                                       numOfEntries + "&v=2";
                            }
                        }
                        else if(categoryType == 2) { // 我上傳的影片
                            if(account != null) {
                                path = "http://gdata.youtube.com/feeds/api/users/" + account +
                                "/uploads?start-index=" + startIndex + "&max-results=" +
                                numOfEntries + "&v=2";
                            }
                        }
                    }
                    
                    try {
                        URL url = new URL(path);
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                        
                        // A non-200 answer ends the fetch quietly: the guard field is cleared so
                        // paging can try again, the dialog is dismissed and the list is left
                        // unchanged.
                        if(httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            httpUrlConnection.disconnect();
                            updateThread = null;
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            
                            return;
                        }
                        
                        InputStream is = httpUrlConnection.getInputStream();
                        
                        // XML parser
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        SAXParser parser = factory.newSAXParser();
                        XMLReader reader = parser.getXMLReader();
                        
                        VideoFeedHandler xmlHandler = new VideoFeedHandler();
                        
                        reader.setContentHandler(xmlHandler);
                        // VideoFeedHandler collects the entries of this page and the feed's
                        // totalResults.
                        reader.parse(new InputSource(is));
                        is.close();
                        totalResults = xmlHandler.totalResults;
                        
                        httpUrlConnection.disconnect();
                        
                        if(updateThread != null) {
                            videoEntries.addAll(xmlHandler.getVideoEntries());
                            
                            // Points the adapter at the list it now shows.
                            adapter.entries = videoEntries;
                            
                            // index is this page's start, captured before the fetch. Example:
                            // totalResults 35, index 31 and a page of 10 gives 41 > 35, so
                            // numOfEntries becomes 35 - 31 + 1 = 5 and the more flag is turned
                            // off.
                            if(index + numOfEntries > totalResults) {
                                numOfEntries = (totalResults - index) + 1;
                                adapter.setHasMoreData(false);
                            }
                            else {
                                adapter.setHasMoreData(true);
                            }
                            
                            updateList();
                            
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            
                            // Starts one thread per entry of this page: with startIndex 11 and
                            // numOfEntries 10 it covers list positions 10 to 19, and the size
                            // bound stops early when the page came back shorter.
                            for(int i = startIndex - 1;i < startIndex - 1 + numOfEntries && i < videoEntries.size();i ++) {
                                final VideoEntry entry = videoEntries.get(i);
                                
                                // load thumbnail
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HttpURLConnection connection = null;
                                        InputStream is = null;
                                        try {
                                            URL url = new URL(entry.thumbnailUrl);
                                            connection = (HttpURLConnection) url.openConnection();
                                            is = connection.getInputStream();
                                            // The bitmap is stored on the entry from this
                                            // background thread and updateList has the main thread
                                            // redraw; a failed download leaves thumbnail null,
                                            // which keeps the download items out of the long-press
                                            // menu.
                                            entry.thumbnail = BitmapFactory.decodeStream(is);
                                            
                                            updateList();
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if(is != null) {
                                                try {
                                                    is.close();
                                                } catch(IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if(connection != null) {
                                                connection.disconnect();
                                            }
                                        }
                                    }
                                }).start();
                            }
                            
                            // Cleared once the thumbnail threads have been started, not when they
                            // finish, so the next page may load while thumbnails are still
                            // arriving.
                            updateThread = null;
                        }
                        else {
                            Message msg = new Message();
                            msg.arg1 = 10;
                            handler.sendMessage(msg);    
                            adapter.setHasMoreData(false);
                            updateThread = null;
                            updateList();
                        }

                    } catch(Exception ex) {
                        // On any error the progress dialog is dismissed and updateThread cleared,
                        // so a later scroll can try again.
                        ex.printStackTrace();
                        Message msg = new Message();
                        msg.arg1 = 10;
                        handler.sendMessage(msg);
                        updateThread = null;
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } 
                }
            });    
            updateThread.start();
        }
    }
    
    /**
     * Posts what 20 so the main thread redraws the current tab's list; it only sends a message, so
     * any thread may call it.
     */
    private void updateList() {
        Message msg = new Message();
        msg.what = 20;
        handler.sendMessage(msg);
    }
    
    /**
     * Item ids match the cases of onOptionsItemSelected; search is listed first with id 6.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        menu.add(0, 6, 0, getResources().getText(R.string.search)).setIcon(R.drawable.search);
        menu.add(0, 0, 0, getResources().getText(R.string.today)).setIcon(R.drawable.today);
        menu.add(0, 1, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
        menu.add(0, 2, 0, getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
        menu.add(0, 4, 0, getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
        menu.add(0, 3, 0, getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Today, playlist and search open their activity and finish this one; downloaded,
        // downloading and settings open theirs on top of it.
        switch(id) {
            case 0: // 今天最紅
                Intent intent = new Intent(this, HotVideoListActivity.class);
                startActivity(intent);
                finish();
                break;
            case 1: // 已下載
                Intent intent1 = new Intent(this, DownloadedVideoListActivity.class);
                startActivity(intent1);
                break;
            case 2: // 下載中
                Intent intent2 = new Intent(this, DownloadingVideoListActivity.class);
                startActivity(intent2);
                break;
            case 3: // 設定
                Intent intent3 = new Intent(this, SettingsActivity.class);
                startActivity(intent3);
                break;
            case 4: // 播放清單
                Intent intent4 = new Intent(this, PlayListActivity.class);
                startActivity(intent4);
                finish();
                break;
            case 5: // about
                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.about_garrazo, null);
                
                builder.setTitle(getResources().getText(R.string.aboutGarrazo));
                builder.setView(view);
                builder.setInverseBackgroundForced(true);
                builder.create().show();
                break;
            case 6: // search
                Intent intent6 = new Intent(this, YoutubeDownloaderActivity.class);
                startActivity(intent6);
                finish();
                break;
            default:
                break;
        }
    
        return super.onOptionsItemSelected(item);    
    }

    /**
     * Back on a video panel returns that tab to its list panel, empties its entries and sets its
     * mode to 0; back on a list panel asks before leaving. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled;

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            handled = super.onKeyDown(keyCode, event);
        }
        else {
            if(getTabHost().getCurrentTabTag().equals("channel")) {
                if(channelListPanel.getVisibility() == View.GONE) {
                    channelListPanel.setVisibility(View.VISIBLE);
                    channelVideoListPanel.setVisibility(View.GONE);
                    channelVideoEntries.clear();
                    
                    channelMode = 0;
                    getWindow().setTitle(getResources().getText(
                            R.string.channel));
                    handled = true;
                }
                else {
                    // The service's current download threads decide which prompt is shown; a
                    // non-empty list gets the question about cancelling downloads.
                    final List<DownloadThread> threads = serviceBinder.getAllDownloadTreads();
                    // 有正在下載的
                    if(threads.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(null);
                        builder.setMessage(getResources().getText(R.string.exitAndCancelDownload));
                        // Yes only finishes this activity and leaves the service running; No stops
                        // every download thread and the service, then finishes.
                        builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 離開
                                isStopDownload = false;
                                finish();
                            }
                        });
                        builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isStopDownload = true;
                                
                                // 停下所有下載的服務
                                serviceBinder.stopAllDownloadThreads();
                                stopService(new Intent(ChannelVideoListActivity.this, DownloadVideoService.class));
                                
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        handled = true;
                    } 
                    // 沒有 Thread 在下載
                    else {
                        // 停下所有下載的服務
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // With nothing downloading, confirming stops the service and finishes,
                        // while No just closes the dialog.
                        builder.setTitle(getResources().getText(R.string.confirmation));
                        builder.setMessage(getResources().getText(R.string.exit));
                        builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                stopService(new Intent(ChannelVideoListActivity.this, DownloadVideoService.class));
                                finish();
                            }
                        });
                        builder.setNegativeButton(getResources().getText(R.string.no), null);
                        builder.create().show();
                        handled = true;                    
                    }
                }
            }
            else {
                // The category tab follows the same rules as the subscriptions tab above.
                if(categoryListPanel.getVisibility() == View.GONE) {
                    categoryListPanel.setVisibility(View.VISIBLE);
                    categoryVideoListPanel.setVisibility(View.GONE);
                    categoryVideoEntries.clear();
                    categoryMode = 0;
                    getWindow().setTitle(getResources().getText(
                            R.string.channel));
                    handled = true;
                }
                else {
                    final List<DownloadThread> threads = serviceBinder.getAllDownloadTreads();
                    // 有正在下載的
                    if(threads.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(null);
                        builder.setMessage(getResources().getText(R.string.exitAndCancelDownload));
                        builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 離開
                                isStopDownload = false;
                                finish();
                            }
                        });
                        builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isStopDownload = true;
                                
                                // 停下所有下載的服務
                                serviceBinder.stopAllDownloadThreads();
                                stopService(new Intent(ChannelVideoListActivity.this, DownloadVideoService.class));
                                
                                finish();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        handled = true;
                    } 
                    // 沒有 Thread 在下載
                    else {
                        // 停下所有下載的服務
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getText(R.string.confirmation));
                        builder.setMessage(getResources().getText(R.string.exit));
                        builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                stopService(new Intent(ChannelVideoListActivity.this, DownloadVideoService.class));
                                finish();
                            }
                        });
                        builder.setNegativeButton(getResources().getText(R.string.no), null);
                        builder.create().show();
                        handled = true;                    
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Dialog 1 lists the formats found in fmtUrl; picking one hands the selected entry, type 1,
     * that format code and its URL to the service. The key array is taken once, so item positions
     * map to keys in that same order.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
            case 1:
                final int size = fmtUrl.size();
                final Object[] keys = fmtUrl.keySet().toArray();
                final CharSequence[] items = new CharSequence[size];
                
                for(int i = 0;i < size;i ++) {
                    String key = (String) keys[i];
                    // Keys are format code strings; each is parsed to an int and
                    // Utility.fmt2String gives the label shown.
                    items[i] = Utility.fmt2String(Integer.parseInt(key));
                }
                
                builder.setTitle(getResources().getText(R.string.downloadableFormats));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String key = (String) keys[item];
                        String url = fmtUrl.get(key);
                        
                        serviceBinder.startNewDownloadThread(entry, 1, Integer.parseInt(key), url);
                        
                        dialog.dismiss();
                    }
                });
                
                dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        // removeDialog drops the cached dialog, so the next showDialog(1) builds a
                        // fresh list from whatever fmtUrl then holds.
                        removeDialog(1);
                        // Ends the loop of the format lookup's thread, which this dialog ran on.
                        Looper.myLooper().quit();
                    }
                });
                break;
        }
        return dialog;
    }
    
    /**
     * Runs on the looper thread started by the download-as-video item: downloads the video page,
     * cuts out the text after DownloadThread.args up to the next double quote, and keeps a URL for
     * each piece whose format code is 18, 22 or 37. It then dismisses the progress dialog and
     * shows dialog 1; on any error it shows a toast on the main thread and quits this thread's
     * looper.
     */
    private void getVideoFormatInfo(String contentUrl) {
        fmtUrl.clear();
        
        try {
            URL url = new URL(contentUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestProperty("User-Agent", DownloadThread.USERAGENT);
            // The request carries DownloadThread.USERAGENT as its User-Agent header.
            InputStream is = httpUrlConnection.getInputStream();
            int len = 0;
            int actual = 0;
            
            if(len <= 0) {
                // The buffer has the fixed size DownloadThread.MAX_PAGE_SIZE, so a longer page is
                // cut off at that many bytes.
                len = DownloadThread.MAX_PAGE_SIZE;
            }
            byte[] data = new byte[len];
            
            int bytesread = 0;
            // read may return fewer bytes than asked, so bytesread tracks the fill point until the
            // buffer is full or the stream ends.
            while(bytesread < len && actual != -1) {
                try {
                    actual = is.read(data, bytesread, len - bytesread);
                    if(actual != -1) {
                        bytesread += actual;
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            
            is.close();
            httpUrlConnection.disconnect();
            
            // Only the bytes actually read are decoded, as UTF-8.
            String xml = new String(data, 0, bytesread, "UTF-8");
            
            int argsIndex = xml.indexOf(DownloadThread.args);
            
            // The format map runs from just after the marker to the next double quote.
            String fmtUrlMap = xml.substring(argsIndex + DownloadThread.args.length());
            int endIndex = fmtUrlMap.indexOf("\"");
            fmtUrlMap = fmtUrlMap.substring(0, endIndex);
            
            String[] params = fmtUrlMap.split(",");
            for(String param : params) {
                String name = param.split("itag=")[1];
                String url2 = param.replace("url=", "");
                
                // 18, 22, 37
                if(name.equals("18") || name.equals("22") || name.equals("37")) {
                    url2 = url2.replace("%3A", ":").replace("%2F", "/")
                           .replace("%3F", "?").replace("%3D", "=")
                           .replace("%26", "&").replace("%22", "\"");
                    String downloadPath = url2.replace("%3B", ";").replace("%2B", "+")
                                  .replace("%2C", ",").replace("\\u0026", ",")
                                  .replace("%252C", ",");
                    // Everything from ,quality= onward is dropped, so a=b,quality=c is kept as
                    // a=b.
                    int qualityIndex = downloadPath.indexOf(",quality=");
                    if(qualityIndex != -1) {
                        downloadPath = downloadPath.substring(0, qualityIndex);
                    }
                    // A later piece with the same format code replaces the earlier URL.
                    fmtUrl.put(name, downloadPath);
                }
            }
            
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            
            // showDialog is called from this worker thread, which is why the caller prepares a
            // Looper for it.
            showDialog(1);
        } catch(Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ChannelVideoListActivity.this, getResources().getText(R.string.canNotDownloadVideo), Toast.LENGTH_SHORT).show();
                }
            });
            // After an error no dialog will quit the looper, so it is quit here to let
            // Looper.loop() in the caller return and the thread end.
            Looper.myLooper().quit();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        isFg = false;
    }
    
    @Override
    public void onDestroy() {
        // Set to null after unbinding so the connection is released only once.
        if(mConnection != null) {
            unbindService(mConnection);
            mConnection = null;
        }
        
        isFg = false;
        super.onDestroy();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        // Reopens the shared static database adapter when it is null; onResume makes the same
        // check.
        if(YoutubeDownloaderActivity.dbAdapter == null) {
            YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
            YoutubeDownloaderActivity.dbAdapter.open();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        isFg = true;
        
        // Restarts the refresh loop, which ended after onPause cleared isFg and then set this
        // field to null.
        if(updateDisplayThread == null) {
            updateDisplayThread = new Thread(this);
            updateDisplayThread.start();
        }
        
        if(YoutubeDownloaderActivity.dbAdapter == null) {
            YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
            YoutubeDownloaderActivity.dbAdapter.open();
        }
    }
    
    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter("tw.com.garrazo.youtube_downloader.UPDATE");
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void run() {
        // Sends a redraw every 500 ms while in the foreground, so entry changes made by other
        // threads show up in the rows.
        while(isFg) {
            try {
            	Thread.sleep(500);
                Message msg = new Message();
                msg.what = 20;
                handler.sendMessage(msg);
            } catch(Exception e) {
            }
        }
        // Cleared on exit so onResume can tell the loop is gone and start another.
        updateDisplayThread = null;
    }
    
    /**
     * Builds the long-press menu from the entry's state, the network type and whether the database
     * holds a row and files for it; the item ids match the cases of onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ArrayList<VideoEntry> videoEntries = getTabHost().getCurrentTabTag().equals("channel") ? 
                channelVideoEntries : categoryVideoEntries;
        
        // A long-press on a row with no entry opens no menu.
        if(info.position >= videoEntries.size()) return;
        
        VideoEntry entry = videoEntries.get(info.position);
        menu.setHeaderTitle(entry.title);
        menu.setHeaderIcon(new BitmapDrawable(entry.thumbnail));
        
        Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
        
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ntInfo = connManager.getActiveNetworkInfo();
        
        // Online viewing is offered only when state is not 3; the normal-quality item also needs a
        // mobile connection and a streaming URL.
        if(entry.state != 3) {
            menu.add(0, 0, 0, getResources().getText(R.string.onlineHQView));
        }
        if(ntInfo != null && ntInfo.getType() == ConnectivityManager.TYPE_MOBILE
           && entry.streamingUrl != null && entry.state != 3) {
            menu.add(0, 1, 0, getResources().getText(R.string.onlineView));
        }
        
        // With a database row, play items appear only for files found on disk, and delete is
        // always offered.
        if(cursor.moveToFirst()) {
            String extension = cursor.getString(cursor.getColumnIndex("extension"));
            String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
            String path = null;
            File file = null;
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                   "/MicroMacro-Youtube/" + fileName + extension;
            
            file = new File(path);
            if(file.exists()) {
                menu.add(0, 4, 0, getResources().getText(R.string.playLocal));
            }
            
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                   "/MicroMacro-Youtube/" + fileName + ".mp3";
            File mp3File = new File(path);
            if(mp3File.exists()) {
                menu.add(0, 9, 0, getResources().getText(R.string.playMp3));
            }
            
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                   "/MicroMacro-Youtube/" + fileName + ".aac";
            File aacFile = new File(path);
            if(aacFile.exists()) {
                menu.add(0, 11, 0, getResources().getText(R.string.playAac));
            }
            
            menu.add(0, 5, 0, getResources().getText(R.string.delete));
        }
        else {
            // Without a row, states above 0 other than 3 offer cancel; otherwise the download
            // items appear only once the thumbnail has loaded, and the entry's state and byte
            // count are reset to 0 at that point.
            if(entry.state > 0
               && entry.state != 3) {
                menu.add(0, 6, 0, getResources().getText(R.string.cancelDownload));
            }
            else {
                if(entry.thumbnail != null) {
                    menu.add(0, 2, 0, getResources().getText(R.string.downloadAsVideo));
                    menu.add(0, 8, 0, getResources().getText(R.string.downloadAsMp3));
                    menu.add(0, 10, 0, getResources().getText(R.string.downloadAsAac));
                    entry.downloadedBytes = 0;
                    entry.state = 0;
                }
            }
        }
        
        // The cursor is closed after both branches, whether or not it had a row.
        cursor.close();
        
        // Share and details are offered for every entry.
        menu.add(0, 12, 0, getResources().getText(R.string.share));
        menu.add(0, 7, 0, getResources().getText(R.string.details));
    }
    
    /**
     * Stores the chosen video in the entry field, read from the current tab's list at the menu's
     * position, then acts on the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        ArrayList<VideoEntry> videoEntries = getTabHost().getCurrentTabTag().equals("channel") ? 
                channelVideoEntries : categoryVideoEntries;
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        entry = videoEntries.get(info.position);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Cursor cursor;
        
        switch(id) {
            case 0: // online HQ
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("mode", "HQ");
                intent.putExtra("videoId", entry.videoId);
                intent.putExtra("path", entry.contentUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                break;
            case 1: // online view
                Intent LQintent = new Intent(this, PlayerActivity.class);
                LQintent.putExtra("mode", "Normal");
                LQintent.putExtra("videoId", entry.videoId);
                LQintent.putExtra("path", entry.streamingUrl);
                LQintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(LQintent);                
                break;
            case 2: // download as video
                // With is_check_format off, download starts at once as type 1 with format 18 and
                // no URL; with it on, the available formats are looked up first and offered in
                // dialog 1.
                if(!settings.getBoolean("is_check_format", false)) {
                    serviceBinder.startNewDownloadThread(entry, 1, 18, null);
                }
                else {
                    progressDialog = ProgressDialog.show(this, null, 
                    getResources().getText(R.string.searching), true, true,
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    
                    // 顯示選單
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The worker gets its own Looper so getVideoFormatInfo can show dialog
                            // 1 from it; loop() blocks until the dismiss listener or the error
                            // path quits it.
                            if(Looper.myLooper() == null) {
                                Looper.prepare();            
                            }      
                            getVideoFormatInfo(entry.contentUrl);
                            Looper.loop();                    
                            Looper.myLooper().quit();                                                                     
                        }
                    }).start();
                }
                break;
            case 3:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        entry.videoExtensionName = ".3gp";
                    }
                }).start();
                break;
            case 4: // play local
                // Plays the stored fileName with its stored extension, choosing the player the
                // same way as the tap handler.
                cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
                if(cursor.moveToFirst()) {
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    String extension = cursor.getString(cursor.getColumnIndex("extension"));
                    
                    String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                       "/MicroMacro-Youtube/" + fileName + extension;
                    
                    Intent playVideoIntent = null;
                    settings = PreferenceManager.getDefaultSharedPreferences(this);
                    
                    // play by system's player
                    if(settings.getBoolean("is_default_player_enabled", false)) {
                        // 開檔
                        playVideoIntent = new Intent(android.content.Intent.ACTION_VIEW); 
                        // 開始指定程式
                        playVideoIntent.setDataAndType(Uri.fromFile(new File(mediaFile)), "video/mp4");
                    }
                    else {
                        playVideoIntent = new Intent(this, PlayerActivity.class); 
                        playVideoIntent.putExtra("path", mediaFile);
                        playVideoIntent.putExtra("videoId", entry.videoId);
                        playVideoIntent.putExtra("mode", "Normal");
                    }
                    playVideoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(playVideoIntent);
                }
                cursor.close();
                break;
            case 5: // delete file
                // 從 db 取回資料
                cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
                // Deletes the media file with its stored extension and any .mp3, .aac and .jpg
                // with the same name, then the database row and its playlist rows, and resets the
                // entry so the list shows it as not downloaded.
                if(cursor.moveToFirst()) {
                    // 取得 fileName
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    
                    // 刪除 媒體檔
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
                         "/MicroMacro-Youtube/" + fileName + cursor.getString(cursor.getColumnIndex("extension")));
                    if(file.exists()) {
                        file.delete();
                    }
                    
                    //  mp3 媒體檔
                    File mp3File = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
                            "/MicroMacro-Youtube/" + fileName + ".mp3");
                    if(mp3File.exists()) {
                        mp3File.delete();
                    }
                    
                    //  aac 媒體檔
                    File aacFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
                        "/MicroMacro-Youtube/" + fileName + ".aac");
                    if(aacFile.exists()) {
                        aacFile.delete();
                    }                                        
                    
                    // 刪除 圖檔
                    File jpgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
                            "/MicroMacro-Youtube/" + fileName + ".jpg");
                    if(jpgFile.exists()) {
                        jpgFile.delete();
                    }                    
                    
                    // 刪除 db 中的紀錄
                    YoutubeDownloaderActivity.dbAdapter.removeVideoEntry(entry.videoId);
                    
                    // 刪除播放清單中的紀錄
                    YoutubeDownloaderActivity.dbAdapter.removePlayDetailListEntriesByVideoId(entry.videoId);
                    
                    entry.state = 0;
                    entry.downloadedBytes = entry.mediaLen = 0;
                    
                    Toast.makeText(this, getResources().getText(R.string.videoHasBeenDeleted), Toast.LENGTH_SHORT).show();
                    
                    Message msg = new Message();
                    msg.what = 20;
                    handler.sendMessage(msg);
                }
                cursor.close();
                break;
            case 6: // remove from download queue
                // The service drops the entry's download thread, and resetting the entry to state
                // 0 lets the menu offer download again.
                serviceBinder.removeDownloadThread(entry);
                entry.state = 0;
                entry.downloadedBytes = entry.mediaLen = 0;
                Toast.makeText(this, getResources().getText(R.string.downloadHasBeenCancelled), Toast.LENGTH_SHORT).show();
                break;
            case 7: // details
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(entry.title);
                builder.setIcon(new BitmapDrawable(entry.thumbnail));
                builder.setMessage(entry.description);
                builder.setNeutralButton(getResources().getText(R.string.ok), null);
                
                builder.create().show();
                break;
            case 8: // download as mp3
                // Audio download: type 2 with format code 5 and no URL; the aac item below uses
                // type 3 with code 34.
                serviceBinder.startNewDownloadThread(entry, 2, 5, null);
                break;
            case 9: // play mp3
                cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
                if(cursor.moveToFirst()) {
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    
                    String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                       "/MicroMacro-Youtube/" + fileName + ".mp3";
                    
                    Intent playAudioIntent = new Intent(android.content.Intent.ACTION_VIEW);//開檔
                    playAudioIntent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/mp3");//開始指定程式
                    playAudioIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(playAudioIntent);
                }
                cursor.close();
                break;
            case 10: // download as aac
                serviceBinder.startNewDownloadThread(entry, 3, 34, null);
                break;
            case 11: // play aac
                cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
                if(cursor.moveToFirst()) {
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    
                    String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
                                       "/MicroMacro-Youtube/" + fileName + ".aac";
                    
                    Intent playAudioIntent = new Intent(android.content.Intent.ACTION_VIEW);//開檔
                    playAudioIntent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/aac");//開始指定程式
                    playAudioIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(playAudioIntent);
                }
                cursor.close();
                break;
            case 12: // share
                this.share();
                break;
            default:
                break;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * share
     */
    public void share() {
        // Restores the saved session; a valid one posts at once, otherwise login runs first and
        // its listener posts after success.
        Utility.restoreCredentials(this, this.facebook);
        if(!this.facebook.isSessionValid()) {
            loginAndPostToWall();
        }
        else {
            postToWall();
        }
    }
    
    
    public void loginAndPostToWall() {
        // On success LoginDialogListener saves the credentials and calls postToWall.
        this.facebook.authorize(this, Utility.PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
    }
    
    public void postToWall() {
        Bundle parameters = new Bundle();
        
        // actions is a JSON object string holding a name from R.string.get and a link; the shared
        // link is entry.contentUrl, so entry must have been set by onContextItemSelected first.
        parameters.putString("actions", "{\"name\": \"" + 
                getResources().getString(R.string.get) + "\",\"link\": \"http://store.example/application/video-downloader\"}");
                
        parameters.putString("link", entry.contentUrl);

        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        // Posts to me/feed without blocking; WallPostRequestListener reports the outcome.
        mAsyncRunner.request("me/feed", parameters, "POST", new WallPostRequestListener(), null);
    }
    
    /**
     * Any thread may call this, since the toast is shown through runOnUiThread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();            
            }
        });
    }
    
    /**
     * login to facebook's callback
     */
    class LoginDialogListener implements DialogListener {
        
        @Override
        public void onComplete(Bundle values) {
            // Saves the new session so later shares skip the login, then posts.
            Utility.saveCredentials(ChannelVideoListActivity.this, facebook);
            postToWall();
        }

        @Override
        public void onFacebookError(FacebookError e) {
            // Any login error or cancel shows the failed toast and finishes the activity.
            showToast(getResources().getText(R.string.failed).toString());
            finish();
        }
        
        @Override
        public void onError(DialogError error) {
            showToast(getResources().getText(R.string.failed).toString());
            finish();
        }

        @Override
        public void onCancel() {
            showToast(getResources().getText(R.string.failed).toString());
            finish();
        }
    }
    
    /**
     * Post to wall's callback
     */ 
    class WallPostRequestListener implements RequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            // A reply starting with a double quote counts as failure; otherwise success is shown
            // only if Util.parseJson accepts it, and a JSONException or FacebookError from it
            // falls through to the failed toast.
            if(!response.startsWith("\"")) {
                try {
                    Util.parseJson(response);
                    showToast(getResources().getText(R.string.successful).toString());
                    return;
                } catch(JSONException e) {
                    e.printStackTrace();
                } catch(FacebookError e) {
                    e.printStackTrace();
                }
            }
            showToast(getResources().getText(R.string.failed).toString());
        }
    
        @Override
        public void onIOException(IOException e, Object state) {
            showToast(getResources().getText(R.string.failed).toString());
            e.printStackTrace();
        }
      
        @Override
        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state) {
            showToast(getResources().getText(R.string.failed).toString());
            e.printStackTrace();
        }
      
        @Override
        public void onMalformedURLException(MalformedURLException e,
                                            Object state) {
            showToast(getResources().getText(R.string.failed).toString());
            e.printStackTrace();
        }
      
        @Override
        public void onFacebookError(FacebookError e, Object state) {
            showToast(getResources().getText(R.string.failed).toString());
            e.printStackTrace();
        }
    }
        
    /**
     * SAX handler for the subscriptions feed: it collects the text of each username element in
     * document order and the number inside totalResults.
     */
    class ChannelListFeedHandler extends DefaultHandler {
        String localName = "";
        boolean isInEntry = false;
        String ELEMENT_USERNAME = "username";
        ArrayList<String> channelEntries;
        public List<String> getChannelEntries() {
            return channelEntries;
        }
        int totalResults;
        
        String username;
        
        @Override
        public void startDocument() {
            // A new list is made for each parse, so reusing a handler keeps no older names.
            channelEntries = new ArrayList<String>();                        
        }
        
        @Override
        public void endDocument() {
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            // Remembers the element being read so characters() knows which element its text
            // belongs to.
            this.localName = localName;
            
            if(localName.equals(ELEMENT_USERNAME)) {
                isInEntry = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if(localName.equals(ELEMENT_USERNAME)) {
                channelEntries.add(username);
                isInEntry = false;
            }
            // Text after an end tag belongs to no element.
            this.localName = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if(localName.equals("totalResults")) {
                // Integer.parseInt throws on non-numeric text, which ends the parse;
                // getChannelNext catches the exception.
                totalResults = Integer.parseInt(new String(ch, start, length));
            }
            
            // isInEntry is true only between a username start tag and its end tag.
            if(isInEntry) {
                if(localName.equals(ELEMENT_USERNAME)) {
                    username = new String(ch, start, length);
                }
            }
        }
    }
    
    /**
     * Adapter for the subscription names: one text row per name, plus one trailing more row from
     * the more_2 layout while hasMoreData is true.
     */
    class ChannelAdapter extends BaseAdapter {
        static final boolean DEBUG = false;
        
        // list of channel names
        List<String> entries = new ArrayList<String>();
        
        // 列高
        int rowHeight = 0;
        
        Context context;
        
        LayoutInflater inflater;
        
        LinearLayout more;
        
        boolean hasMoreData = false;
        
        public ChannelAdapter(Context context, List<String> entries) {
            this.context = context;
            this.entries = entries;
            inflater = LayoutInflater.from(context);
            
            more = (LinearLayout) inflater.inflate(R.layout.more_2, null, false);
        }
        
        @Override
        public int getCount() {
            // Example: 11 names with hasMoreData true gives 12 rows, the last being the more view;
            // a null list gives 0.
            return entries != null ? ((hasMoreData) ? entries.size() + 1 : entries.size()) : 0;
        }
    
        /**
         * 設定後面是否有資料
         * @param hasMoreData
         */
        public void setHasMoreData(boolean hasMoreData) {
            if(this.hasMoreData != hasMoreData) {
                this.hasMoreData = hasMoreData;
            }
        }
        
        @Override
        public Object getItem(int position) {
            // Past the names it returns the more view when there are names, and null when there
            // are none.
            return position < entries.size() ? entries.get(position) : (entries.size() > 0 ?
                    more : null); 
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 新增一個 channel entry
         * @param user
         */
        public void addItem(String user) {
            // addItem redraws at once, so it has to run on the main thread.
            entries.add(user);
            this.notifyDataSetChanged();
        }
        
        /**
         * Only re-points the list; the caller then calls notifyDataSetChanged, as the handler does
         * for what 30.
         */
        public void setEntries(List<String> entries) {
            this.entries = entries;
        }
        
        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            View view;
            if(position < entries.size()) {
                String entry = entries.get(position);
                TextView layout;
                if(oldView == null) {
                	layout = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                else {
                    // The more view is a LinearLayout, not a TextView, so a recycled more row
                    // cannot be cast and a new text row is inflated instead.
                    if(oldView == more) {
                        layout = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    }
                    else {
                        layout = (TextView) oldView;
                    }
                }
                layout.setText(entry);
                view = layout;
            }
            else {
                // The same more view object is returned for the trailing row each time.
                view = more;
            }
            
            return view;
        }    
    }
    
    /**
     * Asks the handler to redraw the current tab's list for each intent it receives.
     */
    private class UpdateIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Update the display.
            Message msg = new Message();
            msg.what = 20;
            handler.sendMessage(msg);
        }
    }    
}
