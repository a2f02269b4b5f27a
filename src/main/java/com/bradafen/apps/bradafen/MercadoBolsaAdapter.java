/*
 * Feeds a list view with market entries, one row per MJmercado, and keeps a view holder in each
 * row's tag so recycled rows skip the view lookups. Each row shows player data, owner, timing,
 * starting price and current offer. Its background is chosen by a chain of checks in which later
 * matches override earlier ones. The adapter reads equipos, sesion, log and LOG_TAG from the
 * hosting MercadoActivity, so it only works inside that activity.
 */
package com.bradafen.apps.bradafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradafen.apps.lib.MJmercado;
import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.MUser;

import java.util.ArrayList;

public class MercadoBolsaAdapter extends BaseAdapter{
	private final static String apartado = "NTLGA - MercadoBolsaAdapter";
	
    private MercadoActivity act;
    private String juego;
    /**
     * Row data. The three-argument constructor keeps the caller's list rather than a copy made
     * here, so changes made through that list show after notifyDataSetChanged.
     */
    private ArrayList<MJmercado> mercado;
    
    static class ItemViewHolder{
    	ImageView imgEquipo;
    	ImageView imgEstado;
    	TextView txtNombre;
    	TextView txtPos;
    	TextView txtPtosTot;
    	TextView txtValor;
    	TextView txtPropietario;
    	TextView txtDesde;
    	TextView txtPrecioInicial;
    	TextView txtOferta;
    }
    
    /* constructor mercados */
    public MercadoBolsaAdapter(MercadoActivity act, String juego){
    	this.act = act;
        this.juego = juego;
		mercado = new ArrayList<MJmercado>();
    }
    public MercadoBolsaAdapter(MercadoActivity act, String juego, ArrayList<MJmercado> mercado){
    	this.act = act;
        this.juego = juego;
		this.mercado = mercado;
    }
	
    /**
     * Appends and refreshes at once, so adding many items triggers one refresh per item.
     */
    public void addItem(MJmercado item){
		mercado.add(item);
        this.notifyDataSetChanged(); 
	}
	
    public int getCount(){
        return mercado.size();
    }
	/* Get the data item associated with the specified position
     * in the data set*/
    public Object getItem(int position){
        return mercado.get(position);
    }
	/* Get the row id associated with the specified position in the list. */
    public long getItemId(int position){
        // The position doubles as the row id, so an id follows the slot rather than the item when
        // the list changes.
        return position;
    }

	/* Get a View that displays the data at the specified position in the data set. */
    @SuppressLint("NewApi")
	public View getView(int posicion, View convertView, ViewGroup parent){
		View v = convertView;
		try{
			ItemViewHolder holder;
			
			// A null convertView means there is no row to recycle. A new row is inflated, and its
			// child views are looked up once and stored in the tag.
			if (v == null){
				LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.mercado_bolsa_item, parent, false);
				holder = new ItemViewHolder();
				holder.imgEquipo = (ImageView)v.findViewById(R.id.mercado_item_imgEquipo);
				holder.imgEstado = (ImageView)v.findViewById(R.id.mercado_item_imgEstado); 
				holder.txtNombre = (TextView)v.findViewById(R.id.mercado_item_txtNombre); 
				holder.txtPos = (TextView)v.findViewById(R.id.mercado_item_txtPos);
				holder.txtPtosTot = (TextView)v.findViewById(R.id.mercado_item_txtPtosTot);
				holder.txtValor = (TextView)v.findViewById(R.id.mercado_item_txtValor);
				holder.txtPropietario = (TextView)v.findViewById(R.id.mercado_item_txtPropietario);
				holder.txtDesde = (TextView)v.findViewById(R.id.mercado_item_txtDesde);
				holder.txtPrecioInicial = (TextView)v.findViewById(R.id.mercado_item_txtPrecioInicial);
				holder.txtOferta = (TextView)v.findViewById(R.id.mercado_item_txtOferta);
			
				v.setTag(holder);
			} else {
				holder = (ItemViewHolder)v.getTag();
			}

			// A recycled row with no holder is returned without being filled.
			if(holder != null){
				MJmercado item = mercado.get(posicion);
				MJugador jug = item.getJug();
				
				// The default background is set first on every call, because recycled rows keep
				// whatever background a previous item gave them. The owner, scout and offer checks
				// below may then replace it, and the last match wins. For example, a row owned by
				// the user that also has an offer ends with the offered background.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				   v.setBackground(act.getResources().getDrawable(R.drawable.bck_bradafen_item));
				else
				   v.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_bradafen_item));
				
				//foto equipo
				act.equipos.GetIcon(holder.imgEquipo, jug.getIdEquipoOficial());
				
				//estado y lesion
				holder.imgEstado.setImageResource(v.getResources().getIdentifier("jugador_estado_"+jug.getEstado(), "drawable", v.getContext().getPackageName()));
				
				//nombre
				holder.txtNombre.setText(jug.getNombreAbbr());
				
				//posicion (abreviatura)
				holder.txtPos.setText(v.getResources().getStringArray(R.array.posiciones_abbr)[Integer.parseInt(jug.getPosicion())]);
				
				//ptos totales y valor
				holder.txtPtosTot.setText(jug.getPtosActuales());
				holder.txtValor.setText(jug.getValorMercadoFmt());
				
				//propietario: oficial o usuario (equipo)
				MUser mu = item.getPropietario();
				// Entries held by the fixed official owner name show the official-owner string and
				// keep the default background.
				if("Net-Liga".equals(mu.getNombre())){
					holder.txtPropietario.setText(R.string.mercado_bolsa_propietario_bradafen);
				} else {
					// si es del propio usuario ponemos su background, si no el de jugador fuera de bolsa
					if(act.sesion.getIu().equals(""+mu.getIdUsuario())){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						   v.setBackground(act.getResources().getDrawable(R.drawable.bck_mercado_jug_propio));
						else
						   v.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_mercado_jug_propio));
					} else {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						   v.setBackground(act.getResources().getDrawable(R.drawable.bck_mercado_jug_nobolsa));
						else
						   v.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_mercado_jug_nobolsa));
					}
					holder.txtPropietario.setText(mu.getNombreEquipo()+"\n("+mu.getNombre()+")");
				}
				
				//cuando
				String tmp = item.getDesde();
				// A scouted entry gets an extra line under the listing time and the scout
				// background, which overrides the owner background.
				if(item.isOjeador()){
					tmp += "\nOjeador!";
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					   v.setBackground(act.getResources().getDrawable(R.drawable.bck_mercado_jug_ojeador));
					else
					   v.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_mercado_jug_ojeador));
				}
				holder.txtDesde.setText(tmp);

				//precio inicial
				holder.txtPrecioInicial.setText(MJugador.FmtMoneda(""+item.getCantidadInicial()));

				//oferta
				tmp = item.getOferta().getCantidadFmt();
				// The formatted offer "0" means no offer and is shown as empty text. Any other
				// value also switches the background to the offered one.
				if("0".equals(tmp)){ //si es 0 ponemos un texto vacio
					tmp = "";
				} else {	//si hay oferta ponemos el color de la oferta
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					   v.setBackground(act.getResources().getDrawable(R.drawable.bck_mercado_jug_ofertado));
					else
					   v.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bck_mercado_jug_ofertado));
				}
				holder.txtOferta.setText(tmp);
			}
		} catch (Exception e){
			// Any failure while filling is logged through the activity's log, and the row is still
			// returned, possibly half filled.
			act.log.e(act.LOG_TAG, apartado + " getView error. "+e.getMessage());
		}
        return v;
    }

}
