/*
 * Runs the search screen of a video downloader. The user types a keyword, with suggestions drawn
 * from a local keyword history, and a background thread fetches pages of results from the YouTube
 * data feed and parses them with SAX. Every result reaches the UI thread through one Handler,
 * keyed on msg.arg1 codes, and scrolling to the end of the list requests the next page. Long-press
 * actions play stored files, stream, delete, or ask the bound DownloadVideoService to start or
 * cancel downloads, optionally after a format lookup. The shared field entry carries the chosen
 * video between the menu, dialog and sharing code, and sharing posts its link through the Facebook
 * SDK.
 */
package tw.com.garrazo.youtube_downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements Runnable so the activity itself is the body of the display refresh thread; see run().
 */
public class YoutubeDownloaderActivity extends Activity implements Runnable {
	/**
	 * Static, so one database adapter is shared by instances of this activity. Each user creates
	 * and opens it only when it is null, and onDestroy leaves it open.
	 */
	static DbAdapter dbAdapter;
	/**
	 * Static flag set to true when a version check or an update download ends, whether it succeeds
	 * or fails.
	 */
	static boolean isVersionChecked = false;

	LinearLayout ad;

	static final boolean DEBUG = false;

	private Facebook facebook;

	ImageButton searchBtn;

	AutoCompleteTextView keywordInput;

	KeywordDbAdapter keywordDbAdapter;

	KeywordCursorAdapter keywordAdapter;

	Cursor keywordCursor;

	String path;

	/**
	 * Hit count reported by the last parsed feed page. The paging checks in onScroll and
	 * getVideoEntries compare index against it.
	 */
	int totalResults;

	ListView videoEntryList;

	/**
	 * The list the adapter shows. Background page loads append to it and search() clears it.
	 */
	ArrayList<VideoEntry> videoEntries;

	/**
	 * keyword is the raw text of the last search, and encodedKeyword is its URL-encoded form used
	 * in the feed query.
	 */
	String keyword = "", encodedKeyword;

	LazyLoadVideoEntryAdapter adapter;

	String formatUrl = "&fmt=";

	/**
	 * Receives every UI update from background threads. msg.arg1 picks the action (10, 20, 30, 40
	 * or 50), as handled in onCreate.
	 */
	Handler handler;

	/**
	 * Page size for feed requests. search() resets it to 10, and it shrinks to the remaining rows
	 * when the last page is reached.
	 */
	int numOfEntries = 10;

	int size = 0;

	/**
	 * Video most recently picked by a click or a context menu. Later dialogs, the format lookup
	 * thread and share() all read this field rather than a parameter.
	 */
	VideoEntry entry;

	/**
	 * 1-based start index of the most recently requested page.
	 */
	int index = 1;

	/**
	 * updateThread is non-null only while a page is loading, and it also serves as the token that
	 * marks a load as current. updateDisplayThread is the periodic refresh loop in run().
	 */
	Thread updateThread, updateDisplayThread;

	NewVersionInfo newVersionInfo;

	ProgressDialog progressDialog;

	boolean isStopDownload = false;

	String TAG = "YoutubeDownloaderActivity";

	Object lock = new Object();

	/**
	 * search() interrupts the threads held here when a new keyword starts.
	 */
	Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();

	/**
	 * True only between onResume and onPause. It controls the refresh loop and whether keyword
	 * suggestions drop down.
	 */
	boolean isFg = false;

	/**
	 * Maps a format code, held as a string, to its decoded stream URL. getVideoFormatInfo fills it
	 * and dialog 1 reads it.
	 */
	Map<String, String> fmtUrl = new Hashtable<String, String>();

	/**
	 * Null until onServiceConnected runs. The download, cancel and Back key paths call it
	 * directly.
	 */
	private DownloadVideoService serviceBinder;

	private ServiceConnection mConnection;

	/** Resolves every external entity to empty content. */
	private static final EntityResolver EMPTY_ENTITY_RESOLVER = new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView. It enables the title bar spinner that shows
		// while later pages load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		searchBtn = (ImageButton) this.findViewById(R.id.searchBtn);

		searchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				keyword = keywordInput.getText().toString();

				// A threshold of 100 characters keeps the suggestion list from reopening while the
				// search runs.
				keywordInput.setThreshold(100);
				keywordInput.dismissDropDown();

				if (keyword == null || keyword.length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(YoutubeDownloaderActivity.this);

					builder.setTitle(getResources().getText(R.string.error));
					builder.setMessage(getResources().getText(R.string.inputKeyword));
					builder.setNeutralButton(getResources().getText(R.string.ok), null);
					builder.create().show();

					return;
				}

				// Cancelling this dialog closes the whole activity, not just the search.
				progressDialog = ProgressDialog.show(YoutubeDownloaderActivity.this, null, getResources().getText(R.string.searching), true, true,
						new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								YoutubeDownloaderActivity.this.finish();
							}
						});

				// Saves the keyword to history and requeries the current cursor, so the new term
				// appears in the suggestions at once.
				keywordDbAdapter.insertKeywordEntry(keyword);
				if (keywordCursor != null) {
					keywordCursor.requery();
				}
				keywordAdapter.notifyDataSetChanged();

				// Hides the soft keyboard from whichever view holds focus, so the results list is
				// not covered.
				View view = YoutubeDownloaderActivity.this.getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) YoutubeDownloaderActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

				System.gc();
				search();
			}
		});

		keywordInput = (AutoCompleteTextView) this.findViewById(R.id.keyword);

		keywordDbAdapter = new KeywordDbAdapter(this);
		keywordCursor = keywordDbAdapter.getAllKeywordEntries();
		keywordAdapter = new KeywordCursorAdapter(this, keywordCursor, true);
		keywordInput.setAdapter(keywordAdapter);

		// When the input gains focus in the foreground and keywords are saved, threshold 0 shows
		// the whole history without typing. Otherwise the drop-down is suppressed.
		keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {
				if (isFg && hasFocus && keywordCursor.getCount() > 0) {
					keywordInput.setThreshold(0);
					keywordInput.showDropDown();
				}
				else {
					keywordInput.setThreshold(100);
					keywordInput.dismissDropDown();
				}
			}
		});

		keywordInput.addTextChangedListener(new TextWatcher() {

			// Rebuilds the suggestions from a prefix query on every edit. The previous cursor is
			// closed and the field then points at the new one, so onFocusChange and onDestroy act
			// on the current cursor.
			public void afterTextChanged(Editable editable) {
				String currentKeywordInput = keywordInput.getText().toString();
				Cursor cursor = keywordDbAdapter.getAllPrefixKeywordEntries(currentKeywordInput);

				keywordAdapter = new KeywordCursorAdapter(YoutubeDownloaderActivity.this, cursor, true);
				keywordCursor.close();
				keywordCursor = cursor;
				keywordInput.setAdapter(keywordAdapter);

				if (isFg) {
					// With matches, threshold 1 lets the drop-down appear after one typed
					// character. With no matches it stays hidden.
					if (keywordCursor.getCount() > 0) {
						keywordInput.setThreshold(1);
						keywordInput.showDropDown();
					}
					else {
						keywordInput.setThreshold(100);
						keywordInput.dismissDropDown();
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				keywordInput = (AutoCompleteTextView) YoutubeDownloaderActivity.this.findViewById(R.id.keyword);
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});

		keywordInput.clearFocus();

		videoEntryList = (ListView) this.findViewById(R.id.videoEntryList);
		// The list stays hidden until the first search() makes it visible.
		videoEntryList.setVisibility(View.GONE);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(videoEntryList);

		videoEntries = new ArrayList<VideoEntry>();

		try {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Code 10 sets the title from the keyword and the hit count; for example,
					// keyword cat with 120 hits gives the search label, 「cat」: 120 and the results
					// label. An arg2 of 1 tells the adapter more pages exist, and obj, when
					// present, replaces its entries.
					if (msg.arg1 == 10) {
						if (keyword.length() > 0) {
							YoutubeDownloaderActivity.this.getWindow().setTitle(
									getResources().getText(R.string.search) + "「" + keyword + "」: " + totalResults + " " + getResources().getText(R.string.searchResults));
						}
						else {
							YoutubeDownloaderActivity.this.getWindow().setTitle(getResources().getText(R.string.search));

						}

						if (adapter != null) {
							adapter.setHasMoreData(msg.arg2 == 1);
							if (msg.obj != null) {
								adapter.setEntries((ArrayList<VideoEntry>) msg.obj);
							}
							adapter.notifyDataSetChanged();
						}
					}
					else if (msg.arg1 == 20) {
						// Code 20 comes from the half-second refresh loop and from other updates.
						// It only rewrites the title and redraws the rows, so progress shown in
						// the rows stays current.
						if (keyword.length() > 0) {
							YoutubeDownloaderActivity.this.getWindow().setTitle(
									getResources().getText(R.string.search) + "「" + keyword + "」: " + totalResults + " " + getResources().getText(R.string.searchResults));
						}
						else {
							YoutubeDownloaderActivity.this.getWindow().setTitle(getResources().getText(R.string.search));

						}

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
					else if (msg.arg1 == 30) {
						// Code 30 requests dialog id 0 from onCreateDialog.
						showDialog(0);
					}
					else if (msg.arg1 == 40) {
						// Code 40 shows a dialog that cannot be cancelled, comparing the new and
						// the installed version names. Its update button fetches the package in
						// the background.
						AlertDialog.Builder builder = new AlertDialog.Builder(YoutubeDownloaderActivity.this);

						StringBuffer sb = new StringBuffer();
						sb.append(getResources().getText(R.string.newVersion).toString() + ":" + newVersionInfo.versionName + "\n");

						// If the installed version cannot be read, only that line is left out of
						// the message.
						try {
							sb.append(getResources().getText(R.string.currentVersion).toString() + ":"
									+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n");
						}
						catch (Exception e) {

						}

						sb.append(getResources().getText(R.string.description).toString() + ":" + newVersionInfo.description + "\n\n");
						sb.append(getResources().getText(R.string.checkUnknownSourceSetting).toString());

						builder.setMessage(sb.toString());
						builder.setCancelable(false);
						builder.setNeutralButton(getResources().getText(R.string.update).toString(), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

								Message msg = new Message();
								msg.arg1 = 30;
								handler.sendMessage(msg);

								new Thread(new Runnable() {
									public void run() {
										try {
											// Streams the package into app-private storage in 4 KB
											// chunks, advancing progressDialog by the running byte
											// count. It then hands the file to the package
											// installer through ACTION_VIEW with the package
											// archive MIME type.
											int actual = 0, bytesread = 0;
											URL url = new URL(newVersionInfo.path);
											HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
											httpUrlConnection.getContentLength();

											InputStream is = httpUrlConnection.getInputStream();

											String mediaFileName = "YoutubeDownloader.apk";
											// Removes any earlier copy so the write starts from an
											// empty file.
											YoutubeDownloaderActivity.this.deleteFile(mediaFileName);

											// World-readable mode lets the separate installer
											// process open a file that sits in this app's private
											// directory.
											FileOutputStream fos = YoutubeDownloaderActivity.this.openFileOutput(mediaFileName, Context.MODE_WORLD_READABLE);
											byte[] data = new byte[4 * 1024];
											while (actual != -1) {
												actual = is.read(data, 0, data.length);
												if (actual != -1) {
													fos.write(data, 0, actual);
													bytesread += actual;
													progressDialog.setProgress(bytesread);
												}
											}

											progressDialog.dismiss();
											is.close();
											fos.close();
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(YoutubeDownloaderActivity.this.getFileStreamPath(mediaFileName)),
													"application/vnd.android.package-archive");
											startActivity(intent);

											isVersionChecked = true;
										}
										catch (Exception ex) {
											ex.printStackTrace();
											isVersionChecked = true;
										}
									}
								}).start();
							}
						});

						builder.create().show();

					}
					else if (msg.arg1 == 50) {

						// Code 50 asks the image loader for thumbnails of the page that just
						// arrived, with arg2 as its 1-based start index. Near the end the range is
						// clipped: start 21 with 25 hits gives range 25 - 21 + 1 = 5, and so
						// loadImage(20, 25).
						int range = 10;
						if (msg.arg2 + range > totalResults) {
							range = totalResults - msg.arg2 + 1;
						}

						// For pages after the first, the title bar spinner started in
						// getVideoEntries is turned off here.
						if (msg.arg2 > 1) {
							YoutubeDownloaderActivity.this.setProgressBarIndeterminateVisibility(false);
						}

						adapter.mLoader.loadImage(msg.arg2 - 1, msg.arg2 + range - 1);
					}
				}
			};

			// The adapter holds the same videoEntries list that background loads append to.
			adapter = new LazyLoadVideoEntryAdapter(this, videoEntries);
			videoEntryList.setAdapter(adapter);

			videoEntryList.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Requests the next page only when the last row is visible, no load is running
					// and the next start index is within the hit count. With 10 per page, index 1
					// and 35 hits, reaching the bottom moves index to 11 and loads rows 11 to 20.
					if (totalItemCount >= numOfEntries && firstVisibleItem + visibleItemCount == totalItemCount && updateThread == null
							&& index + numOfEntries <= totalResults) {
						index += numOfEntries;
						getVideoEntries(index, numOfEntries);
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// In both the idle and the touch-scroll states the adapter loads images for
					// the visible rows; flinging does not trigger it.
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						adapter.scrollIdle(view);
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						adapter.scrollIdle(view);
						break;
					}
				}
			});

			videoEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Positions at or beyond the entry count are ignored.
					if (position < videoEntries.size()) {

						entry = videoEntries.get(position);

						// Reopens the shared database if it is still null.
						if (dbAdapter == null) {
							dbAdapter = new DbAdapter(YoutubeDownloaderActivity.this);
							dbAdapter.open();
						}

						// Only an entry in state 3 is looked up in the database. Any other state
						// just shows a hint to long-press for the menu.
						if (entry.state == 3) {
							Cursor cursor = dbAdapter.getVideoEntry(entry.videoId);

							if (cursor.moveToFirst()) {
								String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
								cursor.close();
								String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp4";
								String mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
								String aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";

								// Tries the video file first, then the mp3, then the aac, and
								// plays the first one that exists. If none exist, nothing happens.
								File file = new File(mediaFile);
								File mp3File = new File(mp3MediaFile);
								File aacFile = new File(aacMediaFile);

								if (file.exists()) {
									Intent intent;
									// The is_default_player_enabled preference sends the mp4 to
									// any external player. Otherwise the built-in PlayerActivity
									// gets the path and the video id.
									if (PreferenceManager.getDefaultSharedPreferences(YoutubeDownloaderActivity.this).getBoolean("is_default_player_enabled", false)) {
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), "video/mp4");
									}
									else {
										intent = new Intent(YoutubeDownloaderActivity.this, PlayerActivity.class);
										intent.putExtra("path", mediaFile);
										intent.putExtra("mode", "Normal");
										intent.putExtra("videoId", entry.videoId);
									}
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}
								else if (mp3File.exists()) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}
								else if (aacFile.exists()) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}
							}
							else {
								cursor.close();
							}
						}
						else {
							Toast.makeText(YoutubeDownloaderActivity.this, getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();

						}
					}
				}
			});

			size = videoEntries.size();

			if (dbAdapter == null) {
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}

			// Keeps serviceBinder in step with the binding, so calls go to the live service
			// instance.
			mConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder) service).getService();
				}

				public void onServiceDisconnected(ComponentName name) {
					serviceBinder = null;
				}
			};

			// Because the service is started as well as bound, it stays alive after unbindService
			// in onDestroy, and downloads continue until stopService is called.
			Intent intent = new Intent(this, DownloadVideoService.class);
			startService(intent);

			Intent bindIntent = new Intent(this, DownloadVideoService.class);
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

			// This thread starts before onResume sets isFg, so this first loop may end at once.
			// onResume then starts another one when the field is null.
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();

			// Without mounted external storage, the only button offered closes the activity.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getText(R.string.error));
				builder.setMessage(getResources().getText(R.string.plsInsertMemoryCard));
				builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						YoutubeDownloaderActivity.this.finish();
					}
				});
				builder.create().show();
			}
			else {
				// Creates the download folder on first run. Only mkdir is used, so the external
				// storage root itself must already exist.
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/");
				if (!file.exists()) {
					file.mkdir();
					Toast.makeText(this, getResources().getText(R.string.createNewRootFolder), Toast.LENGTH_LONG).show();
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The ad is loaded even when the setup above threw, since it sits outside the try.
		AdView adView = (AdView) this.findViewById(R.id.ad);
		adView.loadAd(new AdRequest());

	}

	/**
	 * Fetches a version description for this package name on a background thread. If its version
	 * code is higher than the installed one, it posts code 40 for the update dialog. In every
	 * other outcome, including a non-OK response or any exception, it marks the check done and
	 * runs search().
	 */
	private void checkNewVersion() {
		new Thread(new Runnable() {

			public void run() {
				try {
					String path = "http://updates.example/version/" + getPackageName() + ".xml";
					URL url = new URL(path);
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
					InputStream is;

					if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						is = httpUrlConnection.getInputStream();
					}
					else {
						isVersionChecked = true;
						search();
						return;
					}

					SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
					XMLReader reader = parser.getXMLReader();
					// External entities resolve to empty input, so parsing fetches no documents
					// that the XML refers to.
					reader.setEntityResolver(EMPTY_ENTITY_RESOLVER);
					VersionCheckHandler xmlHandler = new VersionCheckHandler();
					reader.setContentHandler(xmlHandler);
					// The response body is decoded as Big5, whatever charset the server declares.
					InputSource source = new InputSource(new InputStreamReader(is, "Big5"));

					reader.parse(source);
					newVersionInfo = xmlHandler.getNewVersionInfo();

					is.close();
					httpUrlConnection.disconnect();

					PackageManager manager = getPackageManager();
					PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
					int versionCode = info.versionCode;

					// Compares integer version codes, not names. Equal codes count as up to date.
					if (YoutubeDownloaderActivity.this.newVersionInfo.versionCode > versionCode) {
						// Closes any open progress dialog before the update dialog is posted.
						if (progressDialog != null)
							progressDialog.dismiss();

						Message msg = new Message();
						msg.arg1 = 40;
						handler.sendMessage(msg);
					}
					else {
						isVersionChecked = true;
						search();
					}
				}
				catch (Exception e) {
					isVersionChecked = true;
					search();
				}
			}
		}).start();
	}

	/**
	 * Resets all paging state and starts loading page 1 for the current keyword. It touches views,
	 * so it belongs on the UI thread.
	 */
	private void search() {
		videoEntryList.setVisibility(View.VISIBLE);
		// Single-argument URLEncoder.encode uses the platform default charset and turns a space
		// into +, so cat video is sent as cat+video.
		encodedKeyword = URLEncoder.encode(keyword);
		videoEntries.clear();
		adapter.resetImage();

		// Posts the now empty list, so the old results disappear before the new page arrives.
		if (adapter != null)
			updateList(videoEntries, false);

		// Paging restarts at index 1 with 10 per page. totalResults stays 0 until the first page
		// is parsed.
		index = 1;
		numOfEntries = 10;
		totalResults = 0;

		// Interrupts the tracked worker threads left over from the previous search.
		for (Enumeration<Thread> elements = threadPool.elements(); elements.hasMoreElements();) {
			Thread t = elements.nextElement();
			t.interrupt();
			threadPool.remove(t);
		}

		// A page of the previous keyword still loading is dropped when it arrives.
		updateThread = null;
		getVideoEntries(index, numOfEntries);
	}

	@Override
	public void onDestroy() {
		// Releases the keyword cursor and its database and unbinds the service. The shared static
		// dbAdapter is left open, and the service keeps running because it was also started.
		super.onDestroy();

		if (keywordCursor != null) {
			keywordCursor.close();
			keywordCursor = null;
		}

		if (keywordDbAdapter != null) {
			keywordDbAdapter.close();
			keywordDbAdapter = null;
		}

		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}

		isFg = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Recreates the shared database handle if it is null.
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isFg = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isFg = true;

		// Restarts the refresh loop if the previous one ended after onPause.
		if (updateDisplayThread == null) {
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}

		isFg = true;

		registerIntentReceivers();
	}

	private void registerIntentReceivers() {
		new IntentFilter("tw.com.garrazo.youtube_downloader.UPDATE");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Body of the refresh loop. While the activity is in the foreground it posts code 20 every 500
	 * ms, so row progress and the title are redrawn. It ends within about half a second of onPause
	 * and clears updateDisplayThread, so onResume can start a new loop.
	 */
	public void run() {
		while (isFg) {
			try {
				Thread.sleep(500);
				Message msg = new Message();
				msg.arg1 = 20;
				handler.sendMessage(msg);
			}
			catch (Exception e) {

			}
		}
		updateDisplayThread = null;
	}

	/**
	 * Builds the long-press menu for a video row from its state, the network type, and whether a
	 * database row and files exist. It also sets entry, which onContextItemSelected then sets
	 * again from the same position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info.position < videoEntries.size()) {

			entry = videoEntries.get(info.position);

			menu.setHeaderTitle(entry.title);
			menu.setHeaderIcon(adapter.getDrawable(info.position));
			Cursor cursor = dbAdapter.getVideoEntry(entry.videoId);
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ntInfo = connManager.getActiveNetworkInfo();

			// Item id Menu.NONE (0) opens the high-quality online view for any entry that is not
			// in state 3.
			if (entry.state != 3) {
				menu.add(0, Menu.NONE, 0, getResources().getText(R.string.onlineHQView));

			}

			// The plain streaming option appears only on a mobile data connection, and only when a
			// streaming URL exists.
			if (ntInfo != null && ntInfo.getType() == ConnectivityManager.TYPE_MOBILE && entry.streamingUrl != null && entry.state != 3) {
				menu.add(0, 1, 0, getResources().getText(R.string.onlineView));
			}

			// With a stored row, a play option appears for each file that still exists: the stored
			// extension, .mp3 and .aac. Delete is offered in every case on this branch.
			if (cursor.moveToFirst()) {
				String extension = cursor.getString(cursor.getColumnIndex("extension"));
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + extension;
				File file = new File(path);
				if (file.exists()) {
					menu.add(0, 4, 0, getResources().getText(R.string.playLocal));
				}

				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
				file = new File(path);
				if (file.exists()) {
					menu.add(0, 9, 0, getResources().getText(R.string.playMp3));
				}

				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
				file = new File(path);
				if (file.exists()) {
					menu.add(0, 11, 0, getResources().getText(R.string.playAac));
				}

				menu.add(0, 5, 0, getResources().getText(R.string.delete));
			}
			else if (entry.state > 0 && entry.state != 3) {
				// With no stored row but a non-zero state other than 3, the only download action
				// offered is cancel.
				menu.add(0, 6, 0, getResources().getText(R.string.cancelDownload));
			}
			else if (adapter.getDrawable(info.position) != null) {
				// Download choices appear only once the row's thumbnail drawable has loaded,
				// because each download path converts it to a bitmap. The entry's state and byte
				// count are also reset to 0.
				menu.add(0, 2, 0, getResources().getText(R.string.downloadAsVideo));
				menu.add(0, 8, 0, getResources().getText(R.string.downloadAsMp3));
				menu.add(0, 10, 0, getResources().getText(R.string.downloadAsAac));

				entry.downloadedBytes = 0;
				entry.state = 0;
			}

			cursor.close();

			// Share and details are added for every row within range.
			menu.add(0, 12, 0, getResources().getText(R.string.share));
			menu.add(0, 7, 0, getResources().getText(R.string.details));
		}
	}

	/**
	 * Runs the action for the chosen context item id. entry is read again from the clicked
	 * position, so later threads, dialogs and share() see this video.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		entry = videoEntries.get(info.position);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		switch (id) {
		// Id 0 plays the entry's content URL in PlayerActivity in HQ mode.
		case Menu.NONE:
			Intent intent = new Intent(YoutubeDownloaderActivity.this, PlayerActivity.class);
			intent.putExtra("mode", "HQ");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.contentUrl);

			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			break;

		case 1:
			intent = new Intent(YoutubeDownloaderActivity.this, PlayerActivity.class);
			intent.putExtra("mode", "Normal");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.streamingUrl);

			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			break;

		// Download as video. When is_check_format is on, a worker thread with its own Looper
		// fetches the formats and shows dialog 1 from there. Otherwise the service starts at once
		// with fixed type and format arguments.
		case 2:
			entry.thumbnail = drawableToBitmap(adapter.getDrawable(info.position));

			settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (settings.getBoolean("is_check_format", false)) {
				progressDialog = ProgressDialog.show(this, null, getResources().getText(R.string.searching), true, true,
						new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								YoutubeDownloaderActivity.this.finish();
							}
						});

				new Thread(new Runnable() {

					public void run() {
						// getVideoFormatInfo calls showDialog on this thread, so the thread needs
						// a Looper. Looper.loop() then blocks until the dialog's dismiss handler
						// or the failure path quits it.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						getVideoFormatInfo(entry.contentUrl);
						Looper.loop();
						Looper.myLooper().quit();
					}
				}).start();
			}
			else {
				serviceBinder.startNewDownloadThread(this.entry, 1, 18, null);
			}
			break;

		case 3:
			new Thread(new Runnable() {
				public void run() {
					entry.videoExtensionName = ".3gp";
				}
			}).start();

			break;

		// Plays the stored file under its saved name and extension, using the same player
		// preference as a row click.
		case 4:
			if (dbAdapter == null) {
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			Cursor cursor = dbAdapter.getVideoEntry(entry.videoId);

			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));

				String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName
						+ cursor.getString(cursor.getColumnIndex("extension"));

				settings = PreferenceManager.getDefaultSharedPreferences(this);
				if (settings.getBoolean("is_default_player_enabled", false)) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "video/mp4");
				}
				else {
					intent = new Intent(YoutubeDownloaderActivity.this, PlayerActivity.class);
					intent.putExtra("path", mediaFile);
					intent.putExtra("videoId", entry.videoId);
					intent.putExtra("mode", "Normal");
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}

			cursor.close();

			break;

		// Delete removes the video, mp3, aac and jpg files for the stored name, the database rows,
		// and the matching media store entry. It then resets the entry's state, byte count and
		// length to 0 and posts a redraw.
		case 5:

			if (dbAdapter == null) {
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			cursor = dbAdapter.getVideoEntry(entry.videoId);

			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));

				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + cursor.getString(cursor.getColumnIndex("extension")));
				if (file.exists()) {
					file.delete();
				}

				file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3");
				if (file.exists()) {
					file.delete();
				}

				file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac");
				if (file.exists()) {
					file.delete();
				}

				file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".jpg");
				if (file.exists()) {
					file.delete();
				}
				dbAdapter.removeVideoEntry(entry.videoId);
				dbAdapter.removePlayDetailListEntriesByVideoId(entry.videoId);

				// Media store rows are matched on a tags column that holds the video id.
				getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "tags = ?", new String[] { entry.videoId });
				entry.state = 0;
				entry.downloadedBytes = 0;
				entry.mediaLen = 0;

				Message msg = new Message();
				msg.arg1 = 20;
				handler.sendMessage(msg);

				Toast.makeText(this, getResources().getText(R.string.videoHasBeenDeleted), Toast.LENGTH_SHORT).show();
			}

			cursor.close();

			break;

		// Cancel asks the service to drop this entry's download thread and sets the entry's
		// progress fields to 0.
		case 6:
			serviceBinder.removeDownloadThread(entry);

			entry.state = 0;
			entry.downloadedBytes = 0;
			entry.mediaLen = 0;

			Toast.makeText(this, getResources().getText(R.string.downloadHasBeenCancelled), Toast.LENGTH_SHORT).show();
			break;

		case 7:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(entry.title);
			builder.setIcon(adapter.getDrawable(info.position));
			builder.setMessage(entry.description);

			builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});

			builder.create().show();
			break;

		// Download as mp3, and as aac under id 10, goes straight to the service with its own fixed
		// arguments and no URL.
		case 8:
			entry.thumbnail = drawableToBitmap(adapter.getDrawable(info.position));
			serviceBinder.startNewDownloadThread(entry, 2, 5, null);
			break;

		// Ids 9 and 11 open the stored .mp3 or .aac file in an external player.
		case 9:
			if (dbAdapter == null) {
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			cursor = dbAdapter.getVideoEntry(entry.videoId);

			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));

				String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";

				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/mp3");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}

			cursor.close();
			break;

		case 10:
			entry.thumbnail = drawableToBitmap(adapter.getDrawable(info.position));
			serviceBinder.startNewDownloadThread(entry, 3, 34, null);
			break;

		case 11:
			if (dbAdapter == null) {
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			cursor = dbAdapter.getVideoEntry(entry.videoId);

			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));

				String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";

				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/aac");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}

			cursor.close();
			break;

		case 12:
			// Shares the entry set above.
			share();
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Draws a drawable at its intrinsic size into a new bitmap. It uses RGB_565 only for opaque
	 * drawables and ARGB_8888 otherwise. The drawable must be non-null with positive intrinsic
	 * width and height, or createBitmap fails, and its bounds are changed as a side effect.
	 */
	Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Dialog 1 lists the formats held in fmtUrl. Id 0 and any other id return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		case 1: {
			// keys is taken once, so a clicked index maps to the same key whose label was shown.
			// Hashtable order decides the order of the list, and each label comes from
			// Utility.fmt2String of the numeric key.
			final int size = fmtUrl.size();
			final Object[] keys = fmtUrl.keySet().toArray();

			CharSequence[] items = new CharSequence[size];

			for (int i = 0; i < size; i++) {
				String key = (String) keys[i];
				items[i] = Utility.fmt2String(Integer.parseInt(key));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.downloadableFormats));
			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					String format = (String) keys[item];
					String url = YoutubeDownloaderActivity.this.fmtUrl.get(format);

					// Starts a download of entry with the chosen format and its URL.
					serviceBinder.startNewDownloadThread(YoutubeDownloaderActivity.this.entry, 1, Integer.parseInt(format), url);
					dialog.dismiss();
				}
			});

			alert = builder.create();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					// removeDialog drops the cached dialog, so the next showDialog(1) rebuilds it
					// from the current fmtUrl.
					removeDialog(1);
					// Ends the loop of the format lookup's thread, which this dialog ran on.
					Looper.myLooper().quit();
				}
			});
			break;
		}
		case 0:
			break;
		}
		return alert;
	}

	/**
	 * Downloads the page at contentUrl and pulls out the comma-separated stream map that follows
	 * the DownloadThread.args marker. It keeps the entries whose itag is exactly 18, 22 or 37 and
	 * then shows dialog 1. It runs on the worker thread from case 2, and on any failure it shows a
	 * toast on the UI thread and quits this thread's Looper.
	 */
	private void getVideoFormatInfo(String contentUrl) {
		// Cleared first, so formats from an earlier entry do not show up in the dialog.
		fmtUrl.clear();

		try {
			URL url = new URL(contentUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setRequestProperty("User-Agent", DownloadThread.USERAGENT);

			InputStream is = httpUrlConnection.getInputStream();

			int actual = 0, pageLen = 0, bytesread = 0;

			// Reads at most MAX_PAGE_SIZE bytes. A longer page is cut off, so the marker and its
			// map must fall within that prefix.
			pageLen = DownloadThread.MAX_PAGE_SIZE;
			byte[] data = new byte[pageLen];

			// Loops because read may return fewer bytes than asked for. It stops at the end of the
			// stream or when the buffer is full.
			while ((bytesread < pageLen) && (actual != -1)) {
				int len = pageLen - bytesread;
				try {
					actual = is.read(data, bytesread, len);
				}
				catch (IOException e) {
					e.printStackTrace();

					throw e;
				}
				if (actual != -1) {
					bytesread += actual;
				}
			}

			is.close();
			httpUrlConnection.disconnect();
			String xml = new String(data, 0, bytesread, "UTF-8");
			// The map runs from just after the marker up to the next double quote.
			int index = xml.indexOf(DownloadThread.args);

			String fmtUrlMap = xml.substring(index + DownloadThread.args.length());

			index = fmtUrlMap.indexOf("\"");
			fmtUrlMap = fmtUrlMap.substring(0, index);

			String[] params = fmtUrlMap.split(",");
			// For each item, name is all the text after the first itag=, and url2 is the item with
			// url= removed. For example, url=http%3A%2F%2Fhost%2Fv&itag=22 gives name 22, which is
			// kept. An item without itag= throws, which sends the whole lookup to the failure
			// path.
			for (String param : params) {
				String name = param.split("itag=")[1];
				String url2 = param.replace("url=", "");

				if (name.equals("18") || name.equals("22") || name.equals("37")) {
					url2 = url2.replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%22", "\"");
					url2 = url2.replace("%3B", ";").replace("%2B", "+").replace("%2C", ",").replace("\\u0026", ",").replace("%252C", ",");

					// Everything from ,quality= onward is cut off the URL.
					index = url2.indexOf(",quality=");

					if (index != -1) {
						url2 = url2.substring(0, index);
					}
					fmtUrl.put(name, url2);
				}
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			showDialog(1);

		}
		catch (Exception e) {
			// The dismissal and the failure toast are sent to the UI thread. Quitting this Looper
			// lets the waiting Looper.loop() in the caller return, so the worker thread ends.
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(YoutubeDownloaderActivity.this, getResources().getText(R.string.canNotDownloadVideo), Toast.LENGTH_SHORT).show();
				}
			});
			Looper.myLooper().quit();
		}
	}

	/**
	 * Starts one background load of a feed page unless one is already running. The new thread is
	 * stored in updateThread, which serves both as the running-load guard and as the token that
	 * marks its results as current.
	 */
	private void getVideoEntries(final int startIndex, final int count) {
		if (updateThread == null) {
			if (startIndex > 1) {
				this.setProgressBarIndeterminateVisibility(true);
			}

			updateThread = new Thread(new Runnable() {

				public void run() {
					// The search_time preference, with all_time as default, is passed as the
					// feed's time filter.
					String time = PreferenceManager.getDefaultSharedPreferences(YoutubeDownloaderActivity.this).getString("search_time",
							"all_time");
					// max-results reads the numOfEntries field when the thread runs, not the count
					// argument.
					String path = "http://gdata.youtube.com/feeds/mobile/videos?q=" + encodedKeyword + "&time=" + time + "&start-index=" + startIndex + "&max-results="
							+ numOfEntries + "&v=2";
					try {
						URL url = new URL(path);
						HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
						InputStream is = httpUrlConnection.getInputStream();

						SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
						XMLReader reader = parser.getXMLReader();
						reader.setEntityResolver(EMPTY_ENTITY_RESOLVER);
						VideoFeedHandler xmlHandler = new VideoFeedHandler();
						reader.setContentHandler(xmlHandler);

						reader.parse(new InputSource(is));

						is.close();
						httpUrlConnection.disconnect();

						// search() clears updateThread and may start a new load, so a thread that
						// no longer matches it belongs to an old keyword. For example, search cat,
						// then dog before cat's page returns: cat's thread finds the dog thread
						// stored and only reposts the current list.
						if (updateThread != Thread.currentThread()) {
							Message msg = new Message();
							msg.arg1 = 10;
							handler.sendMessage(msg);
							updateList(videoEntries, false);
						}
						else {
							// Stores the feed's hit count and appends this page's entries.
							totalResults = xmlHandler.totalResults;
							videoEntries.addAll(xmlHandler.getVideoEntries());

							// On the final page numOfEntries shrinks to the rows left. Index 31
							// with 35 hits gives 35 - 31 + 1 = 5 and no more pages, which also
							// keeps onScroll from asking again, since 31 + 5 > 35.
							boolean isMore = true;
							if (index + numOfEntries > totalResults) {
								numOfEntries = totalResults - index + 1;
								isMore = false;
							}
							updateList(videoEntries, isMore);
							progressDialog.dismiss();
							// Cleared before code 50 is posted, so scrolling may request the next
							// page as soon as this one is shown.
							updateThread = null;

							Message msg = new Message();
							msg.arg1 = 50;
							msg.arg2 = startIndex;
							handler.sendMessage(msg);
						}
					}
					catch (Exception e) {
						// On any failure the title is refreshed, the guard is cleared so a later
						// scroll can retry, and the progress dialog is closed.
						Message msg = new Message();
						msg.arg1 = 10;
						handler.sendMessage(msg);
						updateThread = null;
						progressDialog.dismiss();
					}
				}
			});

			updateThread.start();

			if (startIndex > 1) {
				this.setProgressBarIndeterminateVisibility(true);
			}
		}
	}

	/**
	 * Posts code 10 with the list and a has-more flag, so the adapter is updated on the UI thread.
	 * The list object itself is passed, not a copy.
	 */
	private void updateList(ArrayList<VideoEntry> entries, boolean isMore) {
		Message msg = new Message();
		msg.arg1 = 10;
		msg.arg2 = isMore ? 1 : 0;
		msg.obj = entries;
		handler.sendMessage(msg);
	}

	/**
	 * Adds ids 0 today, 1 downloaded, 2 downloading, 6 channel, 4 play list and 3 settings, in
	 * that display order.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getResources().getText(R.string.today)).setIcon(R.drawable.today);
		menu.add(0, 1, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 2, 0, getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 6, 0, getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0, 4, 0, getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
		menu.add(0, 3, 0, getResources().getText(R.string.setting)).setIcon(R.drawable.setting);

		return true;
	}

	/**
	 * Today, play list and channel replace this screen by finishing it after starting the target
	 * activity. Downloaded, downloading and settings open on top of it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent;
		AlertDialog.Builder builder = new AlertDialog.Builder(YoutubeDownloaderActivity.this);
		switch (id) {
		case 0:

			intent = new Intent(this, HotVideoListActivity.class);
			startActivity(intent);
			this.finish();

			break;
		case 1:
			intent = new Intent(this, DownloadedVideoListActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent = new Intent(this, DownloadingVideoListActivity.class);
			startActivity(intent);
			break;
		case 3:

			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(this, PlayListActivity.class);
			startActivity(intent);
			this.finish();
			break;

		case 5:
			View view = LayoutInflater.from(this).inflate(R.layout.about_garrazo, null);

			builder.setTitle(getResources().getText(R.string.aboutGarrazo));
			builder.setView(view);
			builder.setInverseBackgroundForced(true);
			builder.create().show();
			break;

		case 6:
			intent = new Intent(this, ChannelVideoListActivity.class);
			startActivity(intent);
			this.finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Intercepts Back to confirm the exit. With downloads running, yes closes only this screen and
	 * leaves the service downloading, while no first stops every download and the service. With no
	 * downloads, yes stops the service and closes. Back is reported as handled, and every other
	 * key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			List<DownloadThread> threads = serviceBinder.getAllDownloadTreads();
			if (threads.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(null);
				builder.setMessage(getResources().getText(R.string.exitAndCancelDownload));
				builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isStopDownload = false;
						YoutubeDownloaderActivity.this.finish();
					}
				});
				builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isStopDownload = true;

						serviceBinder.stopAllDownloadThreads();
						stopService(new Intent(YoutubeDownloaderActivity.this, DownloadVideoService.class));
						YoutubeDownloaderActivity.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getText(R.string.confirmation));
				builder.setMessage(getResources().getText(R.string.exit));
				builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						stopService(new Intent(YoutubeDownloaderActivity.this, DownloadVideoService.class));
						YoutubeDownloaderActivity.this.finish();
					}
				});
				builder.setNegativeButton(getResources().getText(R.string.no), null);
				builder.create().show();
			}
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Turns a broadcast into a code 20 redraw on the UI thread.
	 */
	private class UpdateIntentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.arg1 = 20;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Shows saved keywords from a cursor with a keyword column as one-line drop-down rows. The
	 * autoRequery argument is ignored, and true is passed in every case.
	 */
	class KeywordCursorAdapter extends CursorAdapter {
		Context context;

		public KeywordCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, true);

			this.context = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView keywordView = (TextView) view.findViewById(android.R.id.text1);
			String keyword = cursor.getString(cursor.getColumnIndex("keyword"));

			keywordView.setText(keyword);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);

		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex("keyword"));
		}
	}

	private final BroadcastReceiver receiver = new UpdateIntentReceiver();

	/**
	 * Loads saved credentials into the Facebook session. A valid session posts at once; otherwise
	 * the login dialog runs and posts on success.
	 */
	public void share() {
		Utility.restoreCredentials(this, facebook);
		if (!facebook.isSessionValid()) {
			loginAndPostToWall();
		}
		else {
			postToWall();
		}
	}

	public void loginAndPostToWall() {
		// FORCE_DIALOG_AUTH makes the SDK log in through its own dialog.
		facebook.authorize(this, Utility.PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
	}

	/**
	 * Posts entry's content URL to the user's feed with an extra action link, without waiting. The
	 * result arrives in WallPostRequestListener.
	 */
	public void postToWall() {
		Bundle parameters = new Bundle();
		parameters.putString("actions",
				"{\"name\": \"" + getResources().getString(R.string.get) + "\",\"link\": \"http://slideme.org/application/garrazo-youtube-downloader\"}");

		parameters.putString("link", entry.contentUrl);

		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request("me/feed", parameters, "POST", new WallPostRequestListener(), null);
	}

	/**
	 * On success it saves the credentials and posts. Any error or a cancel shows a failure toast
	 * and closes this activity.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Utility.saveCredentials(YoutubeDownloaderActivity.this, facebook);
			postToWall();
		}

		public void onFacebookError(FacebookError error) {
			showToast(getResources().getText(R.string.failed).toString());
			YoutubeDownloaderActivity.this.finish();
		}

		public void onError(DialogError error) {
			showToast(getResources().getText(R.string.failed).toString());
			YoutubeDownloaderActivity.this.finish();
		}

		public void onCancel() {
			showToast(getResources().getText(R.string.failed).toString());
			YoutubeDownloaderActivity.this.finish();
		}
	}

	/**
	 * A response starting with a double quote counts as a failure. Otherwise Util.parseJson throws
	 * FacebookError when the JSON carries an error, so the success toast appears only for a
	 * response that parsed without one.
	 */
	class WallPostRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(String response, Object state) {
			if (response.startsWith("\"")) {
				showToast(getResources().getText(R.string.failed).toString());
				return;
			}

			try {
				Util.parseJson(response);
				showToast(getResources().getText(R.string.successful).toString());
			}
			catch (JSONException e) {
				e.printStackTrace();
				showToast(getResources().getText(R.string.failed).toString());
			}
			catch (FacebookError e) {
				e.printStackTrace();
				showToast(getResources().getText(R.string.failed).toString());
			}
		}

		public void onFacebookError(FacebookError e, Object state) {

			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onIOException(IOException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Request callbacks may arrive off the UI thread, so toasts are posted through runOnUiThread.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
