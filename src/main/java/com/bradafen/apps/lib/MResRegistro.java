/*
 * Registration result codes held in public int fields; the constructor sets only
 * proceso_total_correcto, and the rest stay 0 until assigned.
 */
package com.bradafen.apps.lib;

public class MResRegistro {
	public int proceso_total_correcto;
	public int id_usuario;
	public int nombre_correcto;
	public int nombre_equipo_correcto;
	public int email_correcto;
	public int fecha_nac_correcto;
	public int user_correcto;
	
	public MResRegistro(int proceso_total_correcto) {
		this.proceso_total_correcto = proceso_total_correcto;
	}
	
}
