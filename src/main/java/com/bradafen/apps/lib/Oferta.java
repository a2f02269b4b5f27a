/*
 * Mutable record of one offer in a league market. The constructor takes all fifteen values in
 * field order, and each field has a plain getter and setter. getCantidadFmt adds a formatted form
 * of the amount, and toString lists everything for logging. Nothing is validated: estado, desde
 * and fecha_accion stay as the strings given, with no parsing or date checks, and any int is
 * accepted for ids and amounts.
 */
package com.bradafen.apps.lib;

import java.util.ArrayList;

public class Oferta
{
	private int id;
	private int id_jugador;
	private int id_liga;
	private int id_propietario;
	private int id_ofertador;
	private int cantidad;
	private int precio_inicial;
	private String observaciones;
	private String contra_observaciones;
	private String estado;
	private String desde;
	private String fecha_accion;
	private int id_mercado;
	private boolean oferta_directa;
	/**
	 * Package-private unlike the other fields; the constructor and setter keep the caller's list
	 * object itself and the getter returns it, so changes made through any reference show up here
	 * too.
	 */
	ArrayList<Integer> jugadores;
	
	/**
	 * With eleven ints and strings in a row, arguments must follow the field order exactly, since
	 * a swapped pair still compiles.
	 */
	public Oferta(int id, int id_jugador, int id_liga, int id_propietario, int id_ofertador, int cantidad, int precio_inicial, String observaciones, String contra_observaciones, String estado, String desde, String fecha_accion, int id_mercado, boolean oferta_directa, ArrayList<Integer> jugadores)
	{
		this.id = id;
		this.id_jugador = id_jugador;
		this.id_liga = id_liga;
		this.id_propietario = id_propietario;
		this.id_ofertador = id_ofertador;
		this.cantidad = cantidad;
		this.precio_inicial = precio_inicial;
		this.observaciones = observaciones;
		this.contra_observaciones = contra_observaciones;
		this.estado = estado;
		this.desde = desde;
		this.fecha_accion = fecha_accion;
		this.id_mercado = id_mercado;
		this.oferta_directa = oferta_directa;
		this.jugadores = jugadores;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId_jugador() {
		return id_jugador;
	}

	public void setId_jugador(int id_jugador) {
		this.id_jugador = id_jugador;
	}

	public int getId_liga() {
		return id_liga;
	}

	public void setId_liga(int id_liga) {
		this.id_liga = id_liga;
	}

	public int getId_propietario() {
		return id_propietario;
	}

	public void setId_propietario(int id_propietario) {
		this.id_propietario = id_propietario;
	}

	public int getId_ofertador() {
		return id_ofertador;
	}

	public void setId_ofertador(int id_ofertador) {
		this.id_ofertador = id_ofertador;
	}

	public int getCantidad() {
		return cantidad;
	}

	public void setCantidad(int cantidad) {
		this.cantidad = cantidad;
	}
	
	/**
	 * Passes the amount as a plain decimal string to MJugador.FmtMoneda, e.g. cantidad 1500 sends
	 * "1500".
	 */
	public String getCantidadFmt() {
		return MJugador.FmtMoneda(""+cantidad);
	}

	public int getPrecio_inicial() {
		return precio_inicial;
	}

	public void setPrecio_inicial(int precio_inicial) {
		this.precio_inicial = precio_inicial;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public String getContra_observaciones() {
		return contra_observaciones;
	}

	public void setContra_observaciones(String contra_observaciones) {
		this.contra_observaciones = contra_observaciones;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getDesde() {
		return desde;
	}

	public void setDesde(String desde) {
		this.desde = desde;
	}

	public String getFecha_accion() {
		return fecha_accion;
	}

	public void setFecha_accion(String fecha_accion) {
		this.fecha_accion = fecha_accion;
	}

	public int getId_mercado() {
		return id_mercado;
	}

	public void setId_mercado(int id_mercado) {
		this.id_mercado = id_mercado;
	}

	public boolean isOferta_directa() {
		return oferta_directa;
	}

	public void setOferta_directa(boolean oferta_directa) {
		this.oferta_directa = oferta_directa;
	}

	public ArrayList<Integer> getJugadores() {
		return jugadores;
	}

	public void setJugadores(ArrayList<Integer> jugadores) {
		this.jugadores = jugadores;
	}

	/**
	 * jugadores prints through ArrayList's own format, e.g. "[3, 7]", or "null" when unset.
	 */
	@Override
	public String toString() {
		return "Oferta [id=" + id + ", id_jugador=" + id_jugador + ", id_liga=" + id_liga + ", id_propietario=" + id_propietario + ", id_ofertador=" + id_ofertador + ", cantidad=" + cantidad
				+ ", precio_inicial=" + precio_inicial + ", observaciones=" + observaciones + ", contra_observaciones=" + contra_observaciones + ", estado=" + estado + ", desde=" + desde + ", fecha_accion="
				+ fecha_accion + ", id_mercado=" + id_mercado + ", oferta_directa=" + oferta_directa + ", jugadores=" + jugadores + "]";
	}
	
}
