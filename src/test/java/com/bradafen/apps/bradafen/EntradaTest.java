/*
 * Runs the app's entry flow against the test server. It covers the launcher downloading and
 * unpacking the static files, login with its session, remember option and log upload, the sign-up
 * form with its checks, and the welcome screen. Tests open screens with abrir or entrar and follow
 * them with the helpers here: abierta takes the intent a screen started, and mensaje reads an
 * alert's text. Server state such as accesos, subidos and estaticos is read to check what the app
 * sent, or replaced to make a download fail.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradafen.apps.lib.EquiposOficiales;
import com.bradafen.apps.lib.Juegos;
import com.bradafen.apps.lib.NetLog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import servidor.ServidorBradafen;

/**
 * The entry jobs: start (static files), log in, sign up and welcome, run from their screens against
 * the server stand-in.
 */
public class EntradaTest extends PruebaBase {

	/** The screen act started last: its class name, and the intent for its extras. */
	private static Intent abierta(Activity act, Class<?> clase) {
		// Pops the intent from the shadow's queue, so a second call sees the next screen started;
		// a null intent fails with the missing screen's name.
		Intent i = shadowOf(act).getNextStartedActivity();
		assertNotNull("no se abrió " + clase.getSimpleName(), i);
		assertEquals(clase.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String mensaje(AlertDialog d) {
		// The concatenation turns a null message into the text "null" instead of throwing.
		return "" + shadowOf(d).getMessage();
	}

	private static void escribir(Activity act, int id, String texto) {
		((TextView) act.findViewById(id)).setText(texto);
	}

	@Test
	public void arranqueDescargaEstaticosYAbreNoticias() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry must resolve to SplashScreenActivity.
		assertEquals(SplashScreenActivity.class.getName(), lanzador.getComponent().getClassName());
		SplashScreenActivity splash = abrir(SplashScreenActivity.class, lanzador);
		// the launcher shows its layout
		TextView titulo = (TextView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(splash.getString(R.string.app_name), titulo.getText().toString());
		abierta(splash, NoticiasActivity.class);
		// The launcher finishes itself once it has started the news screen.
		assertTrue(splash.isFinishing());

		// the icons are where Juegos and EquiposOficiales read them
		entrar("pepe", "pepe123", false);
		Sesion s = new Sesion(splash);
		Juegos juegos = new Juegos(splash);
		// Both Cargar calls use this session's cpu and iu, so the login above must come first.
		assertTrue(juegos.Cargar(s.getCpu(), s.getIu(), "es", "1"));
		ImageView bandera = new ImageView(splash);
		juegos.GetIcon(bandera, "BradaFen");
		assertNotNull(bandera.getDrawable());
		EquiposOficiales equipos = new EquiposOficiales(splash);
		assertTrue(equipos.Cargar(s.getCpu(), s.getIu(), "BradaFen", "1"));
		ImageView chapa = new ImageView(splash);
		equipos.GetIcon(chapa, "2");
		assertNotNull(chapa.getDrawable());
		// the icon files are read and closed again
		String iconos = new File(splash.getFilesDir(), "estaticos_movil").getCanonicalPath();
		// Each entry of /proc/self/fd is a descriptor the process holds open, and resolving it
		// gives the file's path. None may lie under estaticos_movil.
		for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().startsWith(iconos));
	}

	@Test
	public void arranqueSinServidorOfreceReintentar() throws Exception {
		// The greedy ".*:" removes everything up to the last colon, so a URL ending in ":8123"
		// yields 8123.
		int puerto = Integer.parseInt(servidor.getUrl().replaceAll(".*:", ""));
		servidor.detener();
		SplashScreenActivity splash;
		try {
			splash = abrir(SplashScreenActivity.class, null);
		} finally {
			// The server comes back on the same port inside finally, so later steps and tests find
			// it even if abrir throws.
			servidor = ServidorBradafen.iniciar(puerto);
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.tos_no_conexion), mensaje(d));
		// The negative button exits; the positive one, clicked below, retries the download.
		assertEquals(splash.getString(R.string.btn_salir), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertNull(shadowOf(splash).getNextStartedActivity());

		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		abierta(splash, NoticiasActivity.class);
		// The retry against the restarted server unpacks the statics, so the flag icon is on disk.
		assertTrue(new File(splash.getFilesDir(), "estaticos_movil/juegos/icon_flag_BradaFen.png").isFile());

		// a download that cannot be unpacked offers the same retry
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip, StandardCharsets.ISO_8859_1)) {
			z.putNextEntry(new ZipEntry("juegos/año.png"));	// not UTF-8, as the reader expects
		}
		// The next launcher run downloads this archive in place of the usual one.
		servidor.estaticos = zip.toByteArray();
		splash = abrir(SplashScreenActivity.class, null);
		assertEquals(splash.getString(R.string.tos_no_conexion), mensaje(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void loginGuardaSesionRegistraAccesoYSubeElLog() throws Exception {
		abrir(SplashScreenActivity.class, null);	// escribe las primeras líneas del log del día
		LoginActivity login = entrar("ana", "ana12345", true);
		assertEquals(login.getString(R.string.tos_conectado), ShadowToast.getTextOfLatestToast());
		abierta(login, BienvenidaActivity.class);

		Sesion s = new Sesion(login);
		assertEquals("102", s.getIu());
		assertEquals("BradaFen", s.getJuego());
		assertFalse(s.getPub());	// ana quitó la publicidad
		// Exactly one access is recorded, and it carries the cpu of the saved session.
		assertEquals(1, servidor.accesos.size());
		assertEquals(s.getCpu(), servidor.accesos.get(0).get("cpu"));	// solo una sesión válida se registra

		// "remember": the next login screen is filled in
		LoginActivity otra = abrir(LoginActivity.class, null);
		assertEquals("ana", ((TextView) otra.findViewById(R.id.login_txt_user)).getText().toString());
		assertEquals("ana12345", ((TextView) otra.findViewById(R.id.login_txt_pass)).getText().toString());
		assertTrue(((CheckBox) otra.findViewById(R.id.login_chk_autologin)).isChecked());

		// ana's log settings: debug level, logcat and file, upload
		SharedPreferences log = login.getSharedPreferences("log", Context.MODE_PRIVATE);
		assertEquals(NetLog.DEBUG, log.getInt("log_level", 0));
		assertTrue(log.getBoolean("debug", false));
		assertTrue(log.getBoolean("tofile", false));
		assertEquals(1, servidor.subidos.size());
		Map.Entry<String, byte[]> subido = servidor.subidos.entrySet().iterator().next();
		// The uploaded name is ana's iu, 102, then an underscore, fourteen digits and ".gz".
		assertTrue(subido.getKey(), subido.getKey().matches("102_\\d{14}\\.gz"));
		// The upload is gzip-compressed UTF-8 text and must contain the launcher's line about the
		// statics download, written by the abrir call above.
		String texto = new String(new GZIPInputStream(new ByteArrayInputStream(subido.getValue())).readAllBytes(), "UTF-8");
		assertTrue(texto, texto.contains("descargado fichero de estaticos correctamente"));
		// Limpiar removes the sent archive and its .gz
		for (String f : login.getFilesDir().list()) assertFalse(f, f.startsWith("bradafen.log_"));
	}

	@Test
	public void loginRechazadoMuestraSuAvisoYRecordarSeBorra() {
		LoginActivity login = entrar("pepe", "malaclave", true);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.tos_title), "" + shadowOf(d).getTitle());
		// A wrong password brings the alert with the login-incorrect text; no screen opens and the
		// cpu stays empty.
		assertEquals(login.getString(R.string.tos_login_incorrect), mensaje(d));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", new Sesion(login).getCpu());
		LoginActivity otra = abrir(LoginActivity.class, null);
		// After this rejection the user name is still filled in.
		assertEquals("pepe", ((TextView) otra.findViewById(R.id.login_txt_user)).getText().toString());

		login = entrar("bloqueado", "bloq1234", false);
		assertEquals(login.getString(R.string.tos_acceso_denegado), mensaje(ShadowAlertDialog.getLatestAlertDialog()));
		otra = abrir(LoginActivity.class, null);
		// After the denied login, made with remember off, the user and password fields are empty
		// and the box is unticked.
		assertEquals("", ((TextView) otra.findViewById(R.id.login_txt_user)).getText().toString());
		assertEquals("", ((TextView) otra.findViewById(R.id.login_txt_pass)).getText().toString());
		assertFalse(((CheckBox) otra.findViewById(R.id.login_chk_autologin)).isChecked());

		login = entrar("novato", "novato12", false);
		// The inactive-account text and the support text are joined by a newline in one alert.
		assertEquals(login.getString(R.string.tos_acceso_noactivo) + "\n" + login.getString(R.string.tos_soporte),
				mensaje(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(login).getNextStartedActivity());
		// None of the three rejected logins recorded an access.
		assertTrue(servidor.accesos.isEmpty());
	}

	/** Opens the sign-up screen from the login screen's button. */
	private static RegistroActivity abrirRegistro() {
		LoginActivity login = abrir(LoginActivity.class, null);
		View entrar = login.findViewById(R.id.login_btn_login);
		ViewGroup g = (ViewGroup) entrar.getParent();
		// The sign-up button is taken as the view right after the login button in the same parent,
		// so this depends on that layout order.
		g.getChildAt(g.indexOfChild(entrar) + 1).performClick();
		return siguiente(login, RegistroActivity.class);
	}

	private static void aceptar(RegistroActivity reg) {
		reg.findViewById(R.id.registro_btn_aceptar).performClick();
		esperar();
	}

	@Test
	public void registroCompruebaCadaCampoEnOrden() {
		RegistroActivity reg = abrirRegistro();
		aceptar(reg);
		assertEquals(reg.getString(R.string.registro_tos_campo_usuario_obligatorio), ShadowToast.getTextOfLatestToast());
		// With every field empty the user check fails first, and the focus moves to the user
		// field.
		assertTrue(reg.findViewById(R.id.registro_txt_user).hasFocus());

		escribir(reg, R.id.registro_txt_user, "marta");
		escribir(reg, R.id.registro_txt_equipo, "Marta FC");
		escribir(reg, R.id.registro_txt_pass, "secreto1");
		escribir(reg, R.id.registro_txt_pass2, "secreto2");
		aceptar(reg);
		// With user, team and both passwords filled, the mismatch is the first check to fail, and
		// it moves the focus to the second password field.
		assertEquals(reg.getString(R.string.registro_tos_contrasenas_iguales), ShadowToast.getTextOfLatestToast());
		assertTrue(reg.findViewById(R.id.registro_txt_pass2).hasFocus());
		assertNull(ShadowDialog.getLatestDialog());	// nothing was sent
	}

	@Test
	public void registroConErrorDelServidorYDespuesCreaElUsuario() {
		RegistroActivity reg = abrirRegistro();
		escribir(reg, R.id.registro_txt_user, "pepe");
		escribir(reg, R.id.registro_txt_equipo, "Marta FC");
		escribir(reg, R.id.registro_txt_pass, "secreto1");
		escribir(reg, R.id.registro_txt_pass2, "secreto1");
		escribir(reg, R.id.registro_txt_email, "marta@correo.example");
		escribir(reg, R.id.registro_txt_nombre, "Marta Ruiz");
		((CheckBox) reg.findViewById(R.id.registro_chk_condiciones)).setChecked(true);

		// date picker: the chosen date fills the field, and the picker opens again on it
		reg.findViewById(R.id.registro_txt_fec_nac).performClick();
		esperar();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based: updateDate(1995, 2, 5) is 5 March, shown as "5/3/1995" in
		// day/month/year.
		picker.updateDate(1995, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		assertEquals("5/3/1995", ((TextView) reg.findViewById(R.id.registro_txt_fec_nac)).getText().toString());
		reg.findViewById(R.id.registro_txt_fec_nac).performClick();
		esperar();
		DatePicker dp = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		// Packs year, month and day into one number (19950205 here), so a single assert checks
		// that the picker reopens on the chosen date.
		assertEquals(1995 * 10000 + 2 * 100 + 5, dp.getYear() * 10000 + dp.getMonth() * 100 + dp.getDayOfMonth());
		ShadowDialog.getLatestDialog().dismiss();

		aceptar(reg);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The user name pepe already exists, so the server's user error shows inside the error
		// alert.
		assertEquals(reg.getString(R.string.registro_tos_error_title) + "\n" + reg.getString(R.string.registro_tos_error_user2), mensaje(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Only the user name changes; the rest of the form is sent again as filled above.
		escribir(reg, R.id.registro_txt_user, "marta");
		aceptar(reg);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reg.getString(R.string.registro_tos_creado), mensaje(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		esperar();
		// Accepting the created-user alert finishes the sign-up screen.
		assertTrue(reg.isFinishing());

		LoginActivity login = entrar("marta", "secreto1", false);
		abierta(login, BienvenidaActivity.class);
		// The new account logs in, reaches the welcome screen and gets a session cpu.
		assertFalse(new Sesion(login).getCpu().isEmpty());
	}

	@Test
	public void bienvenidaAbreLasAyudasYAceptarNoVuelveAMostrarla() {
		BienvenidaActivity bienvenida = siguiente(entrar("pepe", "pepe123", false), BienvenidaActivity.class);
		bienvenida.findViewById(R.id.bienvenida_cmd_ayuda).performClick();
		// Each help button starts AyudaActivity with its own apartado extra.
		assertEquals("ayuda", abierta(bienvenida, AyudaActivity.class).getStringExtra("apartado"));
		bienvenida.findViewById(R.id.bienvenida_cmd_comojugar).performClick();
		assertEquals("comojugar", abierta(bienvenida, AyudaActivity.class).getStringExtra("apartado"));

		bienvenida.findViewById(R.id.bienvenida_cmd_aceptar).performClick();
		// Accepting stores false under bienvenida in Preferencias.
		assertFalse((Boolean) new Preferencias(bienvenida).get("bienvenida"));
		abierta(bienvenida, NoticiasActivity.class);
		assertTrue(bienvenida.isFinishing());

		// With that stored, the next login goes straight to the news screen and skips the welcome.
		abierta(entrar("pepe", "pepe123", false), NoticiasActivity.class);
	}
}
