package com.google.android.gms.common;

import android.content.Context;

/**
 * Plain stand-in for Play services' availability check that lets the app run here: the services
 * count as present.
 */
public final class GooglePlayServicesUtil {

	/**
	 * Always returns SUCCESS, whereas the library checks the Play services installed on the
	 * device.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
