/*
 * Holds a matchday's id, label, date, calculation flags and lineup deadline, with an ordering for
 * sorting.
 */
package com.bradafen.apps.lib;

public class Jornada implements Comparable<Jornada> {
	
	public int id_jornada;
	public String jornada;
	public String fecha;
	public boolean calculada;
	public boolean recalculada;
	public String hora_alinear; 
	
	public Jornada(int id_jornada, String jornada, String fecha,
			boolean calculada, boolean recalculada, String hora_alinear) {
		this.id_jornada = id_jornada;
		this.jornada = jornada;
		this.fecha = fecha;
		this.calculada = calculada;
		this.recalculada = recalculada;
		this.hora_alinear = hora_alinear;
	}

	@Override
	public String toString() {
		return "Jornada [id_jornada=" + id_jornada + ", jornada=" + jornada
				+ ", fecha=" + fecha + ", calculada=" + calculada
				+ ", recalculada=" + recalculada + ", hora_alinear="
				+ hora_alinear + "]";
	}

	@Override
	public int compareTo(Jornada another) {
		// Id 0 sorts first and other ids go in descending order, e.g. 5 before 3; equal ids still
		// give 1 and two zero ids give -1, so 0 is never returned.
		int res = -1;	
		if (this.id_jornada == 0) {
			res = -1;
		} else if(another.id_jornada == 0) {
			res = 1;
		} else if (this.id_jornada > another.id_jornada) {
			res = -1;
		} else {
			res = 1;
		}
		return res;
	}

}
