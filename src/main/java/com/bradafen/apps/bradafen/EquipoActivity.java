/*
 * Shows one user's fantasy squad, either now or for a past jornada. onCreate reads the intent
 * extras, fills the jornada and owner labels, then starts GetEquipoAsync with an MUser built from
 * those extras. The task reads the activity fields jornada, entrenador_disp, sesion and
 * pd_loading. It shows a spinner, fetches the squad through WSBradafen, and on the UI thread
 * either fills equipo_lis or shows an alert. Which of the two happens depends on whether
 * doInBackground left error empty.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.MUser;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;

import java.util.HashMap;
import java.util.Map;

/**
 * Mostrar el equipo de un usuario
 * 
 */
public class EquipoActivity extends Activity 
{

	private String LOG_TAG = "NTLGA - Equipo";
	
	/**
	 * Intent extra keys callers must use; KEY_ENTRENADOR_DISP is read with getBoolean, so an
	 * absent extra means false.
	 */
	public static final String KEY_JORNADA = "jornada";
	public static final String KEY_MU_IU = "mu_iu";
	public static final String KEY_MU_NOMBRE = "mu_nombre";
	public static final String KEY_MU_NOMBRE_EQUIPO = "mu_nombre_equipo";
	public static final String KEY_ENTRENADOR_DISP = "entrenador_disp";
	
	// Jornada del equipo, o vacío si es el equipo actual
	private String jornada; 
	
	// Datos del usuario del equipo
	private String mu_iu;
	private String mu_nombre;
	private String mu_nombre_equipo;
	
	// Indica si se muestra la ficha del entrenador disponible o no
	private boolean entrenador_disp;
	
	// Progress bar de carga
	private ProgressDialog pd_loading;
	
	private EquipoActivity act;
	
	private NetLog log; 
	private Sesion sesion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if ( log == null ) { log = new NetLog(this); }
        
    	sesion = new Sesion(this);
    	act = this;
    	
        setContentView(R.layout.equipo);
        
        // Intent con: {jornada, usuario_iu, usuario_nombre, usuario_nombre_equipo, entrenador_disp}
	    Bundle b = getIntent().getExtras();
	    
	    TextView txt_jornada = (TextView)findViewById(R.id.equipo_jornada);
	    // A null jornada becomes "" and leaves the label untouched; "" or "0" shows the
	    // current-team text; any other value, e.g. "12", is formatted into clasif_jornada.
	    jornada = b.getString(KEY_JORNADA);
	    if ( jornada == null ) { jornada = ""; }
	    else if ( "".equals(jornada) || "0".equals(jornada) ) {
	    	txt_jornada.setText(getString(R.string.equipo_equipo_actual));
	    } else {
	    	txt_jornada.setText(getString(R.string.clasif_jornada, jornada));
	    }
	    
	    mu_iu = b.getString(KEY_MU_IU);
	    if ( mu_iu == null ) { mu_iu = ""; }
	    
	    TextView txt_propietario = (TextView)findViewById(R.id.equipo_propietario);
	    // Builds "Equipo (Nombre)"; with no team name the label is " (Nombre)", with no user name
	    // it is just the team name.
	    String txtprop = "";
	    mu_nombre_equipo = b.getString(KEY_MU_NOMBRE_EQUIPO);
	    if ( mu_nombre_equipo == null ) { mu_nombre_equipo = ""; }
	    else { txtprop = mu_nombre_equipo; }
	    
	    mu_nombre = b.getString(KEY_MU_NOMBRE);
	    if ( mu_nombre == null ) { mu_nombre = ""; }
	    else { txtprop = txtprop + " (" + mu_nombre + ")"; }
	    txt_propietario.setText(txtprop);
	    
	    entrenador_disp = b.getBoolean(KEY_ENTRENADOR_DISP);
	    
	    // Carga la plantilla del usuario
	    log.d(LOG_TAG, "EquipoActivity onCreate. Recibido iu:" + mu_iu + ",mu_nombre:" + mu_nombre + ",mu_nombre_equipo:" + mu_nombre_equipo + ", jornada:" + jornada + ", entrenador_disp:" + (entrenador_disp ? "si" : "no") );
	    // Only the user id and the two names are filled, since the task reads only getIdUsuario
	    // and getNombreEquipo.
	    MUser mu = new MUser("", mu_iu, "", mu_nombre, mu_nombre_equipo, false);
	    new GetEquipoAsync().execute(mu);
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Loads another user's squad off the UI thread and fills equipo_lis. doInBackground always
	 * returns a map and never null; on an error the alert is shown instead of the list.
	 */
	private class GetEquipoAsync extends AsyncTask<MUser, Void, HashMap<String, MJugador>>
	{
		private static final String apartado = "GetEquipo";
		/**
		 * Empty means success; "90" marks a failed fetch and "95" a missing argument, but
		 * onPostExecute only checks for empty.
		 */
		String error = "";
		String error_desc = "";
		
		// Usuario del equipo
		MUser mu;
		
		@Override
		protected void onPreExecute() 
		{
	        log.v(LOG_TAG, apartado + " onPreExecute starts");
			// Stored in the activity field so onPostExecute can dismiss it.
			pd_loading = ProgressDialog.show(act, getText(R.string.tos_title), getText(R.string.tos_get_plantilla) );
			pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_loading.show();
	        log.v(LOG_TAG, apartado + " onPreExecute ends");
		}

		@Override
		protected HashMap<String, MJugador> doInBackground(MUser... args) 
		{
	        log.v(LOG_TAG, apartado + " doInBackground starts");
	        HashMap<String, MJugador> plantilla = new HashMap<String, MJugador>();
	        try 
	        {
	        	if ( args != null && args[0] != null ) 
	        	{
	        		mu = args[0];
	        		WSBradafen ws = new WSBradafen(act);
	    			try 
	    			{
	    				// An empty jornada, including one that arrived as null, is sent as "0",
	    				// the same value a "0" extra sends.
	    				String jor = "0";
	    				if ( !"".equals(jornada) ) { jor = jornada; }
	    					
    					// The session values identify the viewer and league; mu's id selects whose
    					// squad is fetched.
    					plantilla = ws.GetPlantillaAjena(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(), mu.getIdUsuario(), jor );
	    			}  
	    			catch (Exception e) 
	    			{
	    				// plantilla stays the empty map, so the non-empty error is what sends
	    				// onPostExecute to the alert.
	    				error = "90";
	    				error_desc = "No se ha podido recuperar el equipo. " + e.getMessage();
	    			}
	        	}
	        	else {
	        		error = "95";
    				error_desc = "Falta argumento en la llamada a " + apartado + " o es incorrecto";
	        	}
	        } 
	        catch (Exception e) {
				error = "90";
				error_desc = "No se ha podido recuperar el equipo. " + e.getMessage();
			} 
	        log.v(LOG_TAG, apartado + " doInBackground ends");
			return plantilla;
		}

		@Override
		protected void onPostExecute(HashMap<String, MJugador> plantilla) 
		{
			log.v(LOG_TAG, apartado + " onPostExecute starts");
					
			try 
			{
				// A failed dismiss is only logged, so the list is still built.
				pd_loading.dismiss();
			} 
			catch (Exception e) 
			{
				log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage() );
			}
					
			String eq = "";
			
			try 
			{
				// Read before the success check so the alert can name the team on failure too.
				if ( mu != null ) { eq = mu.getNombreEquipo(); }
				
				if ( plantilla != null && "".equals(error) ) 
				{
					ListView lis = (ListView)findViewById(R.id.equipo_lis);
			        
					// Passing jornada lets the adapter show current points for "" or "0" and
					// last-jornada points otherwise.
					EquipoAdapter eq_adapter = new EquipoAdapter(sesion.getJuego(), jornada );
					
					// Para iterar sobre todas las posiciones de jugador, de menor a mayor (portero a entrenador), sin tener en cuenta el juego
			        int hasta = MJugador.POSICION_DELANTERO;
			        // The coach block is added only when entrenador_disp is true; otherwise the
			        // loop stops at forwards.
			        if ( entrenador_disp ) { hasta = MJugador.POSICION_ENTRENADOR; }
			        
			        // Every position gets a separator from posiciones_plural[p], even one with no
			        // players, and each pass scans the whole map.
			        for ( int p = MJugador.POSICION_PORTERO; p <= hasta; p++ ) 
			        {
						// Añade el separador
				        eq_adapter.addSeparatorItem( new MJugador("", getResources().getStringArray(R.array.posiciones_plural)[p], "", "", "", "", "", "", "", "", "", "") );
						// Añade todos los jugadores de la posición actual
				        for (Map.Entry<String,MJugador> entry : plantilla.entrySet())
			        	{
			        		MJugador j = entry.getValue();
			        		// Positions are compared as decimal strings, e.g. p = 2 matches "2"; a
			        		// player whose position lies outside the loop's range is never listed.
			        		if ( ("" + p).equals( j.getPosicion() ) ) {
			        			eq_adapter.addItem(j);
			        		}
			        	}
			        }
					lis.setAdapter(eq_adapter);
				}
				else {
					// Reached when the map is null or any error code was set.
					new NetAlert(act, "", getString(R.string.equipo_e0,eq) ).show();
				}
			} 
			catch (Exception e) 
			{
				log.e(LOG_TAG, apartado + " onPostExecute ERROR. " + e.getMessage() );
				// Any exception while building the list ends in the same alert as a failed fetch.
				new NetAlert(act, "", getString(R.string.equipo_e0,eq) ).show();
			}
			log.v(LOG_TAG, apartado + " onPostExecute ends");
		}
	}
}
