/*
 * Mutable record for one objective entry: the constructor sets all seven fields at once, and each
 * field then has its own getter and setter. toString lists every field for logging. No value is
 * checked, so ids and percentages keep whatever ints are passed, and objetivo may be null.
 */
package com.bradafen.apps.lib;

public class ObjetivoMerc
{
	private int id_vendedor;
	private int id_objetivo;
	private String objetivo;
	private int porcentaje;
	private int porcentaje_puntos;
	private int id_jugador;
	private int id_comprador;
	
	/**
	 * Five of the seven parameters are adjacent ints, so arguments must follow this exact order;
	 * swapped ids still compile.
	 */
	public ObjetivoMerc(int id_vendedor, int id_objetivo, String objetivo, int porcentaje, int porcentaje_puntos, int id_jugador, int id_comprador) {
		this.id_vendedor = id_vendedor;
		this.id_objetivo = id_objetivo;
		this.objetivo = objetivo;
		this.porcentaje = porcentaje;
		this.porcentaje_puntos = porcentaje_puntos;
		this.id_jugador = id_jugador;
		this.id_comprador = id_comprador;
	}

	public int getIdVendedor() {
		return id_vendedor;
	}

	public void setIdVendedor(int id_vendedor) {
		this.id_vendedor = id_vendedor;
	}

	public int getIdObjetivo() {
		return id_objetivo;
	}

	public void setIdObjetivo(int id_objetivo) {
		this.id_objetivo = id_objetivo;
	}

	public String getObjetivo() {
		return objetivo;
	}

	public void setObjetivo(String objetivo) {
		this.objetivo = objetivo;
	}

	public int getPorcentaje() {
		return porcentaje;
	}

	public void setPorcentaje(int porcentaje) {
		this.porcentaje = porcentaje;
	}

	public int getPorcentajePuntos() {
		return porcentaje_puntos;
	}

	public void setPorcentajePuntos(int porcentaje_puntos) {
		this.porcentaje_puntos = porcentaje_puntos;
	}

	public int getIdJugador() {
		return id_jugador;
	}

	public void setIdJugador(int id_jugador) {
		this.id_jugador = id_jugador;
	}

	public int getIdComprador() {
		return id_comprador;
	}

	public void setIdComprador(int id_comprador) {
		this.id_comprador = id_comprador;
	}

	/**
	 * A null objetivo prints as "null".
	 */
	@Override
	public String toString() {
		return "ObjetivoMerc [id_vendedor=" + id_vendedor + ", id_objetivo="
				+ id_objetivo + ", objetivo=" + objetivo + ", porcentaje="
				+ porcentaje + ", porcentaje_puntos=" + porcentaje_puntos
				+ ", id_jugador=" + id_jugador + ", id_comprador="
				+ id_comprador + "]";
	}

}
