package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain stand-in for Play services' banner that lets the app run here: a visible placeholder of
 * the banner's size that fetches no ad.
 */
public class AdView extends TextView {

	private AdSize tamano;

	public AdView(Context context) {
		super(context);
		setText("Publicidad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 214, 102));
	}

	public void setAdSize(AdSize tamano) {
		this.tamano = tamano;
	}

	public void setAdUnitId(String id) {
	}

	/**
	 * Only sizes the placeholder to the banner's dp size, whereas the library's loadAd requests an
	 * ad over the network.
	 */
	public void loadAd(AdRequest request) {
		float d = getResources().getDisplayMetrics().density;
		setLayoutParams(new LinearLayout.LayoutParams((int) (tamano.ancho * d), (int) (tamano.alto * d)));
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
