/*
 * Shows today's most popular YouTube videos in two tabs, one for a chosen country and one for all
 * countries, and lets the user play, download, delete or share each entry. Worker threads fetch
 * feed pages, parse them with SAX and append them to the tab's list; the list is then redrawn
 * through the UI-thread handler by arg1 codes. A single updateThread field allows only one page
 * request at a time across both tabs, and scrolling to the end requests the next page until
 * totalResults is reached. Downloads go to the bound DownloadVideoService, and saved files are
 * found through database rows. A one-time version check may first offer a newer signed package.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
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
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements Runnable so that the activity itself is the body of updateDisplayThread, the periodic
 * refresh loop in run().
 */
public class HotVideoListActivity extends TabActivity implements Runnable {
	/**
	 * Entries of the country tab, shared with localAdapter; each feed page is appended here and
	 * the same list is handed back to the adapter.
	 */
	ArrayList<VideoEntry> localHotVideoEntries;
	ListView localHotVideoEntryList;
	ArrayList<VideoEntry> allHotVideoEntries;
	ListView allHotVideoEntryList;
	/**
	 * Adapter of the tab that the last getVideoEntries call targeted; that call's worker thread
	 * uses it after the request returns.
	 */
	VideoEntryAdapter adapter;
	VideoEntryAdapter localAdapter;
	VideoEntryAdapter allAdapter;
	ProgressDialog progressDialog;
	String pageUrl = "http://youtube.com/get_video?video_id=";
	String formatUrl = "&fmt=";
	String currentLocale;
	LinearLayout ad;
	NewVersionInfo newVersionInfo;
	/**
	 * Page size sent as max-results. getHotVideoNext resets it to 10, the last page shrinks it to
	 * the number of entries left, and an empty parse sets it to 0.
	 */
	int numOfEntries = 10;
	/**
	 * 1-based feed start index of the last page requested for each tab; scrolling adds
	 * numOfEntries, and getHotVideoNext resets the current tab's index to 1.
	 */
	int localIndex = 1, allIndex = 1;
	boolean isStopDownload = false;
	Object lock = new Object();
	Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();
	String currentPath = "";
	/**
	 * Total reported by the last parsed feed, one field for both tabs. It is 0 until a first page
	 * arrives, which holds back scroll paging.
	 */
	int totalResults;
	/**
	 * updateThread is non-null while a feed request runs and acts as a gate: getVideoEntries does
	 * nothing while it is set, so both tabs share one request at a time.
	 */
	Thread updateThread, updateDisplayThread;
	int mode; // mode == 0: local, mode == 1: all
	String path;
	/**
	 * True between onResume and onPause; run() keeps refreshing only while it holds.
	 */
	boolean isFg = false;
	Cursor cursor;
	/**
	 * Maps a format code to its download URL; getVideoFormatInfo fills it and dialog 1 reads it.
	 */
	Map<String, String> fmtUrl = new Hashtable<String, String>();
	/**
	 * Entry of the last context-menu choice; the format dialog and postToWall read it after
	 * onContextItemSelected has returned.
	 */
	VideoEntry entry;
	/**
	 * Created on the UI thread in onCreate, so messages sent from worker threads run their list
	 * updates on the UI thread.
	 */
	Handler handler;

	static final boolean DEBUG = false;
	private ServiceConnection mConnection;
	private DownloadVideoService serviceBinder;
	private final BroadcastReceiver receiver = new UpdateIntentReceiver();
	private Facebook facebook;

	/**
	 * Countries that initLocale accepts as the device's own; a device country outside this list
	 * falls back to US.
	 */
	String[] locales = { "AU", "BR", "CA", "CZ", "FR", "DE", "GB", "NL", "HK", "IN", "IE", "IL", "IT", "JP", "MX",
			"NZ", "PL", "RU", "KR", "ES", "SE", "TW", "US" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hot_list);
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		TabHost mTabHost = getTabHost();

		// Above API level 5 the tabs get a custom indicator view through setupTab; older levels
		// get a text label and an icon.
		if (Integer.parseInt(Build.VERSION.SDK) > 5) {
			setupTab(mTabHost, findViewById(R.id.localHotVideoEntryListPane), "local", getResources().getText(
					R.string.local).toString());
			setupTab(mTabHost, findViewById(R.id.allHotVideoEntryListPane), "all", getResources().getText(R.string.all)
					.toString());
		} else {
			mTabHost.addTab(mTabHost
					.newTabSpec("local")
					.setIndicator(getResources().getText(R.string.local),
							getResources().getDrawable(R.drawable.local_hot_old)).setContent(
							R.id.localHotVideoEntryListPane));
			mTabHost.addTab(mTabHost
					.newTabSpec("all")
					.setIndicator(getResources().getText(R.string.all),
							getResources().getDrawable(R.drawable.all_hot_old)).setContent(
							R.id.allHotVideoEntryListPane));
		}
		// The change listener is attached only after these two calls, so they do not fire it, and
		// the lists it reads are created further down. The pair leaves the first tab selected.
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);

		// Switching to a tab whose list is still empty loads that tab's first page; a tab that
		// already has entries keeps them and its paging position.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("local")) {
					mode = 0;

					if (localHotVideoEntries.size() == 0) {

						// Clears the more-data flag and redraws before getHotVideo, which shows
						// the progress dialog and resets this tab's index.
						if (localAdapter != null) {
							localAdapter.setHasMoreData(false);
							updateList();
						}
						getHotVideo();
					}

				} else if (tabId.equals("all")) {
					mode = 1;

					if (allHotVideoEntries.size() == 0) {
						if (allAdapter != null) {
							allAdapter.setHasMoreData(false);
							updateList();
						}

						getHotVideo();
					}
				}
			}
		});

		localHotVideoEntryList = (ListView) findViewById(R.id.localHotVideoEntryList);
		registerForContextMenu(localHotVideoEntryList);
		localHotVideoEntries = new ArrayList<VideoEntry>();
		allHotVideoEntryList = (ListView) findViewById(R.id.allHotVideoEntryList);
		registerForContextMenu(allHotVideoEntryList);
		allHotVideoEntries = new ArrayList<VideoEntry>();

		try {
			// arg1 carries the command: 10 replaces the current tab adapter's entries with the
			// list in obj, 20 only redraws, and 40 shows the new-version dialog built from
			// newVersionInfo. The tab is chosen by mode when the message is handled, not when it
			// was sent.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.arg1 == 10) {

						if (mode == 0 && localAdapter != null) {
							localAdapter.entries = (ArrayList<VideoEntry>) msg.obj;
							localAdapter.notifyDataSetChanged();
						} else if (mode == 1 && allAdapter != null) {
							allAdapter.entries = (ArrayList<VideoEntry>) msg.obj;
							allAdapter.notifyDataSetChanged();
						}
					} else if (msg.arg1 == 20) {
						if (mode == 0 && localAdapter != null) {
							localAdapter.notifyDataSetChanged();
						} else if (mode == 1 && allAdapter != null) {
							allAdapter.notifyDataSetChanged();
						}
					} else if (msg.arg1 == 40) { // version update msg
						AlertDialog.Builder builder = new AlertDialog.Builder(HotVideoListActivity.this);
						builder.setTitle(getResources().getText(R.string.versionUpdate));
						StringBuffer sb = new StringBuffer();
						sb.append(getResources().getText(R.string.newVersion).toString() + ":"
								+ newVersionInfo.versionName + "\n");
						// If the installed version cannot be read, only that line is left out of
						// the message.
						try {
							sb.append(getResources().getText(R.string.currentVersion).toString() + ":"
									+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n");
						} catch (Exception ex) {
						}
						sb.append(getResources().getText(R.string.description).toString() + ":"
								+ newVersionInfo.description + "\n\n");
						sb.append(getResources().getText(R.string.checkUnknownSourceSetting).toString());
						builder.setMessage(sb.toString());
						// Not cancelable, so the dialog closes only through its single Update
						// button.
						builder.setCancelable(false);
						builder.setNeutralButton(getResources().getText(R.string.update).toString(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Message msg = new Message();
										msg.arg1 = 30;
										handler.sendMessage(msg);

										// Runs off the UI thread because it downloads the whole
										// package over the network.
										new Thread(new Runnable() {
											public void run() {
												String mediaFileName = "YoutubeDownloader.apk";
												try {
													URL url = new URL(newVersionInfo.path);
													HttpURLConnection httpUrlConnection = (HttpURLConnection) url
															.openConnection();
													int len = httpUrlConnection.getContentLength();
													InputStream is = httpUrlConnection.getInputStream();

													int actual = 0, bytesread = 0;
													// Removes any earlier copy first; openFileOutput
													// then creates the file in the app's private files
													// directory.
													deleteFile(mediaFileName);
													FileOutputStream fos = openFileOutput(mediaFileName,
															MODE_WORLD_READABLE);
													byte[] buffer = new byte[4096];

													// Copies in 4096-byte chunks until read returns -1,
													// and adds each chunk to the running total shown in
													// progressDialog.
													while ((actual != -1)) {
														actual = is.read(buffer, 0, buffer.length);

														if (actual != -1) {
															fos.write(buffer, 0, actual);
															bytesread += actual;
															progressDialog.setProgress(bytesread);
														}
													}

													progressDialog.dismiss();
													is.close();
													fos.close();

													// The package reaches the installer only when its
													// signers match those of the installed app;
													// otherwise it is deleted. Every exit path sets
													// isVersionChecked, so the check is not offered
													// again in this process.
													if (!isSignedAsInstalledPackage(getFileStreamPath(mediaFileName))) {
														deleteFile(mediaFileName);
														YoutubeDownloaderActivity.isVersionChecked = true;
														return;
													}

													// ACTION_VIEW with the package-archive MIME type
													// hands the file to the system installer.
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													intent.setDataAndType(Uri.fromFile(getFileStreamPath(mediaFileName)),
															"application/vnd.android.package-archive");
													startActivity(intent);
													YoutubeDownloaderActivity.isVersionChecked = true;
												} catch (Exception ex) {
													ex.printStackTrace();
													YoutubeDownloaderActivity.isVersionChecked = true;
												}
											}
										}).start();
									}
								});
						builder.create().show();
					}
				}
			};

			localAdapter = new VideoEntryAdapter(this, localHotVideoEntries);
			localHotVideoEntryList.setAdapter(localAdapter);
			localHotVideoEntryList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Loads the next page when the last row is visible, the list holds at least
					// one page, no request is running and the next start stays within
					// totalResults. Example with pages of 10 and totalResults 35: starts 1, 11, 21
					// and 31 are fetched; after 21 the check 21 + 10 <= 35 passes, and after 31
					// the check 31 + 10 <= 35 fails.
					if (totalItemCount >= numOfEntries && firstVisibleItem + visibleItemCount == totalItemCount
							&& updateThread == null && localIndex + numOfEntries <= totalResults) {
						// The index advances before the call because getVideoEntries reads
						// localIndex for its last-page check.
						localIndex += numOfEntries;
						getVideoEntries(localIndex, numOfEntries);
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
			localHotVideoEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					// Positions at or past the entry count are ignored.
					if (position < localHotVideoEntries.size()) {
						VideoEntry entry = localHotVideoEntries.get(position);

						// Entries in state 3 play from disk. The database row gives the base file
						// name, and the code tries .mp4, then .mp3, then .aac and uses the first
						// one that exists. Any other state only shows a hint to long-press for the
						// context menu.
						if (entry.state == 3) {
							Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
							if (cursor.moveToFirst()) {
								String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
								// Closed as soon as the name is read; the no-row branch closes it
								// too, so every path releases it.
								cursor.close();
								String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/MicroMacro-Youtube/" + fileName + ".mp4";
								String mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/MicroMacro-Youtube/" + fileName + ".mp3";
								String aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/MicroMacro-Youtube/" + fileName + ".aac";
								File file = new File(mediaFile);
								File mp3File = new File(mp3MediaFile);
								File aacFile = new File(aacMediaFile);
								Intent intent = null;
								if (file.exists()) {

									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(HotVideoListActivity.this);
									boolean isDefaultPlayerEnabled = settings.getBoolean("is_default_player_enabled",
											false);
									// With is_default_player_enabled on, the mp4 goes to any app
									// that handles video/mp4; otherwise it goes to PlayerActivity
									// in Normal mode.
									if (isDefaultPlayerEnabled) {
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), "video/mp4");
									} else {
										intent = new Intent(HotVideoListActivity.this, PlayerActivity.class);
										intent.putExtra("path", mediaFile);
										intent.putExtra("mode", "Normal");
										intent.putExtra("videoId", entry.videoId);
									}
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

									startActivity(intent);
								} else if (mp3File.exists()) {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");

									startActivity(intent);
								} else if (aacFile.exists()) {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}
							} else {
								cursor.close();
							}
						} else {
							Toast.makeText(HotVideoListActivity.this,
									getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// Same wiring as the country tab, except that paging advances allIndex.
			allAdapter = new VideoEntryAdapter(this, allHotVideoEntries);
			allHotVideoEntryList.setAdapter(allAdapter);
			allHotVideoEntryList.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (totalItemCount >= numOfEntries && firstVisibleItem + visibleItemCount == totalItemCount
							&& updateThread == null && allIndex + numOfEntries <= totalResults) {
						allIndex += numOfEntries;
						getVideoEntries(allIndex, numOfEntries);
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
			// Same play-from-disk logic as the country tab's click handler; the two are separate
			// copies.
			allHotVideoEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					if (position < allHotVideoEntries.size()) {
						VideoEntry entry = allHotVideoEntries.get(position);

						if (entry.state == 3) {
							Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
							if (cursor.moveToFirst()) {
								String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
								cursor.close();
								String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/MicroMacro-Youtube/" + fileName + ".mp4";
								String mp3MediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/MicroMacro-Youtube/" + fileName + ".mp3";
								String aacMediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/MicroMacro-Youtube/" + fileName + ".aac";
								File file = new File(mediaFile);
								File mp3File = new File(mp3MediaFile);
								File aacFile = new File(aacMediaFile);
								Intent intent = null;
								if (file.exists()) {

									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(HotVideoListActivity.this);
									boolean isDefaultPlayerEnabled = settings.getBoolean("is_default_player_enabled",
											false);
									if (isDefaultPlayerEnabled) {
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), "video/mp4");
									} else {
										intent = new Intent(HotVideoListActivity.this, PlayerActivity.class);
										intent.putExtra("path", mediaFile);
										intent.putExtra("mode", "Normal");
										intent.putExtra("videoId", entry.videoId);
									}
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

									startActivity(intent);
								} else if (mp3File.exists()) {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								} else if (aacFile.exists()) {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(aacFile), "audio/aac");
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

									startActivity(intent);
								}
							} else {
								cursor.close();
							}
						} else {
							Toast.makeText(HotVideoListActivity.this,
									getResources().getText(R.string.plsLongPressTheItem), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// The database adapter is a static shared with other activities; it is created and
			// opened here only when it does not exist yet.
			if (YoutubeDownloaderActivity.dbAdapter == null) {
				YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
				YoutubeDownloaderActivity.dbAdapter.open();
			}
			// serviceBinder is set only once the bind completes and is cleared again if the
			// service disconnects.
			mConnection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder binder) {
					serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder) binder).getService();
				}

				public void onServiceDisconnected(ComponentName className) {
					serviceBinder = null;
				}
			};
			// Because the service is started as well as bound, it keeps running after
			// unbindService in onDestroy; only stopService, from the back-key dialogs, stops it.
			Intent intent = new Intent(this, DownloadVideoService.class);
			startService(intent);
			Intent bindIntent = new Intent(this, DownloadVideoService.class);
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
			
			// isFg is still false at this point, so this first loop may end at once; onResume
			// starts the loop again once the field has been cleared.
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
			
			// Without mounted external storage, the dialog's OK closes the activity; the locale is
			// set up only when storage is present.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getText(R.string.error));
				builder.setMessage(getResources().getText(R.string.plsInsertMemoryCard));
				builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				builder.create().show();
			} else { // check folder
				// mkdir creates only the last path element, which sits directly under the external
				// storage root.
				File tempFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/");

				if (!tempFolder.exists()) {
					tempFolder.mkdir();

					Toast.makeText(this, getResources().getText(R.string.createNewRootFolder), Toast.LENGTH_LONG).show();
				}

				initLocale();
			}

			// First page for the country tab, since the tab listener does not fire for the initial
			// selection.
			if (localHotVideoEntries.size() == 0) {

				if (localAdapter != null) {
					localAdapter.setHasMoreData(false);
					updateList();
				}
				getHotVideo();
			}

			mode = 0;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		AdView ad = (AdView) this.findViewById(R.id.ad1);
		ad.loadAd(new AdRequest());

		ad = (AdView) this.findViewById(R.id.ad2);
		ad.loadAd(new AdRequest());
	}

	/**
	 * Reads the signers of the archive and of the installed package. It returns false when the
	 * archive cannot be read, names another package, or either side lacks signatures, and also on
	 * any exception. Signers are compared as sets, so order and repeats do not matter: {A, B}
	 * equals {B, A}.
	 */
	private boolean isSignedAsInstalledPackage(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
					|| archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<Signature>(Arrays
					.asList(installedInfo.signatures)));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The content factory returns the existing pane view for the tag. setIndicator(View) is looked
	 * up by reflection at runtime; if the lookup or the call fails, the tab is still added,
	 * without the custom indicator.
	 */
	private void setupTab(TabHost mTabHost, final View view, String tag, String tabText) {
		View tabview = createTabView(mTabHost.getContext(), tabText);
		final TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(tag).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return view;
			}
		});

		Class<?> tabSpecClass = mTabSpec.getClass();
		try {
			Method setIndicatorMethod = tabSpecClass.getMethod("setIndicator", android.view.View.class);
			setIndicatorMethod.invoke(mTabSpec, tabview);
		} catch (Exception ex) {
			// do nothing;
		}

		mTabHost.addTab(mTabSpec);
	}

	/**
	 * Inflates the tab background layout and sets its label text.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 1:
			int size = fmtUrl.size();
			final Object[] keys = fmtUrl.keySet().toArray();
			CharSequence[] formatArray = new CharSequence[size];
			for (int i = 0; i < size; i++) {
				String key = (String) keys[i];
				formatArray[i] = Utility.fmt2String(Integer.parseInt(key));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.downloadableFormats));
			builder.setItems(formatArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String format = (String) keys[item];
					String url = fmtUrl.get(format);

					// Starts the download through the bound service, with type 1 and the chosen
					// code and URL.
					serviceBinder.startNewDownloadThread(entry, 1, Integer.parseInt(format), url);
					
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// Removing the dialog makes the next showDialog(1) build it again from the
					// current fmtUrl instead of reusing the first list.
					removeDialog(1);
					// Ends the loop of the format lookup's thread, which this dialog ran on.
					Looper.myLooper().quit();
				}
			});
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Runs on the format-lookup worker thread. It downloads the page at contentUrl, extracts the
	 * encoded format list into fmtUrl, then shows dialog 1. fmtUrl is cleared first, so a failed
	 * lookup leaves it empty.
	 */
	private void getVideoFormatInfo(String contentUrl) {
		int len = 0;
		fmtUrl.clear();
		// Any exception below ends the lookup with the can't-download toast instead of the format
		// dialog.
		try {
			URL url = new URL(contentUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setRequestProperty("User-Agent", DownloadThread.USERAGENT);
			InputStream is = httpUrlConnection.getInputStream();
			int actual = 0, bytesread = 0;
			// len is always 0 here, so the buffer is fixed at DownloadThread.MAX_PAGE_SIZE = 262144
			// bytes and at most that much of the page is read.
			if (len <= 0) {
				len = DownloadThread.MAX_PAGE_SIZE;
			}
			byte[] data = new byte[len];
			while ((bytesread < len) && (actual != -1)) {
				try {
					actual = is.read(data, bytesread, (len - bytesread));
				} catch (IOException ex) {
					ex.printStackTrace();
					throw ex;
				}
				if (actual != -1) {
					bytesread += actual;
				}
			}

			is.close();
			httpUrlConnection.disconnect();

			// The list is the text after the first DownloadThread.args marker, up to the next
			// double quote, with entries separated by commas.
			String xml = new String(data, 0, bytesread, "UTF-8");
			String line = "";
			int index = xml.indexOf(DownloadThread.args);
			line = xml.substring(index + DownloadThread.args.length());
			int endIndex = line.indexOf("\"");
			line = line.substring(0, endIndex);

			String[] values = line.split(",");
			for (String value : values) {
				// fmt is everything after the first itag= in the entry, so it equals 18, 22 or 37
				// only when nothing follows the code. An entry without itag= throws, and the whole
				// lookup ends in the toast.
				String fmt = value.split("itag=")[1];
				// Only the url= marker is removed; the other fields stay in the string until the
				// cut at ,quality= below.
				String url2 = value.replace("url=", "");
				if (fmt.equals("18") || fmt.equals("22") || fmt.equals("37")) {
					// special characters
					url2 = url2.replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=")
							.replace("%26", "&").replace("%22", "\"").replace("%3B", ";").replace("%2B", "+")
							.replace("%2C", ",").replace("\\u0026", ",");
					url2 = url2.replace("%252C", ",");

					// Cuts off everything from the first ,quality= onward, which after the
					// decoding above is where the quality field begins.
					int qualityIndex = url2.indexOf(",quality=");
					if (qualityIndex != -1) {
						url2 = url2.substring(0, qualityIndex);
					}

					// A repeated code overwrites the earlier URL, so the last entry with that code
					// wins.
					fmtUrl.put(fmt, url2);
				}
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			showDialog(1);
		} catch (Exception ex) {
			// UI work is posted to the UI thread because this runs on the lookup worker.
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(HotVideoListActivity.this, getResources().getText(R.string.canNotDownloadVideo), Toast.LENGTH_SHORT).show();
				}
			});
			Looper.myLooper().quit();
		}
	}

	/**
	 * Loads a tab from scratch. It shows a cancelable progress dialog whose cancel closes the
	 * activity, then either loads the first page directly or runs the version check first.
	 */
	void getHotVideo() {
		progressDialog = ProgressDialog.show(this, null, getResources().getText(R.string.searching), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		System.gc();

		// isVersionChecked is static, so once a check has finished in this process, later loads
		// skip it.
		if (YoutubeDownloaderActivity.isVersionChecked) {
			getHotVideoNext();
		} else {
			checkNewVersion();
		}
	}

	/**
	 * Resets the current tab to its first page, with pages of 10 and no known total. It interrupts
	 * the threads in threadPool, drops the request still running, then requests the first page.
	 */
	void getHotVideoNext() {
		if (mode == 0) {
			localIndex = 1;
		} else {
			allIndex = 1;
		}

		// Restores the full page size, which the last page of an earlier load may have shrunk;
		// totalResults 0 blocks scroll paging until the new first page reports its total.
		numOfEntries = 10;
		totalResults = 0;

		for (Enumeration<Thread> enumeration = threadPool.elements(); enumeration.hasMoreElements();) {
			Thread t = enumeration.nextElement();
			t.interrupt();
			threadPool.remove(t);
		}

		updateThread = null;
		getVideoEntries(1, numOfEntries);
	}

	/**
	 * Runs on its own thread. It fetches a version descriptor for this package, parses it with
	 * VersionCheckHandler and compares its versionCode with the installed one. A newer version
	 * closes the progress dialog and posts message 40, leaving the list unloaded. An equal or
	 * older version, a non-200 reply or any exception marks the check done and goes on to
	 * getHotVideoNext from this thread.
	 */
	private void checkNewVersion() {
		new Thread(new Runnable() {
			public void run() {
				try {
					String path = "http://updates.example/version/" + getPackageName() + ".xml";
					URL url = new URL(path);
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

					if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = httpUrlConnection.getInputStream();

						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						// disallow external entities in downloaded XML
						try {
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception ignored) {
						}
						VersionCheckHandler xmlHandler = new VersionCheckHandler();
						reader.setContentHandler(xmlHandler);
						// The reply is decoded as Big5 text before parsing.
						InputSource source = new InputSource(new InputStreamReader(is, "Big5"));
						reader.parse(source);
						newVersionInfo = xmlHandler.getNewVersionInfo();
						is.close();
						httpUrlConnection.disconnect();

						PackageManager packageManager = getPackageManager();
						PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
						int currentVersionCode = packageInfo.versionCode;

						// Example: descriptor 12 against installed 11 shows the update dialog; 11
						// against 11 loads the list.
						if (newVersionInfo.versionCode > currentVersionCode) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							Message msg = new Message();
							msg.arg1 = 40;
							handler.sendMessage(msg);
						} else {
							YoutubeDownloaderActivity.isVersionChecked = true;
							getHotVideoNext();
						}
					} else {
						YoutubeDownloaderActivity.isVersionChecked = true;
						getHotVideoNext();
					}

				} catch (Exception ex) {
					YoutubeDownloaderActivity.isVersionChecked = true;
					getHotVideoNext();
				}
			}
		}).start();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag ends the refresh loop in run() after its current sleep.
		isFg = false;

	}

	@Override
	public void onDestroy() {
		// mConnection is nulled so that unbinding happens only once; the service keeps running
		// because it was also started.
		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}
		
		isFg = false;

		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Reopens the shared database adapter if it has been released while this activity was
		// stopped.
		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Set before the thread check so that a newly started loop does not end at once.
		isFg = true;

		// run() clears updateDisplayThread when its loop ends, so a new thread starts only after
		// the previous one has finished.
		if (updateDisplayThread == null) {
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}

		if (YoutubeDownloaderActivity.dbAdapter == null) {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter("tw.com.garrazo.youtube_downloader.UPDATE");
	}

	/**
	 * Turns each broadcast it receives into a redraw of the current tab.
	 */
	private class UpdateIntentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.arg1 = 20;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void run() {
		while (isFg) {
			try {
				Thread.sleep(500);
				
				Message msg = new Message();
				msg.arg1 = 20;
				handler.sendMessage(msg);
			} catch (Exception ex) {
			}
		}
		
		updateDisplayThread = null;
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ArrayList<VideoEntry> videoEntries;

		if (mode == 0) {
			videoEntries = localHotVideoEntries;
		} else {
			videoEntries = allHotVideoEntries;
		}

		if (info.position < videoEntries.size()) {
			// The list's own object, so the progress reset below changes the entry shown in the list.
			VideoEntry entry = videoEntries.get(info.position);
			menu.setHeaderTitle(entry.title);
			menu.setHeaderIcon(new BitmapDrawable(entry.thumbnail));

			Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo ntInfo = connManager.getActiveNetworkInfo();

			// Online HQ viewing is offered for every entry not in state 3.
			if (entry.state != 3) {
				menu.add(0, 0, 0, getResources().getText(R.string.onlineHQView));
			}

			// The plain streaming item appears only on a mobile connection and when the feed gave
			// a streaming URL.
			if (ntInfo != null && (ntInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					&& entry.streamingUrl != null && entry.state != 3) {
				menu.add(0, 1, 0, getResources().getText(R.string.onlineView));
			}

			if (cursor.moveToFirst()) {
				String extension = cursor.getString(cursor.getColumnIndex("extension"));
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				// fileName and extension are joined with no separator, as the .mp3 and .aac paths
				// below are.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/"
						+ fileName + extension;
				File tempFile = new File(path);
				if (tempFile.exists()) {
					menu.add(0, 4, 0, getResources().getText(R.string.playLocal));
				}

				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".mp3";
				tempFile = new File(path);
				if (tempFile.exists()) {
					menu.add(0, 9, 0, getResources().getText(R.string.playMp3));
				}

				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/" + fileName + ".aac";
				tempFile = new File(path);
				if (tempFile.exists()) {
					menu.add(0, 11, 0, getResources().getText(R.string.playAac));
				}

				// Delete is offered whenever a row exists, even if none of the files is present.
				menu.add(0, 5, 0, getResources().getText(R.string.delete));
			} else if (entry.state > 0 && entry.state != 3) {
				menu.add(0, 6, 0, getResources().getText(R.string.cancelDownload));
			} else if (entry.thumbnail != null) {
				menu.add(0, 2, 0, getResources().getText(R.string.downloadAsVideo));
				menu.add(0, 8, 0, getResources().getText(R.string.downloadAsMp3));
				menu.add(0, 10, 0, getResources().getText(R.string.downloadAsAac));
				entry.downloadedBytes = 0;
				entry.state = 0;
			}

			cursor.close();
			
			menu.add(0, 12, 0, getResources().getText(R.string.share));
			menu.add(0, 7, 0, getResources().getText(R.string.details));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		ArrayList<VideoEntry> videoEntries;

		if (mode == 0) {
			videoEntries = localHotVideoEntries;
		} else {
			videoEntries = allHotVideoEntries;
		}
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		entry = videoEntries.get(info.position);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		switch (itemId) {
		case 0:
			Intent intent = new Intent(HotVideoListActivity.this, PlayerActivity.class);
			intent.putExtra("mode", "HQ");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.contentUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			startActivity(intent);
			break;
		case 1:
			intent = new Intent(HotVideoListActivity.this, PlayerActivity.class);
			intent.putExtra("mode", "Normal");
			intent.putExtra("videoId", entry.videoId);
			intent.putExtra("path", entry.streamingUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			startActivity(intent);
			break;
		case 2:
			// With is_check_format off, the video is queued at once with format 18; with it on, a
			// worker thread fetches the formats and lets the user pick one.
			boolean isCheckFormat = settings.getBoolean("is_check_format", false);

			if (!isCheckFormat) {
				serviceBinder.startNewDownloadThread(entry, 1, 18, null);
			} else {
				// Cancelling this progress dialog closes the whole activity.
				progressDialog = ProgressDialog.show(this, null, getResources().getText(R.string.searching), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});

				new Thread(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						// Gives this worker a Looper. Looper.loop() then blocks, so the thread
						// stays alive while the format dialog it showed is up; the dialog's
						// dismissal, or a failed lookup, quits it.
						if (Looper.myLooper() == null) {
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
				public void run() {
					entry.videoExtensionName = ".3gp"; 
				}
			}).start();

			break;
		case 4:
			// Plays the saved video at fileName plus its stored extension, with the same player
			// choice as tapping the row.
			Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String extension = cursor.getString(cursor.getColumnIndex("extension"));
				String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/" + fileName + extension;
				settings = PreferenceManager.getDefaultSharedPreferences(this);
				boolean isDefaultPlayerEnabled = settings.getBoolean("is_default_player_enabled", false);
				intent = null;
				if (isDefaultPlayerEnabled) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "video/mp4");
				} else {
					intent = new Intent(this, PlayerActivity.class);
					intent.putExtra("path", mediaFile);
					intent.putExtra("videoId", entry.videoId);
					intent.putExtra("mode", "Normal");
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}

			// Closed whether or not a row was found.
			cursor.close();
			break;
		case 5:
			// Deletes the saved video and any .mp3, .aac and .jpg files with the same base name,
			// then the database rows, resets the entry's progress and redraws the list.
			cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/" + fileName + cursor.getString(cursor.getColumnIndex("extension")));
				if (file.exists()) {
					file.delete();
				}

				file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/MicroMacro-Youtube/"
						+ fileName + ".mp3");
				if (file.exists()) {
					file.delete();
				}

				file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/MicroMacro-Youtube/"
						+ fileName + ".aac");
				if (file.exists()) {
					file.delete();
				}

				file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/MicroMacro-Youtube/"
						+ fileName + ".jpg");
				if (file.exists()) {
					file.delete();
				}

				YoutubeDownloaderActivity.dbAdapter.removeVideoEntry(entry.videoId);
				YoutubeDownloaderActivity.dbAdapter.removePlayDetailListEntriesByVideoId(entry.videoId);
				entry.state = 0;
				entry.downloadedBytes = 0;
				entry.mediaLen = 0;

				Toast.makeText(this, getResources().getText(R.string.videoHasBeenDeleted), Toast.LENGTH_SHORT).show();

				Message msg = new Message();
				msg.arg1 = 20;
				handler.sendMessage(msg);
			}

			cursor.close();
			break;
		case 6:
			// Stops the service's download thread for this entry and resets the entry's progress
			// fields.
			serviceBinder.removeDownloadThread(entry);
			entry.state = 0;
			entry.downloadedBytes = 0;
			entry.mediaLen = 0;

			Toast.makeText(this, getResources().getText(R.string.downloadHasBeenCancelled), Toast.LENGTH_SHORT).show();
			break;
		case 7:
			AlertDialog.Builder builder = new AlertDialog.Builder(HotVideoListActivity.this);
			builder.setTitle(entry.title);
			builder.setIcon(new BitmapDrawable(entry.thumbnail));
			builder.setMessage(entry.description);
			builder.setNeutralButton(getResources().getText(R.string.ok), null);
			builder.create().show();

			break;
		case 8:
			// Queued with type 2 and format 5; the aac item below uses type 3 and format 34.
			serviceBinder.startNewDownloadThread(entry, 2, 5, null);
			break;
		case 9:
			cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/" + fileName + ".mp3";
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/mp3");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}

			cursor.close();
			break;
		case 10:
			serviceBinder.startNewDownloadThread(entry, 3, 34, null);
			break;
		case 11:
			cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry(entry.videoId);
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
				String mediaFile = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/MicroMacro-Youtube/" + fileName + ".aac";
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(mediaFile)), "audio/aac");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				startActivity(intent);
			}

			cursor.close();
			break;
		case 12:
			share();
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Requests one feed page for the current tab on a new updateThread, and does nothing while
	 * another request runs. The worker appends the parsed entries to the tab's list, hands the
	 * list to the adapter and uses totalResults to decide whether more pages exist. It then starts
	 * one thread per new entry to fetch that entry's thumbnail.
	 */
	private void getVideoEntries(final int startIndex, int count) {
		if (updateThread == null) {
			final ArrayList<VideoEntry> videoEntries;

			if (mode == 0) {
				videoEntries = localHotVideoEntries;
			} else {
				videoEntries = allHotVideoEntries;
			}

			// The list, adapter and index are taken now, on the calling thread, so a tab switch
			// during the request does not change which list and adapter receive the page.
			adapter = mode == 0 ? localAdapter : allAdapter;
			final int index = mode == 0 ? localIndex : allIndex;
			updateThread = new Thread(new Runnable() {
				public void run() {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HotVideoListActivity.this);
					String locale = "";
					// The country tab adds the stored country code as a path segment, with TW as
					// the default when the preference is missing; the all tab uses the feed
					// without one.
					if (mode == 0) {
						locale = settings.getString("current_local_hot_locale", "TW") + "/";
					} else {
						locale = "";
					}
					
					// start-index is 1-based and max-results is numOfEntries, so the second page
					// of 10 asks for start-index 11.
					String path = "http://gdata.youtube.com/feeds/api/standardfeeds/" + locale
							+ "most_popular?time=today" + "&start-index=" + startIndex + "&max-results=" + numOfEntries
							+ "&v=2";
					// currentPath keeps the feed address without the paging parameters.
					currentPath = "http://gdata.youtube.com/feeds/api/standardfeeds/" + locale + "most_popular?time=today";

					try {
						URL url = new URL(path);
						HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
						InputStream is = httpUrlConnection.getInputStream();
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						// disallow external entities in downloaded XML
						try {
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception ignored) {
						}
						VideoFeedHandler xmlHandler = new VideoFeedHandler();
						reader.setContentHandler(xmlHandler);
						// VideoFeedHandler parses the reply in one pass and supplies both the
						// page's entries and the feed's total.
						reader.parse(new InputSource(is));
						is.close();

						httpUrlConnection.disconnect();

						// Another thread here means the field was cleared while this request ran
						// (getHotVideoNext). The parsed page is then dropped and the adapter is told
						// there is no more data.
						if (updateThread != Thread.currentThread()) {
							adapter.setHasMoreData(false);
							updateList();
						} else {
							totalResults = xmlHandler.totalResults;
							if (xmlHandler.getVideoEntries() != null) {
								videoEntries.addAll(xmlHandler.getVideoEntries());
								adapter.setEntries(videoEntries);
								// Example: index 31 with totalResults 35 gives 31 + 10 > 35, so
								// numOfEntries becomes 35 - 31 + 1 = 5 and paging stops; index 21
								// gives 31 <= 35, so more data is signalled.
								if (index + numOfEntries > totalResults) {
									numOfEntries = totalResults - index + 1;
									adapter.setHasMoreData(false);
								} else {
									adapter.setHasMoreData(true);
								}

								updateList();
							} else {
								// With a page size of 0, no thumbnails are fetched below.
								numOfEntries = 0;
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// Clearing the slot lets the next scroll or tab load start a request.
							updateThread = null;

							// The feed's start index is 1-based and the list is 0-based, so the
							// page just appended begins at startIndex - 1. For example, startIndex 11
							// with 10 entries covers list positions 10 to 19.
							for (int i = startIndex - 1; i < startIndex - 1 + numOfEntries && i < videoEntries.size(); i++) {
								final VideoEntry entry = videoEntries.get(i);
								// Each thread redraws the list once its bitmap is decoded, so
								// thumbnails appear as they arrive.
								new Thread(new Runnable() {
									public void run() {
										HttpURLConnection httpUrlConnection = null;
										InputStream is = null;
										try {
											URL url = new URL(entry.thumbnailUrl);
											httpUrlConnection = (HttpURLConnection) url.openConnection();
											is = httpUrlConnection.getInputStream();
											entry.thumbnail = BitmapFactory.decodeStream(is);

											updateList();
										} catch (Exception ex) {
											ex.printStackTrace();
										} finally {
											// The stream and the connection are released whether
											// the decode succeeded or failed.
											if (is != null) {
												try {
													is.close();
												} catch (IOException acceptableIOException) {
													acceptableIOException.printStackTrace();
												}
											}

											if (httpUrlConnection != null) {
												httpUrlConnection.disconnect();
											}
										}
									}
								}).start();
							}
						}
					} catch (Exception ex) {
						// On any failure the list is redrawn, the request slot is freed so that a
						// later scroll or tab switch can retry, and the progress dialog is closed.
						Message msg = new Message();
						msg.arg1 = 20;
						handler.sendMessage(msg);

						updateThread = null;

						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				}
			});

			updateThread.start();
		}
	}

	/**
	 * Chooses the country tab's feed country once. When no preference is stored, the device's
	 * country is kept if it appears in locales (case ignored); otherwise US is used, and the
	 * choice is committed. Example: a device country of JP stores JP, and a country missing from
	 * the list stores US. An existing preference is never changed.
	 */
	private void initLocale() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		currentLocale = settings.getString("current_local_hot_locale", "");

		if (currentLocale.length() == 0) {
			String code = Locale.getDefault().getCountry();
			String assignedCode = "US";
			SharedPreferences.Editor editor = settings.edit();
			int size = locales.length;

			for (int i = 0; i < size; i++) {
				if (code.equalsIgnoreCase(locales[i])) {
					assignedCode = code;
					break;
				}
			}

			editor.putString("current_local_hot_locale", assignedCode);
			editor.commit();
		}
	}

	/**
	 * Posts a redraw (message 20) through handler, so it may be called from any thread.
	 */
	private void updateList() {
		Message msg = new Message();
		msg.arg1 = 20;
		handler.sendMessage(msg);
	}

	/**
	 * onOptionsItemSelected matches these item ids, which are not in display order.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getResources().getText(R.string.search)).setIcon(R.drawable.search);
		menu.add(0, 1, 0, getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
		menu.add(0, 2, 0, getResources().getText(R.string.downloading)).setIcon(R.drawable.download);
		menu.add(0, 6, 0, getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
		menu.add(0, 4, 0, getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
		menu.add(0, 3, 0, getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
		return true;
	}

	/**
	 * Search, channel and playlist replace this activity, which finishes after starting them;
	 * downloaded, downloading and settings open on top of it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Intent intent;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (itemId) {
		case 0:
			intent = new Intent(this, YoutubeDownloaderActivity.class);
			startActivity(intent);
			finish();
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
			finish();
			break;
		case 5:
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.about_garrazo, null);
			builder.setTitle(getResources().getText(R.string.aboutGarrazo));
			builder.setView(layout);
			builder.setInverseBackgroundForced(true);
			builder.create().show();
			break;
		case 6:
			intent = new Intent(this, ChannelVideoListActivity.class);
			startActivity(intent);
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back is always consumed and asks for confirmation. When the bound service has download
	 * threads, the positive button finishes and leaves them running, while the negative button
	 * stops them all and the service before finishing. With no threads, yes stops the service and
	 * finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// serviceBinder is null until the bind completes; that case counts as having no
			// downloads.
			List<DownloadThread> downloadThreads = serviceBinder == null ? null : serviceBinder.getAllDownloadTreads();
			if (downloadThreads != null && downloadThreads.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(null);
				builder.setMessage(getResources().getText(R.string.exitAndCancelDownload));
				builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isStopDownload = false;

						finish();
					}
				});
				builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						isStopDownload = true;
						serviceBinder.stopAllDownloadThreads();
						stopService(new Intent(HotVideoListActivity.this, DownloadVideoService.class));

						finish();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getText(R.string.confirmation));
				builder.setMessage(getResources().getText(R.string.exit));
				builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						stopService(new Intent(HotVideoListActivity.this, DownloadVideoService.class));
						finish();
					}
				});
				builder.setNegativeButton(getResources().getText(R.string.no), null);
				builder.create().show();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts the last context-menu entry to the user's Facebook wall. It first restores saved
	 * credentials and logs in when the session is not valid; on success, the login listener posts.
	 */
	public void share() {
		Utility.restoreCredentials(this, facebook);
		if (!facebook.isSessionValid()) {
			loginAndPostToWall();
		} else {
			postToWall();
		}
	}

	public void loginAndPostToWall() {
		facebook.authorize(this, Utility.PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
	}

	/**
	 * The link is the entry's contentUrl, and actions carries a JSON object whose name is the
	 * localized get string. The request runs asynchronously and reports back through
	 * WallPostRequestListener.
	 */
	public void postToWall() {
		Bundle parameters = new Bundle();
		parameters.putString("actions",
				"{\"name\": \"" + getResources().getString(R.string.get)
						+ "\",\"link\": \"http://downloads.example/application/video-downloader\"}");
		parameters.putString("link", entry.contentUrl);
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request("me/feed", parameters, "POST", new WallPostRequestListener(), null);
	}

	@SuppressWarnings("deprecation")
	private void showToast(final String msg) {
		// Shown on the UI thread, as the share callbacks may come on another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Installs a layout factory that gives icon menu items the tab background selector.
	 */
	protected void setMenuBackground() {
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context arg1, AttributeSet attrs) {
				// Only the icon menu item view is intercepted; returning null for any other name
				// lets the inflater create it as usual.
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					try {
						LayoutInflater f = getLayoutInflater();
						final View view = f.createView(name, null, attrs);
						// The background is applied in a posted task, after this method has
						// returned the view to the inflater.
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.drawable.tab_bg_selector);
							}
						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}

				}
				return null;
			}

		});
	}

	/**
	 * Saves the new credentials and posts on success; every failure or cancel shows the failed
	 * toast and closes the activity.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Utility.saveCredentials(HotVideoListActivity.this, facebook);
			postToWall();
		}

		public void onFacebookError(FacebookError error) {
			showToast(getResources().getText(R.string.failed).toString());
			finish();
		}

		public void onError(DialogError error) {
			showToast(getResources().getText(R.string.failed).toString());
			finish();
		}

		public void onCancel() {
			showToast(getResources().getText(R.string.failed).toString());
			finish();
		}
	}

	/**
	 * A reply that begins with a double quote, or that Util.parseJson rejects, counts as a
	 * failure; the success toast appears only when parsing succeeds. Every error callback shows
	 * the failed toast.
	 */
	class WallPostRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(String response, Object state) {
			if (!response.startsWith("\"")) {
				try {
					Util.parseJson(response);
					showToast(getResources().getText(R.string.successful).toString());
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FacebookError e) {
					e.printStackTrace();
				}
			}
			
			showToast(getResources().getText(R.string.failed).toString());
		}

		public void onIOException(IOException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}

		public void onFacebookError(FacebookError e, Object state) {
			showToast(getResources().getText(R.string.failed).toString());
			e.printStackTrace();
		}
	}
}
