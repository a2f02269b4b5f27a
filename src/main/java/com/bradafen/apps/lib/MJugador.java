/*
 * Player record that keeps every attribute as a String except two boolean flags, with static
 * helpers for display formatting. Three constructors chain into the full one and fill anything not
 * given with empty strings or false. getFechaNacFmt, FmtMoneda and getNombreAbbr turn raw values
 * into display text, and the first two fall back to the raw value when it cannot be parsed.
 * getPosicionDesc maps position codes to lowercase Spanish labels using the POSICION_ constants.
 */
package com.bradafen.apps.lib;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MJugador {
	/**
	 * Position codes; posicion holds them as text, so getPosicionDesc compares against their
	 * string form, e.g. "1".
	 */
	public static int POSICION_PORTERO = 1;
	public static int POSICION_DEFENSA = 2;
	public static int POSICION_CENTRO = 3;
	public static int POSICION_DELANTERO = 4;
	public static int POSICION_ENTRENADOR = 5;
	
	/**
	 * Status codes 0 to 6; estado is stored as text and this class does not compare it against
	 * these values.
	 */
	public static int ESTADO_OK = 0;
	public static int ESTADO_LESIONADO = 1;
	public static int ESTADO_EQ_INTERNACIONAL = 2;
	public static int ESTADO_SANCIONADO = 3;
	public static int ESTADO_DUDOSO = 4;
	public static int ESTADO_IMPOSIBILIDAD_CONTRATO = 5;
	public static int ESTADO_FUERA_LIGA = 6;

	
	
	
	private String id;
	private String nombre;
	private String nacionalidad;
	private String fecha_nac;
	private String id_equipo_oficial;
	private String ptos_actuales;
	private String posicion;
	private String valor_mercado;
	private String estado;
	private String pos_alineado;
	private String pos_suplente;
	private String ptos_jornada;
	private String ptos_ultima_jornada;
	private String moral;
	private String valor_compra;
	private boolean en_venta;
	private String clausula;
	private boolean clausula_liberada;
	
	

	/**
	 * Only id and nombre are set; the other ten string arguments become "", and the 12-argument
	 * constructor then adds the remaining defaults.
	 */
	public MJugador(String id, String nombre) {
		this(id, nombre, "", "", "", "", "", "", "", "","","");
	}
	
	public MJugador(String id, String nombre, String nacionalidad,
			String fecha_nac, String id_equipo_oficial, String ptos_actuales,
			String posicion, String valor_mercado, String estado,
			String pos_alineado, String ptos_jornada, String ptos_ultima_jornada) {
		// Adds defaults: moral, valor_compra and clausula become "", and en_venta and
		// clausula_liberada become false.
		this(id, nombre, nacionalidad,
				fecha_nac, id_equipo_oficial, ptos_actuales,
				posicion, valor_mercado, estado,
				pos_alineado, ptos_jornada, ptos_ultima_jornada,
				"", "", false, "", false);
	}

	

	public MJugador(String id, String nombre, String nacionalidad,
			String fecha_nac, String id_equipo_oficial, String ptos_actuales,
			String posicion, String valor_mercado, String estado,
			String pos_alineado, String ptos_jornada, String ptos_ultima_jornada,
			String moral, String valor_compra, boolean en_venta,
			String clausula, boolean clausula_liberada) {
		this.id = id;
		this.nombre = nombre;
		this.nacionalidad = nacionalidad;
		this.fecha_nac = fecha_nac;
		this.id_equipo_oficial = id_equipo_oficial;
		this.ptos_actuales = ptos_actuales;
		this.posicion = posicion;
		this.valor_mercado = valor_mercado;
		this.estado = estado;
		this.pos_alineado = pos_alineado;
		// pos_suplente has no constructor argument; it always starts as "" and changes only
		// through setPosSuplente.
		this.pos_suplente = "";
		this.ptos_jornada = ptos_jornada;
		this.ptos_ultima_jornada = ptos_ultima_jornada;
		this.moral = moral;
		this.valor_compra = valor_compra;
		this.en_venta = en_venta;
		this.clausula = clausula;
		this.clausula_liberada = clausula_liberada;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNacionalidad() {
		return nacionalidad;
	}

	public void setNacionalidad(String nacionalidad) {
		this.nacionalidad = nacionalidad;
	}

	public String getFechaNac() {
		return fecha_nac;
	}
	/**
	 * Turns a year-month-day date into day/month/year, e.g. "1990-7-04" becomes "04/7/1990";
	 * digits are moved, not padded. Any other shape is returned unchanged. A null date makes the
	 * matcher throw, which is caught, so null is returned.
	 */
	public String getFechaNacFmt() {		
		String res = fecha_nac;
		try {
			java.util.regex.Pattern p = java.util.regex.Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$");
	        java.util.regex.Matcher m = p.matcher(fecha_nac);
	        if (m.matches()){	 	       
	        	res = m.group(3)+"/"+m.group(2)+"/"+m.group(1);
	        }
		} catch (Exception e) {
			
		}
		return res;
	}	
	

	public String getIdEquipoOficial() {
		return id_equipo_oficial;
	}

	public void setIdEquipoOficial(String id_equipo_oficial) {
		this.id_equipo_oficial = id_equipo_oficial;
	}

	public void setFechaNac(String fecha_nac) {
		this.fecha_nac = fecha_nac;
	}

	public String getPtosActuales() {
		return ptos_actuales;
	}

	public void setPtosActuales(String ptos_actuales) {
		this.ptos_actuales = ptos_actuales;
	}

	public String getPosicion() {
		return posicion;
	}

	public void setPosicion(String posicion) {
		this.posicion = posicion;
	}

	public String getValorMercado() {
		return valor_mercado;
	}

	public String getValorMercadoFmt() {
		return FmtMoneda(valor_mercado);
	}
	
	/**
	 * Formats an integer string with '.' between thousands groups, e.g. "1500000" becomes
	 * "1.500.000". The US symbols are only a base, since both separators are overwritten. If
	 * parseInt fails, for non-digits, decimals, null, or values beyond int range such as
	 * "3000000000", the input is returned unchanged.
	 */
	public static String FmtMoneda(String tmp) {		
		String res = tmp;
		
		try {
			Locale locale = Locale.US;
			DecimalFormatSymbols dfs =  new DecimalFormatSymbols(locale);
			dfs.setDecimalSeparator(',');
			dfs.setGroupingSeparator('.');			
			String patron = "#,##0.###";
			DecimalFormat df = new DecimalFormat(patron,dfs);
			// parseInt accepts a leading minus, so "-2500" gives "-2.500".
			res = df.format(Integer.parseInt(tmp));
		    
		} catch (Exception e) {
			// error al parsear lo dejamos en el estado anterior
		}
		
		return res;		 
	}	

	public void setValorMercado(String valor_mercado) {
		this.valor_mercado = valor_mercado;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getPosAlineado() {
		return pos_alineado;
	}

	public void setPosAlineado(String pos_alineado) {
		this.pos_alineado = pos_alineado;
	}
	
	public String getPosSuplente() {
		return pos_suplente;
	}
	public void setPosSuplente(String pos_suplente) {
		this.pos_suplente = pos_suplente;
	}	
	
		
	public String getPtosUltimaJornada() {
		return ptos_ultima_jornada;
	}
	public void setPtosUltimaJornada(String ptos_ultima_jornada) {
		this.ptos_ultima_jornada = ptos_ultima_jornada;
	}
	
	public String getMoral() {
		return moral;
	}
	public void setMoral(String moral) {
		this.moral = moral;
	}
	
	public String getValorCompra() {
		return valor_compra;
	}
	public String getValorCompraFmt() {
		return FmtMoneda(valor_compra);
	}	
	public void setValorCompra(String valor_compra) {
		this.valor_compra = valor_compra;
	}
	
	public boolean getEnVenta() {
		return en_venta;
	}
	public void setEnVenta(boolean en_venta) {
		this.en_venta = en_venta;
	}
	
	
	public String getClausula() {
		return clausula;
	}
	public void setClausula(String clausula) {
		this.clausula = clausula;
	}
	
	public boolean getClausula_liberada() {
		return clausula_liberada;
	}
	public void setClausula_liberada(boolean clausula_liberada) {
		this.clausula_liberada = clausula_liberada;
	}




	public String getId() {
		return id;
	}
	
	/**
	 * Shortens every word but the last to its first letter and a dot, e.g. "Juan Carlos Perez"
	 * gives "J.C.Perez" with no spaces between them.
	 */
	public String getNombreAbbr() {
		String[] ns = nombre.split(" ");
		String res = nombre;
		// A length of 1 means no single space was found, so the full name is returned as is.
		if ((ns == null) || (ns.length<=1)) return res;
		res = "";
		for (int i =0; i<(ns.length-1); i++) {
			res = res + ns[i].substring(0, 1)+".";
		}
        res = res + ns[ns.length-1];
        return res;
	}
	
	public String getPosicionDesc() {
		return getPosicionDesc(posicion);
	}
	/**
	 * Static form usable with any code string: "3" gives "mediocentro", and null or an unknown
	 * code gives "".
	 */
	public static String getPosicionDesc(String posicion) {
		String res = "";
		if (("" + POSICION_PORTERO).equals(posicion)) {
			res = "portero";
		} else if (("" + POSICION_DEFENSA).equals(posicion)) {
			res = "defensa";
		} else if (("" + POSICION_CENTRO).equals(posicion)) {
			res = "mediocentro";
		} else if (("" + POSICION_DELANTERO).equals(posicion)) {
			res = "delantero";
		} else if (("" + POSICION_ENTRENADOR).equals(posicion)) {
			res = "entrenador";
		}
		return res;
	}	

	public String toString() {
		return "Jugador [id=" + id + ", nombre=" + nombre + ", nacionalidad="
				+ nacionalidad + ", fecha_nac=" + fecha_nac
				+ ", id_equipo_oficial=" + id_equipo_oficial
				+ ", ptos_actuales=" + ptos_actuales + ", posicion=" + posicion
				+ ", valor_mercado=" + valor_mercado + ", estado=" + estado
				+ ", pos_alineado=" + pos_alineado + ", pos_suplente="
				+ pos_suplente + ", ptos_ultima_jornada=" + ptos_ultima_jornada
				+ ", moral=" + moral + ", valor_compra=" + valor_compra
				+ ", en_venta=" + en_venta + ", clausula=" + clausula
				+ ", clausula_liberada=" + clausula_liberada + "]";
	}
	
	
	
}
