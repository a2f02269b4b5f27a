/*
 * Checks the settings screen against what it writes to the "prefs" file and against the screens it
 * starts: the remember-login box, the language, the version label, the help and support buttons,
 * and disconnecting.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settings (PreferenciasActivity). */
public class PreferenciasTest extends PruebaBase {

	/**
	 * Reads the app's "prefs" file directly in private mode, to see what the screen wrote.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
	}

	static Intent pulsar(PreferenciasActivity act, int boton) {
		act.findViewById(boton).performClick();
		// Returns the intent the tap started, or null if it started none. Each call takes that
		// intent off Robolectric's queue.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void recordarIdiomaVersionYSusPantallas() throws Exception {
		// Logging in with remember set is what makes the box start out checked.
		entrar("pepe", "pepe123", true);
		PreferenciasActivity act = abrir(PreferenciasActivity.class, null);
		captura(act, "i5_preferencias");
		CheckBox recordar = (CheckBox) act.findViewById(R.id.prefs_chk_cuenta_userpass);
		assertTrue(recordar.isChecked());
		// The tap unticks the box and stores false at once; the default of true in the read proves
		// a value was written.
		recordar.performClick();
		assertFalse(prefs().getBoolean("cuenta_userpass", true));

		((Spinner) act.findViewById(R.id.prefs_spn_idioma)).setSelection(1);
		esperar();
		assertEquals("en", prefs().getString("idioma", ""));
		// the screen opened again shows it and keeps it
		PreferenciasActivity otra = abrir(PreferenciasActivity.class, null);
		assertEquals("en", ((Spinner) otra.findViewById(R.id.prefs_spn_idioma)).getSelectedItem());
		assertEquals("en", prefs().getString("idioma", ""));

		assertEquals("Bradafen v1.0", ((TextView) act.findViewById(R.id.prefs_txt_version)).getText().toString());

		Intent i = pulsar(act, R.id.prefs_cmd_ayuda);
		assertEquals(AyudaActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("ayuda", i.getStringExtra("apartado"));
		assertEquals("comojugar", pulsar(act, R.id.prefs_cmd_comojugar).getStringExtra("apartado"));
		i = pulsar(act, R.id.prefs_cmd_soporte);
		assertEquals(SoporteActivity.class.getName(), i.getComponent().getClassName());
		// iu carries the logged-in user's id on to the support screen.
		assertEquals("101", i.getStringExtra("iu"));

		act.findViewById(R.id.prefs_cmd_desconectar).performClick();
		esperar();
		// Disconnecting leaves the stored session code empty.
		assertEquals("", new Sesion(act).getCpu());
	}
}
