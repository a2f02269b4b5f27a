/*
 * Opens the help screen with different extras and checks which pages its pager holds, where it
 * starts, how the circle indicator moves it and which URL each page's WebView loads. ayuda builds
 * the intent, and url turns a page into its WebView's URL. pagina fetches that URL from the test
 * server so the body can be checked for the page's id.
 */
package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.bradafen.apps.lib.NetSoporte;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Help (AyudaActivity + AyudaContenidoFragment): the tutorial pager or the how-to-play page. */
public class AyudaTest extends PruebaBase {

	/**
	 * A null extra leaves the intent with no extra at all.
	 */
	static AyudaActivity ayuda(String extra, String valor) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AyudaActivity.class);
		if (extra != null) i.putExtra(extra, valor);
		return abrir(AyudaActivity.class, i);
	}

	/** The URL the page's WebView was given; the page is shown, so its view exists. */
	static String url(ViewPager pager, int pagina) {
		// The page is made current and esperar lets it be created and laid out; only then does
		// getItem(pagina).getView() reach a view holding the WebView.
		pager.setCurrentItem(pagina);
		esperar();
		View v = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pagina).getView();
		return ((WebView) v.findViewById(R.id.tutorial_webview)).getUrl();
	}

	/** The stand-in's page at that URL. */
	static String pagina(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A tap on the right third of the circle indicator: it moves the pager one past the page it shows. */
	static void tocarIndicadorDerecha(AyudaActivity act) {
		View ind = act.findViewById(R.id.tutorial_indicator);
		// Two pixels in from the right edge lies inside the right third for any width above six
		// pixels (x = w - 2 > 2w/3 when w > 6); y is the vertical middle.
		float x = ind.getWidth() - 2, y = ind.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		ind.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 10 ms apart make a tap rather than a drag.
		ind.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		esperar();
	}

	@Test
	public void tutorialAbreEnSuApartadoYCadaPaginaCargaSuUrl() throws Exception {
		AyudaActivity act = ayuda("toc", "liga_basica");
		ViewPager pager = (ViewPager) act.findViewById(R.id.tutorial_pager);
		assertEquals(5, pager.getAdapter().getCount());
		// "liga_basica" is index 3 in the tocs list below, so the pager opens on page 3; the right
		// tap then moves it to page 4.
		assertEquals(3, pager.getCurrentItem());
		captura(act, "i5_ayuda_liga_basica");

		tocarIndicadorDerecha(act);
		assertEquals(4, pager.getCurrentItem());

		String[] tocs = {"juego", "tiposjuego", "liga_general", "liga_basica", "liga_pro"};
		// Page i matches tocs[i], so each page must load NetSoporte.UrlTutorial(tocs[i]) under the
		// server's /netsop/ path, and the fetched page must carry an element with that id.
		for (int i = 0; i < tocs.length; i++) {
			String u = url(pager, i);
			assertEquals(NetSoporte.UrlTutorial(tocs[i]), u);
			assertTrue(u, u.startsWith(servidor.getUrl() + "/netsop/"));
			assertTrue(pagina(u).contains("id=\"" + tocs[i] + "\""));
		}
	}

	@Test
	public void comoJugarEsUnaSolaPagina() {
		AyudaActivity act = ayuda("apartado", "comojugar");
		ViewPager pager = (ViewPager) act.findViewById(R.id.tutorial_pager);
		// apartado "comojugar" gives a single page, whose URL is the "iu" tutorial.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(NetSoporte.UrlTutorial("iu"), url(pager, 0));
	}
}
