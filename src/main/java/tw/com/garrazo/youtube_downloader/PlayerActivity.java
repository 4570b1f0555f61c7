package tw.com.garrazo.youtube_downloader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a video. Extras: path, mode and videoId. In "Normal" mode path is a local file or a
 * streaming URL, played as it is; in "HQ" mode path is the video's page, and the itag 18 stream
 * named in the page's stream map is played. Each play is added to the play list.
 */
public class PlayerActivity extends Activity{
	VideoView videoView;
	String path, mode, videoId;
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		setContentView(videoView);

		path = getIntent().getStringExtra("path");
		mode = getIntent().getStringExtra("mode");
		videoId = getIntent().getStringExtra("videoId");
		if("HQ".equals(mode)){
			new Thread(new Runnable(){
				public void run(){
					final String url = getStreamUrl(path, 18);
					handler.post(new Runnable(){
						public void run(){
							if(url == null){
								Toast.makeText(PlayerActivity.this, getResources().getText(R.string.canNotDownloadVideo), Toast.LENGTH_SHORT).show();
								finish();
							}else
								play(url);
						}
					});
				}
			}).start();
		}else
			play(path);
	}

	void play(String url){
		if(YoutubeDownloaderActivity.dbAdapter == null){
			YoutubeDownloaderActivity.dbAdapter = new DbAdapter(this);
			YoutubeDownloaderActivity.dbAdapter.open();
		}
		YoutubeDownloaderActivity.dbAdapter.insertPlayDetailListEntry(videoId, path, mode);
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}

	/**
	 * The stream URL of the given itag in the page's stream map, as DownloadThread.getStreamPath
	 * finds it; null when the page has no map or no such itag.
	 */
	static String getStreamUrl(String pageUrl, int format){
		try{
			HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(pageUrl).openConnection();
			httpUrlConnection.setRequestProperty("User-Agent", DownloadThread.USERAGENT);
			InputStream is = httpUrlConnection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] data = new byte[DownloadThread.BUFFER_SIZE];
			for(int actual; page.size() < DownloadThread.MAX_PAGE_SIZE && (actual = is.read(data)) != -1;)
				page.write(data, 0, actual);
			is.close();
			httpUrlConnection.disconnect();
			String xml = page.toString("UTF-8");
			int index = xml.indexOf(DownloadThread.args);
			if(index == -1)
				return null;
			return DownloadThread.getStreamPath(xml, index, format);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
