/*
 * Checks the frame shared by the in-app screens against the test server. It covers session expiry,
 * the league spinner and game switch, the header with its alerts and the blinking negative money,
 * the bottom bar and menu, ads, push registration and logout. noticias brings a user from the
 * launcher through login and welcome to a news screen, and most tests start there. botones,
 * conDatos, parpadeo and the other helpers read what that screen shows or started. Because each
 * step takes the next started intent from a screen's shadow queue, the tests depend on the order
 * in which screens start.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.MLiga;
import com.bradafen.apps.lib.MNoticia;
import com.bradafen.apps.lib.MUser;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The frame every in-app screen stands in (BradafenActivity): session, leagues, header, bars, ads, push, log out. */
public class FrameTest extends PruebaBase {

	/** From the launcher (statics unpacked) through login and the welcome screen to the news screen. */
	static NoticiasActivity noticias(String usuario, String clave) {
		// Opening the launcher unpacks the statics; the news intent it started is discarded.
		shadowOf(abrir(SplashScreenActivity.class, null)).getNextStartedActivity();
		BienvenidaActivity bienvenida = siguiente(entrar(usuario, clave, false), BienvenidaActivity.class);
		bienvenida.findViewById(R.id.bienvenida_cmd_aceptar).performClick();
		return siguiente(bienvenida, NoticiasActivity.class);
	}

	static String texto(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs(String nombre) {
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, 0);
	}

	@Test
	public void sesionSinSesionCaducadaOVigente() {
		NoticiasActivity sin = abrir(NoticiasActivity.class, null);
		assertTrue(sin.isFinishing());
		// With no session the screen finishes and sends the user to login.
		assertEquals(LoginActivity.class.getName(), shadowOf(sin).getNextStartedActivity().getComponent().getClassName());

		noticias("pepe", "pepe123");
		Sesion s = new Sesion(sin);
		long antes = s.getNumClicks();
		// SESION_TIMEOUT is in seconds. The last access is set five seconds inside the limit, so
		// the session is still valid.
		prefs("sesion").edit().putLong("ts_ult_acc", System.currentTimeMillis() - (BradafenActivity.SESION_TIMEOUT - 5) * 1000L).commit();
		NoticiasActivity vigente = abrir(NoticiasActivity.class, null);
		s = new Sesion(vigente);
		assertFalse(vigente.isFinishing());
		// A getTsDiff under 5 shows that opening the screen refreshed the last-access time; the
		// click count also rose by one.
		assertTrue(s.getTsDiff() < 5);
		assertEquals(antes + 1, s.getNumClicks());

		// Five seconds past the limit: the screen ends the session, clearing the cpu and the start
		// time, and goes to login.
		prefs("sesion").edit().putLong("ts_ult_acc", System.currentTimeMillis() - (BradafenActivity.SESION_TIMEOUT + 5) * 1000L).commit();
		NoticiasActivity caducada = abrir(NoticiasActivity.class, null);
		assertTrue(caducada.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(caducada).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", new Sesion(caducada).getCpu());
		assertEquals(0, new Sesion(caducada).getTsInicio());
	}

	@Test
	public void ligasEnSuOrdenConBanderaYTipoYCambioDeJuego() throws Exception {
		// pepe also plays in a public pro league
		WSBradafen ws = new WSBradafen(RuntimeEnvironment.getApplication());
		MUser pepe = ws.Login("pepe", "pepe123");
		// Joining public league 9 through the web service before logging in makes it one of pepe's
		// leagues in the spinner.
		assertEquals(1, ws.AccederLigaPublica(pepe.getCodigo(), pepe.getIdUsuario(), "BradaFen", "9"));
		NoticiasActivity n = noticias("pepe", "pepe123");
		Spinner spn = (Spinner) n.findViewById(R.id.spn_liga);
		List<String> filas = new ArrayList<String>();
		for (int i = 0; i < spn.getCount(); i++) {
			// Each row is built by the adapter so its flag and league-type icon can be checked.
			View fila = spn.getAdapter().getView(i, null, spn);
			filas.add(((MLiga) spn.getItemAtPosition(i)).getId_liga() + " " + ((TextView) fila.findViewById(R.id.txtLiga)).getText());
			assertNotNull(((ImageView) fila.findViewById(R.id.imgFlagSpinner)).getDrawable());
			ImageView tipo = (ImageView) fila.findViewById(R.id.imgTipoLigaSpinner);
			assertTrue(tipo.getVisibility() == View.VISIBLE && tipo.getDrawable() != null);
		}
		// The order is not by id (12 comes before 4), and the public league and the tournament
		// come last.
		assertEquals("[1 Liga General, 2 Liga General, 3 Amigos del barrio, 12 Asado de los domingos, 4 Oficina Pro]", filas.subList(0, 5).toString());
		assertEquals("[9 Pro Abierta, 11 Torneo de Otoño]", filas.subList(filas.size() - 2, filas.size()).toString());
		assertEquals(0, spn.getSelectedItemPosition());
		assertEquals("1", new Sesion(n).getIdLiga());
		// the flag is the game's own
		assertNotEquals(flag(spn, 0), flag(spn, 1));

		elegirLiga(n, 2);
		assertEquals("BradaFen_ar", new Sesion(n).getJuego());
		// Switching to a league of another game finishes this screen and opens a new news screen,
		// which starts nothing further.
		assertTrue(n.isFinishing());
		NoticiasActivity ar = siguiente(n, NoticiasActivity.class);
		// The new screen holds the new game's teams, 21 to 23; the TreeSet sorts the keys so the
		// text is stable.
		assertEquals("[21, 22, 23]", new java.util.TreeSet<String>(ar.equipos.GetEquipos().keySet()).toString());
		assertEquals(1, ((Spinner) ar.findViewById(R.id.spn_liga)).getSelectedItemPosition());
		assertEquals("800.000", texto(ar, R.id.header_liga_info_txt_dinero_disp));
		assertNull(shadowOf(ar).getNextStartedActivity());
	}

	private static int flag(Spinner spn, int pos) {
		ImageView img = (ImageView) spn.getAdapter().getView(pos, null, spn).findViewById(R.id.imgFlagSpinner);
		// Compares one pixel of each flag bitmap as a quick fingerprint of the image.
		return ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** Runs what the blink thread posts to the main looper (once a second) until the view's visibility changes, up to ms. */
	private static void parpadeo(View v, long ms) {
		int antes = v.getVisibility();
		long fin = System.currentTimeMillis() + ms;
		// Stops as soon as the visibility differs from where it started or the deadline passes;
		// poll waits at most for the time left, and never less than 1 ms.
		while (v.getVisibility() == antes && System.currentTimeMillis() < fin) {
			esperar();
			((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(Math.max(1, fin - System.currentTimeMillis()));
		}
	}

	@Test
	public void cabeceraConSusAvisosYDineroNegativoParpadeando() {
		NoticiasActivity n = noticias("pepe", "pepe123");
		TextView dinero = (TextView) n.findViewById(R.id.header_liga_info_txt_dinero_disp);
		TextView fec = (TextView) n.findViewById(R.id.header_liga_info_txt_fec_alineacion);
		assertEquals("1.250.000", dinero.getText().toString());
		assertEquals("28.300.000", texto(n, R.id.header_liga_info_txt_valor_equipo));
		assertEquals("25", texto(n, R.id.header_liga_info_txt_netcreditos));
		// The time left to set the lineup reads as two days, one or two hours and some minutes,
		// e.g. "2d 1h 37m"; the hour depends on when the test runs.
		assertTrue(fec.getText().toString(), fec.getVisibility() == View.VISIBLE && fec.getText().toString().matches("2d [12]h \\d+m"));

		n.findViewById(R.id.header_liga_info_lay_dinero_disp).performClick();
		assertEquals(n.getString(R.string.infoliga_dinero_disp, "1.250.000"), alerta());
		n.findViewById(R.id.header_liga_info_lay_valor_equipo).performClick();
		assertEquals(n.getString(R.string.infoliga_valor_equipo, "28.300.000"), alerta());
		n.findViewById(R.id.header_liga_info_lay_netcreditos).performClick();
		assertEquals(n.getString(R.string.infoliga_netcreditos, "25"), alerta());
		fec.performClick();
		// Each header field opens an alert that repeats its value.
		assertEquals(n.getString(R.string.infoliga_fec_alineacion, fec.getText()), alerta());

		elegirLiga(n, 3);
		assertEquals("-350.000", dinero.getText().toString());
		// Negative money is drawn in the red colour, and its alert adds the in-the-red line.
		assertEquals(n.getResources().getColor(R.color.bradafen_numeros_rojos), dinero.getCurrentTextColor());
		n.findViewById(R.id.header_liga_info_lay_dinero_disp).performClick();
		assertEquals(n.getString(R.string.infoliga_dinero_disp, "-350.000") + "\n" + n.getString(R.string.infoliga_dinero_disp_numeros_rojos), alerta());
		// Three waits of up to 5 s each see the money hide, show and hide again.
		parpadeo(dinero, 5000);
		assertEquals(View.INVISIBLE, dinero.getVisibility());
		parpadeo(dinero, 5000);
		assertEquals(View.VISIBLE, dinero.getVisibility());
		parpadeo(dinero, 5000);
		assertEquals(View.INVISIBLE, dinero.getVisibility());
		// the header loaded again while in the red: still one blink a second
		n.ActualizarInfoLiga();
		esperar();
		parpadeo(dinero, 5000);
		for (int i = 0; i < 2; i++) {
			int antes = dinero.getVisibility();
			long t = System.currentTimeMillis();
			parpadeo(dinero, 5000);
			assertNotEquals(antes, dinero.getVisibility());
			assertTrue(System.currentTimeMillis() - t >= 900);
		}

		// back in the black: the blinking stops with the money shown
		elegirLiga(n, 1);
		// After the switch the money stays visible across 4 s of waiting and is green again.
		parpadeo(dinero, 2500);
		assertEquals(View.VISIBLE, dinero.getVisibility());
		parpadeo(dinero, 1500);
		assertEquals(View.VISIBLE, dinero.getVisibility());
		assertEquals(n.getResources().getColor(R.color.bradafen_verde_oscuro), dinero.getCurrentTextColor());

		// in the red again it blinks, until the screen finishes
		elegirLiga(n, 3);
		parpadeo(dinero, 2500);
		assertEquals(View.INVISIBLE, dinero.getVisibility());
		// Finishing the screen stops the blink and leaves the money shown.
		n.finish();
		parpadeo(dinero, 2500);
		assertEquals(View.VISIBLE, dinero.getVisibility());
		parpadeo(dinero, 1500);
		assertEquals(View.VISIBLE, dinero.getVisibility());
	}

	@Test
	public void sinPlazoDeAlineacionNoSeMuestra() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < seed.getJSONArray("juegos").length(); i++)
			seed.getJSONArray("juegos").getJSONObject(i).remove("horas_para_alinear");
		File f = File.createTempFile("seed", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		// The property points the test server at the copy when reiniciar reloads it, and is
		// cleared in finally even if the checks fail.
		System.setProperty("bradafen.seed", f.getPath());
		try {
			servidor.reiniciar();
			NoticiasActivity n = noticias("pepe", "pepe123");
			// Without that value the deadline field is hidden and empty, while the rest of the
			// header still loads.
			assertEquals(View.INVISIBLE, n.findViewById(R.id.header_liga_info_txt_fec_alineacion).getVisibility());
			assertEquals("", texto(n, R.id.header_liga_info_txt_fec_alineacion));
			assertEquals("1.250.000", texto(n, R.id.header_liga_info_txt_dinero_disp));
		} finally {
			System.clearProperty("bradafen.seed");
		}
	}

	/** The buttons of the bottom bar, row by row. */
	static List<Button> botones(Activity act) {
		ViewGroup barra = (ViewGroup) act.findViewById(R.id.lay_button_bar);
		List<Button> res = new ArrayList<Button>();
		// The bar's children are rows, and each row's children are buttons; any other child makes
		// the cast fail.
		for (int f = 0; f < barra.getChildCount(); f++)
			for (int b = 0; b < ((ViewGroup) barra.getChildAt(f)).getChildCount(); b++)
				res.add((Button) ((ViewGroup) barra.getChildAt(f)).getChildAt(b));
		return res;
	}

	private static Intent conDatos(BradafenActivity act, Class<?> pantalla) {
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(pantalla.getName(), i.getComponent().getClassName());
		// The extras must hold the very same ligas, juegos and equipos objects as the sending
		// screen.
		assertSame(act.ligas, i.getParcelableExtra("ligas"));
		assertSame(act.juegos, i.getParcelableExtra("juegos"));
		assertSame(act.equipos, i.getParcelableExtra("equipos"));
		return i;
	}

	@Test
	public void barraYMenuAbrenSuPantallaConLigasJuegosYEquipos() throws Exception {
		NoticiasActivity primera = noticias("pepe", "pepe123");
		// Noticias again: the session now names a league, so this screen also loads its teams
		botones(primera).get(0).performClick();
		NoticiasActivity n = siguiente(primera, NoticiasActivity.class);
		assertEquals(3, n.equipos.GetEquipos().size());

		// Bar buttons 0 to 7 map, in order, to these screens; each click starts its screen with
		// the three extras.
		Class<?>[] pantallas = {NoticiasActivity.class, PlantillaActivity.class, PlantillaListaActivity.class, MercadoActivity.class,
				ClasificacionActivity.class, PerfilActivity.class, ProActivity.class, PreferenciasActivity.class};
		for (int b = 0; b < pantallas.length; b++) {
			botones(n).get(b).performClick();
			conDatos(n, pantallas[b]);
		}
		shadowOf(n).clickMenuItem(R.id.mnuAjustes);
		Intent i = conDatos(n, PreferenciasActivity.class);
		// the next screen keeps what the bundle brought instead of asking the server again
		PreferenciasActivity p = abrir(PreferenciasActivity.class, i);
		// The screen opened from the intent uses those same objects rather than loading new ones.
		assertSame(n.ligas, p.ligas);
		assertSame(n.equipos, p.equipos);

		// Actualizar reloads the wall: a message ana writes meanwhile shows
		WSBradafen ws = new WSBradafen(n);
		MUser ana = ws.Login("ana", "ana12345");
		// Ana writes to league 1's wall through the web service, outside the screen under test.
		ws.EscribirMuro(ana.getCodigo(), ana.getIdUsuario(), "BradaFen", "1", -1, "¿Quién juega hoy?", "", "es");
		shadowOf(n).clickMenuItem(R.id.mnuActualizar);
		esperar();
		// After Actualizar the newest message is at row 0.
		assertEquals("¿Quién juega hoy?", ((MNoticia) ((ListView) n.findViewById(R.id.noticias_lis)).getItemAtPosition(0)).getMsg());
	}

	private static boolean conBanner(Activity act) {
		ViewGroup pie = (ViewGroup) act.findViewById(R.id.lay_gral_footer);
		// When shown, the banner is the footer's last child.
		return pie.getChildAt(pie.getChildCount() - 1) instanceof AdView;
	}

	/** The stand-in's interstitial: a plain full-screen dialog. */
	private static int intersticiales() {
		int res = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.getClass() == Dialog.class && d.isShowing()) res++;
		return res;
	}

	@Test
	public void publicidadBannerIntersticialCadaDiezYSinPublicidad() {
		// ana bought no ads: no ad and the content gets its own margins
		NoticiasActivity sin = noticias("ana", "ana12345");
		RelativeLayout.LayoutParams m = (RelativeLayout.LayoutParams) sin.findViewById(R.id.layContent).getLayoutParams();
		float d = sin.getResources().getDisplayMetrics().density;
		// Margins are in dp: 5 dp top and 15 dp bottom, so at density 2 they are 10 and 30 px,
		// truncated by the int cast.
		assertEquals((int) (5 * d), m.topMargin);
		assertEquals((int) (15 * d), m.bottomMargin);
		assertFalse(conBanner(sin));
		assertEquals(View.VISIBLE, sin.findViewById(R.id.lay_gral_footer_copyright).getVisibility());
		assertEquals(0, intersticiales());

		NoticiasActivity n = siguiente(entrar("pepe", "pepe123", false), NoticiasActivity.class);
		assertTrue(conBanner(n));
		assertEquals(View.INVISIBLE, n.findViewById(R.id.lay_gral_footer_copyright).getVisibility());
		assertEquals(0, ((RelativeLayout.LayoutParams) n.findViewById(R.id.layContent).getLayoutParams()).topMargin);
		assertEquals(0, intersticiales());

		// the tenth access shows the interstitial instead of the banner, the next one the banner again
		Sesion s = new Sesion(n);
		// setTsUltAcc is called until getNumClicks reaches 8, which raises the count without
		// opening any screen.
		while (s.getNumClicks() < 8)
			s.setTsUltAcc();
		NoticiasActivity decima = abrir(NoticiasActivity.class, null);
		assertFalse(conBanner(decima));
		assertEquals(1, intersticiales());
		// The access after that shows the banner again, and the interstitial count stays at 1.
		assertTrue(conBanner(abrir(NoticiasActivity.class, null)));
		assertEquals(1, intersticiales());
	}

	@Test
	public void pushSeRegistraUnaVezPorVersion() {
		abrir(NoticiasActivity.class, null);
		// Without a session nothing is registered for push.
		assertTrue(servidor.pushIds.isEmpty());

		NoticiasActivity n = noticias("pepe", "pepe123");
		// pepe's push id is registered under his user id, 101, and the same id is stored in the
		// gcm preferences together with the current app version code.
		String id = servidor.pushIds.get("101");
		SharedPreferences gcm = prefs("gcm");
		assertNotNull(id);
		assertEquals(id, gcm.getString("registration_id", null));
		assertEquals(BradafenActivity.getAppVersionCode(n), gcm.getInt("appVersion", -1));

		servidor.pushIds.clear();
		abrir(NoticiasActivity.class, null);
		// With the same version stored, the next opening does not register again.
		assertTrue(servidor.pushIds.isEmpty());

		// stored by another version of the app: registered again
		gcm.edit().putInt("appVersion", 0).commit();
		abrir(NoticiasActivity.class, null);
		// A stored version that differs from the current one makes the next opening register a new
		// id and store it with the current version.
		assertNotEquals(id, servidor.pushIds.get("101"));
		assertEquals(servidor.pushIds.get("101"), gcm.getString("registration_id", null));
		assertEquals(BradafenActivity.getAppVersionCode(n), gcm.getInt("appVersion", -1));
	}

	@Test
	public void desconectarCierraLaSesionOAvisaSiFalla() throws Exception {
		NoticiasActivity n = noticias("pepe", "pepe123");
		String cpu = new Sesion(n).getCpu();
		// the server lost the session: the logout fails, the local session stays
		servidor.reiniciar();
		List<Button> bs = botones(n);
		// The last bottom-bar button logs out; the failed logout shows the no-connection toast and
		// keeps both the cpu and the screen.
		bs.get(bs.size() - 1).performClick();
		esperar();
		assertEquals(n.getString(R.string.tos_no_conexion), ShadowToast.getTextOfLatestToast());
		assertEquals(cpu, new Sesion(n).getCpu());
		assertFalse(n.isFinishing());

		n = siguiente(entrar("pepe", "pepe123", false), NoticiasActivity.class);
		cpu = new Sesion(n).getCpu();
		shadowOf(n).clickMenuItem(R.id.mnuDesconectar);
		esperar();
		assertEquals(n.getString(R.string.tos_desconectado), ShadowToast.getTextOfLatestToast());
		assertEquals("", new Sesion(n).getCpu());
		try {
			// The old cpu is rejected with error code 1, so the server ended the session as well.
			new WSBradafen(n).GetLigasUsuario(cpu, "101");
			fail("the server still knows the session");
		} catch (WSBradafenException e) {
			assertEquals(1, e.getError_code());
		}
		assertTrue(n.isFinishing());
		// The logout starts a news screen, which, having no session, starts login.
		siguiente(siguiente(n, NoticiasActivity.class), LoginActivity.class);
	}
}
