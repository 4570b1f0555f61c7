/*
 * Lists the active downloads held by DownloadVideoService and starts new ones from shared links.
 * onCreate starts the service and binds to it. Once the service is connected, a vnd.youtube link,
 * a watch?v= link or shared text yields videoId and opens dialog 0. The activity then registers as
 * a thread listener and adopts the service's thread list, which the adapter reads directly. A
 * background loop and the listener callbacks post arg1 20 messages to the main-thread handler,
 * which redraws the list, and arg1 30 sets the window title. Choosing a format in the dialog
 * fetches the video's feed entry and thumbnail on a worker thread and hands them to the service.
 */
package tw.com.garrazo.youtube_downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DownloadingVideoListActivity extends Activity implements Runnable,DownloadThreadsUpdateListener {
	
	final static boolean DEBUG = false;
	
	//keeps the feed parser from loading external entities
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver(){
		@Override
		public InputSource resolveEntity(String publicId, String systemId){
			// Every entity the parser asks to resolve gets an empty reader, so parsing the feed
			// never opens a second source.
			return new InputSource(new StringReader(""));
		}
	};
	
	ListView videoEntryDownloadingList;	
	DownloadingVideoEntryAdapter adapter;
	private Thread updateThread;
	Handler handler;
	/**
	 * Set from the incoming link in onServiceConnected and read later by the download threads that
	 * dialog 0 starts; it stays null when no id is found.
	 */
	String videoId = null;
	String TAG = "DownloadingVideoListActivity";
	/**
	 * Starts as an empty local list so the adapter has something to count before the service
	 * connects; after that it refers to the list the service returns.
	 */
	List<DownloadThread> downloadThreads;
	private ServiceConnection mConnection;
	private DownloadVideoService serviceBinder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloading_list);
		
        //init database
        if(YoutubeDownloaderActivity.dbAdapter==null){
        	// The adapter is a static field on YoutubeDownloaderActivity shared between screens,
        	// so it is only created and opened here when that field is still null.
        	YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
        	YoutubeDownloaderActivity.dbAdapter.open();	
        }
		
		videoEntryDownloadingList = (ListView)findViewById(R.id.videoEntryDownloadingList);
		registerForContextMenu(videoEntryDownloadingList);

		//check memory card
    	String state = Environment.getExternalStorageState();
    	// Without mounted storage, the dialog's only button finishes the activity, but the rest of
    	// onCreate still runs, so the service is started and bound either way.
    	if(!state.equals(Environment.MEDIA_MOUNTED)){
    		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadingVideoListActivity.this);
    		builder.setTitle(getResources().getText(R.string.error));
    		builder.setMessage(getResources().getText(R.string.plsInsertMemoryCard));
    		builder.setNeutralButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadingVideoListActivity.this.finish();
				}});
    		AlertDialog ad = builder.create();
    		ad.show();
    	}else{
            //create folder
        	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MicroMacro-Youtube/");
    		if(!file.exists()){
                // mkdir creates only this last folder, which sits directly under the storage root.
                file.mkdir();
                Toast.makeText(DownloadingVideoListActivity.this, 
                		getResources().getText(R.string.createNewRootFolder), Toast.LENGTH_LONG).show();
    		}
    	}
    	
    	downloadThreads = new ArrayList<DownloadThread>();
    	
    	// Android delivers these callbacks on the main thread after onCreate returns, so adapter
    	// is already assigned when onServiceConnected calls setThreads.
    	mConnection = new ServiceConnection(){

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

		    	serviceBinder = ((DownloadVideoService.DownloadVideoServiceBinder)service).getService();
		    	    	
		    	//direct share
            	final Intent intent = getIntent();
            	if(intent.getData()!=null){
                	String uri = intent.getData().toString();
                	if(uri!=null && uri.startsWith("vnd.youtube")){
                    	int position = uri.indexOf(":");
                    	if(position==-1){
                    		// Returning here also skips the listener registration and thread-list
                    		// loading at the end of this method.
                    		return;
                    	}
                    	//the id follows the colon and any slashes: vnd.youtube:ID or vnd.youtube://ID
                    	String id = uri.substring(position+1).replaceFirst("^/+", "");
                    	videoId = id.substring(0,Math.min(11,id.length()));
                    	showDialog(0);
                	}else if(uri!=null && (uri.startsWith("http://") || uri.startsWith("https://"))){
                    	int position = uri.indexOf("watch?v=");
                    	if(position==-1){
                    		// As above, a link without the marker returns before the listener is
                    		// registered.
                    		return;
                    	}
                    	// "watch?v=" is 8 characters long, so the id starts at position+8 and runs
                    	// for up to 11 characters. With the marker at index 20 the id is
                    	// characters 28 through 38, or fewer if the URI ends sooner.
                    	videoId = uri.substring(position+8,Math.min(position+19,uri.length()));
                    	showDialog(0);
                	}
            	}else if(intent.getStringExtra(Intent.EXTRA_TEXT)!=null){
            		// Shared text must parse as a full URL. A missing query makes getQuery return
            		// null and the split throw; that exception, or a malformed URL, is swallowed,
            		// and no dialog opens.
            		try {
            			URL url = new URL(intent.getStringExtra(Intent.EXTRA_TEXT));
            			
            			String queryString = url.getQuery(); 
            			String[] params = queryString.split("&");
            			
            			for(String str:params){
            				// For a query "a=1&v=abc&t=2" the pieces are a=1, v=abc and t=2, and
            				// the first piece whose key is exactly "v" gives "abc". A bare "v"
            				// with no "=" throws on index 1 and is caught.
            				if(str.split("=")[0].equals("v")){
                    			videoId = str.split("=")[1];
                                showDialog(0);
                                break;
            				}
            			}
                	} catch (Exception e) {
                	}
            	}
            	
            	// From here on, the adapter draws the list returned by the service, and
            	// threadAdded and threadRemoved refresh it as the service reports changes.
            	serviceBinder.addOnDownloadThreadsUpdateListener(DownloadingVideoListActivity.this);
            	downloadThreads = serviceBinder.getAllDownloadTreads();
            	adapter.setThreads(downloadThreads);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBinder = null;
			}
    	};
    	
    	Intent intent = new Intent(this,DownloadVideoService.class);
    	// Starting the service as well as binding keeps it running on its own, so downloads go on
    	// after onDestroy unbinds.
    	startService(intent);
    	
    	Intent bindIntent = new Intent(this,DownloadVideoService.class);
    	bindService(bindIntent,mConnection,Context.BIND_AUTO_CREATE);
		
		//handler
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
					if(msg.arg1 == 20){
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}else if(msg.arg1 == 30){
						getWindow().setTitle(getResources().getText(R.string.downloading));
					}
			}
		};
		
		Message msg = new Message();
		msg.arg1 = 30;
		// The title change goes through the message queue, so it is applied after onCreate
		// finishes rather than at once.
		handler.sendMessage(msg);
		
		// The adapter begins with the empty local list; onServiceConnected swaps in the service's
		// list.
		adapter = new DownloadingVideoEntryAdapter(this,downloadThreads);

		TextView empty = new TextView(this);
		empty.setText(getResources().getText(R.string.noDownloadingVideo));
		videoEntryDownloadingList.setEmptyView(empty);
        videoEntryDownloadingList.setAdapter(adapter);
		
		updateThread = new Thread(this);
		// Posts a redraw every second until onDestroy interrupts it.
		updateThread.start();

        AdView ad = (AdView)findViewById(R.id.ad5);
        AdRequest adRequest = new AdRequest();
        ad.loadAd(adRequest);
	}
	
	
	@Override
	public void onRestart(){
		
		super.onRestart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		System.gc();
        
        //init database
        if(YoutubeDownloaderActivity.dbAdapter==null){
        	// Repeats the onCreate check each time the screen returns to the foreground.
        	YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
        	YoutubeDownloaderActivity.dbAdapter.open();	
        }
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		//stop the update thread
		updateThread.interrupt();
		
		//stop listening to the service
		if(serviceBinder!=null){
			// Removing itself from the service's listener list stops threadAdded and threadRemoved
			// calls from reaching a destroyed activity.
			serviceBinder.listeners.remove(this);
		}
		
		//clear service binder
		if(mConnection!=null){
			unbindService(mConnection);
			// Clearing mConnection after unbinding means a later pass through this block does not
			// unbind again.
			mConnection = null;
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Both branches end in the default handling; at the task root the activity is finished
        // first.
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) 
        {
        	this.finish();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }	
	
    @Override
    public void onCreateContextMenu(ContextMenu menu,View view,ContextMenu.ContextMenuInfo info){

    	super.onCreateContextMenu(menu, view, info);
    	
        //set context menu
        menu.setHeaderTitle(getResources().getText(R.string.option));
        // Item ids 1 and 2 are the cases handled in onContextItemSelected.
        menu.add(0,1,0,getResources().getText(R.string.cancelDownload));
        menu.add(0,2,0,getResources().getText(R.string.cancelAllDownload));
        
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){

    	int id = item.getItemId();
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

    	switch(id){

    	case 1:

    		// info.position indexes the same list the adapter draws, so the pressed row maps to
    		// its thread.
    		DownloadThread t = downloadThreads.get(info.position);

    		// The thread is flagged to stop and its entry state reset to 0 before it is dropped
    		// from both the local list and the service.
    		t.isStopped = true;
    		t.entry.state = 0;

            downloadThreads.remove(t);
            serviceBinder.removeDownloadThread(t);

    		Message msg = new Message();
    		msg.arg1 = 20;
    		
    		handler.sendMessage(msg);
    		Toast.makeText(DownloadingVideoListActivity.this, 
    				getResources().getText(R.string.downloadHasBeenCancelled), Toast.LENGTH_SHORT).show();
    		
    		break;

    	case 2:
    		//stop all download threads
    		serviceBinder.stopAllDownloadThreads();
            // Removing a list's elements from itself empties it; since this is the list the
            // adapter reads, the next redraw shows the empty view.
            downloadThreads.removeAll(downloadThreads);
            
    		Message msg2 = new Message();
    		msg2.arg1 = 20;
    		
    		handler.sendMessage(msg2);
    		Toast.makeText(DownloadingVideoListActivity.this, 
    				getResources().getText(R.string.allDownloadHasBeenCancelled), Toast.LENGTH_SHORT).show();

    		break;
    	}
    	
    	return super.onContextItemSelected(item);
    }

	@Override
	public void run() {
		
		// Each pass sleeps one second and then posts arg1 20. Only InterruptedException from
		// onDestroy's interrupt ends the loop; any other exception is ignored and the loop
		// continues.
		while(true){
			

			try {
				Thread.sleep(1000);
				
				Message msg = new Message();
				msg.arg1 = 20;
				
				handler.sendMessage(msg);
				
			} catch (InterruptedException e) {
				//the screen is destroyed
				return;
			} catch (Exception e) {}
		}
	}
	
	public class DownloadingVideoEntryAdapter extends BaseAdapter{

		/**
		 * Replaced by the constructor and by setThreads; the adapter draws whichever list it
		 * currently holds.
		 */
		List<DownloadThread> threads = new ArrayList<DownloadThread>();
		Context context;
		
		public DownloadingVideoEntryAdapter(Context context,List<DownloadThread> threads){
			this.context = context;
			this.threads = threads;
		}
		
		@Override
		public int getCount() {
			return threads.size();
		}

		@Override
		public Object getItem(int position) {
			return threads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void addItem(DownloadThread thread){
			// Locks the list object currently held, not the adapter, then asks the view to redraw.
			synchronized(threads){
				threads.add(thread);
			}
			notifyDataSetChanged();
		}
		
		public void setThreads(List<DownloadThread> threads){
			this.threads = threads;
		}

		@Override
		public View getView(int position, View oldView, ViewGroup parent) {

			LinearLayout layout = null;
			
			// Rows are inflated only when no recycled view is offered. A recycled row keeps the
			// old text in any field not set below, such as the title when entry.title is null.
			if(oldView==null){
				LayoutInflater inflater = LayoutInflater.from(this.context);
				layout = (LinearLayout)inflater.inflate(R.layout.downloading_entry,parent,false);
			}else{
				layout = (LinearLayout)oldView;
			}
			
			// Guards against the list shrinking between getCount and drawing; in that case the row
			// is returned unchanged.
			if(threads!=null && threads.size()>0 && position<threads.size()){
				VideoEntry entry = threads.get(position).entry;
				
                TextView title = (TextView)layout.findViewById(R.id.titleDownloading);
				if(entry.title!=null){
					title.setText(entry.title);
				}
				
				TextView description = (TextView)layout.findViewById(R.id.descriptionDownloading);
				description.setText(entry.description);
				
				//duration
				TextView duration = (TextView)layout.findViewById(R.id.durationDownloading);
				if(entry.duration>0){
					duration.setText(Utility.secondsToTime(entry.duration));
				}else{
					duration.setText("???");
				}
				
				//file size
				TextView sizeDownloading = (TextView)layout.findViewById(R.id.sizeDownloading);
				
				// State 4 shows the converting label in place of progress.
				if(entry.state == 4){
					sizeDownloading.setTextColor(Color.YELLOW);
					sizeDownloading.setText(getResources().getText(R.string.converting));
				}else{
					if(entry.mediaLen>0){
						// Multiplying before dividing keeps an integer percentage: 512000 bytes
						// downloaded of 2048000 gives 25 and the text "25%/2000 KB".
						long percentage = (entry.downloadedBytes*100)/(entry.mediaLen);
						sizeDownloading.setTextColor(Color.YELLOW);
						sizeDownloading.setText(percentage + "%/" + entry.mediaLen/1024 + " KB");
					}else{
						sizeDownloading.setTextColor(Color.YELLOW);
						sizeDownloading.setText(getResources().getText(R.string.fileSizeIsNotAvaiable));
					}
				}
			}

			return layout;
		}
		
	}
	
	@Override
	public void threadAdded(DownloadThread t) {
		// Re-fetches the list from the service and redraws through the handler, so the view update
		// runs on the main thread whichever thread calls this.
		if(serviceBinder!=null){
			downloadThreads = serviceBinder.getAllDownloadTreads();
	    	adapter.setThreads(downloadThreads);
		}
		
		Message msg = new Message();
		msg.arg1 = 20;
		handler.sendMessage(msg);
	}
	
	@Override
	public void threadRemoved(DownloadThread t) {
		if(serviceBinder!=null){
			downloadThreads = serviceBinder.getAllDownloadTreads();
	    	adapter.setThreads(downloadThreads);
		}
		
		Message msg = new Message();
		msg.arg1 = 20;
		handler.sendMessage(msg);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	// The ids are the cases in onOptionsItemSelected; the order of the add calls sets the
    	// display order, not the ids.
    	menu.add(0,0,0,getResources().getText(R.string.search)).setIcon(R.drawable.search);
    	menu.add(0,2,0,getResources().getText(R.string.today)).setIcon(R.drawable.today);
    	menu.add(0,1,0,getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);
    	menu.add(0,6,0,getResources().getText(R.string.channel)).setIcon(R.drawable.channels);
    	menu.add(0,4,0,getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);
    	menu.add(0,3,0,getResources().getText(R.string.setting)).setIcon(R.drawable.setting);
    	
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	int id = item.getItemId();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(DownloadingVideoListActivity.this);
    	
    	switch(id){
    	
    	//search
    	case 0:
    		// The search, play list and channel screens replace this one through finish, while the
    		// today, downloaded and settings screens open on top of it.
    		Intent intent = new Intent(DownloadingVideoListActivity.this,YoutubeDownloaderActivity.class);
    		startActivity(intent);
    		finish();
    		break;
    	//hot video
    	case 2:
 
    		intent = new Intent(DownloadingVideoListActivity.this,HotVideoListActivity.class);
    		startActivity(intent);

    		break;
    	//downloaded list
    	case 1:
    		
    		intent = new Intent(DownloadingVideoListActivity.this,DownloadedVideoListActivity.class);
    		startActivity(intent);
    		
    		break;
    	//setting
    	case 3:
    		intent = new Intent(DownloadingVideoListActivity.this,SettingsActivity.class);
    		startActivity(intent);
    		
    		break;
    	//play list
    	case 4:
    		
    		intent = new Intent(DownloadingVideoListActivity.this,PlayListActivity.class);
    		startActivity(intent);
    		finish();
    		
    		break;
    	case 5:
    		
            View view = LayoutInflater.from(DownloadingVideoListActivity.this).inflate(R.layout.about_garrazo,null);
            builder.setTitle(getResources().getText(R.string.aboutGarrazo));
            builder.setView(view);
            builder.setInverseBackgroundForced(true);
            builder.create().show();
    		
    		break;
    	case 6:
    		
    		intent = new Intent(DownloadingVideoListActivity.this,ChannelVideoListActivity.class);
    		startActivity(intent);
    		finish();
    		
    		break;
    	}

    	return super.onOptionsItemSelected(item);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		
		AlertDialog pDialog = null;
		
		// The click listener's item index follows this array order: 0 video, 1 mp3, 2 aac.
		final CharSequence[] items = {getResources().getText(R.string.downloadAsVideo),getResources().getText(R.string.downloadAsMp3),getResources().getText(R.string.downloadAsAac)};
		
		switch(id){
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Cancelling the format dialog closes the whole activity.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    @Override
			    public void onCancel(DialogInterface dialog){
			    	DownloadingVideoListActivity.this.finish();
			    }
			});
			builder.setTitle(getResources().getText(R.string.downloadTypes));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        switch(item){
			        case 0:
						//start download
						new Thread(new Runnable(){
							@Override
							public void run() {
								String feed = "http://gdata.youtube.com/feeds/mobile/videos/"+videoId;
		    					try{
		    						URL url = new URL(feed);
		    						HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
		    						InputStream is = httpUrlConnection.getInputStream();
		    					    SAXParserFactory sf = SAXParserFactory.newInstance();
		    					    SAXParser sp = sf.newSAXParser();
		    					    XMLReader reader = sp.getXMLReader();
		    					    reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		    					    VideoFeedHandler xmlHandler = new VideoFeedHandler();
		    					    reader.setContentHandler(xmlHandler);
		    					    reader.parse(new InputSource(is));
		    					    is.close();
		    					    httpUrlConnection.disconnect();
		    					    
		    					    // Only the first entry the handler collected is used; an empty
		    					    // result throws and is caught below.
		    					    VideoEntry videoEntry = xmlHandler.getVideoEntries().get(0);
		    					    
							    	//initialize the connection to get image

		    					    URL url1 = new URL(videoEntry.thumbnailUrl);
									HttpURLConnection httpUrlConnection1 =  (HttpURLConnection)url1.openConnection();
									is = httpUrlConnection1.getInputStream();
									videoEntry.thumbnail = BitmapFactory.decodeStream(is);
									// The thumbnail is scaled to 80 by 60 pixels before the entry
									// is handed to the service.
									videoEntry.thumbnail = Bitmap.createScaledBitmap(videoEntry.thumbnail, 80, 60, true);
									is.close();
									httpUrlConnection1.disconnect();
		    					    
		    					    // The id comes from the activity field, set after parsing, not
		    					    // from the feed.
		    					    videoEntry.videoId = videoId;
					    			serviceBinder.startNewDownloadThread(videoEntry, 1, 18,null);
		    					}catch(Exception ex){
		    					    ex.printStackTrace();
		    					}
							}
						}).start();
						
				        break;
			        case 1:
						//start download
						new Thread(new Runnable(){
							@Override
							public void run() {
								//handle video download
		    					final String feed = "http://gdata.youtube.com/feeds/mobile/videos/"+videoId;
		    					try{
		    						URL url = new URL(feed);
		    						HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
		    						InputStream is = httpUrlConnection.getInputStream();
		    					    SAXParserFactory sf = SAXParserFactory.newInstance();
		    					    SAXParser sp = sf.newSAXParser();
		    					    XMLReader reader = sp.getXMLReader();
		    					    reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		    					    VideoFeedHandler xmlHandler = new VideoFeedHandler();
		    					    reader.setContentHandler(xmlHandler);
		    					    reader.parse(new InputSource(is));
		    					    is.close();
		    					    httpUrlConnection.disconnect();
		    					    
		    					    VideoEntry videoEntry = xmlHandler.getVideoEntries().get(0);
		    					    
							    	//initialize the connection to get image
									
		    					    URL url1 = new URL(videoEntry.thumbnailUrl);
									HttpURLConnection httpUrlConnection1 =  (HttpURLConnection)url1.openConnection();
									is = httpUrlConnection1.getInputStream();
									videoEntry.thumbnail = BitmapFactory.decodeStream(is);
									videoEntry.thumbnail = Bitmap.createScaledBitmap(videoEntry.thumbnail, 80, 60, true);
									is.close();
									httpUrlConnection1.disconnect();
		    					    
		    					    videoEntry.videoId = videoId;
					    			serviceBinder.startNewDownloadThread(videoEntry, 2, 5,null);
		    					}catch(Exception ex){
		    						ex.printStackTrace();
		    					}
							}
						}).start();

				        break;
			        case 2:

						//start download
						new Thread(new Runnable(){
							@Override
							public void run() {
								//handle video download
		    					final String feed = "http://gdata.youtube.com/feeds/mobile/videos/"+videoId;
		    					try{
		    						URL url = new URL(feed);
		    						HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
		    						InputStream is = httpUrlConnection.getInputStream();
		    					    SAXParserFactory sf = SAXParserFactory.newInstance();
		    					    SAXParser sp = sf.newSAXParser();
		    					    XMLReader reader = sp.getXMLReader();
		    					    reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		    					    VideoFeedHandler xmlHandler = new VideoFeedHandler();
		    					    reader.setContentHandler(xmlHandler);
		    					    reader.parse(new InputSource(is));
		    					    is.close();
		    					    httpUrlConnection.disconnect();
		    					    
		    					    VideoEntry videoEntry = xmlHandler.getVideoEntries().get(0);
		    					    
									HttpURLConnection httpUrlConnection1;
									URL url1 = new URL(videoEntry.thumbnailUrl);
									httpUrlConnection1 =  (HttpURLConnection)url1.openConnection();
									is = httpUrlConnection1.getInputStream();
									videoEntry.thumbnail = BitmapFactory.decodeStream(is);
									videoEntry.thumbnail = Bitmap.createScaledBitmap(videoEntry.thumbnail, 80, 60, true);
									is.close();
									httpUrlConnection1.disconnect();
		    					    
		    					    videoEntry.videoId = videoId;
					    			serviceBinder.startNewDownloadThread(videoEntry, 3, 34,null);
		    					}catch(Exception ex){
		    						ex.printStackTrace();
		    					}
							}
						}).start();
			            break;
			        }
			    }
			});
			
			pDialog = builder.create();
			break;
		}
		
		return pDialog;
	}
}
