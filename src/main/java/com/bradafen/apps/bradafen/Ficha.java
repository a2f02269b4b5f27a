package com.bradafen.apps.bradafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradafen.apps.lib.EquiposOficiales;
import com.bradafen.apps.lib.MJugador;

/**
 * Ficha del jugador en el campo, con el nombre el estado, etc.
 * Se crean todas las de la plantilla que se necesiten.
 * Luego de informa de "posición" y/o "jugador" para que sea alineado en la ficha adecuada.
 * Esto permite que no se repita ninguna posición (ya que al asignar la posición se le dice que jugador alinear ahí)
 */
public class Ficha extends RelativeLayout 
{

	private ImageView imgEquipo;
	private ImageView imgEstado;
	private TextView txtPuntosUltJor;
	private TextView txtPuntosTotales;
	private TextView txtNombre;
	
	private EquiposOficiales equipos; 
	
	private MJugador jugador;
	
	// Descripción de la posición del jugador, para saber si encaja ahí o no
	private String posicion;
	// Indica si esta ficha es suplente o no
	private boolean suplente;
	// Indica si es suplente que puede alinearse o no
	private boolean suplente_alineable;
	// Posición de la ficha en la línea de posiciones del campo (porteros, defensas, etc.)
	private int posicion_linea;

	/**
	 * Inflates the layout into this RelativeLayout and caches its views. It must run before any
	 * method that touches those views.
	 */
	private void Inflate(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.plantilla_chapa, this);
		
		imgEquipo = (ImageView) findViewById(R.id.imgJugadorEquipo);
		imgEstado = (ImageView) findViewById(R.id.imgJugadorEstado);
		txtPuntosUltJor = (TextView) findViewById(R.id.txtJugadorPuntosUltJor);
		txtPuntosTotales = (TextView) findViewById(R.id.txtJugadorPuntosTotales);
		txtNombre = (TextView) findViewById(R.id.txtJugadorNombre);
	}
	
	/**
	 * A new card starts empty: no player, not a substitute, not alineable and at line position 0.
	 */
	public Ficha(Context context, EquiposOficiales equipos, String posicion) {
		super(context);
		Inflate(context);
		jugador = null;
		this.equipos = equipos;
		this.posicion = posicion;
		suplente = false;
		suplente_alineable = false;
		posicion_linea = 0;
	}
	
	/**
	 * Obtiene el jugador alineado en la ficha
	 * @return jugador o nulo
	 */
	public MJugador getJugador() { return jugador; }

	/**
	 * Obtiene el nombre del jugador
	 * @return nombre o cadena vacía si no hay jugador
	 */
	public String getNombre() { return (jugador==null ? "" : jugador.getNombre() ); }
	
	public String getPosicion() { return posicion; }
	public void setPosicion(String pos) { posicion = pos; }
	
	public boolean isSuplente() { return suplente; }
	public void setSuplente(boolean suplente) { this.suplente = suplente; }

	public boolean isSuplenteAlineable() { return suplente_alineable; }
	public void setSuplenteAlineable(boolean suplente_alineable) { this.suplente_alineable = suplente_alineable; }
	
	public int getPosicionEnLinea() { return posicion_linea; }
	public void setPosicionEnLinea(int posa) { posicion_linea = posa; }

	public void setEquipos(EquiposOficiales equipos) { this.equipos = equipos; }
	
	/**
	 * No se alineará jugador, la ficha queda vacía y no visible
	 */
	public void NoAlinear()
	{
		jugador = null;
		imgEquipo.setVisibility(View.INVISIBLE);
		imgEstado.setVisibility(View.INVISIBLE);
		txtPuntosUltJor.setVisibility(View.INVISIBLE);
		txtPuntosTotales.setVisibility(View.INVISIBLE);
		txtNombre.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Alineación del jugador en la ficha, rellena todos los datos posibles
	 * @param j jugador a alinear
	 */
	public void Alinear(MJugador j)
	{
		// The player is stored even when the position does not match. In that case getJugador
		// returns it, but the views keep whatever content and visibility they already had.
		jugador = j;
		
		// Si encaja en la posición de la ficha lo muestra
		if ( posicion.equals( j.getPosicion()) )
		{
			equipos.GetIcon(imgEquipo, j.getIdEquipoOficial() );
			imgEquipo.setVisibility(View.VISIBLE);
			
			// The status icon is looked up by name, "jugador_estado_" plus the status. An unknown
			// status gives id 0 from getIdentifier.
			int resID = getResources().getIdentifier("jugador_estado_" + j.getEstado(), "drawable", getContext().getPackageName());
			imgEstado.setImageResource(resID);
			imgEstado.setVisibility(View.VISIBLE);
			
			txtPuntosUltJor.setText(j.getPtosUltimaJornada());
			txtPuntosUltJor.setVisibility(View.VISIBLE);
			
			txtPuntosTotales.setText(j.getPtosActuales());
			txtPuntosTotales.setVisibility(View.VISIBLE);
			
			txtNombre.setText(j.getNombreAbbr());
			txtNombre.setVisibility(View.VISIBLE);
		} 
	}
	
	
	@Override
	public String toString() {
		return "Ficha [jugador=" + jugador + ", posicion=" + posicion
				+ ", suplente=" + suplente + ", suplente_alineable="
				+ suplente_alineable + ", posicion_linea=" + posicion_linea
				+ "]";
	}

}
