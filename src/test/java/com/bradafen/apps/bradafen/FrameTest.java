package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.MLiga;
import com.bradafen.apps.lib.WSBradafen;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The frame every in-app screen stands in (BradafenActivity): session, leagues, header, bars, ads, push, log out. */
public class FrameTest extends PruebaBase {

	/** From the launcher (statics unpacked) through login and the welcome screen to the news screen. */
	static NoticiasActivity noticias(String usuario, String clave) {
		abrir(SplashScreenActivity.class, null);
		BienvenidaActivity bienvenida = siguiente(entrar(usuario, clave, false), BienvenidaActivity.class);
		bienvenida.findViewById(R.id.bienvenida_cmd_aceptar).performClick();
		return siguiente(bienvenida, NoticiasActivity.class);
	}

	static String texto(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** Selects the spinner row of the league and waits for what it reloads. */
	static void elegirLiga(Activity act, int idLiga) {
		Spinner spn = (Spinner) act.findViewById(R.id.spn_liga);
		for (int i = 0; i < spn.getCount(); i++)
			if (((MLiga) spn.getItemAtPosition(i)).getId_liga() == idLiga)
				spn.setSelection(i);
		esperar();
	}

	static SharedPreferences prefs(String nombre) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, 0);
	}

	@Before
	public void seleccionReal() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Test
	public void sesionSinSesionCaducadaOVigente() {
		NoticiasActivity sin = abrir(NoticiasActivity.class, null);
		assertTrue(sin.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(sin).getNextStartedActivity().getComponent().getClassName());

		noticias("pepe", "pepe123");
		Sesion s = new Sesion(sin);
		long antes = s.getNumClicks();
		prefs("sesion").edit().putLong("ts_ult_acc", System.currentTimeMillis() - (BradafenActivity.SESION_TIMEOUT - 5) * 1000L).commit();
		NoticiasActivity vigente = abrir(NoticiasActivity.class, null);
		s = new Sesion(vigente);
		assertFalse(vigente.isFinishing());
		assertTrue(s.getTsDiff() < 5);
		assertEquals(antes + 1, s.getNumClicks());

		prefs("sesion").edit().putLong("ts_ult_acc", System.currentTimeMillis() - (BradafenActivity.SESION_TIMEOUT + 5) * 1000L).commit();
		NoticiasActivity caducada = abrir(NoticiasActivity.class, null);
		assertTrue(caducada.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(caducada).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", new Sesion(caducada).getCpu());
		assertEquals(0, new Sesion(caducada).getTsInicio());
	}

	@Test
	public void ligasEnSuOrdenConBanderaYTipoYCambioDeJuego() {
		NoticiasActivity n = noticias("pepe", "pepe123");
		Spinner spn = (Spinner) n.findViewById(R.id.spn_liga);
		List<String> filas = new ArrayList<String>();
		for (int i = 0; i < spn.getCount(); i++) {
			View fila = spn.getAdapter().getView(i, null, spn);
			filas.add(((MLiga) spn.getItemAtPosition(i)).getId_liga() + " " + ((TextView) fila.findViewById(R.id.txtLiga)).getText());
			assertNotNull(((ImageView) fila.findViewById(R.id.imgFlagSpinner)).getDrawable());
			ImageView tipo = (ImageView) fila.findViewById(R.id.imgTipoLigaSpinner);
			assertTrue(tipo.getVisibility() == View.VISIBLE && tipo.getDrawable() != null);
		}
		assertEquals("[1 Liga General, 2 Liga General, 3 Amigos del barrio, 12 Asado de los domingos, 4 Oficina Pro]", filas.subList(0, 5).toString());
		assertEquals("11 Torneo de Otoño", filas.get(filas.size() - 1));
		assertEquals(0, spn.getSelectedItemPosition());
		assertEquals("1", new Sesion(n).getIdLiga());
		// the flag is the game's own
		assertNotEquals(flag(spn, 0), flag(spn, 1));

		elegirLiga(n, 2);
		assertEquals("BradaFen_ar", new Sesion(n).getJuego());
		assertTrue(n.isFinishing());
		NoticiasActivity ar = siguiente(n, NoticiasActivity.class);
		assertEquals("[21, 22, 23]", new java.util.TreeSet<String>(ar.equipos.GetEquipos().keySet()).toString());
		assertEquals(1, ((Spinner) ar.findViewById(R.id.spn_liga)).getSelectedItemPosition());
		assertEquals("800.000", texto(ar, R.id.header_liga_info_txt_dinero_disp));
		assertNull(shadowOf(ar).getNextStartedActivity());
	}

	private static int flag(Spinner spn, int pos) {
		ImageView img = (ImageView) spn.getAdapter().getView(pos, null, spn).findViewById(R.id.imgFlagSpinner);
		return ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void usuarioSinLigasVaAPerfil() throws Exception {
		new WSBradafen(RuntimeEnvironment.getApplication()).Registrar("ES", "nuevo1", "nuevo123", "nuevo1@correo.example", "Nuevo", "1/1/1990", "Nuevos FC", "1", "2", "");
		NoticiasActivity n = noticias("nuevo1", "nuevo123");
		Intent i = shadowOf(n).getNextStartedActivity();
		assertEquals(PerfilActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("no_ligas", false));
		assertTrue(n.isFinishing());
	}

}
