/*
 * Renders a list of Jornada objects, putting each one's jornada text into sel_jornada_item.
 * Recycled rows keep a JornadaViewHolder in their tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.bradafen.apps.bradafen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradafen.apps.lib.Jornada;

import java.util.List;

/**
 * Adapter con los datos de las jornadas
 */
public class JornadaAdapter extends ArrayAdapter<Jornada> 
{
	private Context context;
	private List<Jornada> jornadas;

	public JornadaAdapter(Context context, int textViewResourceId, List<Jornada> jornadas) 
	{
		super(context, textViewResourceId, jornadas);
		this.context = context;
		this.jornadas = jornadas;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) 
	{
		JornadaViewHolder viewHolder = null;
		// A null v means a fresh row; otherwise the tag set here earlier holds the TextView.
		if (v == null) 
		{
			v = ( (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ) 
					.inflate( R.layout.sel_jornada_item, parent, false );
			viewHolder = new JornadaViewHolder();

			viewHolder.txt_desc = (TextView) v.findViewById(R.id.jornada_desc);
			v.setTag(viewHolder);
		} 
		else {
			viewHolder = (JornadaViewHolder)v.getTag();
		}

		Jornada jornada = jornadas.get(position);

		// For a null entry the reused row keeps its previous text.
		if (jornada != null) 
		{
			viewHolder.txt_desc.setText(jornada.jornada);
		}

		return v;
	}

	static class JornadaViewHolder 
	{
		TextView txt_desc;
	}

}
