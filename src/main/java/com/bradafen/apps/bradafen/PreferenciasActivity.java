/*
 * Settings screen: it inflates its layout into the inherited contenido container and binds the
 * account checkbox and language spinner to a Preferencias instance, so each change is committed at
 * once. It also wires buttons for disconnecting, the two help sections and support. Actualizar
 * copies the stored values back into those widgets while the session's getCpu() value is
 * non-empty.
 */
package com.bradafen.apps.bradafen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.NetLog;

public class PreferenciasActivity extends BradafenActivity {
	private static final String LOG_TAG = "NTLGA - PreferenciasActivity";

	private Context context;
	private Spinner spn_idioma;
	private CheckBox chk_cuenta_userpass;
	
	Preferencias prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// log is created before super.onCreate because the next line already uses it.
		if (log==null) { log = new NetLog(this); }
		log.d(LOG_TAG, "onCreate starts");
		
		super.onCreate(savedInstanceState);
		
		View child = getLayoutInflater().inflate(R.layout.preferencias, null);
		contenido.addView(child);
		
		Spinner spn_liga = (Spinner)findViewById(R.id.spn_liga);
		spn_liga.setOnItemSelectedListener( new OnItemLigaSel());
		
		// Read once here; Actualizar shows its values, which set() keeps current.
		prefs = new Preferencias(this);
		
		chk_cuenta_userpass = (CheckBox)findViewById(R.id.prefs_chk_cuenta_userpass);
		chk_cuenta_userpass.setOnCheckedChangeListener(new Chk_OnCheckedChangeListener("cuenta_userpass"));
		
		spn_idioma = (Spinner)findViewById(R.id.prefs_spn_idioma);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.idiomas, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_idioma.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			// Counts selection callbacks. The Spinner reports its initial selection on its own,
			// and skipping that first call (clicks 0) keeps the adapter's default item from
			// overwriting the saved idioma; from the second callback on, the chosen item is
			// stored.
			int clicks=0;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				if (clicks>0) {
					// The item is a CharSequence from the idiomas array, so set() writes its text
					// with putString.
					prefs.set("idioma", parent.getItemAtPosition(pos));
				}
				clicks++;
			}

			@Override public void onNothingSelected(AdapterView<?> parent) { }
			
		});
        spn_idioma.setAdapter(adapter);
		
		Button cmd_desconectar = (Button)findViewById(R.id.prefs_cmd_desconectar);
		cmd_desconectar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DesconectarAsync desconectar = new DesconectarAsync(PreferenciasActivity.this);
				desconectar.execute();
			}
		});
		
		Button cmd_ayuda = (Button)findViewById(R.id.prefs_cmd_ayuda);
		cmd_ayuda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				irAyuda("ayuda");
			}
		});

		Button cmd_comojugar = (Button)findViewById(R.id.prefs_cmd_comojugar);
		cmd_comojugar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				irAyuda("comojugar");
			}
		});

		Button cmd_soporte = (Button)findViewById(R.id.prefs_cmd_soporte);
		cmd_soporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				irSoporte();
			}
		});
		
		TextView txt_version = (TextView)findViewById(R.id.prefs_txt_version);
		txt_version.setText(getString(R.string.app_name)+" v"+getAppVersion(this));
		
		GetLigas();
		
		log.d(LOG_TAG, "onCreate ends");
	}
	
	@Override
	protected void onStart() { super.onStart(); EasyTracker.getInstance().activityStart(this); }
	
	@Override
	protected void onStop() { super.onStop(); EasyTracker.getInstance().activityStop(this); }
	
	@Override
	protected void Actualizar() {
		log.d(LOG_TAG, "Actualizar starts");
		
		if (!"".equals(sesion.getCpu()) ) {
			// The cast holds because Cargar always loads cuenta_userpass as a Boolean; setChecked
			// fires the checkbox listener, which stores the same value again.
			chk_cuenta_userpass.setChecked((Boolean)prefs.get("cuenta_userpass"));
			// Shows the stored idioma, so the listener stores back the same value.
			spn_idioma.setSelection(((ArrayAdapter<CharSequence>)spn_idioma.getAdapter()).getPosition((String)prefs.get("idioma")));
		}
		
		log.d(LOG_TAG, "Actualizar ends");
	}
	
	private void irAyuda(String apartado) {
		Intent i = new Intent(this, AyudaActivity.class);
		// AyudaActivity receives either "ayuda" or "comojugar" under the apartado extra.
		i.putExtra("apartado", apartado);
		this.startActivity(i);
	}
	
	private void irSoporte() {
		Intent i = new Intent(this, SoporteActivity.class);
		// Passes the session's getIu() value under the "iu" extra.
		i.putExtra("iu",sesion.getIu());
		this.startActivity(i);
	}
	
	private class Chk_OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		private String key;
		
		public Chk_OnCheckedChangeListener(String key) {
			this.key = key;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Uses the key given at construction, so the same class can bind another checkbox to
			// another preference key.
			prefs.set(key, buttonView.isChecked());
		}
		
	}
}
