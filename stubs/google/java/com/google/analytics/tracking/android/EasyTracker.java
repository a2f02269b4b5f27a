package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Plain stand-in for Google Analytics v2's EasyTracker that lets the app run here: it records
 * nothing and sends nothing.
 */
public class EasyTracker {

	private static final EasyTracker instancia = new EasyTracker();

	public static EasyTracker getInstance() {
		return instancia;
	}

	/**
	 * Does nothing here, whereas the library's activityStart begins tracking the activity.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
