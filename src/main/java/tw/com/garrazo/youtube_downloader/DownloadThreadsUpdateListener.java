package tw.com.garrazo.youtube_downloader;

/**
 * Told by DownloadVideoService when a download thread is added to or removed from its list.
 */
public interface DownloadThreadsUpdateListener{
	public void threadAdded(DownloadThread t);
	public void threadRemoved(DownloadThread t);
}
