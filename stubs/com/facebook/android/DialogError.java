// Stand-in for the social network's Android SDK class DialogError (com.facebook.android).
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
