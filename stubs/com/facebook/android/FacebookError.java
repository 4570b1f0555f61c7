// Stand-in for the social network's Android SDK class FacebookError (com.facebook.android).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
