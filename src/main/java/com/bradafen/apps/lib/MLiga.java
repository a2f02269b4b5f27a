/*
 * League description with a type, flags and a game name, ordered for display by compareTo and
 * passed between Android components as a Parcelable. ordTipoJuego ranks the league kind, and
 * compareTo sorts by that rank, then by name. The other helpers derive line-up system, coach
 * availability and closure rules from the same flags. writeToParcel and readFromParcel must keep
 * the same field order.
 */
package com.bradafen.apps.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class MLiga implements Comparable<MLiga>, Parcelable {
	private int id_liga;
	private String nombre;
	private String tipo;
	private boolean general;
	private boolean torneo;
	private boolean pro;
	private String juego;
	private boolean cerrada;


	public int getId_liga() {
		return id_liga;
	}




	public MLiga(int id_liga, String nombre, String tipo, boolean general,
			boolean torneo, boolean pro, String juego, boolean cerrada) {
		super();
		this.id_liga = id_liga;
		this.nombre = nombre;
		this.tipo = tipo;
		this.general = general;
		this.torneo = torneo;
		this.pro = pro;
		this.juego = juego;
		this.cerrada = cerrada;
	}
	
	
	public MLiga(Parcel in) {
		readFromParcel(in);
	}

	public void setId_liga(int id_liga) {
		this.id_liga = id_liga;
	}




	public String getNombre() {
		return nombre;
	}




	public void setNombre(String nombre) {
		this.nombre = nombre;
	}




	public String getTipo() {
		return tipo;
	}




	public void setTipo(String tipo) {
		this.tipo = tipo;
	}




	public boolean isGeneral() {
		return general;
	}




	public void setGeneral(boolean general) {
		this.general = general;
	}




	public boolean isTorneo() {
		return torneo;
	}




	public void setTorneo(boolean torneo) {
		this.torneo = torneo;
	}




	public boolean isPro() {
		return pro;
	}




	public void setPro(boolean pro) {
		this.pro = pro;
	}




	public String getJuego() {
		return juego;
	}




	public void setJuego(String juego) {
		this.juego = juego;
	}

	/**
	 * Exact, case-sensitive match, so "Pro Privada" is not basic.
	 */
	public boolean isBasica() {
		if ("Privada".equals(tipo) || "Publica".equals(tipo)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses non-short-circuit |, so all seven comparisons run; the result is the same as with ||,
	 * and null gives false.
	 */
	public static Boolean EsSistemaValido(String sistema) {
		if ("4-4-2".equals(sistema) |
			"3-5-2".equals(sistema) |
			"5-3-2".equals(sistema) |
			"4-3-3".equals(sistema) |
			"3-4-3".equals(sistema) |
			"4-5-1".equals(sistema) |
			"5-4-1".equals(sistema))
			return true;
		else
			return false;
	}

	public Boolean EsSistemaGeneral() {
		if (this.isGeneral() || this.isTorneo())
			return true;
		else
			return false;

	}

	/**
	 * Exact opposite of EsSistemaGeneral: true only when neither general nor torneo is set.
	 */
	public Boolean EntrenadorDisponible() {
		if (!this.isGeneral() && !this.isTorneo())
			return true;
		else
			return false;

	}

	/**
	 * A general league counts as closed whatever cerrada holds.
	 */
	public boolean isCerrada() {
		if (this.general)
			return true;

		return this.cerrada;
	}


	/**
	 * An unrecognised or null juego ranks 3, after the two named games.
	 */
	public int ordJuego() {
		if ("BradaFen".equals(juego))
			return 1;
		else if ("BradaFen_ar".equals(juego))
			return 2;
		else
			return 3;
	}

	/**
	 * Checks run in order, so the first match wins. A general league ranks 1 even with tipo
	 * "Privada". A pro league ranks 3 only with tipo "Pro Privada" and 5 otherwise. Anything
	 * unmatched ranks 7.
	 */
	public int ordTipoJuego() {
		int ord = 7;

		if (general) {
			ord = 1;
		} else if ("Privada".equals(tipo)) {
			ord = 2;
		} else if ("Publica".equals(tipo)) {
			ord = 4;
		} else if (pro) {
			if ("Pro Privada".equals(tipo))
				ord = 3;
			else
				ord = 5;
		} else if (torneo) {
			ord = 6;
		}

		return ord;
	}

	@Override
	public int compareTo(MLiga another) {
		int res = 0;
		try {
			res = Integer.valueOf(ordTipoJuego()).compareTo(another.ordTipoJuego());
			if (res == 0) {
				res = this.nombre.compareTo(another.nombre);
			}
		} catch (Exception e) {
		}
		return res;
	}



	public String toString() {
		return "MLiga [id_liga=" + id_liga + ", nombre=" + nombre + ", tipo="
				+ tipo + ", general=" + general + ", torneo=" + torneo
				+ ", pro=" + pro + ", juego=" + juego + ", cerrada=" + cerrada
				+ "]";
	}


	@Override
	public int describeContents() {

		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id_liga);
		out.writeString(nombre);
		out.writeString(tipo);
		// Booleans travel as single bytes, 1 or 0; on reading, any nonzero byte becomes true.
		out.writeByte((byte) (general ? 1 : 0));
		out.writeByte((byte) (torneo ? 1 : 0));
		out.writeByte((byte) (pro ? 1 : 0));
		out.writeString(juego);
		out.writeByte((byte) (cerrada ? 1 : 0));
	}

	public void readFromParcel(Parcel in) {
		this.id_liga = in.readInt();
		this.nombre = in.readString();
		this.tipo = in.readString();
		this.general = (in.readByte() == 0) ? false : true;
		this.torneo = (in.readByte() == 0) ? false : true;
		this.pro = (in.readByte() == 0) ? false : true;
		this.juego = in.readString();
		this.cerrada = (in.readByte() == 0) ? false : true;
	}


    public static final Parcelable.Creator<MLiga> CREATOR
            = new Parcelable.Creator<MLiga>() {
        public MLiga createFromParcel(Parcel in) {
            return new MLiga(in);
        }

        public MLiga[] newArray(int size) {
            return new MLiga[size];
        }
    };
}
