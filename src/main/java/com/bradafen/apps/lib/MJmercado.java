/*
 * Market entry for a player: the MJugador, market and league ids, the owning MUser, a since value
 * kept as text, a starting amount, an ojeador flag, an ObjetivoMerc and an Oferta. All state is
 * set in one constructor and exposed through getters and setters with no validation.
 */
package com.bradafen.apps.lib;

public class MJmercado {
	private MJugador jug;
	private int id_mercado;
	private int id_liga;
	private MUser propietario;
	private String desde;
	private int cantidad_inicial;
	private boolean ojeador;
	private ObjetivoMerc objetivo;
	private Oferta oferta;
	
	/**
	 * Stores each reference as given, so the nested objects are shared with the caller.
	 */
	public MJmercado(MJugador jug, int id_mercado, int id_liga,
			MUser propietario, String desde, int cantidad_inicial,
			boolean ojeador, ObjetivoMerc objetivo, Oferta oferta) {
		super();
		this.jug = jug;
		this.id_mercado = id_mercado;
		this.id_liga = id_liga;
		this.propietario = propietario;
		this.desde = desde;
		this.cantidad_inicial = cantidad_inicial;
		this.ojeador = ojeador;
		this.objetivo = objetivo;
		this.oferta = oferta;
	}

	public MJugador getJug() {
		return jug;
	}

	public void setJug(MJugador jug) {
		this.jug = jug;
	}

	public int getIdMercado() {
		return id_mercado;
	}

	public void setIdMercado(int id_mercado) {
		this.id_mercado = id_mercado;
	}

	public int getIdLiga() {
		return id_liga;
	}

	public void setIdLiga(int id_liga) {
		this.id_liga = id_liga;
	}

	public MUser getPropietario() {
		return propietario;
	}

	public void setPropietario(MUser propietario) {
		this.propietario = propietario;
	}

	public String getDesde() {
		return desde;
	}

	public void setDesde(String desde) {
		this.desde = desde;
	}

	public int getCantidadInicial() {
		return cantidad_inicial;
	}

	public void setCantidadInicial(int cantidad_inicial) {
		this.cantidad_inicial = cantidad_inicial;
	}

	public boolean isOjeador() {
		return ojeador;
	}

	public void setOjeador(boolean ojeador) {
		this.ojeador = ojeador;
	}

	public ObjetivoMerc getObjetivo() {
		return objetivo;
	}

	public void setObjetivo(ObjetivoMerc objetivo) {
		this.objetivo = objetivo;
	}

	/**
	 * Same field as getCantidadInicial and setCantidadInicial; either pair reads or writes
	 * cantidad_inicial.
	 */
	public int getCantidad_inicial() {
		return cantidad_inicial;
	}

	public void setCantidad_inicial(int cantidad_inicial) {
		this.cantidad_inicial = cantidad_inicial;
	}

	public Oferta getOferta() {
		return oferta;
	}

	public void setOferta(Oferta oferta) {
		this.oferta = oferta;
	}

	/**
	 * Same value as getIdMercado; there is no matching underscore setter.
	 */
	public int getId_mercado() {
		return id_mercado;
	}

	@Override
	public String toString() {
		// Includes the toString text of jug, propietario, objetivo and oferta, so the output
		// depends on those classes.
		return "MJmercado [jug=" + jug + ", id_mercado=" + id_mercado
				+ ", id_liga=" + id_liga + ", propietario=" + propietario
				+ ", desde=" + desde + ", cantidad_inicial=" + cantidad_inicial
				+ ", ojeador=" + ojeador + ", objetivo=" + objetivo
				+ ", oferta=" + oferta + "]";
	}
	

}
