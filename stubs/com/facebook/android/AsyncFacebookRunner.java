// Stand-in for the social network's Android SDK class AsyncFacebookRunner (com.facebook.android):
// no network; a request is answered on its own thread with JSON made from the request itself,
// and the post it got is written to the log.
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private static final String TAG = "AsyncFacebookRunner";

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				Log.i(TAG, httpMethod + " " + graphPath + " " + parameters);
				JSONObject json = new JSONObject();
				try {
					if (fb.isSessionValid()) {
						json.put("id", fb.getAccessToken().hashCode() + "_" + System.currentTimeMillis());
						json.put("path", graphPath);
						json.put("method", httpMethod);
						for (String key : parameters.keySet()) {
							json.put(key, parameters.getString(key));
						}
					} else {
						JSONObject error = new JSONObject();
						error.put("type", "OAuthException");
						error.put("message", "An active access token must be used.");
						json.put("error", error);
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onComplete(json.toString(), state);
			}
		}.start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
