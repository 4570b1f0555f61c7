package tw.com.garrazo.youtube_downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import videosite.VideoSiteServer;

/**
 * The start command. Robolectric is the app's device here: this class does the device's part and
 * no more. It starts the stand-in video site, points the JVM's HTTP proxy at it (the device's
 * proxy setting), lets the app bind DownloadVideoService, starts the launcher SwitchActivity and
 * follows the activity it starts: prints its window title and the rows of its list, and writes a
 * PNG of its screen to target/screen.png.
 *
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher{
	static VideoSiteServer server;

	/**
	 * The device: a memory card is in, its MediaStore takes the _data path as a phone of the app's
	 * era does (Robolectric's own media provider refuses it; without it inserts are recorded), its
	 * network goes through the stand-in server, and binding DownloadVideoService reaches the real
	 * service.
	 */
	public static DownloadVideoService startHost() throws Exception{
		if(server == null)
			server = VideoSiteServer.start(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Application app = RuntimeEnvironment.getApplication();
		DownloadVideoService service = Robolectric.setupService(DownloadVideoService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadVideoService.class), service.onBind(null));
		return service;
	}

	/**
	 * Runs what the app's worker threads post to the main thread until done answers true or the
	 * seconds have passed; returns done's last answer.
	 */
	public static boolean waitFor(Callable<Boolean> done, int seconds) throws Exception{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(true){
			shadowOf(Looper.getMainLooper()).idle();
			if(done.call() || System.currentTimeMillis() > end)
				return done.call();
			Thread.sleep(100);
		}
	}

	static ListView shownList(View view){
		if(view instanceof ListView && view.isShown())
			return (ListView) view;
		if(view instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
				ListView list = shownList(((ViewGroup) view).getChildAt(i));
				if(list != null)
					return list;
			}
		}
		return null;
	}

	@Test
	public void launch() throws Exception{
		startHost();
		Activity start = Robolectric.buildActivity(SwitchActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		final Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		waitFor(new Callable<Boolean>(){
			public Boolean call(){
				ListView list = shownList(activity.getWindow().getDecorView());
				if(list == null || list.getAdapter().getCount() == 0)
					return false;
				for(int i = 0; i < list.getAdapter().getCount(); i++){
					Object item = list.getAdapter().getItem(i);
					if(item instanceof VideoEntry && ((VideoEntry) item).thumbnail == null)
						return false;
				}
				return true;
			}
		}, 30);

		System.out.println("Activity: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + activity.getWindow().getAttributes().getTitle());
		ListView list = shownList(activity.getWindow().getDecorView());
		for(int i = 0; list != null && i < list.getAdapter().getCount(); i++){
			Object item = list.getAdapter().getItem(i);
			if(item instanceof VideoEntry){
				VideoEntry entry = (VideoEntry) item;
				System.out.println((i + 1) + ". " + entry.title + " | " + entry.author + " | "
						+ Utility.secondsToTime(entry.duration) + (entry.thumbnail != null ? " | thumbnail " + entry.thumbnail.getWidth() + "x" + entry.thumbnail.getHeight() : ""));
			}else
				System.out.println((i + 1) + ". (more)");
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/screen.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
	}
}
