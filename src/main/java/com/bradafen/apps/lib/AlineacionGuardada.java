/*
 * Holds the outcome of saving a lineup: a player count, two save flags, an error code and eight
 * maps of MJugador keyed by string, one per position group plus substitutes, "motivados" and
 * players saved beforehand.
 */
package com.bradafen.apps.lib;

import java.util.HashMap;

public class AlineacionGuardada {
	
	public int num_alineados;              // numero de jugadores alineados
	public boolean suplentes_valido;       // si la lista de suplentes se ha guardado correctamente
	public boolean motivado_guardado;      // si el jugador motivado se ha guardado correctamente
	public int error;                      // codigo de error
	public HashMap<String, MJugador> jugs_guardados_antelacion;
	public HashMap<String, MJugador> porteros;
	public HashMap<String, MJugador> defensas;
	public HashMap<String, MJugador> centros;
	public HashMap<String, MJugador> delanteros;
	public HashMap<String, MJugador> entrenadores;
	public HashMap<String, MJugador> suplentes;
	public HashMap<String, MJugador> motivados;
	
	/**
	 * Stores each argument as given, so the maps are shared with the caller and a later change
	 * made through either reference is seen by both.
	 */
	public AlineacionGuardada(int num_alineados,
			boolean suplentes_valido, boolean motivado_guardado, int error,
			HashMap<String, MJugador> jugs_guardados_antelacion, HashMap<String, MJugador> porteros,
			HashMap<String, MJugador> defensas, HashMap<String, MJugador> centros,
			HashMap<String, MJugador> delanteros, HashMap<String, MJugador> entrenadores,
			HashMap<String, MJugador> suplentes, HashMap<String, MJugador> motivados) {   
		this.num_alineados = num_alineados;
		this.suplentes_valido = suplentes_valido;
		this.motivado_guardado = motivado_guardado;
		this.error = error;
		this.jugs_guardados_antelacion = jugs_guardados_antelacion;
		this.porteros = porteros;
		this.defensas = defensas;
		this.centros = centros;
		this.delanteros = delanteros;
		this.entrenadores = entrenadores;
		this.suplentes = suplentes;
		this.motivados = motivados;
	}

}
