/*
 * User record holding a code, user id, game, name, team name and a quitar_publi flag, all set in
 * the constructor and changed only through plain setters.
 */
package com.bradafen.apps.lib;

public class MUser {
	private String codigo;
	private String id_usuario;
	private String juego;
	private String nombre;
	private String nombre_equipo;
	private boolean quitar_publi;
	
	/**
	 * Stores every argument as given; no field is checked or derived.
	 */
	public MUser(String codigo, String id_usuario, String juego, String nombre,
			String nombre_equipo, boolean quitar_publi) {
		this.codigo = codigo;
		this.id_usuario = id_usuario;
		this.juego = juego;
		this.nombre = nombre;
		this.nombre_equipo = nombre_equipo;
		this.quitar_publi = quitar_publi;
	}
	
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	/**
	 * The user id is kept as a String here, while MResRegistro holds it as an int.
	 */
	public String getIdUsuario() {
		return id_usuario;
	}
	public void setIdUsuario(String id_usuario) {
		this.id_usuario = id_usuario;
	}
	public String getJuego() {
		return juego;
	}
	public void setJuego(String juego) {
		this.juego = juego;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getNombreEquipo() {
		return nombre_equipo;
	}
	public void setNombreEquipo(String nombre_equipo) {
		this.nombre_equipo = nombre_equipo;
	}
	public boolean isQuitarPubli() {
		return quitar_publi;
	}
	public void setQuitarPubli(boolean quitar_publi) {
		this.quitar_publi = quitar_publi;
	}

	@Override
	public String toString() {
		return "MUser [codigo=" + codigo + ", id_usuario=" + id_usuario
				+ ", juego=" + juego + ", nombre=" + nombre
				+ ", nombre_equipo=" + nombre_equipo + ", quitar_publi="
				+ quitar_publi + "]";
	}
	
	
}
