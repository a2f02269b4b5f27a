package com.google.android.gms.ads;

/**
 * Plain stand-in for Play services' ad listener that lets the app run here.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}
}
