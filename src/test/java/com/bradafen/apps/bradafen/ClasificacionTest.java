/*
 * Logs in as pepe, opens the standings of a given league from its news screen, and checks the
 * rows, the highlighted row, the jornada picker and the team screen opened from a row. The helpers
 * are used in order: clasificacion reaches the standings, selector opens the jornada picker,
 * elegir clicks a row and waits, and fondo reads a row's background colour.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Standings per jornada and the team view opened from them. */
public class ClasificacionTest extends PruebaBase {

	/**
	 * ARGB values that fondo's result is compared with.
	 */
	private static final int RESALTADO = 0xFFFFF59D, NORMAL = 0xFFF7F7F7;	// bck_clasificacion_item_sel, bck_bradafen_item

	/**
	 * enLiga runs with pepe's credentials and the league id; IrClasificacion(null) then starts the
	 * standings screen, which siguiente returns.
	 */
	private static ClasificacionActivity clasificacion(int idLiga) {
		NoticiasActivity n = enLiga("pepe", "pepe123", idLiga);
		n.IrClasificacion(null);
		return siguiente(n, ClasificacionActivity.class);
	}

	private static ListView lista(ClasificacionActivity c) {
		return (ListView) c.findViewById(R.id.clasif_lis);
	}

	private static int fondo(ListView lis, int pos) {
		// The row is built afresh with a null convertView, so its background reflects the
		// adapter's current data; a background that is not a GradientDrawable makes the cast
		// throw.
		return ((GradientDrawable) lis.getAdapter().getView(pos, null, lis).getBackground()).getColor().getDefaultColor();
	}

	/** Opens the picker from the jornada label; returns its list. */
	private static ListView selector(ClasificacionActivity c) {
		c.findViewById(R.id.clasif_jornada_lbl).performClick();
		esperar();
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sel_jornada_lis);
	}

	private static void elegir(ListView lis, int pos) {
		shadowOf(lis).performItemClick(pos);
		esperar();
	}

	@Test
	public void clasificacionPorJornada() throws Exception {
		ClasificacionActivity c = clasificacion(3);
		ListView lis = lista(c);
		assertEquals("Total", "" + ((TextView) c.findViewById(R.id.clasif_jornada_lbl)).getText());
		// The highlight follows pepe's team, not the position: in the total Los Pepes is row 0 and
		// highlighted, while in Jornada 2 it drops to row 1 and row 1 is the highlighted one.
		assertEquals(Arrays.asList("1|Los Pepes|Pepe García|85", "2|Ana FC|Ana López|71", "3|Luiseros|Luis Pérez|13"), filas(lis));
		assertEquals(RESALTADO, fondo(lis, 0));
		assertEquals(NORMAL, fondo(lis, 1));
		captura(c, "i7_clasificacion");

		ListView jornadas = selector(c);
		// Total comes first, then the jornadas newest first, so position 2 is Jornada 2.
		assertEquals(Arrays.asList("Total", "Jornada 3", "Jornada 2", "Jornada 1"), filas(jornadas));	// Jornada 4 is not calculated
		elegir(jornadas, 2);
		assertEquals("Jornada 2", "" + ((TextView) c.findViewById(R.id.clasif_jornada_lbl)).getText());
		lis = lista(c);
		assertEquals(Arrays.asList("1|Ana FC|Ana López|27", "2|Los Pepes|Pepe García|22", "3|Luiseros|Luis Pérez|2"), filas(lis));
		assertEquals(NORMAL, fondo(lis, 0));
		assertEquals(RESALTADO, fondo(lis, 1));
	}

	@Test
	public void torneoMuestraSuMensaje() throws Exception {
		ClasificacionActivity c = clasificacion(11);
		// League 11 is the tournament, so the screen shows the in-development alert instead of
		// standings.
		assertEquals("Este apartado está en desarrollo.", alerta());
		// a league id that is not among the leagues is no tournament: its standings are asked for
		c.sesion.setIdLiga("99");
		c.Actualizar();
		esperar();
		// The standings request for league 99 fails, and the screen reports it with the
		// no-connection toast.
		assertEquals(c.getString(R.string.tos_no_conexion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void equipoDeOtroUsuarioEnUnaJornada() throws Exception {
		ClasificacionActivity c = clasificacion(3);
		elegir(selector(c), 2);	// Jornada 2
		shadowOf(lista(c)).performItemClick(0);	// Ana
		EquipoActivity e = siguiente(c, EquipoActivity.class);
		assertEquals("Jornada 2", "" + ((TextView) e.findViewById(R.id.equipo_jornada)).getText());
		assertEquals("Ana FC (Ana López)", "" + ((TextView) e.findViewById(R.id.equipo_propietario)).getText());
		assertEquals(Arrays.asList("Porteros", "Óscar Guante|7", "Defensas", "Dani Muro|5", "Nico Barrera|2",
				"Centrocampistas", "Álvaro Pase|5", "Delanteros", "Rubén Gol|8", "Entrenadores"), filas((ListView) e.findViewById(R.id.equipo_lis)));
		captura(e, "i7_equipo");

		// no answer from the server: the alert instead of an empty team
		servidor.fallos.add("getEquipRival");
		shadowOf(lista(c)).performItemClick(0);
		e = siguiente(c, EquipoActivity.class);
		assertEquals(e.getString(R.string.equipo_e0, "Ana FC"), alerta());
	}

	@Test
	public void vistaDeTemporada() throws Exception {
		ClasificacionActivity c = clasificacion(14);
		// League 14 allows the season view, so row 0, pepe's own team, opens as "Equipo actual"
		// with its points so far.
		shadowOf(lista(c)).performItemClick(0);	// his own team, season view: the current lineup and its points so far
		EquipoActivity e = siguiente(c, EquipoActivity.class);
		assertEquals("Equipo actual", "" + ((TextView) e.findViewById(R.id.equipo_jornada)).getText());
		assertEquals(Arrays.asList("Porteros", "Tomás Palomo|11", "Defensas", "Dani Muro|10", "Nico Barrera|9",
				"Centrocampistas", "Álvaro Pase|16", "Delanteros", "Rubén Gol|21", "Entrenadores", "Luis Pizarra|7"),
				filas((ListView) e.findViewById(R.id.equipo_lis)));

		c = clasificacion(1);	// general league: no season view of a team
		shadowOf(lista(c)).performItemClick(1);
		assertEquals("En las ligas de sistema general no se puede ver el equipo actual de otros usuarios.", alerta());
		// The alert is all that happens: no screen was started.
		assertNull(shadowOf(c).getNextStartedActivity());
	}
}
