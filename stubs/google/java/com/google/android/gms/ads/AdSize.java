package com.google.android.gms.ads;

/**
 * Plain stand-in for Play services' ad sizes that lets the app run here: the banner size in dp.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	final int ancho;
	final int alto;

	private AdSize(int ancho, int alto) {
		this.ancho = ancho;
		this.alto = alto;
	}
}
