package com.bradafen.apps.bradafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradafen.apps.lib.Juegos;
import com.bradafen.apps.lib.MLiga;

import java.util.ArrayList;

/**
 * Adapter con los datos de las ligas a mostrar en el listado
 * 
 */
public class LigasAdapter extends ArrayAdapter<MLiga>
{
	Context context; 
	ArrayList<MLiga> ligas;
    Juegos juegos;
    
	  /**
	   * Both the closed spinner and its drop-down use getCustomView, so they look the same.
	   */
	  public LigasAdapter(Context context, int resource, int textViewResourceId, ArrayList<MLiga> ligas, Juegos juegos) 
	  {
		  super(context, resource, textViewResourceId, ligas);
		  this.context = context;
		  this.ligas = ligas;
		  this.juegos = juegos;
	  }
	 
	  @Override 
	  public View getDropDownView(int position, View convertView,ViewGroup parent) 
	  {
		  return getCustomView(position, convertView, parent);
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		  return getCustomView(position, convertView, parent);
	  }
	 
	  public View getCustomView(int position, View convertView, ViewGroup parent) 
	  {
		  // Coge el layout mediante el inflater y lo devuelve
		  LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  // A fresh row is inflated on every call, and convertView is not reused.
		  View row = inflater.inflate(R.layout.liga_spinner, parent, false);
		  
		  // Asigna el nombre de la liga a un textview
	      TextView label = (TextView)row.findViewById(R.id.txtLiga);
	      label.setText(ligas.get(position).getNombre() );
	      
	      // Icono del juego, país. Busca en la lista de juegos el que coincida con el de la liga actual y muestra su icono
	      ImageView icon_pais = (ImageView)row.findViewById(R.id.imgFlagSpinner);
	      // Without juegos the flag keeps the layout's image.
	      if ( juegos != null ) {
	    	  juegos.GetIcon(icon_pais, ligas.get(position).getJuego() );
	      }
	      
	      // Icono de tipo de liga
	      ImageView icon_tipoliga = (ImageView)row.findViewById(R.id.imgTipoLigaSpinner);
	      if ( "General".equals(ligas.get(position).getTipo()) ) { 
	    	  icon_tipoliga.setImageResource(R.drawable.icon_tipoliga_general); 
	      } else if ( "Privada".equals(ligas.get(position).getTipo()) ) { 
	    	  icon_tipoliga.setImageResource(R.drawable.icon_tipoliga_basica); 
	      } else if ( "Publica".equals(ligas.get(position).getTipo()) ) { 
	    	  icon_tipoliga.setImageResource(R.drawable.icon_tipoliga_basica); 
	      } else if ( "Pro Privada".equals(ligas.get(position).getTipo()) ) { 
	    	  icon_tipoliga.setImageResource(R.drawable.icon_tipoliga_pro); 
	      } else if ( "Pro P\u00fablica".equals(ligas.get(position).getTipo()) ) { 
	    	  icon_tipoliga.setImageResource(R.drawable.icon_tipoliga_pro); 
	      } else if ( "Torneo".equals(ligas.get(position).getTipo()) ) { 
	    	  icon_tipoliga.setImageResource(R.drawable.icon_tipoliga_torneo); 
	      } else {
	    	  icon_tipoliga.setVisibility(View.INVISIBLE);
	      }

	      // asigna la liga al item, para recuperar si es necesario 
	      row.setTag(ligas.get(position));
	      
		  return row;
	  }
}
