/*
 * Feeds a market list view with MJugador rows and highlights each player whose id is a key in the
 * squad map. getView reuses row views through an ItemViewHolder stored as the view tag. It then
 * fills in the team icon, status icon, abbreviated name, position, points and formatted market
 * value for that row. Players arrive one at a time through addItem, or all at once through the
 * second constructor. Any error while building a row is only logged through the owning
 * MercadoActivity.
 */
package com.bradafen.apps.bradafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradafen.apps.lib.EquiposOficiales;
import com.bradafen.apps.lib.MJugador;

import java.util.ArrayList;
import java.util.HashMap;

public class MercadoJugadoresAdapter extends BaseAdapter {
	/**
	 * Prefix put in front of every log message from this adapter, so its lines can be told apart
	 * from the activity's own.
	 */
	private static final String apartado="NTLGA - MercadoJugadoresAdapter";
    private ArrayList<MJugador> lista;
    private EquiposOficiales equipos;
    private MercadoActivity act;
    /**
     * Squad players keyed by player id; getView only checks whether a row's id is present to
     * choose the row background.
     */
    private HashMap<String,MJugador> plantilla;
    
    public MercadoJugadoresAdapter(MercadoActivity act,EquiposOficiales equipos) {
        this.act=act;
        this.equipos=equipos;
        lista = new ArrayList<MJugador>();
        this.plantilla=new HashMap<String,MJugador>();
    }    

    /**
     * Keeps the given list and map references as they are, so later changes the caller makes to
     * them show up after notifyDataSetChanged.
     */
    public MercadoJugadoresAdapter(MercadoActivity act, EquiposOficiales equipos, ArrayList<MJugador> jugs,HashMap<String,MJugador> plantilla) {
		this.act=act;
		this.equipos=equipos;
        lista = jugs;
        this.plantilla=plantilla;
	}

	/**
	 * Appends to the end and tells attached list views to redraw.
	 */
	public void addItem(final MJugador item) {
        lista.add(item);
        notifyDataSetChanged();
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
		// The position doubles as the id, so ids are not stable if the order of the list changes.
		return pos;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		try{
			ItemViewHolder vh=null;
			// A null convert view means there is no row to recycle, so one is inflated and its
			// child views are cached in a holder; recycled rows then skip the findViewById
			// lookups.
			if(cv == null) {
	        	LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	cv = inflater.inflate(R.layout.mercado_todos_item, parent, false);
	        	vh = new ItemViewHolder();
		        vh.imgEquipo = (ImageView)cv.findViewById(R.id.mercado_item_imgEquipo);
		        vh.imgEstado = (ImageView)cv.findViewById(R.id.mercado_item_imgEstado);
		        vh.txtNombre = (TextView)cv.findViewById(R.id.mercado_item_txtNombre);
		        vh.txtPos = (TextView)cv.findViewById(R.id.mercado_item_txtPos);
		        vh.txtPtosTot = (TextView)cv.findViewById(R.id.mercado_item_txtPtosTot);
		        vh.txtValor = (TextView)cv.findViewById(R.id.mercado_item_txtValor);
	        	cv.setTag(vh);
	        }
	        else{
	            vh = (ItemViewHolder)cv.getTag();
	        }
			if(vh!=null){
				MJugador j=lista.get(pos);
				if(plantilla.containsKey(j.getId())){
					// setBackground exists only from API 16 (Jelly Bean) and older versions fall
					// back to setBackgroundDrawable, which is why NewApi lint is suppressed on
					// this method.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						cv.setBackground(act.getResources().getDrawable(R.drawable.bck_mercado_jug_propio));
					}
					else{
						cv.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_mercado_jug_propio));
					}
				}
				else{
					// The plain background must be set explicitly because a recycled row may still
					// carry the highlight from an earlier squad player.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						cv.setBackground(act.getResources().getDrawable(R.drawable.bck_bradafen_item));
					}
					else{
						cv.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_bradafen_item));
					} 
				}

				
		        equipos.GetIcon(vh.imgEquipo, lista.get(pos).getIdEquipoOficial());
		        // The status value picks a drawable by name, so status 2 looks up
		        // jugador_estado_2; a name with no match resolves to resource id 0.
		        vh.imgEstado.setImageResource(cv.getResources().getIdentifier("jugador_estado_" + lista.get(pos).getEstado(), "drawable", cv.getContext().getPackageName()));
		        vh.txtNombre.setText(j.getNombreAbbr());
		        // The position string is parsed as an index into posiciones_abbr, so "0" shows the
		        // first abbreviation; a non-numeric or out-of-range value throws, lands in the
		        // catch below and leaves the row partly filled.
		        vh.txtPos.setText(cv.getResources().getStringArray(R.array.posiciones_abbr)[Integer.parseInt(j.getPosicion())]);
		        vh.txtPtosTot.setText(j.getPtosActuales());
		        vh.txtValor.setText(j.getValorMercadoFmt());
			}
			else{
				act.log.e(act.LOG_TAG, apartado + " viewholder null");
			}
		}
		catch(Exception e){
			// The failure is logged and the view is still returned, so the list keeps a row even
			// when binding stopped halfway.
			act.log.e(act.LOG_TAG, apartado + " getView error. "+e.getMessage());
		}
	    return cv;
	}
	
	//Clase para mantener los componentes de cada item de la lista 
	static class ItemViewHolder
	{
		/**
		 * Child views looked up once per inflated row and reused whenever that row is recycled.
		 */
		ImageView imgEquipo;
		ImageView imgEstado;
		TextView txtNombre;
		TextView txtPos;
		TextView txtPtosTot;
		TextView txtValor;
	}
	
}
