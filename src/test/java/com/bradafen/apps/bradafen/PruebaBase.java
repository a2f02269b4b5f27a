package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import servidor.ServidorBradafen;

/**
 * Shared start for the tests: the server stand-in (one per JVM, its seed state reloaded before each
 * test, Config pointed at it), AsyncTasks run when the test waits, and the app's screens followed
 * as it opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PruebaBase {

	protected static ServidorBradafen servidor;
	private static final PausedExecutorService ejecutor = new PausedExecutorService();

	@Before
	public void arrancarServidor() throws Exception {
		if (servidor == null) {
			servidor = ServidorBradafen.iniciar(0);
			System.setProperty("bradafen.url", servidor.getUrl());
		} else {
			servidor.reiniciar();
		}
		ShadowPausedAsyncTask.overrideExecutor(ejecutor);
	}

	/** Runs the queued background work and the main looper until both are quiet. */
	protected static void esperar() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ejecutor.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		T act = Robolectric.buildActivity(clase, intent).setup().visible().get();
		esperar();
		return act;
	}

	/** Opens the screen that act started last, which must be of the class given. */
	protected static <T extends Activity> T siguiente(Activity act, Class<T> clase) {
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
		login.findViewById(R.id.login_btn_login).performClick();
		esperar();
		return login;
	}

	/** Saves what the screen shows under target/pantallas. */
	protected static void captura(Activity act, String nombre) throws Exception {
		View vista = act.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, vista.getWidth()), Math.max(1, vista.getHeight()), Bitmap.Config.ARGB_8888);
		vista.draw(new android.graphics.Canvas(bmp));
		File dir = new File("target/pantallas");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, nombre + ".png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
