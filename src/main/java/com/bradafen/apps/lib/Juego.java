/*
 * Holds one game's name, icon path with its last update, and access check fields, and can be
 * passed inside a Parcel; Juegos writes and reads each entry through writeToParcel and the
 * CREATOR.
 */
package com.bradafen.apps.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Objeto donde se almacenan los datos de un juego obtenido del servicio
 * 
 */
public class Juego implements Parcelable {
	public String nombre;
	public String icono_ruta;
	public String icono_ult_actualizacion;
	public String check_permitido;
	public String check_mensaje;
	
	public Juego(String nombre, String icono_ruta,
			String icono_ult_actualizacion, String check_permitido,
			String check_mensaje) {
		super();
		this.nombre = nombre;
		this.icono_ruta = icono_ruta;
		this.icono_ult_actualizacion = icono_ult_actualizacion;
		this.check_permitido = check_permitido;
		this.check_mensaje = check_mensaje;
	}
	
	// intercambio via Parcel
	public Juego(Parcel in) {
		// Fields come only from readFromParcel, so the parcel must have been written by
		// writeToParcel, with no Context involved.
		readFromParcel(in);
	}
	
	/**
	 * Any check value other than "deny", including null, counts as permitted.
	 */
	public boolean isPermitido() {
		return !"deny".equals(this.check_permitido);
	}

	@Override
	public String toString() {
		return "Juego [nombre=" + nombre + ", icono=" + icono_ruta + "(" + icono_ult_actualizacion + ")"
				+ ", permitido=" + check_permitido + ", check_mensaje=" + check_mensaje + "]";
	}

	// implementacion clase Parcelable
	public static final Parcelable.Creator<Juego> CREATOR
	= new Parcelable.Creator<Juego>() {
		@Override
		public Juego createFromParcel(Parcel in) {
			return new Juego(in);
		}
		
		@Override
		public Juego[] newArray(int size) {
			return new Juego[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// readFromParcel reads these five strings in this exact order; changing one side without
		// the other shifts every field.
		out.writeString(this.nombre);
		out.writeString(this.icono_ruta);
		out.writeString(this.icono_ult_actualizacion);
		out.writeString(this.check_permitido);
		out.writeString(this.check_mensaje);
	}
	
	public void readFromParcel(Parcel in) {
		this.nombre = in.readString();
		this.icono_ruta = in.readString();
		this.icono_ult_actualizacion = in.readString();
		this.check_permitido = in.readString();
		this.check_mensaje = in.readString();
	}

}
