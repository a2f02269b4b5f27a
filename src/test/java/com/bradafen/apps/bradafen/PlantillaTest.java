package com.bradafen.apps.bradafen;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;

public class PlantillaTest extends PruebaBase {

	@Test
	public void explorar() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		LoginActivity login = entrar("pepe", "pepe123", false);
		BienvenidaActivity b = siguiente(login, BienvenidaActivity.class);
		b.findViewById(R.id.bienvenida_cmd_aceptar).performClick();
		NoticiasActivity n = siguiente(b, NoticiasActivity.class);
		n.IrAlinear(null);
		PlantillaActivity p = siguiente(n, PlantillaActivity.class);
		Spinner s = (Spinner) p.findViewById(R.id.spn_liga);
		System.out.println("LIGA sel " + s.getSelectedItem() + " sist " + ((Spinner) p.findViewById(R.id.spnPlantillaSistema)).getSelectedItem());
		int[] ids = {R.id.plantilla_lay_por, R.id.plantilla_lay_def, R.id.plantilla_lay_cen, R.id.plantilla_lay_del, R.id.plantilla_lay_ent, R.id.plantilla_lay_sup};
		for (int id : ids) {
			ViewGroup g = (ViewGroup) p.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++) System.out.println("FICHA " + id + " " + g.getChildAt(i));
		}
		captura(p, "i6_explorar");
	}
}
