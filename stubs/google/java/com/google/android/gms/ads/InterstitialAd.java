package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Plain stand-in for Play services' interstitial that lets the app run here: loading succeeds at
 * once and show() opens a full-screen placeholder dialog.
 */
public class InterstitialAd {

	private final Context context;
	private AdListener listener;
	private boolean cargado;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Succeeds at once and calls onAdLoaded within this call, whereas the library loads over the
	 * network and reports later.
	 */
	public void loadAd(AdRequest request) {
		cargado = true;
		if (listener != null)
			listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return cargado;
	}

	public void show() {
		TextView texto = new TextView(context);
		texto.setText("Publicidad");
		texto.setGravity(Gravity.CENTER);
		texto.setTextColor(Color.BLACK);
		texto.setBackgroundColor(Color.rgb(255, 214, 102));
		Dialog dialogo = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialogo.setContentView(texto);
		dialogo.show();
	}
}
