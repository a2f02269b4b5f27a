package com.bradafen.apps.bradafen;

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
	}
}
