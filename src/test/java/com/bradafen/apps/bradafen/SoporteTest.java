/*
 * Tests the support screen from end to end against the server. The incident is registered through
 * the support service, ana's log is uploaded, and a mail chooser is started whose address and
 * subject depend on the incident type. soporte() logs ana in and opens the screen with her user
 * id; enviar fills in the type and text and taps send. correo reads what the app started, and
 * ultimoSubido reads what reached the server.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Support (SoporteActivity): the incident on the server, the user's log, then the mail. */
public class SoporteTest extends PruebaBase {

	/** ana keeps her log in a file (her debug settings), so there is a log to upload. */
	static SoporteActivity soporte() {
		// Drops the intents the login started, so that correo later finds the chooser as the next
		// one.
		shadowOf(entrar("ana", "ana12345", false)).clearNextStartedActivities();
		// The server files both the incident and the upload under iu 102.
		return abrir(SoporteActivity.class, new Intent(RuntimeEnvironment.getApplication(), SoporteActivity.class).putExtra("iu", "102"));
	}

	static void enviar(SoporteActivity act, int tipo, String texto) {
		((Spinner) act.findViewById(R.id.soporte_tipo)).setSelection(tipo);
		((TextView) act.findViewById(R.id.soporte_texto)).setText(texto);
		act.findViewById(R.id.soporte_cmd_enviar).performClick();
		esperar();
	}

	/** The mail the chooser offers. */
	static Intent correo(SoporteActivity act) {
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The screen finishes itself once it has handed the mail over.
		assertTrue(act.isFinishing());
		// The mail itself travels as the chooser's EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static String ultimoSubido() {
		List<String> nombres = new ArrayList<String>(servidor.subidos.keySet());
		// Last key in insertion order, since subidos is a LinkedHashMap. An empty string when
		// nothing was uploaded.
		return nombres.isEmpty() ? "" : nombres.get(nombres.size() - 1);
	}

	@Test
	public void enviarRegistraSubeElLogYAbreElCorreo() {
		SoporteActivity act = soporte();
		// Taken before sending, so that only this send's upload is counted.
		int subidos = servidor.subidos.size();
		// Type 2 is filed as Error. The text's ';' survives on the server because the data is
		// split only at a ';' followed by "key=".
		enviar(act, 2, "No carga; la alineación");
		Map<String, String> inc = servidor.incidencias.get(0);
		assertEquals("Error", inc.get("tipo"));
		assertEquals("No carga; la alineación", inc.get("texto"));
		assertEquals("102", inc.get("iu"));
		assertEquals(subidos + 1, servidor.subidos.size());
		// The upload is named after the user id, then 14 digits, then ".gz".
		assertTrue(ultimoSubido().matches("102_\\d{14}\\.gz"));
		Intent mail = correo(act);
		assertArrayEquals(new String[] {"sistemas@app-soporte.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[BradaFenAndroid error] iu:102", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("No carga; la alineación", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A second screen from the same intent checks that type 0 changes both the address and the
		// subject.
		SoporteActivity otra = abrir(SoporteActivity.class, act.getIntent());
		enviar(otra, 0, "¿Cuándo empieza la liga?");
		assertEquals("Consulta", servidor.incidencias.get(1).get("tipo"));
		mail = correo(otra);
		assertArrayEquals(new String[] {"support@app-soporte.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[BradaFenAndroid Consulta] iu:102", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The server refuses an incident without text: the alert, and the screen stays; the log went up first all the same. */
	@Test
	public void servidorRechazaAvisaYSeQueda() {
		SoporteActivity act = soporte();
		int subidos = servidor.subidos.size();
		// With empty text the server returns error 2. The app then shows soporte_enviado_e0 and
		// starts no mail.
		enviar(act, 1, "");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.soporte_enviado_e0), "" + shadowOf(d).getMessage());
		assertTrue(servidor.incidencias.isEmpty());
		assertEquals(subidos + 1, servidor.subidos.size());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(act.isFinishing());
	}
}
