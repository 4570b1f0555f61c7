/*
 * Downloads one media stream on its own thread and, for audio requests, turns it into an audio
 * file. For a VideoEntry it either uses a given URL or fetches the page at contentUrl, takes the
 * title and the stream URL for the wanted itag from the page text, and streams the media into the
 * app folder on external storage. When the stream ends early it waits and resumes with HTTP Range
 * requests, up to a fixed number of attempts. Audio requests then have extractAudio copy the MP3
 * or AAC packets out of the downloaded FLV file, using the nested bit streams to build the ADTS
 * headers. On success a JPEG thumbnail is saved, the entry is inserted or updated in the shared
 * database and registered with MediaStore, and the result goes to OnDownloadCompleteListener,
 * which must be set before start().
 */
package tw.com.garrazo.youtube_downloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread 
{
    /**
     * Used for preferences, string resources, the connectivity service and the content resolver,
     * and passed to DbAdapter when the shared adapter has to be created.
     */
    Context context;
    /**
     * The entry this thread fills in as it runs: state, title, fileName, mediaLen and
     * downloadedBytes are written here and read back by later steps and by removeMeidaFiles.
     */
    VideoEntry entry;
    /**
     * Output kind: 1 keeps the downloaded video under its final name, 2 extracts MP3 and 3
     * extracts AAC from a .tmp download; writeToDb also uses it to choose the MediaStore table.
     */
    int type;
    /**
     * The requested itag; run() downloads only the three values it tests directly and otherwise
     * chooses the itag from type.
     */
    int fmt;
    /**
     * When non-null, the page fetch and stream-map parsing are skipped and this URL is downloaded
     * as given.
     */
    String downloadUrl;
    String pageUrl = "http://youtube.com/get_video?video_id=";
    String formatUrl = "&fmt=";
    String formatUrl2 = "&fmt=";
    /**
     * Characters deleted from the title before it becomes a file name, e.g. the title "a/b: c?"
     * becomes the name "ab c".
     */
    String[] reservedChars = {"|","\\","?","*","<","\"",":",">","+","[","]","/","'"};

    /**
     * Chunk size for every media read; each pass of a copy loop reads at most 8192 bytes into the
     * same buffer.
     */
    static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Cap on the page text that is read; bytes past 262144 are never searched for the title or the
     * stream map.
     */
    static final int MAX_PAGE_SIZE = 256*1024;
    /**
     * Number of resume passes allowed before the thread gives up; each pass first sleeps 10
     * seconds, so the retries last at least 600 seconds.
     */
    static final int MAX_AUTO_REDOWNLOAD_COUNT = 60;
    
    /**
     * Starts true and is cleared by run(). Every loop here tests it, and the resume loops set it
     * once redownloadCount reaches 0, as does a failed extraction, which ends the download as a
     * failure.
     */
    boolean isStopped = true;
    /**
     * Called on every exit of saveVideo without a null check.
     */
    OnDownloadCompleteListener listener;
    /**
     * Marker searched for in the page text; it includes the opening quote, so the text taken after
     * it starts at the first stream-map character.
     */
    static String args = "url_encoded_fmt_stream_map\": \"";
    static String USERAGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5";
    /**
     * Static, so once any thread is built with debug_mode on, it stays true for every later thread
     * in the process; nothing here sets it back to false.
     */
    static boolean DEBUG = false;
    static String TAG="DownloadThread";
    DbAdapter dbAdapter; 
    /**
     * Shared by both resume loops and never reset, so one thread gets at most
     * MAX_AUTO_REDOWNLOAD_COUNT resume passes in total.
     */
    int redownloadCount = MAX_AUTO_REDOWNLOAD_COUNT;
    
    /**
     * Only stores the arguments and reads debug_mode; no network or file work happens until
     * start() runs run().
     */
    public DownloadThread(Context _context, VideoEntry _entry, int _type, int _fmt, String _url) 
    {
		context = _context;
		entry = _entry;
		type = _type;
		downloadUrl = _url;
		fmt = _fmt;
		
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
  	    if( settings.getBoolean("debug_mode", false)==true )
  	    	DEBUG = true;
	}

	/**
	 * fmt 18, 22 or 37 is downloaded as given; otherwise type 2 downloads itag 5 and type 3 itag
	 * 34 so their audio can be extracted. Any other combination returns without downloading and
	 * without calling the listener.
	 */
	public void run() 
	{
		isStopped = false;
    	// Must be set before saveVideo, because the unique-name search, the type 1 path and
    	// removeMeidaFiles all append this extension.
    	entry.videoExtensionName = ".mp4";
		if( fmt==18 || fmt==22 || fmt==37 )
		{
			saveVideo( entry, fmt );
			return;
		}
		//other formats are only downloaded to extract the audio
		if( type==2 )
		{
			saveVideo( entry, 5 );
			return;
		}			
		if( type==3 )
		{
			saveVideo( entry, 34 );
			return;
		}
	}

	/**
	 * Must be called before start(), since saveVideo calls the listener without checking for null.
	 */
	public void setOnDownloadCompleteListener( OnDownloadCompleteListener l ) 
	{
		listener = l;
	}


	/**
	 * The URL of the given itag in a page whose stream map starts at index; null when the map
	 * has no such itag. Also used by PlayerActivity for its HQ stream.
	 */
	static String getStreamPath( String xml, int index, int format )
	{
		String path = null;
		// Keeps only the text after the marker and removes every double quote, so the
		// closing quote of the map does not stay in the last entry.
		xml = xml.substring( index+args.length() );
		xml = xml.replace("\"", "");
		
        String[] params = xml.split(",");
        for( String param : params )
        {
        	if( DEBUG )Log.d( TAG, "param ="+param ); 
        	String fmt = param.split("itag=")[1];
        	if( DEBUG )Log.d( TAG, "fmt ="+fmt ); 
        	// Removes the "url=" key so a matched entry starts with the URL itself.
        	param = param.replace("url=", "");
        	if( fmt.equals(format+"") )
        	{
				param = param.replace("%3A", ":");
				param = param.replace("%2F", "/");
				param = param.replace("%3F", "?");
				param = param.replace("%3D", "=");
				param = param.replace("%26", "&");
				param = param.replace("%22", "\"");
				param = param.replace("%3B", ";");
				param = param.replace("%2B", "+");
				param = param.replace("%2C", ",");
				param = param.replace("\\u0026", ",");
				param = param.replace("%252C", ",");
	        			
	        	int idx = param.indexOf( ",quality=" );
	        	if( idx!=-1 )
					path = param.substring( 0, idx );
				else
					path = param;
				if( DEBUG )Log.d( TAG, "path="+path );	   
				break;
        	} 
        }			    
		return path;
	}

	/**
	 * Resolves the media URL, opens it, picks a unique file name, copies the stream to disk,
	 * resumes after an early end, optionally extracts audio, and then either saves the thumbnail
	 * and database row or deletes the files. state goes 1, then 2, then 4 during extraction, then
	 * 3 on success, and falls back to 0 on a stop or failure.
	 */
	void saveVideo( VideoEntry videoEntry, int format )
	{
		// An entry with a known length that is already fully counted is reported with false right
		// away, with no network or file work.
		if( videoEntry.mediaLen>0 && videoEntry.mediaLen==videoEntry.downloadedBytes )
		{//the video has already been downloaded
			listener.downloadComplete( this, false );
			return;
		}
        FileOutputStream fos=null;
        InputStream is = null;
        HttpURLConnection httpUrlConnection = null;
        if( DEBUG )Log.d( TAG, "videoEntry ="+videoEntry ); 
		videoEntry.state = 1;
        String path = null;        
        // The page has to be parsed only when no direct URL was supplied.
        if( downloadUrl==null )
        {
            try
            {
		        // Checks for a stop before any network work, so a thread stopped early reports
		        // failure and resets state.
		        if( isStopped==true )
		        {//quit the downloading thread
		        	listener.downloadComplete( this, false );
		    		videoEntry.state = 0;
		        	return;
		        }
	        	//connect to url to get title and URL of the video
	            URL videoUrl = null;
	            byte data[];
	            int bytesread=0, actual=0;
	        	if( DEBUG )Log.d( TAG, "videoEntry.contentUrl ="+videoEntry.contentUrl ); 
            	videoUrl = new URL(videoEntry.contentUrl);
            	httpUrlConnection = (HttpURLConnection)videoUrl.openConnection();
	            httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
	            is = httpUrlConnection.getInputStream();
	            if( DEBUG )Log.d( TAG, "len 1="+bytesread );
				// bytesread is still 0 here, so len is always MAX_PAGE_SIZE and a 256 KiB buffer
				// is allocated.
				int len = bytesread>0? bytesread : MAX_PAGE_SIZE;
				data = new byte[len];
	            if( DEBUG )Log.d( TAG, "len 2="+len );
				// Fills the buffer until it is full, the stream ends or a stop is requested; an
				// IOException goes on to the catch below, which reports the failure.
				while( bytesread<len && actual != -1 && isStopped==false ) 
				{
					int minLen = (len-bytesread);
					try 
					{
						actual = is.read( data, bytesread, minLen );
						if( actual != -1 )
							bytesread += actual;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						throw e;
					}
				}
	            if( DEBUG )Log.d( TAG, "page bytesread ="+bytesread );
				if( isStopped==true )
				{//quit the downloading thread
		        	listener.downloadComplete( this, false );
					is.close();
					httpUrlConnection.disconnect();
					videoEntry.state = 0;
		        	listener.downloadComplete( this, false );
		        	return;
				}
				is.close();
				httpUrlConnection.disconnect();
				// Decodes as UTF-8 so the title keeps its non-ASCII characters.
				String xml = new String( data, 0, bytesread, "UTF-8" );
				int index=0;
				int index2=0;
				index = xml.indexOf("<title>");
				index2 = xml.indexOf("</title>");
				// A title already on the entry is kept; otherwise the text between the first
				// <title> and </title> is used, and a missing tag makes substring throw into the
				// catch below.
				if( videoEntry.title==null )
					videoEntry.title = xml.substring(index+"<title>".length(), index2);
				//remove control characters
				char[] titleChar = videoEntry.title.toCharArray();
				// Every character below 32 that appears in the title is removed wherever it
				// occurs, e.g. a tab or newline inside the page title.
				for( int i=0;i<titleChar.length;i++ )
				{
					if( titleChar[i]<32 )
						videoEntry.title = videoEntry.title.replace(""+titleChar[i], "");
				}
				if( DEBUG )Log.d( TAG, "xml ="+xml );
				index = xml.indexOf(args);
				if( DEBUG )Log.d( TAG, "index 1 ="+index );
				// Without the marker there is no stream URL, so the user sees a toast and the
				// download ends as failed with state 0.
				if( index==-1 )
				{
		            new Handler(Looper.getMainLooper()).post(new Runnable(){ public void run(){
		            Toast.makeText(context, context.getResources().getText(R.string.canNotDownloadVideo), Toast.LENGTH_LONG).show(); } });
		        	listener.downloadComplete( this, false );
					videoEntry.state = 0;
		        	return;
				}
				path = getStreamPath( xml, index, format );
            }
            catch (Exception e)
            {
            	// Any error while fetching or parsing the page releases the page connection,
            	// clears progress and reports failure.
            	if( httpUrlConnection!=null )
            		httpUrlConnection.disconnect();
            	videoEntry.state = 0;
            	videoEntry.downloadedBytes = 0;
    			listener.downloadComplete( this, false );
            	return;
            }
        }
        else
        	path = downloadUrl;
        
        try 
        {
	        if( DEBUG )Log.d( TAG, "path1 ="+path ); 
	    	URL videoUrl = new URL(path);
	    	int response=0;
	    	// Reconnects while the server gives no answer, until a stop is requested, with no
	    	// delay between attempts; an exception is printed before the connection is replaced.
	    	// An answer other than 200, 206 included, ends the download as failed.
	    	do
	    	{
		    	try
		    	{
			    	// These connections get a 5-second read timeout, as do the resume connections
			    	// below, where a timeout ends the pass like any other read error.
			    	httpUrlConnection = (HttpURLConnection) videoUrl.openConnection();
		            httpUrlConnection.setReadTimeout(5000);
		            httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
		            response = httpUrlConnection.getResponseCode();
		            if( DEBUG )Log.d( TAG, "response1 ="+response ); 
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    		httpUrlConnection.disconnect();
		    		httpUrlConnection = (HttpURLConnection) videoUrl.openConnection();
		    	}
	    	}
	    	while( response==0 && isStopped==false );
	    	if( response!=HttpURLConnection.HTTP_OK && isStopped==false )
	    		throw new IOException( "response "+response );

            byte data[] = new byte[BUFFER_SIZE];	            
            if( DEBUG )Log.d( TAG, "response ="+response );	   
            // In debug mode every response header is logged; the loop ends at the first index
            // where both the key and the value are null.
            if( DEBUG )
            {
	            for( int i=0;; i++ )
	            {
	            	String headerName=httpUrlConnection.getHeaderFieldKey(i);
	            	String headerValue=httpUrlConnection.getHeaderField(i);
	                if( DEBUG )Log.d( TAG, "headerName ="+headerName );
	                if( DEBUG )Log.d( TAG, "headerValue ="+headerValue );
	                if( headerName==null && headerValue==null )
	                	break;
	            }
            }
            is = httpUrlConnection.getInputStream();
		    // The Content-Length becomes the target for both resuming and completion. A response
		    // without it gives -1, so downloadedBytes can never equal mediaLen and the download is
		    // never reported complete.
		    videoEntry.mediaLen = httpUrlConnection.getContentLength();
		    if( DEBUG )Log.d( TAG, "videoEntry.mediaLen ="+videoEntry.mediaLen );	   
        	videoEntry.state = 2;
            int i=1;
		    String newFileName;
		    String tmpNewFileName;
            int len = reservedChars.length;
            newFileName = new String( videoEntry.title );
            for( int j=0; j<len; j++ )
            {
	    		if( DEBUG )Log.d( TAG, "reservedChars[i] ="+reservedChars[j] );
            	newFileName = newFileName.replace(reservedChars[j], "");
            }
    		if( DEBUG )Log.d( TAG, "newFileName = "+newFileName );
            // Keeps the cleaned name as the result when no file with it exists yet, so the loop
            // below runs zero times.
            tmpNewFileName = new String(newFileName);
    	    String mediaFilePath0 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+newFileName+videoEntry.videoExtensionName;
    	    File mediaFile0 = new File(mediaFilePath0);
    	    // Appends (1), (2), ... until no file with that name and videoExtensionName exists,
    	    // e.g. with "Clip.mp4" and "Clip(1).mp4" present the name becomes "Clip(2)". For the
    	    // audio types the name's .tmp and its .mp3 or .aac must not exist either.
    	    while( mediaFile0.exists()==true || ( type!=1 && ( new File(mediaFile0.getParent(), tmpNewFileName+".tmp").exists()
    	    		|| new File(mediaFile0.getParent(), tmpNewFileName+(type==2? ".mp3" : ".aac")).exists() ) ) )
    	    {
    	        tmpNewFileName = newFileName+"("+i+")";
    	        mediaFilePath0 = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+tmpNewFileName+videoEntry.videoExtensionName;
    	        mediaFile0 = new File(mediaFilePath0);	  
                i++; 
            }
    	    videoEntry.fileName = new String( tmpNewFileName );
    		if( DEBUG )Log.d( TAG, "videoEntry.fileName = "+videoEntry.fileName );
    	    String mediaFilePath;
    	    // Type 1 writes directly to the final video file; the audio types write the video to a
    	    // .tmp file, which extractAudio reads and deletes.
    	    if( type==1 )
    	    	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+videoEntry.videoExtensionName;
    	    else
    	    	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".tmp";
    	    File mediaFile = new File(mediaFilePath);
    	    if( mediaFile.exists()==false )
    	    	mediaFile.createNewFile();
    	    // Opened without append, so an existing file of this name is truncated and the copy
    	    // starts at byte 0.
    	    fos = new FileOutputStream( mediaFile );
    	    int actual=0;
    	    try
    	    {
	    		// Each pass reads up to BUFFER_SIZE bytes, adds them to downloadedBytes, which the
	    		// Range header relies on later, and writes them; Thread.yield gives other threads
	    		// a turn between chunks.
	    		for( actual=0; actual != -1 && isStopped==false ; ) 
	            {
	    			actual = is.read( data, 0, data.length );
	    			if( actual != -1 )
	                {
	    				videoEntry.downloadedBytes += actual;
		    			fos.write( data, 0, actual );
	                }
	    			else if( DEBUG )
	    				Log.d( TAG, "actual = -1" );
	                Thread.yield();
	            }
	    		// Only the end of the stream leads to resuming; a stop leaves actual at zero or
	    		// above and skips this block.
	    		if( actual == -1 )
	    		{//the stream has ended, resume with a range request while the file is incomplete
	    			// Closes and nulls the old stream and connection so that neither the resume
	    			// code nor the finally block touches them again.
	    			if( is != null )
	    			{
	        			try 
						{
	        				if( DEBUG )Log.d( TAG, "is.close()" );
							is.close();
							is = null;
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
	    			}
	    			if( httpUrlConnection != null )
	    			{
	        			httpUrlConnection.disconnect();
	        			httpUrlConnection = null;
	            		if( DEBUG )Log.d( TAG, "httpUrlConnection.disconnect()" );
	    			}
	    			// Resume passes go on while the is_redownload_enabled preference (default
	    			// true) holds, bytes are still missing and no stop was requested.
	    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		            while( settings.getBoolean("is_redownload_enabled", true) && videoEntry.downloadedBytes<videoEntry.mediaLen && isStopped==false )
		            {
		                try 
		                {
		                	// Waits 10 seconds before each attempt; an interrupt only cuts the
		                	// wait short.
		                	Thread.sleep(10000L);
						} 
		                catch (Exception e) 
						{
						}
	                	if( DEBUG )Log.d( TAG, "start check network" );
	    		        // Without a connected network the pass does nothing except use up one of
	    		        // redownloadCount's attempts.
	    		        if( checkNetworkStatus()==true )
	    		        {
	                    	if( DEBUG )Log.d( TAG, "start connect, path = " +path );
	                    	if( DEBUG )Log.d( TAG, "connected, videoEntry.downloadedBytes = " +videoEntry.downloadedBytes );
			                try 
			                {
		                        videoUrl = new URL(path);
		   	    	        	httpUrlConnection = (HttpURLConnection)videoUrl.openConnection();
			    	            httpUrlConnection.setReadTimeout(5000);
			    	            httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
			    	            // Asks for the rest of the file from the first missing byte, e.g.
			    	            // "bytes=1048576-" after 1048576 bytes have been saved.
			    	            httpUrlConnection.setRequestProperty("Range", "bytes=" + videoEntry.downloadedBytes + "-");
				    	        httpUrlConnection.connect();
		                        int responseCode2 = httpUrlConnection.getResponseCode();
		                        if( DEBUG )Log.d( TAG, "httpUrlConnection.getResponseCode() 2 = " + responseCode2 );
		                        if( DEBUG )Log.d( TAG, "httpUrlConnection.getResponseMessage() = " + httpUrlConnection.getResponseMessage() );
		                        // A 200 means the server ignored the range and is sending the
		                        // whole body, so the count restarts at 0 and the file is reopened
		                        // without append, which truncates it.
		                        if( responseCode2==HttpURLConnection.HTTP_OK )
		                        {//the range was ignored, download the whole file again
		                        	is = httpUrlConnection.getInputStream();
		                        	actual=0;
		                        	videoEntry.downloadedBytes = 0;
			                		fos.close();
			                		fos = new FileOutputStream( mediaFile );
		                        	if( DEBUG )Log.d( TAG, "continue downloading, isStopped = " +isStopped );
			                        while( actual != -1 && isStopped==false ) 
			                        {
			                			actual = is.read( data, 0, data.length );
			                			if( actual != -1 )
			                            {
			                				videoEntry.downloadedBytes += actual;
			        		    			fos.write( data, 0, actual );
			                            }
			                			else if( DEBUG )
			                				Log.d( TAG, "actual = -1" );
			                            Thread.yield();
			                        }
		                        }
		                        else if( responseCode2==HttpURLConnection.HTTP_PARTIAL )
		                        {
		                        	is = httpUrlConnection.getInputStream();
		                        	// A 206 carries only the requested range, so its bytes are
		                        	// appended through the same fos and downloadedBytes keeps
		                        	// growing from its current value.
		                        	actual=0;
		                        	if( DEBUG )Log.d( TAG, "continue downloading 2, isStopped = " +isStopped );
		                            while( actual != -1 && isStopped==false ) 
		                            {
		                    			actual = is.read( data, 0, data.length );
		                    			if( actual != -1 )
		                                {
		                    				videoEntry.downloadedBytes += actual;
		            		    			fos.write( data, 0, actual );
		                                }
		                    			else if( DEBUG )
		                    				Log.d( TAG, "actual = -1" );
		                                Thread.yield();
		                            }
		                        }
		                        else if( DEBUG )
		                        	Log.d( TAG, "code = " +responseCode2 );
			                }
			                catch (Exception e) 
							{
			                	// An error in a pass is only printed; the outer while decides
			                	// whether another pass runs.
			                	if( DEBUG )Log.d( TAG, "discontinue downloading" );
								e.printStackTrace();
							}
			                // Each pass releases its stream and connection, whether it ended
			                // normally or with an exception.
			                if( is != null )
			                {
			        			try 
								{
			        				if( DEBUG )Log.d( TAG, "is.close()" );
									is.close();
									is = null;
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
			                }
			    			if( httpUrlConnection != null )
			    			{
			        			httpUrlConnection.disconnect();
			        			httpUrlConnection = null;
			            		if( DEBUG )Log.d( TAG, "httpUrlConnection.disconnect()" );
			    			}
	    		        }
		    			// Every pass counts, with or without a network; the last one sets
		    			// isStopped, which ends the download as a failure further on.
		    			redownloadCount--;
		    			if( redownloadCount==0 )
		    				isStopped = true;
		            }
	    		}
    	    }
    	    catch (Throwable ex)
    	    {
    	    	// Any Throwable from the copy loops lands here, including a read timeout. It runs
    	    	// the same resume passes as the normal path, sharing redownloadCount, and then
    	    	// closes the file and cleans up a stopped or incomplete download.
    	    	ex.printStackTrace();
    			if( is != null )
    			{
        			try 
					{
        				if( DEBUG )Log.d( TAG, "is.close()" );
						is.close();
						is = null;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
    			}
    			if( httpUrlConnection != null )
    			{
        			httpUrlConnection.disconnect();
        			httpUrlConnection = null;
            		if( DEBUG )Log.d( TAG, "httpUrlConnection.disconnect()" );
    			}
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	            while( settings.getBoolean("is_redownload_enabled", true) && videoEntry.downloadedBytes<videoEntry.mediaLen && isStopped==false )
	            {
	                try 
	                {
	                	Thread.sleep(10000L);
					} 
	                catch (Exception e) 
					{
					}
                	if( DEBUG )Log.d( TAG, "start check network" );
    		        if( checkNetworkStatus()==true )
    		        {
                    	if( DEBUG )Log.d( TAG, "start connect, path = " +path );
                    	if( DEBUG )Log.d( TAG, "connected, videoEntry.downloadedBytes = " +videoEntry.downloadedBytes );
		                try 
		                {
	                        videoUrl = new URL(path);
	   	    	        	httpUrlConnection = (HttpURLConnection)videoUrl.openConnection();
		    	            httpUrlConnection.setReadTimeout(5000);
		    	            httpUrlConnection.setRequestProperty("User-Agent", USERAGENT);
		    	            httpUrlConnection.setRequestProperty("Range", "bytes=" + videoEntry.downloadedBytes + "-");
			    	        httpUrlConnection.connect();
	                        int responseCode2 = httpUrlConnection.getResponseCode();
	                        if( DEBUG )Log.d( TAG, "httpUrlConnection.getResponseCode() 2 = " + responseCode2 );
	                        if( DEBUG )Log.d( TAG, "httpUrlConnection.getResponseMessage() = " + httpUrlConnection.getResponseMessage() );
	                        if( responseCode2==HttpURLConnection.HTTP_OK )
	                        {//the range was ignored, download the whole file again
	                        	is = httpUrlConnection.getInputStream();
	                        	actual=0;
	                        	// As in the normal path, a 200 restarts the count and the file,
	                        	// because the body starts again at byte 0.
	                        	videoEntry.downloadedBytes = 0;
	                        	if( DEBUG )Log.d( TAG, "continue downloading, isStopped = " +isStopped );
		                		fos.close();
		                		fos = new FileOutputStream( mediaFile );
		                        while( actual != -1 && isStopped==false ) 
		                        {
		                			actual = is.read( data, 0, data.length );
			    					if( DEBUG )Log.d( TAG, "actual1 2 = "+actual );
		                			if( actual != -1 )
		                            {
		                				videoEntry.downloadedBytes += actual;
		        		    			fos.write( data, 0, actual );
		                            }
		                			else if( DEBUG )
		                				Log.d( TAG, "actual = -1" );
		                            Thread.yield();
		                        }
	                        }
	                        else if( responseCode2==HttpURLConnection.HTTP_PARTIAL )
	                        {
	                        	is = httpUrlConnection.getInputStream();
	                        	actual=0;
	                        	if( DEBUG )Log.d( TAG, "continue downloading 2, isStopped = " +isStopped );
	                            while( actual != -1 && isStopped==false ) 
	                            {
	                    			actual = is.read( data, 0, data.length );
	                    			if( actual != -1 )
	                                {
	                    				videoEntry.downloadedBytes += actual;
	            		    			fos.write( data, 0, actual );
	                                }
	                    			else if( DEBUG )
	                    				Log.d( TAG, "actual = -1" );
	                                Thread.yield();
	                            }
	                        }
	                        else if( DEBUG )
	                        	Log.d( TAG, "code = " +responseCode2 );
		                }
		                catch (Exception e) 
						{
		                	if( DEBUG )Log.d( TAG, "discontinue downloading" );
							e.printStackTrace();
						}
		                if( is != null )
		                {
		        			try 
							{
		        				if( DEBUG )Log.d( TAG, "is.close()" );
								is.close();
								is = null;
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
							}
		                }
		    			if( httpUrlConnection != null )
		    			{
		        			httpUrlConnection.disconnect();
		        			httpUrlConnection = null;
		            		if( DEBUG )Log.d( TAG, "httpUrlConnection.disconnect()" );
		    			}
    		        }
	    			redownloadCount--;
	    			if( redownloadCount==0 )
	    				isStopped = true;
	            }
	            // Closed and nulled here so the finally block does not close it again and the
	            // success path can reuse fos for the thumbnail.
	            fos.close();
	            fos = null;
	            // A stop or still-missing bytes end the run here: downloadedBytes is cleared and
	            // state set to 0, while the partial file stays on disk.
	            if( isStopped==true || videoEntry.downloadedBytes<videoEntry.mediaLen )
	            {//stop downloading
    				if( DEBUG )
	    				Log.d( TAG, "isStopped" );
	        		if( is != null )
	        		{
	        			try 
						{
							is.close();
							is = null;
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
	        		}
        			if( httpUrlConnection != null )
        			{
	        			httpUrlConnection.disconnect();
	        			httpUrlConnection = null;
        			}
    	        	listener.downloadComplete( this, false );
    	        	videoEntry.downloadedBytes = 0;
    	    		videoEntry.state = 0;
    	        	listener.downloadComplete( this, false );
    	            return;
	            }
    	    }
    		// Reached from the normal path; a stop here reports failure but, unlike the catch
    		// path, keeps downloadedBytes.
    		if( isStopped==true )
        	{//stop downloading
				if( DEBUG )
    				Log.d( TAG, "isStopped" );
        		if( is != null )
        		{
        			try 
					{
						is.close();
						is = null;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
        		}
    			if( httpUrlConnection != null )
    			{
        			httpUrlConnection.disconnect();
        			httpUrlConnection = null;
    			}
	        	listener.downloadComplete( this, false );
	    		videoEntry.state = 0;
	            return;
        	}
    		if( DEBUG )Log.d( TAG, "type = " +type );
    		// The audio types convert the finished .tmp video here on this thread, before
    		// completion is checked.
    		if( type==2 )
    		{//extract audio
    			extractAudio( videoEntry, type );
    		}
    		else if( type==3 )
		    {//extract audio
		    	extractAudio( videoEntry, type );
		    }
			// The stream and connection are closed after extraction so that the checks below work
			// with nothing open.
			if( is != null )
			{
    			try 
				{
					is.close();
					is = null;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			if( httpUrlConnection != null )
			{
    			httpUrlConnection.disconnect();
    			httpUrlConnection = null;
			}
    		// Repeats the stop check after extraction, so a set flag, also one set by a failed
    		// extraction, still ends the run as a failure, with no thumbnail and no database row.
    		if( isStopped==true )
        	{//stop downloading
				if( DEBUG )
    				Log.d( TAG, "isStopped" );
        		if( is != null )
        		{
        			try 
					{
						is.close();
						is = null;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
        		}
    			if( httpUrlConnection != null )
    			{
        			httpUrlConnection.disconnect();
        			httpUrlConnection = null;
    			}
	        	listener.downloadComplete( this, false );
	    		videoEntry.state = 0;
	            return;
        	}
    		if( DEBUG )Log.d( TAG, "videoEntry.mediaLen 2=" +videoEntry.mediaLen );
    		if( DEBUG )Log.d( TAG, "videoEntry.downloadedBytes 2=" +videoEntry.downloadedBytes );
    		// For the audio types these counts still refer to the downloaded video, so the result
    		// does not depend on how much audio extractAudio wrote.
    		if( videoEntry.downloadedBytes==videoEntry.mediaLen && videoEntry.downloadedBytes>0 && isStopped==false )
    		{//download video complete
    			videoEntry.state = 3;
    			// The thumbnail is saved under the same file name with .jpg, where writeToDb and
    			// removeMeidaFiles look for it; videoEntry.thumbnail must not be null here. The media
    			// file, still open on the normal path, is closed before fos is reused.
    			String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".jpg";
    			if( fos != null )
    				fos.close();
    			fos = new FileOutputStream( imageFilePath );
    		    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    		    videoEntry.thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
    			data = bytearrayoutputstream.toByteArray();
    			fos.write( data, 0, data.length );
    			fos.close();
    			bytearrayoutputstream.close();
				// Stored as timeSaved by writeToDb, which must run after this assignment.
				videoEntry.downloadTimeMillis = System.currentTimeMillis();
    			writeToDb( videoEntry );
    	        listener.downloadComplete( this, true );
    		}
    		else
    		{
    			// Not complete: when a row for this videoId exists, this download's own files are
    			// removed, and failure is reported.
    			removeMeidaFiles();
            	listener.downloadComplete( this, false );
    		}
        } 
	    catch (Exception e) 
	    {
    		// Errors from opening the media URL, an answer other than 200, creating files or
    		// writing the thumbnail end here with state 0 and the files removed.
    		videoEntry.state = 0;
			e.printStackTrace();
			removeMeidaFiles();
        	listener.downloadComplete( this, false );
	    }
        finally
        {        	
    		// Runs on every exit and closes whatever the earlier paths left open.
    		if( fos != null )
    		{
    			try 
    			{
					fos.close();
				} 
    			catch (IOException e) 
    			{
					e.printStackTrace();
				}
    		}
			if( is != null )
			{
    			try 
    			{
					is.close();
				} 
    			catch (IOException e) 
    			{
					e.printStackTrace();
				}
			}
			if( httpUrlConnection != null )	
				httpUrlConnection.disconnect();
        }
	}
	
	/**
	 * Reads the .tmp FLV file tag by tag and writes the audio payload of each audio tag to a .mp3
	 * (type 2) or .aac (type 3) file next to it. MP3 packets are copied as they are, behind a
	 * header block whose count is patched in at the end; AAC packets get a 7-byte ADTS header
	 * built from the last sequence header seen. An error is printed and sets isStopped, so
	 * saveVideo ends the download as failed.
	 */
	void extractAudio( VideoEntry videoEntry, int type )
	{
		if( isStopped==true )
    	{//stop downloading
			return;
    	}
		if( DEBUG )Log.d( TAG, "extractAudio, type ="+type );
		videoEntry.state = 4;
		String mediaFilePath;
	    mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".tmp";
	    File mediaFile = new File(mediaFilePath);
	    if( DEBUG )Log.d( TAG, "file length ="+mediaFile.length() );
	    try
        {
			DataInputStream fis = new DataInputStream( new FileInputStream(mediaFile) );
	    	fis.skip(5);//FLV signature, version and flags
	        // Reads a 4-byte big-endian value, e.g. 00 00 00 09 gives 9; together with the 5
	        // skipped bytes this moves past the 9-byte file header.
	        int dataOffset = (fis.read()<<3*8) + (fis.read()<<2*8) + (fis.read()<<8) + fis.read();
	        int frameNum=0;
	    	int aacProfile=-1;
	    	int sampleRateIndex=-1;
	    	int channelConfig=-1;
			File file = null;
    	    // The output name reuses videoEntry.fileName, so writeToDb and removeMeidaFiles find
    	    // the result by the same name.
    	    if( type==2 )
            {
            	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".mp3";
    		    file = new File(mediaFilePath);
            }
    	    else
            {
            	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".aac";
    		    file = new File(mediaFilePath);
            }
    	    if( file.exists()==false )
            	file.createNewFile();
    	    
	    	fis.skip(4);//size of the first previous tag
		    FileOutputStream fos = new FileOutputStream(file);
			byte[] data = null;
            // Type 2 first writes a 33-byte placeholder header; the four count bytes at its end
            // are filled in once all packets have been copied.
            if( type==2 )
            {//Xing header frame
            	data = new byte[33];
            	data[0] = (byte) 0xff;
            	data[1] = (byte) 0xf3;
            	data[2] = (byte) 0x80;
            	data[3] = (byte) 0x64;
            	data[21] = 0x58;// 'X'
            	data[22] = 0x69;// 'i'
            	data[23] = 0x6E;// 'n'
            	data[24] = 0x67;// 'g'
            	data[28] = 0x01;
                fos.write( data, 0, data.length );
            }
	    	while( true )
	    	{
		        // A tag header has one type byte, then a 3-byte big-endian data size, e.g. 00 01
		        // 2C gives 300, then the 7 bytes skipped below.
		        int mediaType = fis.read();
		        if( mediaType==-1 )// End of stream
		            break;
		        int dataLen = (fis.read()<<2*8) + (fis.read()<<8) + fis.read();
    	        if( DEBUG )Log.d( TAG, "mediaType ="+mediaType );
    	        if( DEBUG )Log.d( TAG, "dataSize ="+dataLen );
		        fis.skip(7);//timestamp and stream id
		        if( mediaType==8 )//audio packet
		        {
		        	// The high four bits of the first payload byte give the sound format. The
		        	// whole byte is consumed, which is why dataLen is decreased by one before the
		        	// rest is read.
		        	int audioType = (fis.read()>>4);
		            if( DEBUG )Log.d( TAG, "audioType ="+audioType );
		        	if( (audioType==2 || audioType==14) && type==2 )
		        	{//mp3
	                    // Copies the remaining dataLen bytes in as many reads as needed and writes
	                    // each piece at once. When the chunk is full, the next read asks for 0
	                    // bytes and gets 0, which ends the loop; end of file returns -1 and ends
	                    // it too.
	                    int actual=1;
	                    int bytesread=0;
	                    dataLen--;
	                    byte chunk[] = new byte[dataLen];
	                    while( actual != -1 )
	                    {
		        	        if( dataLen-bytesread>=0 )
		        	        	actual = fis.read( chunk, bytesread, dataLen-bytesread );
	                        if( actual>0 )
	                        {
	                            fos.write( chunk, bytesread, actual );
	                            bytesread += actual;
	                        }
	                        else
		        	        	actual=-1;
	                        Thread.yield();
	                        // Counts loop passes, not frames. A packet read in one call takes two
	                        // passes, one with data and one 0-byte read, so 500 packets give 1000,
	                        // which the later halving turns back into 500.
	                        frameNum++;
		                }
		        	}
	            	else if( audioType==10 && type==3 )	
		        	{//aac
	                    int actual=1;
	                    int bytesread=0;
	                    dataLen--;
	                    // An audio tag with no byte after the format byte ends extraction at once.
	                    if( dataLen<0 )
	                    	return;
	                    // The whole AAC packet is read before any of it is written, because
	                    // chunk[0] decides how it is handled and the ADTS header needs its length.
	                    byte chunk[] = new byte[dataLen];
	                    while( actual != -1 )
	                    {
		        	        if( dataLen-bytesread>=0 )
		        	        	actual = fis.read( chunk, bytesread, dataLen-bytesread );
	                        if( actual>0 )
	                        {
	                            bytesread += actual;
	                        }
	                        else
		        	        	actual=-1;
	                        Thread.yield();
		                }
                        if( chunk[0]==0 )
                        {//AAC sequence header holding the AudioSpecificConfig
                        	// skip(1) passes chunk[0] and the three fields take 13 more bits,
                        	// reaching into chunk[2], so a shorter chunk ends extraction.
                        	if( chunk.length<3 )
                        		return;
                            if( DEBUG )Log.d( TAG, "chunk[0] = " +Integer.toHexString(chunk[0]));
                            if( DEBUG )Log.d( TAG, "chunk[1] = " +Integer.toHexString(chunk[1]));
                            if( DEBUG )Log.d( TAG, "chunk[2] = " +Integer.toHexString(chunk[2]));
                        	ByteArrayInputStream bais = new ByteArrayInputStream(chunk);
                        	BitInputStream bis = new BitInputStream(bais);
                        	bis.skip( 1 );
                        	// The ADTS profile field holds the object type minus one. Example:
                        	// config bytes 0x12 0x10 give object type 2, so profile 1, with sample
                        	// rate index 4 and channel configuration 2.
                        	aacProfile = bis.read(5)-1;
                        	sampleRateIndex = bis.read(4);
                        	channelConfig = bis.read(4);
                            if( DEBUG )Log.d( TAG, "aacProfile ="+aacProfile );
                            if( DEBUG )Log.d( TAG, "sampleRateIndex ="+sampleRateIndex );
                            if( DEBUG )Log.d( TAG, "channelConfig ="+channelConfig );
                        	bis.close();
                        	bais.close();
                        }
                        else
                        {//raw AAC frame, write it with an ADTS header
    		                // These fields add up to 56 bits, so all 7 header bytes are already in
    		                // bos when toByteArray is called, and closing bitOut afterwards adds
    		                // nothing.
    		                ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		                BitOutputStream bitOut = new BitOutputStream(bos);    	
    		                //syncword
    		                bitOut.write( 12, 0xfff );
    		                //id; 0: MPEG-4, 1: MPEG-2
    		                bitOut.write( 1, 0 );
    		                //layer
    		                bitOut.write( 2, 0 );
    		                //protectionBit; 1: no crc
    		                bitOut.write( 1, 1 );
    		                //profile in [0, 3]; 0: main profile, 1: low complexity(LC), 2: Scaleable SampleRate(SSR), 3:Reserved
    		                bitOut.write( 2, aacProfile );
    		                //sampleRateIndex
    		                bitOut.write( 4, sampleRateIndex );
    		                //private bit
    		                bitOut.write( 1, 0 );
    		                //channelConfiguration
    		                bitOut.write( 3, channelConfig );
    		                //original/copy
    		                bitOut.write( 1, 0 );
    		                //home
    		                bitOut.write( 1, 0 );
    		                //copyrightedStream
    		                bitOut.write( 1, 0 );
    		                //copyrightStart
    		                bitOut.write( 1, 0 );
    		                //frame length including the 7-byte header
    		                bitOut.write( 13, dataLen+7-1 );
    		                //adtsBufferFullness
    		                bitOut.write( 11, 0x7ff );
    		                //numberOfRawDataBlockInFrame
    		                bitOut.write( 2, 0 );
    		                // Example: a tag of 102 payload bytes leaves dataLen at 101 after the
    		                // format byte. chunk[0] is the packet type, so 100 raw bytes are
    		                // written from chunk[1], and the 13-bit length field holds 7 + 100 =
    		                // 107.
    		                data = bos.toByteArray();
    	                    fos.write( data );
    	                    fos.write( chunk, 1, dataLen-1 );
    		                bitOut.close();
    		                bos.close();
				    		if( DEBUG )Log.d( TAG, "aac3" );
                        }
		        	}
		        	else//another codec: skip the rest of its payload
		        		fis.skip( dataLen-1 );
		        }
		        else
		        	fis.skip(dataLen);
		        //previous tag size
		        for( int i=0; i<4; i++ )
                    if( fis.read()==-1 )
                    	break;
	    	}
            // Reached when a tag type read hits end of file; the output is closed before the
            // RandomAccessFile reopens it.
            fos.close();
            fis.close();
            // Rewrites the first 33 bytes in place: the same placeholder plus the halved count as
            // a 4-byte big-endian value in bytes 29 to 32. For example, frameNum 1000 becomes 500,
            // written as 00 00 01 F4. Only existing bytes are overwritten, so the file length
            // stays the same.
            if( type==2 )
            {//write the frame count to the Xing header
            	 RandomAccessFile f = new RandomAccessFile(file, "rws");
            	 data = new byte[33];
             	data[0] = (byte) 0xff;
             	data[1] = (byte) 0xf3;
             	data[2] = (byte) 0x80;
             	data[3] = (byte) 0x64;
             	data[21] = 0x58;// 'X'
             	data[22] = 0x69;// 'i'
             	data[23] = 0x6E;// 'n'
             	data[24] = 0x67;// 'g'
             	data[28] = 0x01;
             	frameNum /= 2;
             	data[32] = (byte) (frameNum & 0xff);
             	data[31] = (byte) ((frameNum>>8) & 0xff);
             	data[30] = (byte) ((frameNum>>16) & 0xff);
             	data[29] = (byte) ((frameNum>>24) & 0xff);
            	 f.write( data, 0, data.length );
            	 f.close();
            }
            // The .tmp video is deleted only after a full pass; an exception skips this and leaves
            // it on disk.
            mediaFile.delete();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
			isStopped = true;
		}	    
	}

	/**
	 * Resets the entry's progress, then, when a database row for entry.videoId exists (a download
	 * of it was saved before), deletes this download's own files, named after entry.fileName: the
	 * file it downloads into (the video, or the .tmp of the audio types), the .mp3 or .aac it
	 * extracts, and the .jpg unless the row has that same name, whose thumbnail it then is. The
	 * saved download's files stay; when there is no row for this videoId no file is deleted.
	 */
	void removeMeidaFiles()
	{
		entry.state = 0;
    	entry.downloadedBytes = 0;
    	// Creates and opens the shared adapter on the activity if it does not exist yet; writeToDb
    	// does the same.
    	if( YoutubeDownloaderActivity.dbAdapter==null )
        {
    		YoutubeDownloaderActivity.dbAdapter = new DbAdapter( context );
    		YoutubeDownloaderActivity.dbAdapter.open();
        }
	    Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry( entry.videoId );
        if( cursor.moveToFirst()==true )
        {
    	    String mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+entry.fileName+(type==1? entry.videoExtensionName : ".tmp");
    	    File mediaFile = new File(mediaFilePath);
    	    if( mediaFile.exists()==true )
    	    	mediaFile.delete();
    	    mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+entry.fileName+".mp3";
    	    mediaFile = new File(mediaFilePath);
    	    if( type==2 && mediaFile.exists()==true )
    	    	mediaFile.delete();
    	    mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+entry.fileName+".aac";
    	    mediaFile = new File(mediaFilePath);
    	    if( type==3 && mediaFile.exists()==true )
    	    	mediaFile.delete();
			mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+entry.fileName+".jpg";
			mediaFile = new File(mediaFilePath);
    		if( mediaFile.exists() && !entry.fileName.equals( cursor.getString( cursor.getColumnIndex("fileName")) ) )
                mediaFile.delete();
        }
        cursor.close();
	}
    /**
     * Returns true as soon as any listed network reports CONNECTED; a null list counts as offline.
     */
    private boolean checkNetworkStatus() 
    {    	
        ConnectivityManager cm = (ConnectivityManager) 
        	context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if( info != null ) 
        {
            for (int i = 0; i < info.length; i++) 
            {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) 
                {
                	return true;
                }
            }
            return false;
        } 
        else 
        {
            return false;
        }
    }
    
	/**
	 * Saves the entry's metadata to the shared database and then registers the finished media file
	 * with MediaStore. saveVideo calls it only after the thumbnail is written and
	 * downloadTimeMillis is set.
	 */
	private void writeToDb( VideoEntry videoEntry )
	{
		if( YoutubeDownloaderActivity.dbAdapter==null )
        {
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter( context );
			YoutubeDownloaderActivity.dbAdapter.open();
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put( "videoId", videoEntry.videoId );
        initialValues.put( "title", videoEntry.title );
        initialValues.put( "fileName", videoEntry.fileName );
        initialValues.put( "description", videoEntry.description );
        initialValues.put( "duration", videoEntry.duration );
        initialValues.put( "timeSaved", videoEntry.downloadTimeMillis );
        initialValues.put( "extension", videoEntry.videoExtensionName );
    	if( DEBUG )Log.d( TAG, "writeToDb1");
	    Cursor cursor = YoutubeDownloaderActivity.dbAdapter.getVideoEntry( videoEntry.videoId );
        // Inserts a row when none exists for this videoId, and otherwise overwrites that row's
        // columns, so a repeated download replaces the stored file name and time.
        if( cursor.moveToFirst()==false )
        {
			YoutubeDownloaderActivity.dbAdapter.insertVideoEntry( initialValues );
	    }
	    else
	    {
	    	YoutubeDownloaderActivity.dbAdapter.updateVideoEntry( videoEntry.videoId, initialValues );
        }
        cursor.close();
		String mediaFilePath;
	    File mediaFile;
	    // Rebuilds the path of the finished file from type and fileName, the same names saveVideo
	    // and extractAudio used.
	    if( type==1 )
	    {
	    	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+videoEntry.videoExtensionName;
	    	mediaFile = new File(mediaFilePath);
	    }
	    else if( type==2 )
	    {
	    	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".mp3";
	    	mediaFile = new File(mediaFilePath);
	    }
	    else
    	{
	    	mediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MicroMacro-Youtube/"+videoEntry.fileName+".aac";
	    	mediaFile = new File(mediaFilePath);
    	}
    	// Type 1 goes into the video table as video/mp4. Types 2 and 3 go into the audio table,
    	// marked as ringtone, notification sound and music but not as alarm. Each call inserts a
    	// new MediaStore row.
    	if( type==1 )
    	{
    	    ContentValues values = new ContentValues();
    	    values.put(MediaStore.MediaColumns.DATA, mediaFile.getAbsolutePath());
    	    values.put(MediaStore.MediaColumns.TITLE, videoEntry.title);
	        values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoEntry.title);
	        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
	        values.put(MediaStore.Video.VideoColumns.TAGS, videoEntry.videoId);
    	    context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    	}
        else if( type==2 || type==3 )
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, mediaFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, videoEntry.title);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, videoEntry.title);
        	if( type==2 )
        		 values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        	else
        		 values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/aac");
            values.put(MediaStore.Audio.Media.ALBUM, "YouTube");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, true);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
        }    	    	
    	if( DEBUG )Log.d( TAG, "writeToDb2");
	}
	
	/**
	 * isComplete is true only after the thumbnail and the database row are written; a stop, a
	 * failure or an entry that was already complete all give false.
	 */
	public interface OnDownloadCompleteListener 
	{
		public abstract void downloadComplete( DownloadThread downloadThread, boolean isComplete );
	}
	
	/**
	 * Reads values of 1 to 32 bits from a byte stream, most significant bit first; myBuffer holds
	 * the low myBitCount bits of the current byte that have not been used yet.
	 */
	public class BitInputStream extends InputStream
	{
	  private static final int BITS_PER_BYTE = 8;
	 
	  /**
	   * bmask[n] has the low n bits set, e.g. bmask[3] is 7; entry 32 is -1 so that all 32 bits
	   * can be kept.
	   */
	  int bmask[] = {0,1,3,7,15,31,63,127,255,511,1023,2047,4095,8191,16383,32767,
	        65535,131071,262143,524287,1048575,2097151,4194303,8388607,
	        16777215,33554431,67108863,134217727,268435455,536870911,
	        1073741823,Integer.MAX_VALUE,-1};
	   
	  private int myBitCount;
	  private int myBuffer;
	  private InputStream myInput;
	  /**
	   * Set only through the File-based constructors, and it decides whether reset() can reopen
	   * the input.
	   */
	  private File myFile;
	   
	  /* reads bits from a file */
	  public BitInputStream(File file)
	  {
	    myFile = file;
	    try {
	      // Opens the file through reset(); if the file is missing, an error is printed and
	      // myInput stays null, so every read returns -1.
	      this.reset();
	    } 
	    catch( IOException ioe )
		{
	    }
	  }
	   
	  /* wraps BitInputStream around an InputStream */
	  public BitInputStream(InputStream in)
	  {
	    myInput = in;
	    // Without a file, reset() throws and markSupported() is false.
	    myFile = null; /* this is not resettable */
	  }
	   
	  /* wraps BitInputStream around a file name */
	  public BitInputStream(String filename)
	  {
	    this(new File(filename));
	  }
	   
	  /* only a stream opened on a file can be reset */
	  @Override
	  public boolean markSupported()
	  {
	    return myFile != null;
	  }
	   
	  /* reset the file to the beginning */
	  @Override
	  public void reset() throws IOException
	  {
	    if( !markSupported() )
	      throw new IOException("not resettable");
	       
	    try {
	      this.close();
	      // Reopens the file and clears the bit state, so reading starts again from the first bit.
	      myInput = new BufferedInputStream(new FileInputStream(myFile));
	    } 
	    catch( FileNotFoundException fnf )
		{
	      System.err.println("error opening " + myFile.getName() + " " + fnf);        
	    }
	    myBitCount = 0;
	    myBuffer = 0;
	  }
	   
	  /* close the BitInputStream -- prints error on exception */
	  @Override
	  public void close()
	  {
	    try {
	      if (myInput != null) 
	        myInput.close();
	    }
	    catch( IOException ioe )
		{
	      System.err.println("error closing bit stream "+ioe);
	    }
	  }
	   
	  /* read the next howManyBits bits from the stream, most significant bit first,
	   * and return them as an int; can only read up to 32 bits */
	  public int read(int howManyBits) throws IOException
	  { 
		int i, retval = 0;
	    
	    // A stream whose file could not be opened reads as -1.
	    if( myInput == null ) return -1;
	   
	    // Example: reading 5 and then 4 bits from 0x12 0x10. The first call loads 0x12 and returns
	    // its top 5 bits, 2, keeping 010. The second shifts those 3 bits left by one, loads 0x10
	    // and adds its top bit, giving 4.
	    while( howManyBits > myBitCount ) 
		{
	      retval |= (myBuffer << (howManyBits-myBitCount));
	      howManyBits -= myBitCount;
	      try 
	      {                
	        i = myBuffer = myInput.read();                
	      }
	      catch( IOException ioe )
		  {
	        throw new IOException("bitreading trouble "+ioe);
	      }
	      // End of input returns -1 and drops any bits gathered so far.
	      if (i == -1) return -1;
	      myBitCount = BITS_PER_BYTE;
	    }
	   
	    /* now the remaining bits of the current byte */
	    if( howManyBits > 0 )
		{
	      retval |= (myBuffer >> (myBitCount-howManyBits));
	      // Clears the bits just returned, so myBuffer keeps only the unread low bits.
	      myBuffer &= bmask[myBitCount-howManyBits];
	      myBitCount -= howManyBits;
	    }
	     
	    return retval;
	  }
	   
	  @Override
	  public int read() throws IOException
	  {
	    // Reads 8 bits, so inherited byte methods such as skip consume whole bytes from the
	    // current bit position; in extractAudio, skip(1) passes chunk[0] this way.
	    return this.read(8);        
	  }
	}
	 
	/**
	 * Packs values of any width from 1 to 32 bits into bytes, most significant bit first; myBuffer
	 * collects bits until a byte is full, and myBitsToGo is how many more bits the current byte
	 * can take.
	 */
	public class BitOutputStream extends OutputStream
	{
	  private static final int BITS_PER_BYTE = 8;
	  int bmask[] = {0,1,3,7,15,31,63,127,255,511,1023,2047,4095,8191,16383,32767,
	        65535,131071,262143,524287,1048575,2097151,4194303,8388607,
	        16777215,33554431,67108863,134217727,268435455,536870911,
	        1073741823,Integer.MAX_VALUE,-1};
	   
	  private OutputStream myOutput;
	  private int myBitsToGo;
	  private int myBuffer;
	   
	  public BitOutputStream(OutputStream out)
	  {
	    myOutput = out;        
	    initialize();
	  }        
	   
	  public BitOutputStream(String filename)
	  {
	    try {
	      // If the file cannot be created, myOutput stays null and any later write throws a
	      // NullPointerException.
	      myOutput = new BufferedOutputStream(new FileOutputStream(filename));
	    }
	    catch( FileNotFoundException fnf )
		{
	      System.err.println("could not create " + filename + " " + fnf);
	    }
	    catch ( SecurityException se )
		{
	      System.err.println("security exception on write " + se);
	    }
	    initialize();
	  }
	   
	  /**
	   * Passes one byte straight to the underlying stream; the bit writer calls it for each
	   * completed byte, and only the low 8 bits of the int are written.
	   */
	  @Override
	  public void write(int b) throws IOException
	  {
	    myOutput.write(b);
	  }
	   
	  private void initialize() 
	  {
	    myBuffer = 0;
	    myBitsToGo = BITS_PER_BYTE;
	  }
	   
	  /* write whatever is partially buffered, then flush underlying */
	  @Override
	  public void flush() 
	  {
	    // Pads a partial byte with zero bits on the right, e.g. three waiting bits 101 with
	    // myBitsToGo 5 are written as 0xA0.
	    if( myBitsToGo != BITS_PER_BYTE )
		{
	      try {
	        write(myBuffer << myBitsToGo);
	      }
	      catch( IOException ioe )
		  {
	        System.err.println("error writing bits on flush "+ioe);
	      }
	      myBuffer = 0;
	      myBitsToGo = BITS_PER_BYTE;
	    }
	    try {
	      myOutput.flush();
	    }
	    catch( IOException ioe )
		{
	      System.err.println("error on flush "+ioe);
	    }        
	  }
	  @Override
	  public void close() 
	  { 
	    // Flushes first so a partial byte is written before the underlying stream closes.
	    flush();
	    try 
	    {
	      myOutput.close();
	    }
	    catch( IOException ioe )
		{
	      System.err.println("error closing BitOutputStream "+ioe);
	    }
	  }
	   
	  /**
	   * Write the low-order bits of a value, most significant bit first.
	   * 
	   * @param howManyBits how many bits (1-32) to write
	   * @param bits        the value whose low-order bits are written
	   */
	  public void write(int howManyBits, int bits)
	  {
	    int i;
	   
	    // Example: write(12, 0xfff) on an empty buffer sends 0xff, keeps the low 4 bits 0xf, and
	    // leaves myBitsToGo at 4; a following write(1, 0) turns the buffer into 0x1e with 3 bits
	    // to go.
	    i = bits & bmask[howManyBits];        
	    while( howManyBits >= myBitsToGo )
		{
	      // Joins the waiting bits with the top myBitsToGo bits of i to fill exactly one byte.
	      myBuffer =  ((myBuffer << myBitsToGo) | (i >> (howManyBits-myBitsToGo)));
	      try {
	        write(myBuffer);
	      } 
	      catch( IOException ioe )
		  {
	        System.err.println("error writing bits "+ioe);
	      }
	      //keep only the bits not written yet
	      i &= bmask[ howManyBits-myBitsToGo ];
	      howManyBits -= myBitsToGo;
	      myBitsToGo = BITS_PER_BYTE;
	      myBuffer = 0;
	    }
	    if( howManyBits > 0 )
		{
	      // Fewer bits than a byte are left; they wait in myBuffer for the next write or for
	      // flush.
	      myBuffer = (myBuffer << howManyBits) | i;
	      myBitsToGo -= howManyBits;
	    }
	  }
	}
}
