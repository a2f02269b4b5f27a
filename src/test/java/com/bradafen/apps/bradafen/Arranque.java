/*
 * Walks the app the way a user does: from the launcher through the first news screen, the login
 * form and the welcome screen to the league's news, saving a screenshot with captura at each step.
 * Each screen comes from the one before it through siguiente, so the calls must follow the order
 * in which the app opens the screens.
 */
package com.bradafen.apps.bradafen;

import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (see README): runs the server stand-in and the launcher under Robolectric,
 * follows the screens it opens and saves a screenshot of each under target/pantallas.
 */
public class Arranque extends PruebaBase {

	@Test
	public void arrancar() throws Exception {
		SplashScreenActivity splash = abrir(SplashScreenActivity.class, null);
		captura(splash, "1_splash");
		NoticiasActivity noticias = siguiente(splash, NoticiasActivity.class);
		captura(noticias, "2_noticias");
		LoginActivity login = siguiente(noticias, LoginActivity.class);
		captura(login, "3_login");
		// a seed user logs in, accepts the welcome screen and reaches the league's news: header and wall
		((TextView) login.findViewById(R.id.login_txt_user)).setText("pepe");
		((TextView) login.findViewById(R.id.login_txt_pass)).setText("pepe123");
		login.findViewById(R.id.login_btn_login).performClick();
		// The click sends the login, and esperar comes before siguiente so that the screen the
		// login opens has already started.
		esperar();
		BienvenidaActivity bienvenida = siguiente(login, BienvenidaActivity.class);
		captura(bienvenida, "4_bienvenida");
		bienvenida.findViewById(R.id.bienvenida_cmd_aceptar).performClick();
		captura(siguiente(bienvenida, NoticiasActivity.class), "5_noticias");
	}
}
