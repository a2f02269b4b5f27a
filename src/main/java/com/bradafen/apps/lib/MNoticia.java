/*
 * Holds one wall entry's date, message, subject and author name. The constructor sets them once
 * and the getters read them back, for example when the wall list shows an entry's message through
 * getMsg.
 */
package com.bradafen.apps.lib;

/**
 * One entry of a league's wall, as WSBradafen.GetMuro reads it.
 */
public class MNoticia {
	private String fecha;
	private String msg;
	private String asunto;
	private String nombre_usuario;

	public MNoticia(int id_noticia, String fecha, String hora, String msg, String asunto,
			int id_usuario, String nombre_usuario) {
		this.fecha = fecha;
		this.msg = msg;
		this.asunto = asunto;
		this.nombre_usuario = nombre_usuario;
	}

	public String getFecha() {
		return fecha;
	}

	public String getMsg() {
		return msg;
	}

	public String getAsunto() {
		return asunto;
	}

	public String getNombreUsuario() {
		return nombre_usuario;
	}
}
