/*
 * Drives the lineup screen the way a user does, on top of PruebaBase's server and waiting helpers.
 * alineacion opens the screen after pepe's login; tocar and elegir work a card's picker dialog;
 * guardar and aceptar save and confirm; campo and mensaje read back the pitch and the latest
 * alert. PruebaBase reloads the server's seed before every test, so the names asserted come from
 * pepe's seeded squad and saved lineup, whatever an earlier test saved. Every helper waits after
 * its tap, so the screen's server calls finish before the next assertion reads the views.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.Formacion;
import com.bradafen.apps.lib.MJugador;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

/** The lineup (PlantillaActivity + Ficha): cards by formation, picking players, bench, coach, save and reload. */
public class PlantillaTest extends PruebaBase {

	/**
	 * Layouts holding each line's cards. campo also reads the coach layout, plantilla_lay_ent,
	 * which has no constant here.
	 */
	static final int POR = R.id.plantilla_lay_por, DEF = R.id.plantilla_lay_def, CEN = R.id.plantilla_lay_cen,
			DEL = R.id.plantilla_lay_del, SUP = R.id.plantilla_lay_sup;

	/** pepe's first login, then the lineup opened from the news screen's bar, in the league given. */
	static PlantillaActivity alineacion(int liga) {
		NoticiasActivity n = FrameTest.noticias("pepe", "pepe123");
		// The bar's handler is called directly, with null for the tapped view. siguiente then
		// opens the screen it started.
		n.IrAlinear(null);
		PlantillaActivity p = siguiente(n, PlantillaActivity.class);
		// elegirLiga waits, so that league's squad and lineup are already loaded when the caller
		// reads the pitch.
		elegirLiga(p, liga);
		return p;
	}

	/** The pitch as the user sees it, line by line (goalkeeper, defence, midfield, attack, coach, bench): the name each card shows, "-" when empty. */
	static String campo(PlantillaActivity p) {
		StringBuilder sb = new StringBuilder();
		// The coach layout sits between attack and bench, so the result always has six
		// '|'-separated groups. A layout with no cards gives an empty group, as in the "||" of a
		// league without a coach.
		for (int id : new int[] {POR, DEF, CEN, DEL, R.id.plantilla_lay_ent, SUP}) {
			ViewGroup g = (ViewGroup) p.findViewById(id);
			sb.append("|");
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = (TextView) g.getChildAt(i).findViewById(R.id.txtJugadorNombre);
				// A card whose name view is not VISIBLE counts as empty and prints "-". Names
				// within a line are joined by single spaces.
				sb.append(i > 0 ? " " : "").append(t.getVisibility() == View.VISIBLE ? t.getText() : "-");
			}
		}
		// Drops the '|' that the first line added in front.
		return sb.substring(1);
	}

	/**
	 * i is 0-based within the line's layout. The cast throws if that child is not a Ficha.
	 */
	static Ficha ficha(PlantillaActivity p, int linea, int i) {
		return (Ficha) ((ViewGroup) p.findViewById(linea)).getChildAt(i);
	}

	/** Taps the card; the names its picker lists, or null when a message shows instead. */
	static Set<String> tocar(PlantillaActivity p, int linea, int i) {
		ficha(p, linea, i).performClick();
		// Waits so that any server work the tap starts can finish and its dialog can be shown.
		esperar();
		Dialog d = ShadowDialog.getLatestDialog();
		// The code treats an AlertDialog as the message case and any other latest dialog as the
		// picker holding sel_jugador_lv.
		if (d instanceof AlertDialog) return null;
		// A TreeSet sorts the names, so the toString the tests compare is in alphabetical order.
		Set<String> res = new TreeSet<String>();
		ListAdapter a = ((ListView) d.findViewById(R.id.sel_jugador_lv)).getAdapter();
		for (int k = 0; k < a.getCount(); k++) res.add(((MJugador) a.getItem(k)).getNombre());
		return res;
	}

	/** Chooses the row of that name in the open picker. */
	static void elegir(String nombre) {
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sel_jugador_lv);
		// Clicks every row whose name matches, passing the adapter's view for that row and the
		// position as both position and id. If no name matches, nothing is clicked and the picker
		// stays open.
		for (int k = 0; k < lv.getCount(); k++)
			if (((MJugador) lv.getItemAtPosition(k)).getNombre().equals(nombre))
				lv.performItemClick(lv.getAdapter().getView(k, null, lv), k, k);
		esperar();
	}

	static String mensaje() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence m = shadowOf(d).getMessage();
		// Uses the alert's own message when it has a non-empty one, else the text of
		// dialog_web_bradafen_msj in its custom view. This lets one helper read both kinds of
		// alert the screen shows.
		return m != null && m.length() > 0 ? m.toString() : ((TextView) d.findViewById(R.id.dialog_web_bradafen_msj)).getText().toString();
	}

	static void guardar(PlantillaActivity p) {
		// The server's answer to the save, whether a summary or a refusal, comes up as an alert
		// that mensaje reads and aceptar confirms.
		p.findViewById(R.id.plantilla_btn_alinear).performClick();
		esperar();
	}

	static void aceptar() {
		// Taps the positive button of the latest alert. After a save summary this reloads the
		// lineup, as the assertNotSame in cambiarFormacionLiberaYGuardarMuestraResumen shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
	}

	@Test
	public void alineacionGuardadaDesdeNoticiasTrasPrimeraEntrada() throws Exception {
		PlantillaActivity p = alineacion(1);
		assertEquals("4-4-2", ((Spinner) p.findViewById(R.id.spnPlantillaSistema)).getSelectedItem());
		// general league: no coach; the substitute saved in bench slot 2 stands on the second bench card
		assertEquals("I.Portal|D.Muro M.Zaga - -|S.Enlace Á.Pase I.Corte -|P.Punta -||- R.Gol -", campo(p));
		// Writes target/pantallas/i6_alineacion.png for inspection; it asserts nothing.
		captura(p, "i6_alineacion");
		// the league has two bench slots: the third card says so instead of offering players
		assertNull(tocar(p, SUP, 2));
		assertEquals(p.getString(R.string.tos_plantilla_suplentes_dt2), mensaje());
	}

	@Test
	public void ligaProMuestraEntrenadorYSuplentes() {
		// The server's guardarAlineacion allows one coach only when the league has pro set, and
		// here the coach line shows L.Pizarra.
		PlantillaActivity p = alineacion(14);
		assertEquals("3-5-2", ((Spinner) p.findViewById(R.id.spnPlantillaSistema)).getSelectedItem());
		assertEquals("T.Palomo|D.Muro - N.Barrera|- Á.Pase - - -|R.Gol -|L.Pizarra|- I.Corte -", campo(p));
		// nobody is free: the coach card offers only "none"
		assertEquals("[(Ninguno)]", tocar(p, R.id.plantilla_lay_ent, 0).toString());
		// back in a league with two bench slots, the third bench card is locked again
		elegirLiga(p, 1);
		assertNull(tocar(p, SUP, 2));
		assertEquals(p.getString(R.string.tos_plantilla_suplentes_dt2), mensaje());
	}

	@Test
	public void elegirJugadoresYSuplentesQueSeGuardanEnSuPuesto() {
		PlantillaActivity p = alineacion(1);
		String ninguno = p.getString(R.string.tos_plantilla_ninguno);
		// The fourth midfield card of this 4-4-2 is empty and pepe has no free midfielder, so a
		// message appears instead of a picker.
		assertNull(tocar(p, CEN, 3));
		assertEquals(p.getString(R.string.tos_plantilla_nohayjugspos), mensaje());
		// a filled card offers "none" (its free players of that position: none here)
		assertEquals("[" + ninguno + "]", tocar(p, DEF, 1).toString());
		// Emptying DEF 1, CEN 2 and DEL 0 frees M.Zaga, I.Corte and P.Punta, who then appear in
		// the pickers below.
		elegir(ninguno);
		tocar(p, CEN, 2);
		elegir(ninguno);
		tocar(p, DEL, 0);
		elegir(ninguno);
		assertEquals("I.Portal|D.Muro - - -|S.Enlace Á.Pase - -|- -||- R.Gol -", campo(p));

		// an empty card lists only the free players of its position
		assertEquals("[Marcos Zaga]", tocar(p, DEF, 3).toString());
		elegir("Marcos Zaga");
		// Index 1 of the split is the defence line. M.Zaga stands on the fourth card, the one that
		// was tapped.
		assertEquals("D.Muro - - M.Zaga", campo(p).split("\\|")[1]);
		// the bench takes any position, but not a second substitute of the same position
		assertEquals("[Iván Corte, Pablo Punta]", tocar(p, SUP, 0).toString());
		// P.Punta is refused with the duplicates alert and the card stays empty, so it is tapped
		// again and a midfielder is chosen.
		elegir("Pablo Punta");
		assertEquals(p.getString(R.string.tos_plantilla_suplentes_duplicados), mensaje());
		tocar(p, SUP, 0);
		elegir("Iván Corte");
		assertEquals("I.Corte R.Gol -", campo(p).split("\\|")[5]);

		// Saves, then confirms the summary, which reloads the lineup from the server.
		guardar(p);
		aceptar();
		// reloaded from the server: each substitute on the card of his own slot
		assertEquals("I.Portal|D.Muro - - M.Zaga|S.Enlace Á.Pase - -|- -||I.Corte R.Gol -", campo(p));
	}

	@Test
	public void cambiarFormacionLiberaYGuardarMuestraResumen() {
		PlantillaActivity p = alineacion(1);
		((Spinner) p.findViewById(R.id.spnPlantillaSistema)).setSelection(Formacion.getFormacionesDisponibles().indexOf("5-3-2"));
		esperar();
		// the fifth defender card was the first midfielder's: he is freed
		assertEquals("I.Portal|D.Muro M.Zaga - - -|Á.Pase I.Corte -|P.Punta -||- R.Gol -", campo(p));
		// Midfield now has three cards. The third is empty, and the freed S.Enlace is the only
		// free midfielder.
		assertEquals("[Sergio Enlace]", tocar(p, CEN, 2).toString());
		elegir("Sergio Enlace");

		guardar(p);
		String m = mensaje();
		// The summary opens with the saved-ok text and the count of players lined up. The server
		// counts goalkeeper, defence, midfield and attack only: 1 + 2 + 3 + 1 = 7, with the bench
		// left out.
		assertTrue(m, m.startsWith(p.getString(R.string.tos_plantilla_guardar_ok) + "\n\n"
				+ p.getString(R.string.tos_plantilla_guardar_aviso_num_alineados, 7) + "\n\n"));
		for (String linea : new String[] {"Iker Portal (Portero)", "Marcos Zaga (Defensa)", "Sergio Enlace (Centrocampista)",
				"Pablo Punta (Delantero)", "Rubén Gol (Suplente)"})
			assertTrue(m, m.contains(linea));
		// Kept so the test can show that the card holds a new player object once the lineup is
		// reloaded.
		MJugador antes = ficha(p, CEN, 2).getJugador();
		aceptar();
		// what the server stored, reloaded
		assertNotSame(antes, ficha(p, CEN, 2).getJugador());
		// The reload keeps 5-3-2, and S.Enlace is now on the third midfield card.
		assertEquals("5-3-2", ((Spinner) p.findViewById(R.id.spnPlantillaSistema)).getSelectedItem());
		assertEquals("I.Portal|D.Muro M.Zaga - - -|Á.Pase I.Corte S.Enlace|P.Punta -||- R.Gol -", campo(p));
	}

	@Test
	public void comprobacionDelModuloFallidaAvisaSinConexion() {
		PlantillaActivity p = alineacion(1);
		// The server answers check_module with HTTP 500 until the next test's reload clears
		// fallos, so picking league 14 shows the no-connection toast.
		servidor.fallos.add("check_module");
		elegirLiga(p, 14);
		assertEquals(p.getString(R.string.tos_no_conexion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ligaNoCerradaYModuloDenegado() throws Exception {
		PlantillaActivity p = alineacion(3);
		assertEquals(p.getString(R.string.msj_apartado_liga_cerrada), mensaje());
		assertEquals(View.INVISIBLE, p.contenido.getVisibility());

		// Back in league 1 the content is visible again, so the hidden state follows the league
		// choice.
		elegirLiga(p, 1);
		assertEquals(View.VISIBLE, p.contenido.getVisibility());
		// From here, check_module answers deny for the alinear module with this message.
		servidor.setModulo("alinear", "deny", "Alineaciones en obras");
		// The deny shows up on save and again on the league change below, each time with
		// layContent GONE.
		guardar(p);
		assertEquals("Alineaciones en obras", mensaje());
		assertEquals(View.GONE, p.findViewById(R.id.layContent).getVisibility());

		elegirLiga(p, 14);
		assertEquals("Alineaciones en obras", mensaje());
		assertEquals(View.GONE, p.findViewById(R.id.layContent).getVisibility());
	}
}
