package com.google.android.gms.common;

/**
 * Plain stand-in for Play services' connection result codes that lets the app run here.
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
