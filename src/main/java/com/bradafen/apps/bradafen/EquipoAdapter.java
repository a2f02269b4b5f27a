package com.bradafen.apps.bradafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradafen.apps.lib.MJugador;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Adapter con los datos de los jugadores de los equipos
 * Implementación para permitir añadir separadores entre los bloques de jugadores por posición
 */
public class EquipoAdapter extends BaseAdapter 
{
    /**
     * View types must run from 0 to getViewTypeCount()-1, so TYPE_MAX_COUNT has to stay one above
     * the largest type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
    
    private String juego;
    // Indica si se está viendo el equipo actual, o una jornada anterior.
	// Sirve para cargar los puntos actuales o de la última jornada de cada jugador. Si es sí, se muestran los actuales
	private boolean eqactual;

    private ArrayList<MJugador> lista = new ArrayList<MJugador>();
    /**
     * Separators and players share lista. headers holds the indices in lista that are separators.
     */
    private TreeSet<Integer> headers = new TreeSet<Integer>();

    public EquipoAdapter(String juego, String jornada) 
    {
    	this.juego = juego;
    	// Same rule as the activity: null, "" or "0" mean the current team and show current
    	// points.
    	if ( jornada == null || "".equals(jornada) || "0".equals(jornada) ) {
    		eqactual = true;
    	} else {
    		eqactual = false;
    	}
    }

    /**
     * Añade un jugador a la lista
     * @param item jugador a añadir
     */
    public void addItem(final MJugador item) 
    {
    	lista.add(item);
        notifyDataSetChanged();
    }

    /**
     * Añade un separador a la lista
     * @param item separador a añadir
     */
    public void addSeparatorItem(final MJugador item) 
    {
        lista.add(item);
        // save separator position
        headers.add(lista.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) 
    {
        return headers.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() 
    {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() 
    {
        return lista.size();
    }

    @Override
    public Object getItem(int pos) 
    {
        return lista.get(pos);
    }

    @Override
    public long getItemId(int pos) 
    {
        return pos;
    }

    
    /**
     * Always inflates a new view and ignores cv. Player rows are tagged with their MJugador, while
     * separator rows have no tag.
     */
    @Override
    public View getView(int pos, View cv, ViewGroup parent) 
    {
        Context context = parent.getContext();

        int type = getItemViewType(pos);
        switch(type) 
        {
            case TYPE_ITEM: 
            	cv = ( (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ) 
                .inflate( R.layout.equipo_item, parent, false );
        		
	        	MJugador j = lista.get(pos);
            	
            	TextView txtNombre = (TextView) cv.findViewById(R.id.equipo_item_txtNombre);
            	txtNombre.setText(j.getNombre());
	
            	TextView txtPtos = (TextView) cv.findViewById(R.id.equipo_item_txtPtos);
		        if ( eqactual ) {
		        	txtPtos.setText(j.getPtosActuales());
		        } else {
		        	txtPtos.setText(j.getPtosUltimaJornada());
		        }
            	
            	cv.setTag(j);
            	
               break;

            case TYPE_SEPARATOR: 
            	cv = ( (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) )
                .inflate( R.layout.equipo_header, null );
            	
            	TextView txtHeader = (TextView) cv.findViewById(R.id.equipo_header_txt);
            	txtHeader.setText( lista.get(pos).getNombre() );
            	
              break;
        }

        return cv;
    }

}
