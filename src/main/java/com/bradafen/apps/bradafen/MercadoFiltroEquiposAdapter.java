/*
 * Draws the team choices of a market filter spinner, using the same custom row for both the closed
 * spinner and its drop-down list. Each row shows the team id, an icon and the team name taken from
 * lista_equipos. getPosition finds a team's index by its id so that a caller can preselect it.
 */
package com.bradafen.apps.bradafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradafen.apps.lib.EquipoOficial;
import com.bradafen.apps.lib.EquiposOficiales;
import com.bradafen.apps.lib.NetLog;

import java.util.ArrayList;

public class MercadoFiltroEquiposAdapter extends ArrayAdapter<EquipoOficial>{
  private final String LOG_TAG = "NTLGA - MercadoFiltroEquiposAdapter";
  private Context context;
  
  private EquiposOficiales equipos;
  private ArrayList<EquipoOficial> lista_equipos;
  
  private String juego;
  
  private NetLog log;
  
  public MercadoFiltroEquiposAdapter(Context context, int resource,
          int textViewResourceId, EquiposOficiales equipos, ArrayList<EquipoOficial> lista_equipos, String juego) {
      super(context, resource, textViewResourceId, lista_equipos);

      // log is always null here, so each adapter creates its own NetLog.
      if(log == null){log = new NetLog(context);}

      this.context = context;
      this.equipos = equipos;
      this.lista_equipos = lista_equipos;
      this.juego = juego;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getCustomView(position, convertView, parent);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getCustomView(position, convertView, parent);
  }

  public View getCustomView(int position, View convertView, ViewGroup parent) {
	// A new row is inflated on every call and convertView is ignored. If anything fails, the error
	// is logged and the method returns whatever row was made, or null if inflation itself failed.
	View row = null;
	try{  
	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	    row = inflater.inflate(R.layout.mercado_dialog_filtro_equipos_spinner, parent, false);
	    
	    TextView tv = (TextView) row.findViewById(R.id.mercado_filtro_equipos_spinner_id);
	    tv.setText(""+lista_equipos.get(position).id_eq);
	    
	    ImageView ic_eq = (ImageView)row.findViewById(R.id.mercado_filtro_equipos_spinner_img);
	    // imagen del equipo oficial (la primera posicion usa la chapa generica)
		if (position > 0){
			equipos.GetIcon(ic_eq, ""+lista_equipos.get(position).id_eq);
		} else {
			ic_eq.setImageResource(row.getResources().getIdentifier("plantilla_chapa_circulo01", "drawable", row.getContext().getPackageName()));
		}
	    
	    tv = (TextView) row.findViewById(R.id.mercado_filtro_equipos_spinner_txt);
	    tv.setText(lista_equipos.get(position).nombre);
	} catch(Exception e){
		log.e(LOG_TAG, "ERROR en MercadoFiltroEquiposAdapter.getCustomView. position:"+position+"; equipos.get(pos):"+String.valueOf(lista_equipos.get(position))+"; error:"+e.getMessage());
	}
    
    return row;
  }
  
  /**
   * Overloads ArrayAdapter.getPosition with a lookup by id rather than by item. It compares the
   * given id with each entry's id_eq as text and returns the first matching index, or -1 when
   * nothing matches or the list is empty. For example, with ids 0, 3, 7 a search for "7" returns
   * 2.
   */
  public int getPosition(String id_eq){
	  int res = -1;
      for (int i = 0; i < lista_equipos.size(); i++) {
          String tmp = ""+lista_equipos.get(i).id_eq;
          log.d(LOG_TAG, "id_eq:"+id_eq+"; item.id_eq:"+lista_equipos.get(i).id_eq+"; eq?"+(id_eq.equals(tmp)?"true":"false"));
          if (id_eq.equals(tmp)) {
              res = i;
              break;
          }
      }
	  
	  return res;
  }
}
