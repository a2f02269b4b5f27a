package com.google.android.gms.ads;

/**
 * Plain stand-in for Play services' ad request that lets the app run here: it carries nothing.
 */
public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	private AdRequest() {
	}

	public static final class Builder {

		/**
		 * Ignores the id, whereas the library's builder records it as a test device.
		 */
		public Builder addTestDevice(String dispositivo) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
