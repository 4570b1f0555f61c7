package tw.com.garrazo.youtube_downloader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.AbsListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VideoEntryAdapter whose thumbnails are fetched in the background, only for the rows asked
 * for: a page as it arrives, or the rows visible when scrolling stops.
 */
public class LazyLoadVideoEntryAdapter extends VideoEntryAdapter{
	ImageLoader mLoader = new ImageLoader();
	Handler handler = new Handler();

	public LazyLoadVideoEntryAdapter(Context context, List<VideoEntry> entries){
		super(context, entries);
	}

	public void scrollIdle(AbsListView view){
		mLoader.loadImage(view.getFirstVisiblePosition(), view.getLastVisiblePosition() + 1);
	}

	/**
	 * Forgets the thumbnails asked for so far; a fetch still running for the old list is dropped.
	 */
	public void resetImage(){
		mLoader.requested = new HashSet<VideoEntry>();
	}

	/**
	 * The row's thumbnail, or null until it has loaded.
	 */
	public Drawable getDrawable(int position){
		if(position >= entries.size() || entries.get(position).thumbnail == null)
			return null;
		return new BitmapDrawable(context.getResources(), entries.get(position).thumbnail);
	}

	class ImageLoader{
		Set<VideoEntry> requested = new HashSet<VideoEntry>();
		ExecutorService executor = Executors.newFixedThreadPool(3);

		/**
		 * Loads the thumbnails of list positions from to to - 1, clamped to the entries held.
		 */
		void loadImage(int from, int to){
			final Set<VideoEntry> current = requested;
			for(int i = Math.max(from, 0); i < Math.min(to, entries.size()); i++){
				final VideoEntry entry = entries.get(i);
				if(entry.thumbnail != null || entry.thumbnailUrl == null || !current.add(entry))
					continue;
				executor.execute(new Runnable(){
					public void run(){
						try{
							HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(entry.thumbnailUrl).openConnection();
							InputStream is = httpUrlConnection.getInputStream();
							if(current == requested)
								entry.thumbnail = BitmapFactory.decodeStream(is);
							is.close();
							httpUrlConnection.disconnect();
						}catch(Exception e){
							e.printStackTrace();
						}
						handler.post(new Runnable(){
							public void run(){
								notifyDataSetChanged();
							}
						});
					}
				});
			}
		}
	}
}
