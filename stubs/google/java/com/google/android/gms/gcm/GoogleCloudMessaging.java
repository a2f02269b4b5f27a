package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in for Play services' push registration that lets the app run here: register()
 * hands back a new registration id for the sender without any network call.
 */
public class GoogleCloudMessaging {

	private final String paquete;

	private GoogleCloudMessaging(Context context) {
		paquete = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Builds an id locally from only the first sender, whereas the library registers with the GCM
	 * servers over the network.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return paquete + ":" + senderIds[0] + ":" + UUID.randomUUID();
	}
}
