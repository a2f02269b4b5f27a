/*
 * Plain value holder for six values set together in the constructor; all but id_checkvs have a
 * getter and setter, and id_checkvs is only readable through toString.
 */
package com.bradafen.apps.lib;

public class MChkVs {
	private int id_checkvs;
	private String vs;
	private String plataforma;
	private String operacion;
	private String idioma;
	private String mensaje;
	
	/**
	 * Stores every argument as given, with no checks, so null values are kept.
	 */
	public MChkVs(int id_checkvs, String vs, String plataforma,	String operacion, 
			String idioma, String mensaje) {
		this.id_checkvs = id_checkvs;
		this.vs = vs;
		this.plataforma = plataforma;
		this.operacion = operacion;
		this.idioma = idioma;
		this.mensaje = mensaje;
	}
	
	public String getVs() {
		return vs;
	}

	public void setVs(String vs) {
		this.vs = vs;
	}

	public String getPlataforma() {
		return plataforma;
	}

	public void setPlataforma(String plataforma) {
		this.plataforma = plataforma;
	}

	public String getOperacion() {
		return operacion;
	}

	public void setOperacion(String operacion) {
		this.operacion = operacion;
	}

	public String getIdioma() {
		return idioma;
	}

	public void setIdioma(String idioma) {
		this.idioma = idioma;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String toString() {
		return "MChkVs [id_checkvs=" + id_checkvs + ", vs=" + vs
				+ ", plataforma=" + plataforma + ", operacion=" + operacion
				+ ", idioma=" + idioma + ", mensaje=" + mensaje + "]";
	}	
}
