// Stand-in for the ad service library's InterstitialAd (com.google.ads): no ads are served here.
package com.google.ads;

public class InterstitialAd implements Ad {
	/** Shows nothing. */
	public void show() {
	}
}
