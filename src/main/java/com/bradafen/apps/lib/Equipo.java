/*
 * Plain holder for a team's id, name, user, value, last access and points, all kept as text and
 * stored unchanged by the constructor.
 */
package com.bradafen.apps.lib;

public class Equipo {
	public String id;
	public String nombre;
	public String usuario;
	public String valor_equipo;
	public String ult_acceso;
	public String puntos;
	
	public Equipo(String id, String nombre, String usuario,
			String valor_equipo, String ult_acceso, String puntos) {
		super();
		this.id = id;
		this.nombre = nombre;
		this.usuario = usuario;
		this.valor_equipo = valor_equipo;
		this.ult_acceso = ult_acceso;
		this.puntos = puntos;
	}
	
}
