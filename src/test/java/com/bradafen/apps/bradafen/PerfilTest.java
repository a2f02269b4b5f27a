package com.bradafen.apps.bradafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PerfilTest extends PruebaBase {

	static String filas(PerfilActivity p, int lay) {
		ViewGroup g = (ViewGroup) p.findViewById(lay);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView a = (TextView) g.getChildAt(i).findViewById(R.id.perfil_ligas_general_item_txtAccion);
			s.append(((TextView) g.getChildAt(i).findViewById(R.id.perfil_ligas_general_item_txtLiga)).getText());
			if (a.getVisibility() == View.VISIBLE) s.append(" [" + a.getText() + "]");
			s.append("; ");
		}
		return s.toString();
	}

	@Test
	public void explorar() throws Exception {
		long t0=System.currentTimeMillis();
		entrar("pepe", "pepe123", false);
		System.out.println("T entrar "+(System.currentTimeMillis()-t0));
		PerfilActivity p = abrir(PerfilActivity.class, null);
		System.out.println("T abrir "+(System.currentTimeMillis()-t0));
		System.out.println("GEN " + filas(p, R.id.perfil_liga_general_ligas_lay));
		System.out.println("BAS " + filas(p, R.id.perfil_ligas_basicas_ligas_lay));
		System.out.println("PRO " + filas(p, R.id.perfil_ligas_pro_ligas_lay));
		System.out.println("TOR " + filas(p, R.id.perfil_torneos_ligas_lay));
		System.out.println("ID " + new Sesion(p).getIdLiga() + " toast " + ShadowToast.getTextOfLatestToast());
		captura(p, "i5_perfil");
	}

	static void ver(String t) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(t + " DIALOG " + (d == null ? null : shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage()) + " TOAST " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void explorarSinLigas() throws Exception {
		entrar("sara", "sara1234", false);
		NoticiasActivity n = abrir(NoticiasActivity.class, null);
		Intent i = shadowOf(n).getNextStartedActivity();
		System.out.println("NEXT " + i + " " + i.getExtras());
		PerfilActivity p = abrir(PerfilActivity.class, i);
		ver("noligas");
		System.out.println("GEN " + filas(p, R.id.perfil_liga_general_ligas_lay));
		captura(p, "i5_noligas");
	}

	@Test
	public void explorarJoin() throws Exception {
		entrar("luis", "luis1234", false);
		PerfilActivity p = abrir(PerfilActivity.class, null);
		System.out.println("GEN " + filas(p, R.id.perfil_liga_general_ligas_lay));
		ViewGroup g = (ViewGroup) p.findViewById(R.id.perfil_liga_general_ligas_lay);
		g.getChildAt(0).findViewById(R.id.perfil_ligas_general_item_txtAccion).performClick();
		esperar();
		ver("general");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		esperar();
		PerfilActivity p2 = siguiente(p, PerfilActivity.class);
		System.out.println("GEN2 " + filas(p2, R.id.perfil_liga_general_ligas_lay) + p.isFinishing());
		p2.findViewById(R.id.perfil_ligas_pro_acceder_privada).performClick();
		esperar();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ver("privada");
		((TextView) d.findViewById(R.id.perfil_acceder_privada_liga)).setText("Oficina Pro");
		((TextView) d.findViewById(R.id.perfil_acceder_privada_pass)).setText("oficina");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		esperar();
		ver("privada ok");
		p2.findViewById(R.id.perfil_ligas_basicas_acceder_publica).performClick();
		esperar();
		d = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListView l = (android.widget.ListView) d.findViewById(R.id.perfil_acceder_publica_liga);
		System.out.println("PUB " + l.getCount() + " " + l.getItemAtPosition(0));
		shadowOf(l).performItemClick(0);
		esperar();
		ver("publica");
	}
}
