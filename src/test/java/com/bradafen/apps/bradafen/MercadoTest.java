/*
 * Drives the market screen under Robolectric. Each test logs a user into a league and opens
 * MercadoActivity from the news screen's market button, then acts on the player list and its
 * dialogs and checks the rows, the money header and the alerts. The helpers share one flow: tocar
 * clicks a row and returns the newest AlertDialog, and pulsar presses one of its buttons and
 * waits. Rows come from the base class's filas as pipe-separated text; oferta takes the last
 * column and fondo reads a row's solid background colour. lista is looked up again after each
 * successful change.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.EquipoOficial;
import com.bradafen.apps.lib.MUser;
import com.bradafen.apps.lib.WSBradafen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Market: the general league's filtered list and direct buy; other leagues' market with offers. */
public class MercadoTest extends PruebaBase {

	/**
	 * Background colour that rows of players already in the user's squad are expected to have; it
	 * is compared with fondo's result.
	 */
	private static final int PROPIO = 0xFFC8E6C9;	// bck_mercado_jug_propio

	/**
	 * Enters league idLiga through enLiga, presses the news screen's market button with a null
	 * view, and returns the MercadoActivity that this starts.
	 */
	private static MercadoActivity mercado(String usuario, String clave, int idLiga) {
		NoticiasActivity n = enLiga(usuario, clave, idLiga);
		n.IrMercado(null);
		return siguiente(n, MercadoActivity.class);
	}

	private static ListView lista(MercadoActivity m) {
		return (ListView) m.findViewById(R.id.mercado_lisJugadores);
	}

	private static String dinero(MercadoActivity m) {
		// The money header as shown, with dots grouping thousands, e.g. 4.300.000; the
		// empty-string prefix turns the CharSequence into a String.
		return "" + ((TextView) m.findViewById(R.id.header_liga_info_txt_dinero_disp)).getText();
	}

	private static int fondo(ListView lis, int pos) {
		// Builds a fresh view for row pos through the adapter, so rows that are not laid out can
		// still be read; this throws ClassCastException if the background is not a
		// GradientDrawable.
		return ((GradientDrawable) lis.getAdapter().getView(pos, null, lis).getBackground()).getColor().getDefaultColor();
	}

	/** The row's offer column. */
	private static String oferta(ListView lis, int pos) {
		// A row with no offer ends in a pipe, so the result is empty: "a|b|" gives "".
		String fila = filas(lis).get(pos);
		return fila.substring(fila.lastIndexOf('|') + 1);
	}

	/** Taps the row; returns the dialog it opens. */
	private static AlertDialog tocar(ListView lis, int pos) {
		shadowOf(lis).performItemClick(pos);
		// If the tap opens no dialog, getLatestAlertDialog still returns whichever dialog was
		// shown last, possibly one from an earlier step.
		esperar();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		esperar();
	}

	@Test
	public void ligaGeneralFiltraOrdenaYFicha() throws Exception {
		MercadoActivity m = mercado("ana", "ana12345", 1);
		assertEquals("4.300.000", dinero(m));
		// Opens the filter dialog; team id 1, position index 2 and the price-limit shortcut then
		// narrow the list.
		m.findViewById(R.id.mercado_filtro_lay).performClick();
		AlertDialog filtro = ShadowAlertDialog.getLatestAlertDialog();
		Spinner equipos = (Spinner) filtro.findViewById(R.id.mercado_filtro_eq_spn);
		for (int i = 0; i < equipos.getCount(); i++) {
			if (((EquipoOficial) equipos.getItemAtPosition(i)).id_eq == 1) equipos.setSelection(i);	// Atlético Ribera
		}
		((Spinner) filtro.findViewById(R.id.mercado_filtro_pos_spn)).setSelection(2);	// Defensa
		filtro.findViewById(R.id.mercado_filtro_dinero_hasta_max).performClick();
		// The max shortcut fills the upper bound with the available money unformatted, 4300000 for
		// the 4.300.000 shown.
		assertEquals("4300000", "" + ((EditText) filtro.findViewById(R.id.mercado_filtro_dinero_hasta_edt)).getText());
		pulsar(filtro, AlertDialog.BUTTON_POSITIVE);
		((Spinner) m.findViewById(R.id.mercado_orden_spn)).setSelection(1);	// valor, de menor a mayor
		// The sort change takes effect only after waiting, so the list is read after it.
		esperar();
		ListView lis = lista(m);
		assertEquals("DEF", "" + ((TextView) m.findViewById(R.id.mercado_filtro_pos_txt)).getText());
		// Only two defenders pass the filter, and they are sorted cheapest first: 2.000.000 then
		// 2.500.000.
		assertEquals(Arrays.asList("DEF|R.Cierre|2|2.000.000", "DEF|D.Muro|10|2.500.000"), filas(lis));
		assertEquals(PROPIO, fondo(lis, 0));	// already hers
		captura(m, "i7_mercado_general");

		// Buying the second row costs 2.500.000, so the money falls from 4.300.000 to 1.800.000;
		// the row stays in the list and turns to the owned colour.
		AlertDialog compra = tocar(lis, 1);
		assertEquals("¿Quieres fichar a Dani Muro por 2.500.000 €?", "" + shadowOf(compra).getMessage());
		pulsar(compra, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Jugador fichado por 2.500.000 €.", alerta());
		assertEquals("1.800.000", dinero(m));
		lis = lista(m);
		assertEquals(2, lis.getAdapter().getCount());
		assertEquals(PROPIO, fondo(lis, 1));	// now in her squad
	}

	@Test
	public void compraRechazadaMuestraElMensajeDeSuCodigo() throws Exception {
		MercadoActivity m = mercado("ana", "ana12345", 1);
		ListView lis = lista(m);
		// In the default order the first row costs 6.000.000, which is more than the 4.300.000
		// available, so the buy is refused.
		assertEquals("DEL|P.Punta|21|6.000.000", filas(lis).get(0));
		pulsar(tocar(lis, 0), AlertDialog.BUTTON_POSITIVE);
		assertEquals("No tienes dinero suficiente para fichar a este jugador.", alerta());	// -2
		// The owned player's row is found by its text. Buying him gives the other refusal, and
		// neither refusal changes the money.
		int suyo = filas(lis).indexOf("DEF|R.Cierre|2|2.000.000");
		pulsar(tocar(lis, suyo), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Este jugador ya está en tu plantilla.", alerta());	// -4
		assertEquals("4.300.000", dinero(m));
	}

	@Test
	public void otraLigaOfertaYCancela() throws Exception {
		MercadoActivity m = mercado("pepe", "pepe123", 14);
		ListView lis = lista(m);
		// In this league each row has extra columns. The last column is the user's standing offer,
		// which only the third row has.
		assertEquals(Arrays.asList(
				"POR|Ó.Guante|15|2.800.000|Bradafen|2024-08-28 09:00|2.800.000|",
				"DEL|H.Remate|15|5.000.000|Bradafen|2024-08-29 12:30\nOjeador!|5.000.000|",
				"DEL|P.Punta|21|6.000.000|Ana FC\n(Ana López)|2024-08-30 18:15|6.500.000|6.600.000",
				"DEL|R.Gol|21|4.500.000|Los Pepes\n(Pepe García)|2024-08-31 10:00|4.800.000|"), filas(lis));
		captura(m, "i7_mercado_liga");

		AlertDialog oferta = tocar(lis, 0);
		EditText cantidad = (EditText) oferta.findViewById(R.id.mercado_oferta_edtOferta);
		// The offer field is prefilled with the row's value unformatted; 3000000 is accepted and
		// shown back as 3.000.000 in the last column.
		assertEquals("2800000", "" + cantidad.getText());
		cantidad.setText("3000000");
		pulsar(oferta, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Oferta realizada.", alerta());
		lis = lista(m);
		assertEquals("3.000.000", oferta(lis, 0));

		// Tapping a row that already holds the user's offer asks to withdraw it rather than
		// opening the offer form; confirming empties the column.
		AlertDialog cancelar = tocar(lis, 2);
		assertEquals("¿Quieres retirar tu oferta por Pablo Punta de 6.600.000 €?", "" + shadowOf(cancelar).getMessage());
		pulsar(cancelar, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Oferta cancelada.", alerta());
		assertEquals("", oferta(lista(m), 2));
	}

	@Test
	public void ofertasRechazadas() throws Exception {
		MercadoActivity m = mercado("pepe", "pepe123", 14);
		ListView lis = lista(m);
		AlertDialog oferta = tocar(lis, 0);
		((EditText) oferta.findViewById(R.id.mercado_oferta_edtOferta)).setText("2799999");
		pulsar(oferta, AlertDialog.BUTTON_POSITIVE);
		assertEquals("La oferta no puede ser menor que el valor de mercado del jugador.", alerta());	// refused on the device
		// Tapping an own player shows an alert at once, with no dialog to confirm.
		tocar(lis, 3);	// R.Gol is his own
		assertEquals("No puedes hacer una oferta por un jugador tuyo.", alerta());

		// A second client logs in as the seller and sells player 1005 in league 14, changing
		// server state while the screen is open. The stale row still offers to cancel, and the
		// cancel is rejected.
		WSBradafen ws = new WSBradafen(m);	// meanwhile Ana sells P.Punta: his offer for it is gone
		MUser ana = ws.Login("ana", "ana12345");
		ws.VenderJugador(ana.getCodigo(), ana.getIdUsuario(), "BradaFen", "14", "1005");
		pulsar(tocar(lis, 2), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Esa oferta ya no se puede cancelar.", alerta());
	}

	@Test
	public void ligaSinCerrarNoMuestraMercado() throws Exception {
		// League 3 has not closed entry, so the market shows an alert and hides its content
		// instead of listing players.
		MercadoActivity m = mercado("pepe", "pepe123", 3);
		assertEquals("Este apartado estará disponible cuando se cierre la inscripción de la liga.", alerta());
		assertEquals(View.INVISIBLE, m.findViewById(R.id.layContent).getVisibility());
	}
}
