/*
 * Builds the Pro screen on the shared frame. super.onCreate runs first so that contenido exists.
 * The in-development message is then added to it, the league spinner gets an OnItemLigaSel
 * listener, and GetLigas loads the leagues.
 */
package com.bradafen.apps.bradafen;

import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.NetLog;

/**
 * Pro section of a pro league. It is not available yet, so its content is the in-development
 * message inside the usual frame (league spinner and header).
 */
public class ProActivity extends BradafenActivity {
	private static final String LOG_TAG = "NTLGA - ProActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (log == null) log = new NetLog(this);
		// Assigned before super.onCreate, so the value is already set while the base class's
		// onCreate runs.
		seccion = "Pro";
		log.d(LOG_TAG, "onCreate starts");
		super.onCreate(savedInstanceState);

		TextView mensaje = new TextView(this);
		mensaje.setText(R.string.mensaje_desarrollo);
		contenido.addView(mensaje);

		Spinner spn_liga = (Spinner) findViewById(R.id.spn_liga);
		spn_liga.setOnItemSelectedListener(new OnItemLigaSel());

		GetLigas();

		log.d(LOG_TAG, "onCreate ends");
	}
}
