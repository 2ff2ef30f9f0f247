package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ad, which is not rebuilt here. No ad ever loads, so
 * isLoaded() is always false and show() shows nothing.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * The listener is dropped, so onAdClosed never fires, unlike the library.
	 */
	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	/** Whether an ad is loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows the loaded ad, if there is one. */
	public void show() {
	}
}
