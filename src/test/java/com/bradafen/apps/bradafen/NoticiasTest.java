/*
 * Checks the news wall. FrameTest.noticias logs a user in and reaches the news screen; the wall
 * ListView is read as pipe-joined rows; publicar types text, presses send and waits. A successful
 * post shows a toast, reloads the list, clears the field and reaches the fake server's wall for
 * league 1. A refused or failed post shows an alert and leaves the server's wall unchanged.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The news screen: the league's wall and posting to it. */
public class NoticiasTest extends PruebaBase {

	private static void publicar(NoticiasActivity n, String texto) {
		((EditText) n.findViewById(R.id.noticias_edt)).setText(texto);
		n.findViewById(R.id.noticias_send).performClick();
		esperar();
	}

	@Test
	public void muroMuestraSusEntradasYPublicarLasRecarga() {
		NoticiasActivity n = FrameTest.noticias("pepe", "pepe123");
		ListView lis = (ListView) n.findViewById(R.id.noticias_lis);
		assertEquals("[ana|2024-08-20 18:05|Bienvenida|¡Empieza la temporada! Suerte a todos.]", filas(lis).toString());

		publicar(n, "Este año ganamos");
		assertEquals(n.getString(R.string.ws_escribir_muro_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(2, lis.getCount());
		// The new post is listed first: the poster, a 16-character timestamp of digits, dashes,
		// spaces and colons, then an empty title column.
		assertTrue(filas(lis).get(0), filas(lis).get(0).matches("pepe\\|[-0-9 :]{16}\\|\\|Este año ganamos"));
		assertEquals("", ((EditText) n.findViewById(R.id.noticias_edt)).getText().toString());
		assertEquals("Este año ganamos", servidor.getMensajesMuro(1).get(0));
	}

	@Test
	public void publicarRechazadoOFallidoAvisa() {
		NoticiasActivity n = FrameTest.noticias("pepe", "pepe123");
		// Clearing earlier toasts lets the final assertNull prove that no success toast appeared.
		ShadowToast.reset();
		publicar(n, "");
		assertEquals(n.getString(R.string.ws_escribir_muro_e2), alerta());

		// the server lost the session: the post fails
		servidor.reiniciar();
		publicar(n, "Hola");
		assertEquals(n.getString(R.string.ws_escribir_muro_e1), alerta());
		assertNull(ShadowToast.getTextOfLatestToast());
		// The wall still holds only its one earlier message.
		assertEquals(1, servidor.getMensajesMuro(1).size());
	}
}
