/*
 * Adapts a ranked list of MPuntuacion entries to standings rows, one row per entry in list order.
 * Each row shows rank, team name, user name and points. A row is highlighted when its user id
 * equals the iu given at construction, and each row carries its MUser as the view tag for click
 * handlers.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradafen.apps.lib.MPuntuacion;
import com.bradafen.apps.lib.MUser;

import java.util.List;

public class ClasificacionAdapter extends BaseAdapter {
	
	// ----------------------------------------------------------
	//	VARIABLES
	// ----------------------------------------------------------
	
	private Activity act;
	
	/**
	 * The list order is the ranking; the adapter keeps the caller's list and does not sort it.
	 */
	private List<MPuntuacion> lista;
	
	private String iu;
	
	// ----------------------------------------------------------
	//	CONSTRUCTOR
	// ----------------------------------------------------------
	
	public ClasificacionAdapter(Activity act, List<MPuntuacion> lista, String iu) {
		this.act = act;
		this.lista = lista;		
		this.iu = iu;
	}

	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int pos) {
		return lista.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are positions, so an id points to the same entry only while the list is unchanged.
		return pos;
	}
		
	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		
		// Inflar el layout
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and cv is never reused, so the highlight below
		// never carries over to another user's row.
		View rowView = inflater.inflate(R.layout.clasificacion_item, parent, false);
		
		// Obtener el User
		MPuntuacion mp = lista.get(pos);
		MUser mu = mp.getMuser();
		
		// Comprobar si es el mi usuario para resaltarlo
		if (mu.getIdUsuario().equals(iu)) {
			// setBackground exists only from API 16 (Jelly Bean); older devices use
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				rowView.setBackground( act.getResources().getDrawable(R.drawable.bck_clasificacion_item_sel) );	
			else 
				rowView.setBackgroundDrawable( act.getResources().getDrawable(R.drawable.bck_clasificacion_item_sel) );
		}
		
		// Posición del user en la clasificación
		TextView txtPos = (TextView)rowView.findViewById(R.id.clasif_item_posicion);
		// The rank comes from the position: index 0 shows "1", index 9 shows "10".
		txtPos.setText(""+(pos + 1));
		
		// Nombre del equipo
		TextView txtEq = (TextView)rowView.findViewById(R.id.clasif_item_equipo);
		txtEq.setText(mu.getNombreEquipo());
		
		// Nombre de usuario
		TextView txtNom = (TextView)rowView.findViewById(R.id.clasif_item_usuario);
		txtNom.setText(mu.getNombre());
		
		// Puntuación para el elemento de la lista
		TextView txtPtos = (TextView)rowView.findViewById(R.id.clasif_item_puntos);
		txtPtos.setText( mp.getPuntuacion() );
		
		// Guardar objeto en el tag
		rowView.setTag(mu);
				
		return rowView;
	}

}
