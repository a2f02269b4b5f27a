/*
 * Base class that every screen test extends. JUnit runs it under Robolectric with native graphics.
 * Before each test it makes sure the in-memory server is running, reset to its seed, and reachable
 * through the bradafen.url property. AsyncTasks go to a paused executor, so nothing in the
 * background runs until esperar drains it together with the main looper. Every helper that taps or
 * opens a screen calls esperar before returning, which lets the tests assert on the result
 * straight away.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.bradafen.apps.lib.MLiga;

import servidor.ServidorBradafen;

/**
 * Shared start for the tests: the server stand-in (one per JVM, its seed state reloaded before each
 * test, Config pointed at it), AsyncTasks run when the test waits, and the app's screens followed
 * as it opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PruebaBase {

	/**
	 * Shared by all tests in the JVM. It is started once and then only reset before each test.
	 */
	protected static ServidorBradafen servidor;
	/**
	 * Holds background tasks until esperar runs them.
	 */
	private static final PausedExecutorService ejecutor = new PausedExecutorService();

	static {
		// Robolectric's Spinner.setSelection calls the listener at once with a null view; a device calls it at
		// the next layout with the selected row's view (the frame's OnItemLigaSel reads its tag).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@Before
	public void arrancarServidor() throws Exception {
		// The first test starts the server on a free port and publishes its URL. Later tests only
		// reload the seed, which also clears sessions, records and planned failures.
		if (servidor == null) {
			servidor = ServidorBradafen.iniciar(0);
			System.setProperty("bradafen.url", servidor.getUrl());
		} else {
			servidor.reiniciar();
		}
		// Routes every AsyncTask to the paused executor, so background work waits for esperar.
		ShadowPausedAsyncTask.overrideExecutor(ejecutor);
	}

	/** Runs the queued background work and the main looper until both are quiet. */
	protected static void esperar() {
		// Each round idles the looper and then runs the queued tasks. It stops once a round runs
		// no task and leaves the looper idle, because a task's result may post looper work, which
		// may queue more tasks. After 100 rounds it returns anyway, without failing the test.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ejecutor.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		// setup() runs create, start and resume with the intent. visible() attaches the window, so
		// views get laid out and can be clicked and drawn.
		T act = Robolectric.buildActivity(clase, intent).setup().visible().get();
		esperar();
		return act;
	}

	/** Opens the screen that act started last, which must be of the class given. */
	protected static <T extends Activity> T siguiente(Activity act, Class<T> clase) {
		// Takes the next started intent off the queue. The assertion fails if it is for another
		// class.
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		return abrir(clase, intent);
	}

	/** Logs in through the login screen as a user does; returns the login screen. */
	protected static LoginActivity entrar(String usuario, String clave, boolean recordar) {
		LoginActivity login = abrir(LoginActivity.class, null);
		((TextView) login.findViewById(R.id.login_txt_user)).setText(usuario);
		((TextView) login.findViewById(R.id.login_txt_pass)).setText(clave);
		((CheckBox) login.findViewById(R.id.login_chk_autologin)).setChecked(recordar);
		// The click starts the server call. esperar lets it finish and lets the app start its next
		// screen, which the caller then opens with siguiente.
		login.findViewById(R.id.login_btn_login).performClick();
		esperar();
		return login;
	}

	/** Saves what the screen shows under target/pantallas. */
	protected static void captura(Activity act, String nombre) throws Exception {
		View vista = act.getWindow().getDecorView();
		// Width and height are at least 1, because createBitmap throws for a view that has no size
		// yet.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, vista.getWidth()), Math.max(1, vista.getHeight()), Bitmap.Config.ARGB_8888);
		vista.draw(new android.graphics.Canvas(bmp));
		File dir = new File("target/pantallas");
		// mkdirs does nothing harmful if the folder already exists. The path is relative to the
		// working directory.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, nombre + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Logs in (welcome already accepted) and picks the league in the news screen's spinner; returns that screen. */
	protected static NoticiasActivity enLiga(String usuario, String clave, int idLiga) {
		// With the welcome flag off, the login leads straight to the news screen that siguiente
		// expects.
		new Preferencias(RuntimeEnvironment.getApplication()).set("bienvenida", false);
		NoticiasActivity n = siguiente(entrar(usuario, clave, false), NoticiasActivity.class);
		elegirLiga(n, idLiga);
		return n;
	}

	/** Selects the spinner row of the league and waits for what it reloads. */
	protected static void elegirLiga(Activity act, int idLiga) {
		Spinner spn = (Spinner) act.findViewById(R.id.spn_liga);
		// Selects every row whose league id matches. If none matches, nothing is selected and the
		// spinner stays where it was.
		for (int i = 0; i < spn.getCount(); i++)
			if (((MLiga) spn.getItemAtPosition(i)).getId_liga() == idLiga)
				spn.setSelection(i);
		esperar();
	}

	/** Message of the last alert shown, progress dialogs left out; null if none. */
	protected static String alerta() {
		String res = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A later alert overwrites res, so the last one shown wins. ProgressDialog extends
			// AlertDialog, hence its exclusion. A null message becomes the text "null".
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) res = "" + shadowOf((AlertDialog) d).getMessage();
		}
		return res;
	}

	/** What each row of the list shows: the texts of its TextViews joined by "|". */
	protected static List<String> filas(ListView lis) {
		List<String> res = new ArrayList<String>();
		// Each row view is built fresh by the adapter, so rows that are not on screen are read
		// too.
		for (int i = 0; i < lis.getAdapter().getCount(); i++) res.add(textos(lis.getAdapter().getView(i, null, lis)));
		return res;
	}

	private static String textos(View v) {
		// Recurses into groups and skips views that are neither a TextView nor a group. For
		// example, a row holding TextView "A" and a group with "B" and "C" gives "A|B|C".
		if (v instanceof TextView) return "" + ((TextView) v).getText();
		List<String> res = new ArrayList<String>();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View h = ((ViewGroup) v).getChildAt(i);
			if (h instanceof TextView || h instanceof ViewGroup) res.add(textos(h));
		}
		return String.join("|", res);
	}
}
