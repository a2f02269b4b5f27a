/*
 * Covers the leagues screen. The user's leagues are grouped into sections (general, basic, pro,
 * tournaments), each a ViewGroup of rows with a name and an optional action label. Helpers flatten
 * those rows into one string, click the general section's action, and drive the newest
 * AlertDialog: dialogo fetches it, mensaje reads its text, and aceptar presses OK and waits.
 * Accepting a join starts a fresh PerfilActivity and finishes the old one, so tests go on with the
 * activity that siguiente returns. The bar's pro button shows only in a pro league and opens
 * ProActivity.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.MLiga;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The leagues screen (PerfilActivity) and the pro screen it leads to (ProActivity). */
public class PerfilTest extends PruebaBase {

	static PerfilActivity perfil(String usuario, String clave) {
		// Logs in through entrar and opens PerfilActivity directly, not through the news screen's
		// bar.
		entrar(usuario, clave, false);
		return abrir(PerfilActivity.class, null);
	}

	/** The rows of a section as "name [action]; ", the action only where it shows. */
	static String filas(Activity act, int seccion) {
		// Reads only direct children, and each child must hold both TextViews or a
		// ClassCastException or NullPointerException follows. An empty section gives "". A row
		// named Liga with a visible action X gives "Liga [X]; ".
		ViewGroup g = (ViewGroup) act.findViewById(seccion);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView accion = (TextView) g.getChildAt(i).findViewById(R.id.perfil_ligas_general_item_txtAccion);
			s.append(((TextView) g.getChildAt(i).findViewById(R.id.perfil_ligas_general_item_txtLiga)).getText());
			if (accion.getVisibility() == View.VISIBLE) s.append(" [" + accion.getText() + "]");
			s.append("; ");
		}
		return s.toString();
	}

	static View accionGeneral(Activity act, int fila) {
		// fila indexes rows of the general section; the returned action label is what the tests
		// click to join.
		return ((ViewGroup) act.findViewById(R.id.perfil_liga_general_ligas_lay)).getChildAt(fila).findViewById(R.id.perfil_ligas_general_item_txtAccion);
	}

	static AlertDialog dialogo() {
		// Reliable only right after a dialog was shown; otherwise this returns an older dialog, or
		// null if none was ever shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String mensaje() {
		return "" + shadowOf(dialogo()).getMessage();
	}

	static void aceptar() {
		dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		esperar();
	}

	/** Opens the private-league dialog with the button, types name and password, accepts; the alert's text. */
	static String privada(Activity act, int boton, String nombre, String clave) {
		// The text returned comes from the dialog that is newest after accepting, which is the
		// join's result rather than the name-and-password form.
		act.findViewById(boton).performClick();
		esperar();
		AlertDialog d = dialogo();
		((TextView) d.findViewById(R.id.perfil_acceder_privada_liga)).setText(nombre);
		((TextView) d.findViewById(R.id.perfil_acceder_privada_pass)).setText(clave);
		aceptar();
		return mensaje();
	}

	@Test
	public void ligasPorTipoCrearEInfo() throws Exception {
		PerfilActivity p = perfil("pepe", "pepe123");
		captura(p, "i5_perfil");
		// This user is already in both general leagues, so both rows carry the already-joined
		// label.
		String ya = p.getString(R.string.perfil_btn_yainscrito_liga_general);
		assertEquals("BradaFen [" + ya + "]; BradaFen_ar [" + ya + "]; ", filas(p, R.id.perfil_liga_general_ligas_lay));
		String basicas = filas(p, R.id.perfil_ligas_basicas_ligas_lay);
		assertTrue(basicas, basicas.contains("Amigos del barrio; ") && basicas.contains("Asado de los domingos; "));
		assertTrue(filas(p, R.id.perfil_ligas_pro_ligas_lay).contains("Oficina Pro; "));
		assertEquals("Torneo de Otoño; ", filas(p, R.id.perfil_torneos_ligas_lay));

		// Each create or join-tournament button opens a dialog whose title depends on the button
		// and whose message is always the same web string, not a form.
		int[][] crear = {{R.id.perfil_ligas_basicas_crear, R.string.perfil_dialog_crear_liga_basica_title},
				{R.id.perfil_ligas_pro_crear, R.string.perfil_dialog_crear_liga_pro_title},
				{R.id.perfil_torneos_crear, R.string.perfil_dialog_crear_torneo_title},
				{R.id.perfil_torneos_acceder, R.string.perfil_dialog_acceder_torneo_title}};
		for (int[] c : crear) {
			p.findViewById(c[0]).performClick();
			assertEquals(p.getString(c[1]), "" + shadowOf(dialogo()).getTitle());
			assertEquals(p.getString(R.string.web_bradafen), mensaje());
		}

		// Each info button starts AyudaActivity with a toc extra naming its help topic;
		// getNextStartedActivity consumes each intent in turn, so every pass of the loop sees the
		// one just started.
		Object[][] info = {{R.id.perfil_liga_general_info, "liga_general"}, {R.id.perfil_ligas_basicas_info, "liga_basica"},
				{R.id.perfil_ligas_pro_info, "liga_pro"}};
		for (Object[] i : info) {
			p.findViewById((Integer) i[0]).performClick();
			Intent ayuda = shadowOf(p).getNextStartedActivity();
			assertEquals(AyudaActivity.class.getName(), ayuda.getComponent().getClassName());
			assertEquals(i[1], ayuda.getStringExtra("toc"));
		}
	}

	@Test
	public void entrarEnLaLigaGeneral() {
		PerfilActivity p = perfil("luis", "luis1234");
		String entrar = p.getString(R.string.perfil_btn_acceder_liga_general);
		assertTrue(filas(p, R.id.perfil_liga_general_ligas_lay).startsWith("BradaFen [" + entrar + "]; "));

		// This user is not in the general league, so the first row's action joins it. Accepting
		// replaces the screen, and the check runs on the new activity while the old one finishes.
		accionGeneral(p, 0).performClick();
		esperar();
		assertEquals(p.getString(R.string.perfil_tos_registrado_liga_general), mensaje());
		aceptar();
		PerfilActivity otra = siguiente(p, PerfilActivity.class);
		assertTrue(p.isFinishing());
		assertTrue(filas(otra, R.id.perfil_liga_general_ligas_lay).startsWith("BradaFen [" + p.getString(R.string.perfil_btn_yainscrito_liga_general) + "]; "));
	}

	@Test
	public void entrarEnLigaPrivadaConSuClave() {
		PerfilActivity p = perfil("luis", "luis1234");
		// The right password gives the registration message formatted with the league's name;
		// accepting it shows that league in the pro section of the new screen.
		assertEquals(p.getString(R.string.perfil_tos_registrado_liga, "Oficina Pro"), privada(p, R.id.perfil_ligas_pro_acceder_privada, "Oficina Pro", "oficina"));
		aceptar();
		assertEquals("Oficina Pro; ", filas(siguiente(p, PerfilActivity.class), R.id.perfil_ligas_pro_ligas_lay));
	}

	/** Each answer of the join: wrong password, unknown or empty name, already in, full, closed, started. */
	@Test
	public void ligaPrivadaCadaReglaSuMensaje() {
		PerfilActivity p = perfil("pepe", "pepe123");
		// Every attempt runs on the same screen, since a refused join never replaces it.
		int b = R.id.perfil_ligas_basicas_acceder_privada;
		assertEquals(p.getString(R.string.perfil_tos_acceder_pass_error), privada(p, b, "Peña Llena", "otra"));
		assertEquals(p.getString(R.string.perfil_tos_acceder_error_liga_incorrecta, "Liga Fantasma"), privada(p, b, "Liga Fantasma", "x"));
		// An empty name is reported as an unknown league, with an empty string in the message.
		assertEquals(p.getString(R.string.perfil_tos_acceder_error_liga_incorrecta, ""), privada(p, b, "", ""));
		assertEquals(p.getString(R.string.perfil_tos_acceder_e2, "Amigos del barrio"), privada(p, b, "Amigos del barrio", "barrio"));
		assertEquals(p.getString(R.string.perfil_tos_acceder_e3), privada(p, b, "Peña Llena", "llena"));
		assertEquals("La liga está cerrada y no admite nuevos equipos.", privada(p, b, "Club Cerrado", "cerrado"));	// 7
		assertEquals("La liga ya ha empezado y no admite nuevos equipos.", privada(p, b, "Liga Empezada", "tarde"));	// 8
		// None of the refused joins added a row.
		assertTrue(filas(p, R.id.perfil_ligas_basicas_ligas_lay).indexOf("Peña") < 0);
	}

	@Test
	public void entrarEnLigaPublicaTocandola() {
		PerfilActivity p = perfil("pepe", "pepe123");
		p.findViewById(R.id.perfil_ligas_basicas_acceder_publica).performClick();
		esperar();
		// The public-join dialog lists joinable public leagues by name, and the item equal to the
		// wanted name is clicked.
		ListView lista = (ListView) dialogo().findViewById(R.id.perfil_acceder_publica_liga);
		assertEquals(2, lista.getCount());	// Liga Abierta, Pública Completa
		for (int i = 0; i < lista.getCount(); i++)
			if ("Liga Abierta".equals(lista.getItemAtPosition(i))) shadowOf(lista).performItemClick(i);
		esperar();
		assertEquals(p.getString(R.string.perfil_tos_registrado_liga, "Liga Abierta"), mensaje());
		aceptar();
		assertTrue(filas(siguiente(p, PerfilActivity.class), R.id.perfil_ligas_basicas_ligas_lay).contains("Liga Abierta; "));
	}

	/** A new user: the frame sends them here; the general league of each game to join, then the frame with it. */
	@Test
	public void sinLigasEntraEnLaGeneralYPasaAlMarco() throws Exception {
		entrar("sara", "sara1234", false);
		// A user with no leagues is sent from the news screen to PerfilActivity, which hides the
		// header and the button bar and shows the no-leagues header instead.
		PerfilActivity p = siguiente(abrir(NoticiasActivity.class, null), PerfilActivity.class);
		captura(p, "i5_perfil_sin_ligas");
		assertEquals(p.getString(R.string.perfil_txt_noligas), mensaje());
		assertEquals(View.GONE, p.findViewById(R.id.gral_header).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.lay_button_bar).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.header_noligas).getVisibility());
		String entrar = p.getString(R.string.perfil_btn_acceder_liga_general);
		assertEquals("BradaFen [" + entrar + "]; BradaFen_ar [" + entrar + "]; ", filas(p, R.id.perfil_liga_general_ligas_lay));

		// After joining, the new screen shows the full frame, with league 1 selected in the
		// spinner and stored in Sesion.
		accionGeneral(p, 0).performClick();
		esperar();
		assertEquals(p.getString(R.string.perfil_tos_registrado_liga_general), mensaje());
		aceptar();
		PerfilActivity marco = siguiente(p, PerfilActivity.class);
		assertEquals(View.VISIBLE, marco.findViewById(R.id.gral_header).getVisibility());
		assertEquals(View.VISIBLE, marco.findViewById(R.id.lay_button_bar).getVisibility());
		assertEquals(1, ((MLiga) ((Spinner) marco.findViewById(R.id.spn_liga)).getSelectedItem()).getId_liga());
		assertEquals("1", new Sesion(marco).getIdLiga());
	}

	@Test
	public void botonProSoloEnLigaProYAbreSuPantalla() {
		PerfilActivity p = perfil("pepe", "pepe123");
		View pro = p.findViewById(R.id.btn_bar_pro);
		// Picking league 4 shows the pro button, and picking league 1 on the pro screen hides it
		// again.
		assertEquals(View.GONE, pro.getVisibility());	// Liga General
		elegirLiga(p, 4);
		assertEquals(View.VISIBLE, pro.getVisibility());

		pro.performClick();
		ProActivity pantalla = siguiente(p, ProActivity.class);
		assertTrue(p.isFinishing());
		// ProActivity's content holds one child, a TextView with the in-development message.
		assertEquals(p.getString(R.string.mensaje_desarrollo), ((TextView) pantalla.contenido.getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, pantalla.findViewById(R.id.btn_bar_pro).getVisibility());
		// Counts the dialogs shown so far, so the check below measures only those that the league
		// change adds.
		int cargas = ShadowDialog.getShownDialogs().size();
		elegirLiga(pantalla, 1);
		// the pick reloads the leagues once, not again at each selection it makes
		assertTrue(ShadowDialog.getShownDialogs().size() - cargas <= 2);
		assertEquals(View.GONE, pantalla.findViewById(R.id.btn_bar_pro).getVisibility());
	}
}
