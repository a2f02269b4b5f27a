package com.bradafen.apps.bradafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.MLiga;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MercadoTest extends PruebaBase {

	@Test
	public void explorar() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		System.out.println("T0 " + System.currentTimeMillis());
		new Preferencias(RuntimeEnvironment.getApplication()).set("bienvenida", false);
		System.out.println("T " + System.currentTimeMillis());
		LoginActivity login = entrar("pepe", "pepe123", false);
		System.out.println("T " + System.currentTimeMillis());
		NoticiasActivity noticias = siguiente(login, NoticiasActivity.class);
		Spinner spn = (Spinner) noticias.findViewById(R.id.spn_liga);
		for (int i = 0; i < spn.getCount(); i++) System.out.println("LIGA " + i + " " + spn.getItemAtPosition(i));
		noticias.IrMercado(null);
		System.out.println("T " + System.currentTimeMillis());
		MercadoActivity m = siguiente(noticias, MercadoActivity.class);
		ListView lis = (ListView) m.findViewById(R.id.mercado_lisJugadores);
		System.out.println("N=" + lis.getCount() + " dialog=" + ShadowAlertDialog.getLatestAlertDialog() + " toast=" + ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < lis.getCount(); i++) System.out.println(lis.getItemAtPosition(i));
		System.out.println("T " + System.currentTimeMillis());
		captura(m, "7_mercado");
	}
}
