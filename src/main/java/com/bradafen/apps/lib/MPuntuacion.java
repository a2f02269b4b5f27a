/*
 * Score entry linking a user id and a league id, both as text, to a points value and the matching
 * MUser.
 */
package com.bradafen.apps.lib;

public class MPuntuacion {
	private String id_usuario;
	private String id_liga;
	private String puntos;
	private MUser muser;
	/**
	 * The puntuacion argument is stored in the puntos field, which getPuntuacion and setPuntuacion
	 * expose.
	 */
	public MPuntuacion(String id_usuario, String id_liga, String puntuacion,
			MUser muser) {
		this.id_usuario = id_usuario;
		this.id_liga = id_liga;
		this.puntos = puntuacion;
		this.muser = muser;
	}
	
	public String getId_usuario() {
		return id_usuario;
	}
	public void setId_usuario(String id_usuario) {
		this.id_usuario = id_usuario;
	}
	public String getId_liga() {
		return id_liga;
	}
	public void setId_liga(String id_liga) {
		this.id_liga = id_liga;
	}
	public String getPuntuacion() {
		return puntos;
	}
	public void setPuntuacion(String puntuacion) {
		this.puntos = puntuacion;
	}
	public MUser getMuser() {
		return muser;
	}
	public void setMuser(MUser muser) {
		this.muser = muser;
	}

	@Override
	public String toString() {
		// The value appears here under the field name puntos, not puntuacion.
		return "MPuntuacion [id_usuario=" + id_usuario + ", id_liga=" + id_liga
				+ ", puntos=" + puntos + ", muser=" + muser + "]";
	}
	
	
}
