/*
 * Shows a list of MNoticia posts, one row each with user name, date, subject and body.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradafen.apps.lib.MNoticia;

import java.util.ArrayList;

public class NoticiasAdapter extends BaseAdapter {
    private ArrayList<MNoticia> lista;
    private Activity act;

	/**
	 * Keeps the caller's list reference; NoticiasActivity builds a new adapter for each fetch
	 * instead of changing this list.
	 */
	public NoticiasAdapter(Activity act, ArrayList<MNoticia> lista) {
		this.act=act;
		this.lista=lista;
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

	@Override
	public View getView(int pos, View cv, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view cv is ignored, so no row
		// carries state over from an earlier item.
		LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.noticias_item, parent, false);
		
		TextView txtUsu=(TextView)rowView.findViewById(R.id.noticias_item_usuario);
		TextView txtFec=(TextView)rowView.findViewById(R.id.noticias_item_fechahora);
		TextView txtAsu=(TextView)rowView.findViewById(R.id.noticias_item_asunto);
		TextView txtCue=(TextView)rowView.findViewById(R.id.noticias_item_cuerpo);
		
		// Appending "" turns each value into text, so a null value shows as the word null.
		txtUsu.setText(lista.get(pos).getNombreUsuario()+"");
		txtFec.setText(lista.get(pos).getFecha()+"");
		txtAsu.setText(lista.get(pos).getAsunto()+"");
		txtCue.setText(lista.get(pos).getMsg()+"");
		
		return rowView;
	}
}
