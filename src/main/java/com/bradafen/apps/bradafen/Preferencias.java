/*
 * Keeps settings in a private SharedPreferences file and mirrors them in an in-memory map. The
 * constructor loads a fixed set of keys with defaults, get() reads only the map, and set() commits
 * to the file before updating the map, so later get() calls see new values without rereading
 * storage.
 */
package com.bradafen.apps.bradafen;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * valores is filled once here; get() reads it, set() writes to it and to the "prefs" file.
 */
public class Preferencias {
	private static final String PREFS = "prefs";
	private SharedPreferences prefs;
	
	HashMap<String,Object> valores;
	
	public Preferencias(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		valores = new HashMap<String,Object>();
		Cargar();
	}
	
	private void Cargar() {
		// Each flag defaults to false when absent, except bienvenida, which defaults to true;
		// idioma is a String that defaults to "es".
		valores.put( "cuenta_userpass",				prefs.getBoolean("cuenta_userpass", false) );
		valores.put( "cuenta_autologin",			prefs.getBoolean("cuenta_autologin", false) );
		valores.put( "notif_ofertas",				prefs.getBoolean("notif_ofertas", false) );
		valores.put( "notif_clausulas",				prefs.getBoolean("notif_clausulas", false) );
		valores.put( "notif_alineacion_recordar",	prefs.getBoolean("notif_alineacion_recordar", false) );
		valores.put( "notif_alineacion_indebida",	prefs.getBoolean("notif_alineacion_indebida", false) );
		valores.put( "notif_puntuaciones_cargadas",	prefs.getBoolean("notif_puntuaciones_cargadas", false) );
		valores.put( "bienvenida",				prefs.getBoolean("bienvenida", true) );
		valores.put( "idioma",				prefs.getString("idioma", "es") );
	}

	/**
	 * Returns null for any key that was neither loaded nor set.
	 */
	public Object get(String key) {
		return valores.get(key);
	}
	
	public void set(String key,Object valor) {
		SharedPreferences.Editor edit = prefs.edit();
		
		// valor must not be null, since its toString() is called for any non-Boolean; the file
		// gets that text while the map keeps the object as passed.
		if ( valor instanceof Boolean ) {
			edit.putBoolean(key,(Boolean)valor);
		} else {
			edit.putString(key, valor.toString());
		}
		edit.commit();
		valores.put(key, valor);
	}
	
	@Override
	public String toString() {
		String res = "Preferencias [";
		String tmp = "";
		for ( Map.Entry<String,Object> e : valores.entrySet()) {
			String k = e.getKey();
			Object o = e.getValue();
			
			// A comma is added only once tmp already holds an entry, so there is no leading comma;
			// Booleans print as si/no, and other value types are skipped.
			if ( ! "".equals(tmp)) {
				tmp += ",";
			}
			
			if ( o instanceof Boolean ) {
				tmp += k+":"+( (Boolean)o ? "si" : "no" ); 
			} else if ( o instanceof String ) {
				tmp += k+":"+o; 
			}
		}
		res += tmp+"]";
		
		return res;
	}
}
