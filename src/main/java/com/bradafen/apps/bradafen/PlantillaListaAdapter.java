/*
 * Shows a squad list made of player rows and header rows, both stored as MJugador in one list.
 * addSeparatorItem records each header's index in headers, and getItemViewType reads that set to
 * tell getView which layout to inflate. Player rows get a background by lineup state and show team
 * icon, name, status icon, market and purchase value, and points. Header rows show only the item's
 * name. Items are only ever appended, so the recorded header indexes stay valid.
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
import java.util.TreeSet;

public class PlantillaListaAdapter extends BaseAdapter {
    private ArrayList<MJugador> lista = new ArrayList<MJugador>();
    private EquiposOficiales equipos;
    /**
     * Indexes in lista that hold headers rather than players.
     */
    private TreeSet<Integer> headers = new TreeSet<Integer>();
    private PlantillaListaActivity act;
    private String juego;
    
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * getViewTypeCount must be greater than every type value, so with types 0 and 1 it returns 2.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
    
    public PlantillaListaAdapter(PlantillaListaActivity act,String juego,EquiposOficiales equipos) {
        this.act=act;
        this.juego=juego;
        this.equipos=equipos;
    }

    public void addItem(final MJugador item) {
        lista.add(item);
        notifyDataSetChanged();
    }
    
    /**
     * The header's index is its slot after the append: with three items already in the list, it
     * lands at index 3 and 3 goes into headers.
     */
    public void addSeparatorItem(final MJugador item) {
        lista.add(item);
        // save separator position
        headers.add(lista.size()-1);
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
        return headers.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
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
		return pos;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		// Both branches inflate a fresh view and overwrite cv, so recycled views are never reused
		// and no background or text carries over between rows.
		int type = getItemViewType(pos);
		ImageView imgEquipo;
		ImageView imgEstado;
		TextView txtNombre;
		TextView txtValorMercado;
		TextView txtValorCompra;
		TextView txtPtosUlt;
		TextView txtPtosTot;		
        switch (type) {
            case TYPE_ITEM:
            	LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	cv = inflater.inflate(R.layout.plantilla_lista_item, parent, false);
            	MJugador j=lista.get(pos);
            	act.log.v("NTLGA", "jug "+j);
            	// A getPosAlineado value other than "0" picks the alineado background; failing
            	// that, a non-empty getPosSuplente picks the suplente one, and a player with
            	// neither keeps the layout's own background.
            	if(!"0".equals(j.getPosAlineado())){
            		// setBackground needs API 16, and older devices use setBackgroundDrawable
            		// instead.
            		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                		cv.setBackground(act.getResources().getDrawable(R.drawable.bck_plantilla_alineado));
            		}
            		else{
            			cv.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_plantilla_alineado));
            		}
            	}
            	else if(!"".equals(j.getPosSuplente())){
            		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	            		cv.setBackground(act.getResources().getDrawable(R.drawable.bck_plantilla_suplente));
	            	}
            		else{
            			cv.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_plantilla_suplente));
            		}
            	}
            	imgEquipo = (ImageView)cv.findViewById(R.id.plantilla_lista_item_imgEquipo);
            	// The team icon is set only when both the player and the team table exist;
            	// otherwise the image keeps what the layout defines.
            	if((j!=null)&&(equipos!=null)){
	            	equipos.GetIcon(imgEquipo, j.getIdEquipoOficial());
	            }
            	txtNombre = (TextView)cv.findViewById(R.id.plantilla_lista_item_txtNombre);
            	txtNombre.setText(j.getNombre());
	            imgEstado = (ImageView)cv.findViewById(R.id.plantilla_lista_item_imgEstado);
	            // The status picks a drawable by name, so status 1 looks up jugador_estado_1.
	            imgEstado.setImageResource(cv.getResources().getIdentifier("jugador_estado_" + j.getEstado(), "drawable", cv.getContext().getPackageName()));
	            txtValorMercado=(TextView)cv.findViewById(R.id.plantilla_lista_item_txtValorMercado);
	            txtValorMercado.setText(j.getValorMercadoFmt());
	            txtValorCompra=(TextView)cv.findViewById(R.id.plantilla_lista_item_txtValorCompra);
	            txtValorCompra.setText("("+j.getValorCompraFmt()+")");
	            txtPtosUlt=(TextView)cv.findViewById(R.id.plantilla_lista_item_txtPtosUlt);
	            // A non-empty last-round score gets a separator, so 12 and a total of 80 read side
	            // by side as "12 / " and "80"; an empty score leaves only the total.
	            String tmp=j.getPtosUltimaJornada();
	            if(!"".equals(tmp)){
	            	tmp+=" / ";
	            }
	            txtPtosUlt.setText(tmp);
	            txtPtosTot=(TextView)cv.findViewById(R.id.plantilla_lista_item_txtPtosTot);
	            txtPtosTot.setText(j.getPtosActuales());

	            // The row is tagged with its player, so code holding the view can get the MJugador
	            // back.
	            cv.setTag(j);
                break;
            case TYPE_SEPARATOR:
            	// Header rows are inflated with no parent, so the layout parameters of the header
            	// layout's root are not applied.
            	cv = ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plantilla_lista_header, null);
                TextView txtHeader=(TextView)cv.findViewById(R.id.plantilla_lista_item_txtHeader);
                txtHeader.setText(lista.get(pos).getNombre());
                break;
        }
        return cv;
	}
}
