/*
 * Represents a defenders-midfielders-forwards formation. Both constructors accept only one of the
 * seven strings listed by getFormacionesDisponibles and throw otherwise, so every instance holds
 * an allowed combination.
 */
package com.bradafen.apps.lib;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formacion {
	private int num_defensas;
	private int num_mediocentros;
	private int num_delanteros;

	public Formacion (int num_defensas, int num_mediocentros, int num_delanteros) throws Exception {
		// Validates by building the text form, e.g. 4, 3, 3 becomes "4-3-3", which is in the list.
		if (!isValido(num_defensas + "-" + num_mediocentros + "-" + num_delanteros)) {
			throw new Exception("Formacion no valida");
		}
		this.num_defensas = num_defensas;
		this.num_mediocentros = num_mediocentros;
		this.num_delanteros = num_delanteros;
	}
	
	public Formacion (String formacion) throws Exception {
		if (!Formacion.isValido(formacion)) {
			throw new Exception("Formacion no valida");
		}
		// After the list check this always matches, because every allowed formation is three
		// single digits; the three groups give the counts.
		Pattern p = Pattern.compile("^(\\d)-(\\d)-(\\d)$");
		Matcher m = p.matcher(formacion);
		if (!m.matches()) {
			throw new Exception("Formacion no valida");
		}
		this.num_defensas = Integer.parseInt(m.group(1));
		this.num_mediocentros = Integer.parseInt(m.group(2));
		this.num_delanteros = Integer.parseInt(m.group(3));
	}
	
	public int getNum_defensas() {
		return num_defensas;
	}
	
	public int getNum_mediocentros() {
		return num_mediocentros;
	}
	
	public int getNum_delanteros() {
		return num_delanteros;
	}

	@Override
	public String toString() {
		return num_defensas + "-" + num_mediocentros + "-" + num_delanteros;
	}
	
	public static boolean isValido(String formacion) {
		return Formacion.getFormacionesDisponibles().contains(formacion);
	}
	
	/**
	 * Builds a new list on every call, so callers may modify it without affecting validation.
	 */
	public static ArrayList<String> getFormacionesDisponibles() {
		ArrayList<String> res = new ArrayList<String>();
		res.add("4-4-2");
		res.add("3-5-2");
		res.add("5-3-2");
		res.add("4-3-3");
		res.add("3-4-3");
		res.add("4-5-1");
		res.add("5-4-1");
		return res;
	}
	
	

}
