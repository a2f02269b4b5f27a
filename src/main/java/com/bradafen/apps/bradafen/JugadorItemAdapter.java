package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradafen.apps.lib.EquiposOficiales;
import com.bradafen.apps.lib.MJugador;

import java.util.ArrayList;

/**
 * Adapter con los datos de los jugadores a mostrar en el listado
 * Los datos como arrayList para poder borrar los que no interesen.
 * 
 */
public class JugadorItemAdapter extends BaseAdapter {
	private ArrayList<MJugador> jugs;
	private Activity activity;
	private EquiposOficiales equipos;

	public JugadorItemAdapter(Activity act, ArrayList<MJugador> jugs, EquiposOficiales equipos) 
	{
		this.jugs = jugs;
		activity = act;
		this.equipos = equipos;
	}

	public int getCount() {
		return jugs.size();
	}

	public Object getItem(int position) {
		return jugs.get(position);
	}

	// Obtiene el ID numérico del item, convierte el id de jugador (number) a long
	public long getItemId(int position) {
		long res = 0;
		try {
			res = Long.parseLong(jugs.get(position).getId());
		} catch ( Exception e ) {
		}
		return res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Resources res = activity.getResources();
		
		final MJugador jug = jugs.get(position);
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused.
        View v = inflater.inflate(R.layout.plantilla_lista_item, null);
		ImageView imgEquipo = (ImageView) v.findViewById(R.id.plantilla_lista_item_imgEquipo);
		TextView txtPosicion = (TextView) v.findViewById(R.id.plantilla_lista_item_txtPosicion);
		TextView txtNombre = (TextView) v.findViewById(R.id.plantilla_lista_item_txtNombre);
		ImageView imgEstado = (ImageView) v.findViewById(R.id.plantilla_lista_item_imgEstado);
		TextView txtValorMercado = (TextView) v.findViewById(R.id.plantilla_lista_item_txtValorMercado);
		TextView txtPtosUlt = (TextView) v.findViewById(R.id.plantilla_lista_item_txtPtosUlt);
		TextView txtPtosTot = (TextView) v.findViewById(R.id.plantilla_lista_item_txtPtosTot);
		
        // asigna el jugador al item, para recuperar si es necesario y mostrar el nombre
    	v.setTag(jug);

		if ( jug != null )
		{
			txtNombre.setText(jug.getNombre());
			try {
				// The position string is an index into posiciones_abbr. A non-numeric or
				// out-of-range value leaves the layout's text.
				String arr_posiciones [] = res.getStringArray(R.array.posiciones_abbr);
				txtPosicion.setText(arr_posiciones[Integer.parseInt(jug.getPosicion())]);
			} catch (Exception e) {
			}

			txtValorMercado.setText(jug.getValorMercadoFmt());

			String tmp = jug.getPtosUltimaJornada();
			// With "12" the text becomes "12 / ", followed by the total in the next view. Empty
			// stays empty, so no lone slash appears.
			if ( !"".equals(tmp)) {
				tmp = tmp + " / ";
			}
			txtPtosUlt.setText(tmp);

			txtPtosTot.setText(jug.getPtosActuales());
			
			// si no hay ID el jugador es de apoyo, dejar imagen y estado vacíos
			if ( "".equals(jug.getId()) ) {
				imgEquipo.setVisibility(View.INVISIBLE);
				imgEstado.setVisibility(View.INVISIBLE);
			}
			else {
				// A failure loading either icon is only logged, and the row is still returned.
				try {
					// Muestra la imagen del equipo
					this.equipos.GetIcon(imgEquipo, jug.getIdEquipoOficial());
					imgEquipo.setVisibility(View.VISIBLE);
					
					// Muestra la imagen del estado del jugador
					int resID = res.getIdentifier("jugador_estado_" + jug.getEstado(), "drawable", v.getContext().getPackageName());
					imgEstado.setImageResource(resID);
					imgEstado.setVisibility(View.VISIBLE);					
				} catch (Exception e) {
					// Si no se consigue cargar la imagen se deja la imagen en blanco
					Log.e("NTLGA tmp", "JugadorItemAdapter getView. " + e.getMessage() );
				}
			}
		}

		return v;
	}

}
