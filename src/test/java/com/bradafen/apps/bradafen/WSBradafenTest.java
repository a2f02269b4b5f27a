/*
 * Calls WSBradafen directly against the server, outside any screen, using the session from a
 * direct Login. It covers the last league per game, money and team value per league, credits,
 * formations, the lineup deadline, and creating a private league.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradafen.apps.lib.MUser;
import com.bradafen.apps.lib.WSBradafen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/** WSBradafen's public calls that no screen makes. */
public class WSBradafenTest extends PruebaBase {

	@Test
	public void llamadasSinPantalla() throws Exception {
		WSBradafen ws = new WSBradafen(RuntimeEnvironment.getApplication());
		// The returned code and user id are the session that every later call must send.
		MUser u = ws.Login("pepe", "pepe123");
		String cpu = u.getCodigo(), iu = u.getIdUsuario();

		assertEquals(14, ws.GetUltLiga(cpu, iu, "BradaFen"));	// the league he entered last in each game
		assertEquals(12, ws.GetUltLiga(cpu, iu, "BradaFen_ar"));
		assertEquals(1250000, ws.GetDineroUsuario(cpu, iu, "BradaFen", "1"));
		assertEquals(-350000, ws.GetDineroUsuario(cpu, iu, "BradaFen", "3"));
		assertEquals(28300000, ws.GetValorEquipoUsuario(cpu, iu, "BradaFen", "1"));	// his 8 players' market value
		assertEquals(25, ws.GetNetcreditos(cpu, iu, "BradaFen"));
		assertEquals(Arrays.asList("4-4-2", "3-5-2", "5-3-2", "4-3-3", "3-4-3", "4-5-1", "5-4-1"), ws.GetFormacionesDisponibles(cpu, iu, "BradaFen"));

		// lineups close horas_para_alinear after the server started: 50 h in BradaFen, 26 h in BradaFen_ar
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long esp = f.parse(ws.GetFechahoraAlineacion(cpu, iu, "BradaFen")).getTime() - System.currentTimeMillis();
		// The check allows two minutes around 50 hours from now, for the time since the server
		// started and the minute-only format.
		assertTrue(Math.abs(esp - 50 * 3600000L) < 120000);
		// The two games' deadlines differ only by their hours: 50 - 26 = 24 hours.
		assertEquals(24 * 3600000L, f.parse(ws.GetFechahoraAlineacion(cpu, iu, "BradaFen")).getTime()
				- f.parse(ws.GetFechahoraAlineacion(cpu, iu, "BradaFen_ar")).getTime());

		int id = ws.CrearLigaPrivada(cpu, iu, "BradaFen", "1", "Los del martes", "martes");
		assertEquals("Pro Privada", ws.GetLigasUsuario(cpu, iu).get("" + id).getTipo());	// he is in it
		// The new league's entry is his newest, so it becomes his last league.
		assertEquals(id, ws.GetUltLiga(cpu, iu, "BradaFen"));
		assertEquals(20000000, ws.GetDineroUsuario(cpu, iu, "BradaFen", "" + id));	// the game's starting money
	}
}
