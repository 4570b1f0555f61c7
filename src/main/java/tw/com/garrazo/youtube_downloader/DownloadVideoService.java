package tw.com.garrazo.youtube_downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started and bound by the lists; owns the running DownloadThreads, so downloads go on while the
 * user moves between screens. A thread leaves the list when it ends or is stopped.
 */
public class DownloadVideoService extends Service{
	List<DownloadThread> downloadThreads = new CopyOnWriteArrayList<DownloadThread>();
	List<DownloadThreadsUpdateListener> listeners = new CopyOnWriteArrayList<DownloadThreadsUpdateListener>();
	private final IBinder binder = new DownloadVideoServiceBinder();

	public class DownloadVideoServiceBinder extends Binder{
		DownloadVideoService getService(){
			return DownloadVideoService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent){
		return binder;
	}

	public void startNewDownloadThread(VideoEntry entry, int type, int fmt, String url){
		DownloadThread t = new DownloadThread(this, entry, type, fmt, url);
		t.setOnDownloadCompleteListener(new DownloadThread.OnDownloadCompleteListener(){
			public void downloadComplete(DownloadThread downloadThread, boolean isComplete){
				removeDownloadThread(downloadThread);
			}
		});
		downloadThreads.add(t);
		for(DownloadThreadsUpdateListener l : listeners)
			l.threadAdded(t);
		t.start();
	}

	public List<DownloadThread> getAllDownloadTreads(){
		return downloadThreads;
	}

	public void removeDownloadThread(VideoEntry entry){
		for(DownloadThread t : downloadThreads){
			if(t.entry == entry)
				removeDownloadThread(t);
		}
	}

	/**
	 * Stops the thread; only the call that takes it off the list tells the listeners.
	 */
	public void removeDownloadThread(DownloadThread t){
		t.isStopped = true;
		if(downloadThreads.remove(t)){
			for(DownloadThreadsUpdateListener l : listeners)
				l.threadRemoved(t);
		}
	}

	public void stopAllDownloadThreads(){
		for(DownloadThread t : downloadThreads)
			removeDownloadThread(t);
	}

	public void addOnDownloadThreadsUpdateListener(DownloadThreadsUpdateListener l){
		listeners.add(l);
	}
}
