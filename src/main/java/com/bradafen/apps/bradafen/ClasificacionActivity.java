/*
 * Shows the standings of the session's current league for one jornada, with a clickable label to
 * switch jornada and a list whose rows open a team's details. Actualizar overrides a base-class
 * hook and is also called by the jornada picker. It starts GetClasificacionAsync, which refreshes
 * the jornadas map from WSBradafen, adds the totals entry with id 0, falls back to that entry if
 * the chosen jornada no longer exists, and fetches the matching standings. onPostExecute then
 * binds the standings through ClasificacionAdapter. The task, the picker and the row click handler
 * share the jornadas map and the current jornada.
 */
package com.bradafen.apps.bradafen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.Jornada;
import com.bradafen.apps.lib.MChkVs;
import com.bradafen.apps.lib.MPuntuacion;
import com.bradafen.apps.lib.MUser;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ClasificacionActivity extends BradafenActivity {
	
	// ----------------------------------------------------------
	//	CONSTANTES
	// ----------------------------------------------------------	
	
	/** Tag en el log para esta página */
	public String LOG_TAG = "NTLGA - ClasificacionActivity";
	
	// ----------------------------------------------------------
	//	VARIABLES
	// ----------------------------------------------------------	
	
	/** Jornadas */
	private HashMap<String, Jornada> jornadas;
	/** Jornada actual */
	private Jornada jornada;
	/** Etiqueta con la jornada */
	private TextView lbl_jornada;
	
	/** ListView con la clasificación */
	private ListView lisClasificacion;
	private ClasificacionAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (this.log == null) this.log = new NetLog(this);
		
		// Assigned, like log, before super.onCreate is called, so both are set by the time the
		// base onCreate runs.
		seccion = "Clasificacion";
		
		log.d(LOG_TAG, "onCreate starts");		
		super.onCreate(savedInstanceState);
		
		// Inflated without a parent, then added to the base class's contenido container by the
		// addView call below.
		View child = getLayoutInflater().inflate(R.layout.clasificacion, null);		
		
		// Obtenemos la referencia a la ListView
		lisClasificacion = (ListView)child.findViewById(R.id.clasif_lis);
		
		// Etiqueta de jornada
		lbl_jornada = (TextView)child.findViewById(R.id.clasif_jornada_lbl);
		lbl_jornada.setOnClickListener(new JornadaOnClickListener());		
		
		// Jornada por defecto
		jornada = JornadaPuntosTotales();
		// Keys are the jornada id as a string, so the totals jornada sits under "0". The map holds
		// only this entry until the first fetch replaces it.
		jornadas = new HashMap<String, Jornada>();
		jornadas.put(""+jornada.id_jornada, jornada);
		
		
		contenido.addView( child );
		
		Spinner spn_liga = (Spinner) findViewById(R.id.spn_liga);
		spn_liga.setOnItemSelectedListener( new OnItemLigaSel() );
		
		// Recuperar las ligas
		GetLigas();
		
		log.d(LOG_TAG, "onCreate ends");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);

	}
 
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	// ----------------------------------------------------------
	//	PROCEDIMIENTOS
	// ----------------------------------------------------------
	
	@Override
	protected void Actualizar() {
		log.d(LOG_TAG, "Actualizar starts");
		
		// Nothing is fetched while the session's cpu value is the empty string.
		if (!"".equals(sesion.getCpu())) {
			// Tournament leagues show a message instead of standings. Other leagues fetch only
			// when an id is set; an id that is not among the leagues is no tournament.
			if ( ligas.GetLigas().get (sesion.getIdLiga() ) != null && ligas.GetLigas().get (sesion.getIdLiga() ).isTorneo() )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.mensaje_desarrollo)
				        .setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }
				        });
				builder.show();	
			} else if ((sesion.getIdLiga() != null) && (sesion.getIdLiga().length() > 0))
				new GetClasificacionAsync(this).execute();
		}
		
		log.d(LOG_TAG, "Actualizar ends");
	}
	
	/** Crea la jornada de puntos totales */
	private Jornada JornadaPuntosTotales() {
		// Id 0 is the totals jornada. The fetch falls back to it, and the row click handler treats
		// id 0 specially for general-system leagues.
		return new Jornada(0, getString(R.string.clasif_jornada_total), "", true, true, "");
	}
	
	// ----------------------------------------------------------
	//	CLASES
	// ----------------------------------------------------------
	
	private class GetClasificacionAsync extends AsyncTask<Void, Void, ArrayList<MPuntuacion>> {
		private static final String apartado = "GetClasificacion";
				
		ClasificacionActivity act;
		
		public GetClasificacionAsync(ClasificacionActivity act) {
			this.act = act;
		}
		
		@Override
	    protected void onPreExecute() {
			log.d(LOG_TAG, apartado + " onPreExecute starts");
			// Mostrar cartel indicando cargando la página
	        pd_loading = ProgressDialog.show(act,
	                act.getText(R.string.tos_title),
	                act.getText(R.string.tos_get_clasificacion) );
	        pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pd_loading.setCancelable(false);
	        pd_loading.show();
	        
	        log.d(LOG_TAG, apartado + " onPreExecute ends");
	    }
	        
		@Override
	    protected ArrayList<MPuntuacion> doInBackground (Void... args) {
			log.d(LOG_TAG, apartado + " doInBackground starts");
			
			ArrayList<MPuntuacion> clasificacion = new ArrayList<MPuntuacion>();
			
			// The outer try only catches what the inner blocks let through, such as a failure
			// while building WSBradafen. In that case clasificacion stays the empty list, so the
			// screen shows an empty table rather than the connection toast.
			try {
				
				WSBradafen ws = new WSBradafen(act);
				
				try {
					// Comprobar si existe el módulo y recibimos las últimas novedades
					String modulo = "clasificacion";
					
					// The module check result is only logged; a failure here is caught and does
					// not stop the standings fetch.
					MChkVs check_module = ws.CheckModule(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), "es", modulo);
					log.d(LOG_TAG, "check_module: " + check_module);
				}
				catch (Exception e) {
					log.e(LOG_TAG, "Error en check_module. " + e.getMessage());
				}
					
				// Obtener jornadas calculadas
				try {
					// Replaces the whole map with the league's jornadas. If this call throws, the
					// previous map is kept and clasificacion becomes null.
					jornadas = ws.GetJornadas(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga());
						
					// Añadir jornada de puntos totales
					Jornada j0 = JornadaPuntosTotales();
					jornadas.put(""+j0.id_jornada, j0);
						
					// Comprobamos si existe en un hashmap por el id_jornada
					Jornada jor = jornadas.get(""+jornada.id_jornada);
					// Example: jornada 5 was chosen in one league, then the fetch returns jornadas
					// 1 to 3 for another league. Key "5" is missing, so the request falls back to
					// the totals jornada, id 0.
					if (jor == null) {
						jornada = j0;						
					}
					
					// The jornada id is sent as a string, for example "0" for totals.
					clasificacion = ws.GetClasificacion(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(), "" + jornada.id_jornada);
				}
				catch (Exception e) {
					// On any failure clasificacion is null, so the screen shows the connection toast.
					clasificacion = null;
					log.e(LOG_TAG, "No se ha podido recuperar clasificacion. " +e.getMessage());
				}
																
			}
			catch (Exception e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
			}
			
			log.d(LOG_TAG, apartado + " doInBackground ends");
			
			return clasificacion;
	                
	    }
		
		@Override
	    protected void onPostExecute(ArrayList<MPuntuacion> clasificacion) {
			log.d(LOG_TAG, apartado + " onPostExecute starts");
			
	        // Quitar cartel de cargando
	        try {	        	
	        	// The dismissal is guarded so a failure here cannot stop the results from being
	        	// shown.
	        	pd_loading.dismiss();
	        	
			} catch (Exception e) {
				log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage());
			}
	        
			// Comprobar si ha habido error
			if (clasificacion == null) {
				// Mostrar Toast con error de conexion
				Toast.makeText(act, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
				
			}
			else {
				// Cargar la clasificacion
				try {					
					// Shows the jornada chosen in doInBackground, which may be the totals fallback
					// rather than the one the user picked.
					lbl_jornada.setText(""+jornada.jornada);
					
					// The session's iu lets the adapter highlight the current user's row.
					adapter=new ClasificacionAdapter(ClasificacionActivity.this, clasificacion, sesion.getIu());
					
					lisClasificacion.setAdapter(adapter);
					lisClasificacion.setOnItemClickListener( new EquipoOnItemClickListener() );
				}
				catch (Exception e) {
					log.e(LOG_TAG, apartado + " onPostExecute ERROR. " + e.getMessage());
				}
			}
			
			log.d(LOG_TAG, apartado + " onPostExecute ends");
	    }
	        
	    
	}
	
	// ----------------------------------------------------------
	//	LISTENERS
	// ----------------------------------------------------------
	
	private class EquipoOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			
			// For a general-system league, the totals jornada (id 0) shows a notice instead of
			// opening a team; any other jornada opens EquipoActivity.
			if (ligas.GetLigas().get(sesion.getIdLiga() ).EsSistemaGeneral() && jornada.id_jornada ==0) {
				new NetAlert(view.getContext(), 0, R.string.equipo_eqactual_sistgral).show();
			}
			else {
				// The tag is the MUser that ClasificacionAdapter.getView stored on the row.
				MUser mu = (MUser)view.getTag();
				
				Intent i = new Intent(context, EquipoActivity.class);					
				// EquipoActivity receives the current jornada id as a string, so totals arrive as
				// "0".
				i.putExtra(EquipoActivity.KEY_JORNADA, ""+jornada.id_jornada);
				i.putExtra(EquipoActivity.KEY_MU_IU, mu.getIdUsuario());
				i.putExtra(EquipoActivity.KEY_MU_NOMBRE, mu.getNombre());
				i.putExtra(EquipoActivity.KEY_MU_NOMBRE_EQUIPO, mu.getNombreEquipo());
				i.putExtra(EquipoActivity.KEY_ENTRENADOR_DISP, ligas.GetLigas().get(sesion.getIdLiga() ).EntrenadorDisponible());				
		        startActivity(i);				
			}
		}
		
	}
	
	// Para ver las jornadas
	private class JornadaOnClickListener implements View.OnClickListener {
		
		private AlertDialog.Builder b;
		/**
		 * Kept as a field so the list click handler, created before d exists, can dismiss the
		 * dialog. d is assigned before show, so it is set by the time any row can be tapped.
		 */
		private AlertDialog d;
		
		@Override
		public void onClick(View v) {
			Context context =  v.getContext();
			b = new AlertDialog.Builder(context);
			
			View vn = getLayoutInflater().inflate(R.layout.sel_jornada, null);
			final ListView lis_jornadas = (ListView)vn.findViewById(R.id.sel_jornada_lis);
			
			// Cargar las jornadas en un list de jornadas
			List<Jornada> jors = new ArrayList<Jornada>();
			
			// Only jornadas flagged calculada are offered. The map values come unordered, so
			// Collections.sort puts them in Jornada's natural order.
			for(Jornada j : jornadas.values()) {
				if (j.calculada) jors.add(j);
			}
			
			Collections.sort(jors);
			lis_jornadas.setAdapter( new JornadaAdapter(context, android.R.layout.simple_list_item_1, jors) );
					
			lis_jornadas.setOnItemClickListener (new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {	
					// Obtener la jornada elegida
					jornada = (Jornada)lis_jornadas.getItemAtPosition(pos);
					
					// Fetches the standings again for the chosen jornada in the current league.
					Actualizar();
					
					d.dismiss();				
							
				}
			});	
				
			b.setView(vn);
			d = b.create();			
			d.show();
			
		}
	}


	
}
