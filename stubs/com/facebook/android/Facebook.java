// Stand-in for the social network's Android SDK class Facebook (com.facebook.android): the
// sign-in makes a local session, with no dialog and no network.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** Signs in at once: a local token for one hour, then listener.onComplete. */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		long now = System.currentTimeMillis();
		setAccessToken(appId + "|" + now);
		setAccessExpires(now + 3600 * 1000L);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "3600");
		listener.onComplete(values);
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
