/*
 * Tests the squad screen. plantilla logs in, goes from the news screen to PlantillaListaActivity
 * and switches league; marcadas flattens the list into one line of headings and names marked by
 * background colour. The colours to match are read from the app's own drawables, so the check
 * follows any change to them. tocar finds a player's row by name, clicks it and returns the newest
 * dialog. From that player dialog the tests drive the market-price and sell dialogs, checking
 * toasts, alerts, the money header and whether the list was reloaded.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradafen.apps.lib.MJugador;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The squad (PlantillaListaActivity): players by position, marks, legend, player dialog, market, sale. */
public class PlantillaListaTest extends PruebaBase {

	/** pepe's first login, then the squad opened from the news screen's bar, in the league given. */
	static PlantillaListaActivity plantilla(int liga) {
		// Starts from FrameTest's first-login path, so the news screen is where the squad is
		// opened from.
		NoticiasActivity n = FrameTest.noticias("pepe", "pepe123");
		n.IrPlantilla(null);
		PlantillaListaActivity p = siguiente(n, PlantillaListaActivity.class);
		elegirLiga(p, liga);
		return p;
	}

	static ListView lista(PlantillaListaActivity p) {
		return (ListView) p.findViewById(R.id.lisPlantillaLista);
	}

	/** The rows as shown: headings as "== X", players by name marked * (lined up) or + (bench) by their background. */
	static String marcadas(PlantillaListaActivity p) {
		ListView lv = lista(p);
		// Reference colours come from the two drawables; a row with any other colour gets no mark.
		int alineado = color(p, R.drawable.bck_plantilla_alineado), suplente = color(p, R.drawable.bck_plantilla_suplente);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			View fila = lv.getAdapter().getView(i, null, lv);
			TextView cabecera = (TextView) fila.findViewById(R.id.plantilla_lista_item_txtHeader);
			// Heading rows are recognised by having the header TextView; player rows lack it, so
			// findViewById returns null.
			if (cabecera != null) {
				sb.append(" == ").append(cabecera.getText());
				continue;
			}
			// A non-gradient background counts as colour 0, which matches neither mark.
			int c = fila.getBackground() instanceof GradientDrawable ? color((GradientDrawable) fila.getBackground()) : 0;
			sb.append(" ").append(((TextView) fila.findViewById(R.id.plantilla_lista_item_txtNombre)).getText())
					.append(c == alineado ? "*" : c == suplente ? "+" : "");
		}
		// Drops the leading space. An empty list makes substring(1) throw, because the builder is
		// empty.
		return sb.substring(1);
	}

	static int color(PlantillaListaActivity p, int drawable) {
		return color((GradientDrawable) p.getDrawable(drawable));
	}

	static int color(GradientDrawable d) {
		return d.getColor().getDefaultColor();
	}

	/** Taps the player's row; returns his dialog. */
	static AlertDialog tocar(PlantillaListaActivity p, String nombre) {
		ListView lv = lista(p);
		// Every item, headings included, is cast to MJugador, and every row with that name is
		// clicked, each through a freshly built view.
		for (int i = 0; i < lv.getCount(); i++)
			if (((MJugador) lv.getItemAtPosition(i)).getNombre().equals(nombre))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		esperar();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String texto(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		esperar();
	}

	@Test
	public void jugadoresPorPosicionMarcadosYLeyenda() throws Exception {
		PlantillaListaActivity p = plantilla(1);
		// general league: no coaches' heading; the order inside a heading is the map's
		String f = marcadas(p);
		captura(p, "i6_plantilla");
		// The regex accepts any order inside the defenders, midfielders and forwards headings;
		// every player is lined up except one forward on the bench.
		assertTrue(f, f.matches("== Porteros Iker Portal\\* == Defensas (Dani Muro\\* ?|Marcos Zaga\\* ?){2} == Centrocampistas"
				+ "( ?(Sergio Enlace|Álvaro Pase|Iván Corte)\\*){3} == Delanteros( ?(Pablo Punta\\*|Rubén Gol\\+)){2}"));
		View leyenda = p.findViewById(R.id.plantilla_lista_leyenda);
		// Each click on info toggles the legend between INVISIBLE and VISIBLE.
		assertEquals(View.INVISIBLE, leyenda.getVisibility());
		p.findViewById(R.id.plantilla_lista_info).performClick();
		assertEquals(View.VISIBLE, leyenda.getVisibility());
		p.findViewById(R.id.plantilla_lista_info).performClick();
		assertEquals(View.INVISIBLE, leyenda.getVisibility());

		elegirLiga(p, 14);
		// League 14 adds a coaches heading at the end.
		assertTrue(marcadas(p), marcadas(p).endsWith("== Entrenadores Luis Pizarra*"));
	}

	@Test
	public void dialogoDelJugador() {
		PlantillaListaActivity p = plantilla(14);
		// In league 14 the dialog shows formatted values: market value 3.500.000 against a buy
		// price of 3.000.000, plus the market action.
		AlertDialog d = tocar(p, "Álvaro Pase");
		assertEquals("Álvaro Pase", shadowOf(d).getTitle().toString());
		assertEquals("Real Montaña", texto(d, R.id.jugador_dialog_equipo_txt));
		assertEquals("mediocentro", texto(d, R.id.jugador_dialog_posicion_txt));
		assertEquals("ES", texto(d, R.id.jugador_dialog_nacionalidad_txt));
		assertTrue(texto(d, R.id.jugador_dialog_fecnac_txt).matches("\\d{1,2}/\\d{1,2}/\\d{4}"));
		assertNotNull(((android.widget.ImageView) d.findViewById(R.id.jugador_dialog_estado_img)).getDrawable());
		assertEquals("16", texto(d, R.id.jugador_dialog_puntos_txt));
		assertEquals("3.500.000", texto(d, R.id.jugador_dialog_valor_mercado_txt));
		assertEquals("3.000.000", texto(d, R.id.jugador_dialog_valor_compra_txt));
		assertEquals(View.VISIBLE, d.findViewById(R.id.jugador_dialog_acc_sacar_mercado).getVisibility());
		assertEquals(p.getString(R.string.jugador_dialog_acc_vender_vd), texto(d, R.id.jugador_dialog_acc_vender));

		// general league: no market action
		elegirLiga(p, 1);
		d = tocar(p, "Dani Muro");
		assertEquals(View.GONE, d.findViewById(R.id.jugador_dialog_acc_sacar_mercado).getVisibility());
	}

	@Test
	public void ponerEnElMercadoAUnPrecio() {
		PlantillaListaActivity p = plantilla(14);
		AlertDialog jugador = tocar(p, "Álvaro Pase");
		jugador.findViewById(R.id.jugador_dialog_acc_sacar_mercado).performClick();
		AlertDialog precio = ShadowAlertDialog.getLatestAlertDialog();
		EditText edt = (EditText) precio.findViewById(R.id.jugador_dialog_sacar_mercado_edtPrecio);
		assertEquals("3500000", edt.getText().toString());
		edt.setText("3000000");
		// 3000000, below the prefilled 3500000, is refused with the e2 toast, and the player
		// dialog stays open for another try.
		pulsar(precio, DialogInterface.BUTTON_POSITIVE);
		assertEquals(p.getString(R.string.ws_sacar_mercado_e2), ShadowToast.getTextOfLatestToast());
		assertTrue(jugador.isShowing());

		jugador.findViewById(R.id.jugador_dialog_acc_sacar_mercado).performClick();
		precio = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) precio.findViewById(R.id.jugador_dialog_sacar_mercado_edtPrecio)).setText("3600000");
		// Keeps the current adapter to prove that a successful listing installs a new one.
		Object antes = lista(p).getAdapter();
		pulsar(precio, DialogInterface.BUTTON_POSITIVE);
		assertEquals(p.getString(R.string.ws_sacar_mercado_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(jugador.isShowing());
		assertNotSame(antes, lista(p).getAdapter());	// reloaded

		// he is on the market now: a second time the server refuses
		tocar(p, "Álvaro Pase").findViewById(R.id.jugador_dialog_acc_sacar_mercado).performClick();
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(p.getString(R.string.ws_sacar_mercado_e0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void venderYVentaRechazada() {
		PlantillaListaActivity p = plantilla(1);
		// The header starts at 1.250.000.
		assertEquals("1.250.000", FrameTest.texto(p, R.id.header_liga_info_txt_dinero_disp));
		AlertDialog jugador = tocar(p, "Marcos Zaga");
		// the user taps "sell" twice: two confirmations
		jugador.findViewById(R.id.jugador_dialog_acc_vender).performClick();
		AlertDialog primera = ShadowAlertDialog.getLatestAlertDialog();
		jugador.findViewById(R.id.jugador_dialog_acc_vender).performClick();
		AlertDialog segunda = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.jugador_dialog_tos_vender_msg, "Marcos Zaga") + "\n"
				+ p.getString(R.string.jugador_dialog_tos_vender_aviso14d), shadowOf(segunda).getMessage().toString());

		// Selling pays 2.200.000, which takes the money from 1.250.000 to 3.450.000, closes the
		// player dialog and removes the player from the list.
		pulsar(segunda, DialogInterface.BUTTON_POSITIVE);
		assertEquals(p.getString(R.string.ws_vender_ok, "2.200.000"), alerta());
		assertFalse(jugador.isShowing());
		assertFalse(marcadas(p).contains("Marcos Zaga"));
		assertEquals("3.450.000", FrameTest.texto(p, R.id.header_liga_info_txt_dinero_disp));

		// the first confirmation, accepted now, sells a player no longer in the squad
		pulsar(primera, DialogInterface.BUTTON_POSITIVE);
		assertEquals(p.getString(R.string.ws_vender_e2), alerta());
	}

	@Test
	public void ligaNoCerradaYModuloDenegado() throws Exception {
		PlantillaListaActivity p = plantilla(3);
		// League 3 is not closed yet, so the content stays INVISIBLE behind the alert.
		assertEquals(p.getString(R.string.msj_apartado_liga_cerrada), alerta());
		assertEquals(View.INVISIBLE, p.contenido.getVisibility());

		// The fake server then denies the squad module with its own message. That message is shown
		// as the alert, and the content is set to GONE rather than INVISIBLE.
		servidor.setModulo("plantilla", "deny", "Plantillas en obras");
		elegirLiga(p, 1);
		assertEquals("Plantillas en obras", alerta());
		assertEquals(View.GONE, p.findViewById(R.id.layContent).getVisibility());
	}
}
