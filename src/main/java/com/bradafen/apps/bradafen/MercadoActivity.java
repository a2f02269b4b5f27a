/*
 * Shows the market screen for the league held in the session, in one of two modes chosen by the
 * league's isGeneral() flag. One mode is a filterable, sortable list of players to buy outright;
 * the other is a list of market entries on which the user places or withdraws offers. Actualizar
 * is the entry point: it redraws the filter summary, picks the mode and starts GetJugadoresAsync
 * or GetMercadoAsync. Those tasks call WSBradafen off the UI thread and bind a list adapter in
 * onPostExecute. The filter fields, orden, the loaded lists and the m and j selections are
 * activity fields shared by the tasks, click listeners and dialog callbacks, and successful offer,
 * cancel and purchase tasks call Actualizar again to reload the list.
 */
package com.bradafen.apps.bradafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.EquipoOficial;
import com.bradafen.apps.lib.MChkVs;
import com.bradafen.apps.lib.MJmercado;
import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Depends on members it does not declare, among them sesion, ligas, equipos, contenido, context,
 * log, pd_loading and dinero_disp, so it only works on top of the BradafenActivity set-up.
 */
public class MercadoActivity extends BradafenActivity {
	public String LOG_TAG = "NTLGA - MercadoActivity";

    /**
     * League whose filter values are current; Actualizar compares it with the session league and,
     * when they differ, clears every filter before reloading, so filters chosen in one league are
     * never sent for another.
     */
    private String id_liga_actual;

	private MercadoBolsaAdapter bolsa_adapter;
    private MercadoJugadoresAdapter jugs_adapter;
    private RelativeLayout mercado_todos_head_lay;
    private LinearLayout mercado_todos_opciones_lay;
    private RelativeLayout mercado_bolsa_head_lay;
	private RelativeLayout mercado_filtro_lay;
	private ImageView mercado_filtro_eq_img;
	private TextView mercado_filtro_pos_txt;
	private ImageView mercado_filtro_dinero_img;
	private TextView mercado_filtro_dinero_txt;

	/**
	 * Filter values are kept as the raw strings later sent to GetJugadoresLiga, and Actualizar
	 * treats both "" and "0" as no filter. filtro_eq holds a team id, filtro_pos a position index
	 * into the posiciones arrays, and the money pair holds the text typed in the filter dialog.
	 */
	private String filtro_eq = "";
	private String filtro_pos = "";
	private String filtro_dinero_desde = "";
	private String filtro_dinero_hasta = "";
	/**
	 * One-based sort index: OrdenOnItemSelectedListener stores spinner position + 1, so the
	 * default 1 matches the first entry of the order spinner.
	 */
	private int orden = 1;

	/**
	 * Market entry whose row was last tapped; the offer and cancel dialog callbacks read this
	 * field when their button is pressed, not when the dialog opens.
	 */
	private MJmercado m;
	/**
	 * Players shown in the general-league list; row positions in jugs_adapter index this list, so
	 * it is only replaced together with the adapter in GetJugadoresAsync.onPostExecute.
	 */
	private ArrayList<MJugador> jugs;
	/**
	 * Player last tapped in either list; set by both item-click listeners and read by the confirm
	 * callbacks that start the offer or the purchase.
	 */
	private MJugador j;
	/**
	 * Market entries for a non-general league, written by GetMercadoAsync in the background and
	 * bound to bolsa_adapter; OfertaOnItemClickListener looks entries up by the tapped row
	 * position.
	 */
	private ArrayList<MJmercado> mercado;
    /**
     * Loading dialog for the two list-loading tasks, kept as a field so onPostExecute can dismiss
     * the one onPreExecute opened.
     */
    private ProgressDialog pd_mercado;
    private ListView lisJugadores;
    /**
     * Map from player id to player, fetched alongside the player list and handed to
     * MercadoJugadoresAdapter; it keeps its previous value when that fetch fails.
     */
    private HashMap<String,MJugador> plantilla;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The first log call runs ahead of super.onCreate, so the logger must exist before it.
        if (log == null) { log=new NetLog(this); }

        log.d(LOG_TAG, "onCreate starts");
    	super.onCreate(savedInstanceState);
        // Inflated with no parent because it is attached to the inherited contenido container a
        // few lines below.
        View child = getLayoutInflater().inflate(R.layout.mercado, null);
    	lisJugadores = (ListView) findViewById(R.id.mercado_lisJugadores);
        contenido.addView(child);
        RestablecerFondo();
        
		// Listener para pulsacion de boton de liga
        Spinner spn_liga = (Spinner) findViewById(R.id.spn_liga);
        spn_liga.setOnItemSelectedListener(new OnItemLigaSel());
        // Seeding the current league here means the first Actualizar does not count as a league
        // change.
        id_liga_actual = sesion.getIdLiga();
        
        mercado_todos_head_lay = (RelativeLayout) findViewById(R.id.mercado_todos_head_lay);
        mercado_todos_opciones_lay = (LinearLayout) findViewById(R.id.mercado_todos_opciones_lay);
        mercado_bolsa_head_lay = (RelativeLayout) findViewById(R.id.mercado_bolsa_head_lay);
        
        mercado_filtro_lay = (RelativeLayout) findViewById(R.id.mercado_filtro_lay);
        // Tapping the filter summary opens the filter dialog; accepting it stores the values and
        // calls Actualizar.
        mercado_filtro_lay.setOnClickListener(new FiltroOnClickListener(this));
        ((TextView) findViewById(R.id.mercado_filtro_lbl)).setText(getString(R.string.mercado_filtro_lbl) + ":");
        ((TextView) findViewById(R.id.mercado_orden_lbl)).setText(getString(R.string.mercado_orden_lbl) + ":");

        mercado_filtro_eq_img = (ImageView) findViewById(R.id.mercado_filtro_eq);
	    mercado_filtro_pos_txt = (TextView) findViewById(R.id.mercado_filtro_pos_txt);
	    mercado_filtro_dinero_img = (ImageView) findViewById(R.id.mercado_filtro_dinero_img);
	    mercado_filtro_dinero_txt = (TextView) findViewById(R.id.mercado_filtro_dinero_txt);
        Spinner mercado_orden_spn = (Spinner) findViewById(R.id.mercado_orden_spn);
        ArrayAdapter<CharSequence> adapter_mercado_orden_spn = ArrayAdapter.createFromResource(this,
        		R.array.mercado_orden, R.layout.mercado_todos_opciones_orden_spinner);
        adapter_mercado_orden_spn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mercado_orden_spn.setAdapter(adapter_mercado_orden_spn);
        // The listener reloads only on user changes, not on the spinner's first automatic
        // selection.
        mercado_orden_spn.setOnItemSelectedListener(new OrdenOnItemSelectedListener());
        
    	GetLigas();
        log.d(LOG_TAG, "onCreate ends");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pone tracker de google analytics
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Quita tracker de google analytics
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void Actualizar() {
		 log.d(LOG_TAG, "Actualizar starts");
		 // Actualizar does nothing but log when sesion.getCpu() is empty or when no league id is
		 // set.
		 if (! "".equals(sesion.getCpu())) {
            try {
            	// Si tenemos liga ya seleccionada
            	if (sesion.getIdLiga() != null && sesion.getIdLiga().length() > 0) {
            		// Comprobamos si es cambio de liga, con lo cual reseteamos el filtro
            		if (!sesion.getIdLiga().equals(id_liga_actual)) {
            			// All four filters are cleared on a league switch; orden is not touched,
            			// so the chosen sort order carries over.
            			filtro_eq = "";
            			filtro_pos = "";
            			filtro_dinero_desde = "";
            			filtro_dinero_hasta = "";
            			id_liga_actual = sesion.getIdLiga();
            		}
            		// Grafica de filtro
        		    mercado_filtro_eq_img.setVisibility(View.VISIBLE);
        		    mercado_filtro_pos_txt.setVisibility(View.VISIBLE);
        		    // "" and "0" both mean all teams, "0" being the id of the placeholder first
        		    // entry in the filter dialog's team spinner. Any other id is drawn through
        		    // equipos.GetIcon, and a failure hides the icon instead of aborting the
        		    // refresh.
        		    if (("".equals(filtro_eq)) || ("0".equals(filtro_eq))) {
            			mercado_filtro_eq_img.setImageResource(
            					getResources().getIdentifier("plantilla_chapa_circulo01", "drawable", getPackageName()));
        		    } else {
        		    	try {
        		    		if (equipos != null) { 
	        		    		equipos.GetIcon(mercado_filtro_eq_img, filtro_eq); 
        		    		}
        		    	} catch (Exception e) {
        		            log.e(LOG_TAG, "Error al pintar filtro de equipo. " + e.getMessage());
		                    mercado_filtro_eq_img.setVisibility(View.INVISIBLE);
        		    	}
        		    }
        		    
        		    if (("".equals(filtro_pos)) || ("0".equals(filtro_pos))) {
            			// poner una "*"
        		    	mercado_filtro_pos_txt.setText("*");
        		    } else {
        		    	try {
	        		    	// filtro_pos is a spinner index, so "3" shows the fourth entry of
	        		    	// posiciones_abbr; a non-numeric value or an index past the array end
	        		    	// throws, is logged, and only hides the label.
	        		    	mercado_filtro_pos_txt.setText(getResources().getStringArray(R.array.posiciones_abbr)[Integer.parseInt(filtro_pos)]);
        		    	} catch (Exception e) {
        		            log.e(LOG_TAG, "Error al pintar posicion abbr en filtro. " + e.getMessage());
		                    mercado_filtro_pos_txt.setVisibility(View.INVISIBLE);
        		        }
        		    }
        		    
        		    // Hay que comprobar si hay un "hasta" si el "desde" no esta, y si tiene algun valor
        		    if ((( "".equals(filtro_dinero_desde)) || ("0".equals(filtro_dinero_desde))) &&
        		    		(( "".equals(filtro_dinero_hasta)) || ("0".equals(filtro_dinero_hasta)))) {
        		    	// poner icono no lleno
        		    	mercado_filtro_dinero_img.setImageResource(
            					getResources().getIdentifier("mercado_filtro_dinero", "drawable", getPackageName()));
        		    } else {
        		    	// poner icono lleno
        		    	mercado_filtro_dinero_img.setImageResource(
            					getResources().getIdentifier("mercado_filtro_dinero_high", "drawable", getPackageName()));
        		    }
        		    
	        		// If GetLigas() yields null for the session league, the call below throws and
	        		// the catch at the end of the method shows the no-connection toast.
	        		if (ligas.GetLigas().get(sesion.getIdLiga()).isGeneral()) {
	        			// Aparece la cabecera y las opciones de todos
	                    mercado_todos_head_lay.setVisibility(View.VISIBLE);
	                    mercado_todos_opciones_lay.setVisibility(View.VISIBLE);
	                    mercado_bolsa_head_lay.setVisibility(View.GONE);
	                    // Only when isCerrada() returns true is the content shown and the player
	                    // list loaded; otherwise the content is hidden and
	                    // msj_apartado_liga_cerrada is shown, with no request made.
	                    if (ligas.GetLigas().get(sesion.getIdLiga()).isCerrada()) {	                    	
	                    	contenido.setVisibility(View.VISIBLE);
	                        new GetJugadoresAsync(this).execute();
	                    } else {	                    	
	                    	contenido.setVisibility(View.INVISIBLE);
	                    	new NetAlert(context, 0, R.string.msj_apartado_liga_cerrada).show();
	                    }
	        		} else {
	        			// No aparece la cabecera ni las opciones de todos
	                    mercado_todos_head_lay.setVisibility(View.GONE);
	                    mercado_todos_opciones_lay.setVisibility(View.GONE);
	                    mercado_bolsa_head_lay.setVisibility(View.VISIBLE);
	                    if (ligas.GetLigas().get(sesion.getIdLiga()).isCerrada()) {
	                    	contenido.setVisibility(View.VISIBLE);
		        			// Entonces se trae las ofertas de mercado
		        			new GetMercadoAsync(this).execute();
	                    } else {
	                    	contenido.setVisibility(View.INVISIBLE);
	                    	new NetAlert(context, 0, R.string.msj_apartado_liga_cerrada).show();
	                    }
	        		}
            	}
            } catch (Exception e) {
            	// Any exception during the refresh is reported to the user as a connection
            	// problem.
            	Toast.makeText(this, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
            	log.e(LOG_TAG, "Actualizar " + e.getMessage());
            	e.printStackTrace();
            }
		 }
		 log.d(LOG_TAG, "Actualizar ends");
	}

	/**
	 * Loads the market entries for a non-general league: a module-version check, then
	 * GetMercadoLiga into the shared mercado field, then binding of MercadoBolsaAdapter. Failures
	 * travel from doInBackground to onPostExecute through error and error_desc.
	 */
	private class GetMercadoAsync extends AsyncTask<Void,Void,Void> {
        private static final String apartado = "GetMercado";
	    /**
	     * 0 means success; -89 marks a failed GetMercadoLiga call and -90 a failure outside it,
	     * such as creating WSBradafen. Each execution uses a new instance, so the values never
	     * carry over between loads.
	     */
	    private int error = 0;
	    private String error_desc = "";
	    private Context context;
	
	    public GetMercadoAsync(Context context) {
	        this.context = context;
	    }
	
	    protected void onPreExecute () {
	        log.d(LOG_TAG, "GetMercado onPreExecute starts");
	        // A loading dialog left over from an earlier load is closed before a new one replaces
	        // the field, so the old one is not left on screen with no reference to it.
	        if (pd_mercado != null) { pd_mercado.dismiss(); }
	        pd_mercado = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_get_mercado));
			pd_mercado.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user cannot use the list while mercado is being replaced.
			pd_mercado.setCancelable(false);
			pd_mercado.show();
	        log.d(LOG_TAG, "GetMercado onPreExecute ends");
	    }
	
	    protected Void doInBackground (Void... arg0) {
	        log.d(LOG_TAG, "GetMercado doInBackground starts");
	        try {
	        	WSBradafen ws = new WSBradafen(context);
	        	
	            try {
	            	// Comprobamos si hay actualizacion de modulos
	            	// modulo es el parametro del apartado mercado
			    	String modulo = "mercado";
			    	// The module check result is only logged; nothing below depends on it.
			    	MChkVs check_module = ws.CheckModule(
		        			sesion.getCpu(), sesion.getIu(), 
		        			sesion.getJuego(), "es",
		        			modulo);
	                log.d(LOG_TAG, "check_module: " + check_module);
	            } catch (Exception e) {
	                // As in GetJugadoresAsync, a failed module check is only logged. A failed
	                // GetMercadoLiga sets a non-zero error and onPostExecute skips the list.
	                log.e(LOG_TAG, "Error en check_module. " + e.getMessage());
	            }
	            try {
	                // Written on the background thread and read in onPostExecute, which runs after
	                // doInBackground returns, so the UI sees the finished list.
	                mercado = ws.GetMercadoLiga(sesion.getCpu(), sesion.getIu(),
	                        sesion.getJuego(), sesion.getIdLiga());
	            } catch (Exception e) {
	                error = -89;
	                error_desc = "Fallo en llamada ws de getmercadoliga de GetMercado. " + e.getMessage();
	            }
        	} catch (Exception e) {
        		error = -90;
                error_desc = "Fallo en llamada ws de GetMercado. " + e.getMessage();
        	}
	        log.d(LOG_TAG, "GetMercado doInBackground ends");
	        return null;
	    }
	    
	    protected void onPostExecute (Void arg) {
	        log.d(LOG_TAG, "GetMercado onPostExecute starts");
	        try { pd_mercado.dismiss(); } 
	        catch (Exception e) { log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage()); }
	        // On error the previous adapter and list stay in place; only the toast and the log
	        // report it.
	        if (error != 0) {
	            Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
	            log.e(LOG_TAG, "Error en GetMercado. error:" + error + ". error_desc:" + error_desc);
	        } else {
	            try {
	            	log.d(LOG_TAG,"GetMercado mercado cargado con " + mercado.size() + " jugadores");
	            	// Logs at most six entries: i runs 0 to 5, and the seventh iteration breaks
	            	// before logging. A null mercado throws at size() above and lands in the catch
	            	// below.
	            	int i=0;
	            	for (MJmercado m : mercado) {
	            		if (i>5) break;
	            		log.d(LOG_TAG, m.getJug().toString());
	            		i++;
	            	}
	            	
	                lisJugadores = (ListView) findViewById(R.id.mercado_lisJugadores);
	                // Rows of the adapter follow the order of mercado, which
	                // OfertaOnItemClickListener relies on when it maps a tapped position back to
	                // an entry.
	                bolsa_adapter = new MercadoBolsaAdapter(MercadoActivity.this, sesion.getJuego(), mercado);
	            	lisJugadores.setAdapter(bolsa_adapter);
	            	lisJugadores.setOnItemClickListener(new OfertaOnItemClickListener(MercadoActivity.this));
	            } catch (Exception e) {
	                log.e(LOG_TAG, "GetMercado onPostExecute ERROR. " + e.getMessage());
	            }
	        }
	        log.d(LOG_TAG, "GetMercado onPostExecute ends");
	    }	
	}

	/**
	 * Button handler in the filter dialog that puts the given maximum into the upper money box,
	 * replacing whatever was typed there.
	 */
	private class FiltroDineroHastaMaxOnClick implements View.OnClickListener {
		EditText edt_dinero_hasta;
		String max;

		public FiltroDineroHastaMaxOnClick(EditText edt_dinero_hasta, String max) {
			this.edt_dinero_hasta = edt_dinero_hasta;
			// The maximum is the string passed at construction, so it reflects dinero_disp at the
			// moment the dialog was built.
			this.max = max;
		}
		
		public void onClick(View v) {
			edt_dinero_hasta.setText(max);
		}
	}
	
	/**
	 * Builds and shows the filter dialog each time the filter summary is tapped, pre-filled from
	 * the current filter fields; only the accept button writes the fields back and reloads.
	 */
	private class FiltroOnClickListener implements View.OnClickListener {
		private MercadoActivity act;
		/**
		 * Team list behind the team spinner, rebuilt on every tap; the accept callback reads it by
		 * spinner position, so its order must match the adapter's.
		 */
		private ArrayList<EquipoOficial> lista_equipos;
		
		public FiltroOnClickListener(MercadoActivity act) {
			this.act = act;
		}
		public void onClick (View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			LayoutInflater inflater = act.getLayoutInflater();
			builder.setTitle(R.string.mercado_filtro_lbl);
			// Inflate el layout que vamos a mostrar.
	        // Poner null en el padre, ya que se trata de un dialog
			View dialog_view = inflater.inflate(R.layout.mercado_dialog_filtro, null);
			builder.setView(dialog_view);
			
			builder.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						Spinner spn_eq = (Spinner) ((AlertDialog) dialog).findViewById(R.id.mercado_filtro_eq_spn);
						Spinner spn_pos = (Spinner) ((AlertDialog) dialog).findViewById(R.id.mercado_filtro_pos_spn);
						EditText edt_dinero_desde = (EditText) ((AlertDialog) dialog).findViewById(R.id.mercado_filtro_dinero_desde_edt);
						EditText edt_dinero_hasta = (EditText) ((AlertDialog) dialog).findViewById(R.id.mercado_filtro_dinero_hasta_edt);
						// Guardamos lo metido por el usuario
						filtro_eq = "" + lista_equipos.get(spn_eq.getSelectedItemPosition()).id_eq;
						// filtro_eq takes the id at the spinner position in lista_equipos, whose
						// entry 0 is the id-0 placeholder, so choosing it stores "0", read as no
						// team filter. ArrayAdapter item ids equal positions, so filtro_pos stores
						// the index: "0" for the first entry (no position filter), "2" for the
						// third.
						filtro_pos = "" + spn_pos.getSelectedItemId();
						// Money bounds are stored as typed, without parsing; an empty box stays ""
						// and means no bound.
						filtro_dinero_desde = edt_dinero_desde.getText().toString();
						filtro_dinero_hasta = edt_dinero_hasta.getText().toString();
						
						log.d(LOG_TAG, "SetFiltro. eq:" + filtro_eq + " pos:" + filtro_pos + " din_desde:" + 
	        			filtro_dinero_desde + " din_hasta:" + filtro_dinero_hasta);
						// Reloads with the new filters. An exception while reading the dialog is
						// logged and skips the reload, leaving any fields already assigned
						// changed.
						Actualizar();
					} catch (Exception e) {
						log.e(LOG_TAG, "Filtro click aceptar. " + e.getMessage());
					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			});
			final Dialog dialog = builder.create();
	        Spinner spn_eqs = (Spinner) dialog_view.findViewById(R.id.mercado_filtro_eq_spn);
	        // Teams come in whatever order values() of the GetEquipos map yields. A placeholder
	        // with id 0, labelled with the first posiciones entry, is then inserted at position 0
	        // to stand for all teams.
	        lista_equipos = new ArrayList<EquipoOficial>(equipos.GetEquipos().values());
	        lista_equipos.add(0, new EquipoOficial(0, getResources().getStringArray(R.array.posiciones)[0], ""));
	        MercadoFiltroEquiposAdapter adapter_spn_eqs =
	        		new MercadoFiltroEquiposAdapter(act,
	        													R.layout.mercado_dialog_filtro_equipos_spinner,
	        													R.id.mercado_filtro_equipos_spinner_id,
	        													equipos, lista_equipos, sesion.getJuego());
	        adapter_spn_eqs.setDropDownViewResource(R.layout.mercado_dialog_filtro_equipos_spinner);
	        spn_eqs.setAdapter(adapter_spn_eqs);
	        // Seleccionamos el equipo en el spinner
	        try {
	        	log.d(LOG_TAG, "getpos:" + adapter_spn_eqs.getPosition(filtro_eq));
	        	// Tries to preselect the stored team; if the lookup throws, the spinner stays on
	        	// its first entry.
	        	spn_eqs.setSelection(adapter_spn_eqs.getPosition(filtro_eq));
	        } catch (Exception e) {
	        } // no hace nada
	        
	        Spinner spn_pos = (Spinner) dialog_view.findViewById(R.id.mercado_filtro_pos_spn);
	        String posiciones[] = new String[MJugador.POSICION_DELANTERO+1];
	        // Only the first POSICION_DELANTERO+1 position names are offered, so spinner indexes
	        // run from 0 to POSICION_DELANTERO; the copy throws if the resource array is shorter.
	        System.arraycopy(getResources().getStringArray(R.array.posiciones), 0, 
	        		posiciones, 0, MJugador.POSICION_DELANTERO+1);
	        ArrayAdapter<CharSequence> adapter_spn_pos =
	        		new ArrayAdapter<CharSequence>(act, 
	        				R.layout.mercado_dialog_filtro_posicion_spinner, posiciones);
	        adapter_spn_pos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spn_pos.setAdapter(adapter_spn_pos);
	        try { 
	        	// Si filtro_pos = "" se queda la primera opcion
	        	spn_pos.setSelection(Integer.parseInt(filtro_pos)); 
	        } catch (Exception e) {	} // no hace nada

	        EditText edt_dinero_desde = (EditText) dialog_view.findViewById(R.id.mercado_filtro_dinero_desde_edt);
	        // Boxes are pre-filled only for a non-empty stored value, keeping the layout's default
	        // text otherwise.
	        if (!"".equals(filtro_dinero_desde)) {
		        edt_dinero_desde.setText(filtro_dinero_desde);
	        }

			EditText edt_dinero_hasta = (EditText) dialog_view.findViewById(R.id.mercado_filtro_dinero_hasta_edt);
	        if (!"".equals(filtro_dinero_hasta)) {
		        edt_dinero_hasta.setText(filtro_dinero_hasta);
	        }
	        
	        ImageView img_dinero_hasta_max = (ImageView) dialog_view.findViewById(R.id.mercado_filtro_dinero_hasta_max);
	        // dinero_disp is read once here; the max button inserts that value even if it changes
	        // while the dialog is open.
	        img_dinero_hasta_max.setOnClickListener(new FiltroDineroHastaMaxOnClick(edt_dinero_hasta, dinero_disp));
			
			dialog.show();
		}
	}

	/**
	 * Handles taps on market rows. An entry carrying an offer amount above zero asks to cancel
	 * that offer, and an entry owned by the session user is refused. Any other entry opens a bid
	 * dialog whose minimum is the player's market value.
	 */
	private class OfertaOnItemClickListener implements AdapterView.OnItemClickListener {
    	/**
    	 * Kept as a field so the accept callback, created in the same call, can read the amount
    	 * typed in the dialog.
    	 */
    	private EditText edt_oferta;
    	private MercadoActivity act;
    	
    	public OfertaOnItemClickListener(MercadoActivity act) {
    		this.act = act;
    	}
    	
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Por pos saco el jugador que hay en mercado
			m = mercado.get(pos);
			j = m.getJug();
			// Miro si el jugador tiene oferta nuestra, con lo cual sera que
			// queremos quitarla
			if (m.getOferta().getCantidad() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(R.string.mercado_cancelar_oferta_tit);
				builder.setMessage(getResources().getString(R.string.mercado_cancelar_oferta_msg, j.getNombre(), m.getOferta().getCantidadFmt()));
				builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Hacer nada
					}
				});
				builder.setPositiveButton(R.string.btn_si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The offer id is passed as a string because CancelarOfertaAsync takes
							// String arguments; a failure to start the task shows the cancel error
							// toast.
							new CancelarOfertaAsync(act).execute("" + m.getOferta().getId());
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), 
		                            R.string.ws_cancelar_oferta_e1,
		                            Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.show();
			} else {
				// Cuando pinchemos, comprobaremos primero que no somos propietarios, en cuyo caso, no
				// puede poner una puja por uno suyo
				if (m.getPropietario().getIdUsuario().equals(sesion.getIu())) {
	        		// Own entries get an alert only; no bid dialog is built and no request is
	        		// sent.
	        		new NetAlert(act, "", getString(R.string.mercado_oferta_error_jug_propio)).show();
				} else {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
		            LayoutInflater inflater = act.getLayoutInflater();
		            
		            View dialog_view = inflater.inflate(R.layout.mercado_dialog_oferta, null);
		            ((TextView) dialog_view.findViewById(R.id.mercado_oferta_msg)).setText(getResources().getString(R.string.mercado_oferta_msg, j.getNombre()));
		            edt_oferta = (EditText) dialog_view.findViewById(R.id.mercado_oferta_edtOferta);
		            log.d(LOG_TAG, "Oferta por " + j.toString() + "; valor_mercado:" + j.getValorMercadoFmt());
		            // Prefills the bid with the market value, which is the lowest amount the
		            // accept button will send.
		            edt_oferta.setText(j.getValorMercado());
		
		            builder.setTitle(R.string.mercado_oferta_tit);
		            builder.setView(dialog_view);  
		            
		            builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) { 
		 		           // No hace nada
		            	}
		            });
		            
		            builder.setPositiveButton(R.string.mercado_oferta_btn, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	try {
	                    		// Both amounts are parsed as int. For a market value of "500000",
	                    		// entering 450000 shows ws_realizar_oferta_p0, while 500000 or
	                    		// more starts RealizarOfertaAsync; text that does not parse shows
	                    		// ws_realizar_oferta_e0.
	                    		int oferta = Integer.parseInt(edt_oferta.getText().toString());
	                    		int valor_mercado = Integer.parseInt(j.getValorMercado());
	                    		// Comprobar que la oferta no es menor que el valor de mercado
	                            if (oferta < valor_mercado) {
		                       		new NetAlert(act, 0, R.string.ws_realizar_oferta_p0).show();	 
	                            } else {
	                            	// Arguments are the market entry id and then the amount, the
	                            	// order RealizarOfertaAsync.doInBackground expects.
	                            	new RealizarOfertaAsync(act).execute("" +m.getIdMercado(), "" + oferta);
	                            }
	                    	} catch (Exception e) {
	                    		new NetAlert(act, 0, R.string.ws_realizar_oferta_e0).show();	 
	                    	}
	                    }
	                });
	                builder.show();
				}
			}
		}
    }
    
    /**
     * Sends a bid on a market entry and, when the service reports success, reloads the screen
     * through Actualizar.
     */
    private class RealizarOfertaAsync extends AsyncTask<String,Void,Integer> {
        private static final String apartado = "OfertaPorJugador";
        
        private Context context;
        private String error = "";
        private String error_desc = "";

        public RealizarOfertaAsync(MercadoActivity context) {
            this.context = context;
        }

        protected void onPreExecute () {
        	log.d(LOG_TAG, "OfertaPorJugador onPreExecute starts");
            // Uses the inherited pd_loading shared by the offer, cancel and purchase tasks; this
            // dialog is cancelable, and closing it does not stop the request.
            pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_mercado_realizar_oferta));
    		pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		pd_loading.setCancelable(true);
    		pd_loading.show();
        	log.d(LOG_TAG, "OfertaPorJugador onPreExecute ends");
        }

        protected Integer doInBackground (String... args) {
        	log.d(LOG_TAG, "OfertaPorJugador doInBackground starts");
        	int res = -1;
            try {
            	// Exactly two non-null arguments are required, entry id then amount; otherwise
            	// error "-50" is set and res stays -1 without calling the service.
            	if (args == null || args.length != 2 || args[0] == null || args[1] == null) {
            		error = "-50";
            		error_desc = "Llamada a OfertaPorJugador incorrecta";
            	} else {
            		WSBradafen ws = new WSBradafen(context);
            		try {
            			res = ws.RealizarOfertaPorJugador(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),
		                        sesion.getIdLiga(), args[0], args[1]);
            		} catch (Exception e) {
            			log.e(LOG_TAG, "OfertaPorJugador. No se ha podido realizar la operacion. " + e.getMessage());
            			// Error codes are strings here: "-50" for bad arguments, "-90" when the
            			// service call threw, "-95" for anything else in doInBackground.
            			error = "-90";
            			error_desc = "Fallo en llamada ws de OfertaPorJugador";
            		}
            	}
            } catch (Exception e) {
            	error = "-95";
            	error_desc = "Excepcion al llamar a ws de OfertaPorJugador. " + e.getMessage();
            }
            log.d(LOG_TAG, "OfertaPorJugador doInBackground ends");
            return res;
        }
        
        protected void onPostExecute (Integer res) {
        	log.d(LOG_TAG, "OfertaPorJugador onPostExecute starts");
            try { pd_loading.dismiss(); } 
            catch (Exception e) { log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage()); }
            try {
                // Success needs both res == 1 and an empty error; any other result code, such as 0
                // or -1, shows the generic failure alert.
                if (res != 1 || !"".equals(error)) {
                	new NetAlert(context, 0, R.string.ws_realizar_oferta_e0).show();	 
                	log.i(LOG_TAG, "OfertaPorJugador. no se ha podido realizar la oferta. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                } else {
               		new NetAlert(context, 0, R.string.ws_realizar_oferta_ok).show();	 
                	log.i(LOG_TAG, "OfertaPorJugador. oferta realizada. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                    // Reloads so the entry shows the new offer, which makes a later tap on it
                    // offer cancellation.
                    Actualizar();
                }
            } catch (Exception e) { // No deberia llegar en ningun caso
            	new NetAlert(context, 0, R.string.ws_realizar_oferta_e0).show();	 
                log.e(LOG_TAG, "OfertaPorJugador onPostExecute ERROR. " + e.getMessage());
            }
            log.d(LOG_TAG, "OfertaPorJugador onPostExecute ends");
        }
    }

	/**
	 * Withdraws one of the user's offers by offer id and reloads the screen on success.
	 */
	private class CancelarOfertaAsync extends AsyncTask<String,Void,Integer> {
        private static final String apartado = "CancelarOferta";
        
        private Context context;
        private String error = "";
        private String error_desc = "";

        public CancelarOfertaAsync(Context context) {
            this.context = context;
        }

        protected void onPreExecute () {
        	log.d(LOG_TAG, "CancelarOferta onPreExecute starts");
            pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_mercado_realizar_oferta));
    		pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		pd_loading.setCancelable(true);
    		pd_loading.show();
        	log.d(LOG_TAG, "CancelarOferta onPreExecute ends");
        }

        protected Integer doInBackground (String... args) {
        	log.d(LOG_TAG, "CancelarOferta doInBackground starts");
        	int res = -1;
            try {
            	// Exactly one non-null argument, the offer id, is required; otherwise error "-50"
            	// is set and res stays -1.
            	if (args == null || args.length != 1 || args[0] == null) {
            		error = "-50";
            		error_desc = "Llamada a CancelarOferta incorrecta";
            	} else {
            		WSBradafen ws = new WSBradafen(context);
            		try {
            			res = ws.CancelarOfertaPorJugador(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),
		                        sesion.getIdLiga(), args[0]);
            		} catch (Exception e) {
            			log.e(LOG_TAG, "CancelarOferta. No se ha podido realizar la operacion. " + e.getMessage());
            			error = "-90";
            			error_desc = "Fallo en llamada ws de CancelarOferta";
            		}
            	}
            } catch (Exception e) {
            	// This catch sets no error code, but res is still -1, so onPostExecute reports a
            	// failure anyway.
            	log.e(LOG_TAG, "Error. " + e.getMessage());
			}
            log.d(LOG_TAG, "CancelarOferta doInBackground ends");
            return res;
        }
        
        protected void onPostExecute (Integer res) {
        	log.d(LOG_TAG, "CancelarOferta onPostExecute starts");
            try { pd_loading.dismiss(); } 
            catch (Exception e) { log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage()); }
            try {
                // Here success is res == 0 with an empty error. A result of -2 gets its own
                // message ws_cancelar_oferta_e2, and every other result, including -1, gets
                // ws_cancelar_oferta_e1.
                if (res != 0 || !"".equals(error)) {
                	if (res == -2) {
	                	new NetAlert(context, 0, R.string.ws_cancelar_oferta_e2).show();	 
	                	log.i(LOG_TAG, "CancelarOferta. error al cancelar oferta. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                	} else {
	                	new NetAlert(context, 0, R.string.ws_cancelar_oferta_e1).show();	 
	                	log.i(LOG_TAG, "CancelarOferta. error al cancelar oferta. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                	}
                } else {
               		new NetAlert(context, 0, R.string.ws_cancelar_oferta_ok).show();	 
                	log.i(LOG_TAG, "CancelarOferta. cancelada oferta. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                    Actualizar();
                }
            } catch (Exception e) { // No deberia llegar en ningun caso
                log.e(LOG_TAG, "CancelarOferta onPostExecute ERROR. " + e.getMessage());
            }
            log.d(LOG_TAG, "CancelarOferta onPostExecute ends");
        }
    }

	/**
	 * Buys a player outright in a general league; a non-negative service result is the amount paid
	 * and triggers reloading both the league info and the player list.
	 */
	private class ComprarJugadorAsync extends AsyncTask<MJugador,Void,Integer> {
        private static final String apartado = "ComprarJugador";

        Context context;
		String error = "";
		String error_desc = "";

		public ComprarJugadorAsync(Context context) {
            this.context = context;
        }

        protected void onPreExecute () {
        	log.d(LOG_TAG, "ComprarJugador onPreExecute starts");
            pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_mercado_comprar));
            pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_loading.setCancelable(true);
            pd_loading.show();
        	log.d(LOG_TAG, "ComprarJugador onPreExecute ends");
        }

        protected Integer doInBackground (MJugador... jugs) {
        	log.d(LOG_TAG, "ComprarJugador doInBackground starts");
			int res = -1;
			try {
            	// Exactly one non-null player is required, and only its id is sent.
            	if (jugs == null || jugs.length != 1 || jugs[0] == null) {
            		error = "-50";
            		error_desc = "Llamada a CompraJugador incorrecta";
            	} else {
	        		WSBradafen ws = new WSBradafen(context);
					try {
		                res = ws.ComprarJugadorDirecto(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),
		                        sesion.getIdLiga(), jugs[0].getId());
					} catch (Exception e) {
						log.e(LOG_TAG, "No se ha podido realizar la compra. " + e.getMessage());
						error = "-90";
						error_desc = "Fallo en llamada ws de CompraJugador";
					}
            	}
			} catch (Exception e) {
				error = "-95";
				error_desc = "Excepcion en llamada ws de CompraJugador. " + e.getMessage();
			}
        	log.d(LOG_TAG, "ComprarJugador doInBackground ends");
			return res;
        }

        protected void onPostExecute (Integer res) {
        	log.d(LOG_TAG, "ComprarJugador onPostExecute starts");
            try { pd_loading.dismiss(); } 
            catch (Exception e) { log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage()); }
            try {
            	// -1, the default when the call never returned, and any recorded error both show
            	// the generic ws_compra_directa_e1 alert.
            	if (res == -1 || !"".equals(error)) {
                	log.i(LOG_TAG, "ComprarJugador. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                	new NetAlert(context, 0, R.string.ws_compra_directa_e1).show();	                		                	
				} else if (res < 0) {
					// Haremos que los mensajes de error esten en strings tipo ws_compra_directa_e1
					// Pasamos a entero el error y miramos si esta, y si no mostramos el -1
                	log.i(LOG_TAG, "ComprarJugador. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
        			// Other negative codes map to a string resource by name: res -3 looks up
        			// ws_compra_directa_e3. getIdentifier returns 0 when no such resource exists,
        			// so unknown codes fall back to ws_compra_directa_e1.
        			int idresource = getResources().getIdentifier("ws_compra_directa_e" + Math.abs(res), "string", getPackageName());
        			if (idresource == 0) {
        				idresource = R.string.ws_compra_directa_e1;
        			}
	                new NetAlert(context, 0, idresource).show();	 
				} else {
                	log.i(LOG_TAG, "ComprarJugador. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
                	// Zero or more counts as success, and res is shown as money in the message:
                	// res 250000 is passed to FmtMoneda as "250000".
                	new NetAlert(context, "", getResources().getString(R.string.ws_compra_directa_ok, MJugador.FmtMoneda(res + ""))).show();
                // Recargamos la info de usuario, para así actualizar el dinero disponible
                ActualizarInfoLiga();
                // Actualizamos para recargar el mercado
                Actualizar();
            	} 
            } catch (Exception e) {
            	log.e(LOG_TAG, "ComprarJugador onPostExecute ERROR. " + e.getMessage());
            	new NetAlert(context, 0, R.string.ws_compra_directa_e1).show();	 
            }
            log.d(LOG_TAG, "ComprarJugador onPostExecute ends");
        }
        
    }
	
    /**
     * Tracks the sort spinner; each selection sets orden and reloads, except the first one.
     */
    private class OrdenOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    	/**
    	 * Counts selections so that the first callback, which Android delivers when the spinner is
    	 * first laid out with its adapter, sets orden without a reload.
    	 */
    	int count_spn_orden = 0;
    	
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	log.d(LOG_TAG, "itemSelected pos:" + pos);
        	// Miramos si ha sido seleccionado el spn de orden
        	if (parent.getId() == R.id.mercado_orden_spn) {
        		// Position 0 becomes orden 1, keeping orden one-based as GetJugadoresLiga receives
        		// it.
        		orden = pos + 1;
            	// Recargamos el listado de jugadores
            	if (count_spn_orden > 0) {
            		Actualizar();
            	}
            	count_spn_orden++;
        	}
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

	/**
	 * Loads the league's player list from GetJugadoresLiga, filtered by the filter fields and
	 * sorted by orden, together with the GetPlantilla map. It then binds MercadoJugadoresAdapter,
	 * whose rows open a buy dialog when tapped.
	 */
	private class GetJugadoresAsync extends AsyncTask<String,Void,ArrayList<MJugador> > {
        private static final String apartado = "GetJugadores";
	
	    Context context;
	
	    public GetJugadoresAsync(Context context) {
	        this.context = context;
	    }
	    
	    protected void onPreExecute () {
	        log.d(LOG_TAG, "GetJugadores onPreExecute starts");
	        // Non-cancelable loading dialog held in pd_mercado so onPostExecute can dismiss it.
	        pd_mercado = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_get_mercado));
			pd_mercado.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_mercado.setCancelable(false);
			pd_mercado.show();
	        log.d(LOG_TAG, "GetJugadores onPreExecute ends");
	    }
	
	    protected ArrayList<MJugador> doInBackground (String... args) {
	        log.d(LOG_TAG, "GetJugadores doInBackground starts");
	        // This local list shadows the activity field jugs, so the field is only replaced in
	        // onPostExecute. On a failure an empty list is returned and the screen shows no
	        // players rather than a toast.
	        ArrayList<MJugador> jugs = new ArrayList<MJugador>();
	        try {
	        	WSBradafen ws = new WSBradafen(context);
	        	
	            try {
	            	// Comprobamos si hay actualizacion de modulos
	            	// modulo es el parametro del apartado mercado
	            	String modulo = "mercado_g";
			    	// "mercado_g" is the module name for this mode, while GetMercadoAsync sends
			    	// "mercado"; the result is only logged.
			    	MChkVs check_module = ws.CheckModule(
		        			sesion.getCpu(), sesion.getIu(), 
		        			sesion.getJuego(), "es",
		        			modulo);
	                log.d(LOG_TAG, "check_module: " + check_module);
	            } catch (Exception e) {
	            	// A failed module check is only logged here and does not stop the player list
	            	// from loading.
	            	log.e(LOG_TAG, "Error en check_module. " + e.getMessage());
	            }
	            try {
	            	// The filter strings go to the service exactly as stored, "" or "0" included,
	            	// and orden as its decimal string, e.g. "1".
	            	jugs = ws.GetJugadoresLiga(sesion.getCpu(), sesion.getIu(),
	                        sesion.getJuego(), sesion.getIdLiga(), 
	                        filtro_pos, filtro_eq,
	                        filtro_dinero_desde, filtro_dinero_hasta,
	                        "" + orden);
	                // Recuperamos el mapa de jugadores (id_jug, Jugador)
	                plantilla = ws.GetPlantilla(sesion.getCpu(), sesion.getIu(),
	                		sesion.getJuego(), sesion.getIdLiga());
	            } catch (Exception e) {
	                // If GetJugadoresLiga succeeds but GetPlantilla throws, the fetched players
	                // are still returned and plantilla keeps the map from the previous load.
	                log.e(LOG_TAG, "No se ha podido recuperar jugadores de mercado. " + e.getMessage());
	            }
        	} catch (Exception e) {
        		log.e(LOG_TAG, "Error. " + e.getMessage());
        	}
	        log.d(LOG_TAG, "GetJugadores doInBackground ends");
	        return jugs;
	    }
	    
	    protected void onPostExecute (ArrayList<MJugador> result) {
	        log.d(LOG_TAG, "GetJugadores onPostExecute starts");
	        try { pd_mercado.dismiss(); } 
	        catch (Exception e) { log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage()); }
	        // result is null only if GetJugadoresLiga itself returned null, since doInBackground
	        // otherwise returns at least an empty list.
	        if (result == null) {
	            Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
	        } else {
	            try {
		            // Field and adapter are replaced together, so row positions in the click
		            // handler below index the same list the adapter shows.
		            jugs = result;
		            log.d(LOG_TAG,"GetJugadores cargados " + jugs.size() + " jugadores");
		            lisJugadores = (ListView) findViewById(R.id.mercado_lisJugadores);
	            	jugs_adapter = new MercadoJugadoresAdapter(MercadoActivity.this, equipos, jugs, plantilla);
		            lisJugadores.setAdapter(jugs_adapter);
	                lisJugadores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
							// Stores the tapped player in j; the buy button reads j when pressed
							// and passes it as the single argument ComprarJugadorAsync requires.
							j = jugs.get(pos);
							
				        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
				            builder
				                   .setMessage(getResources().getString(R.string.mercado_comprar_msg, 
				                		   j.getNombre(), j.getValorMercadoFmt()))
				                   .setPositiveButton(R.string.mercado_comprar_btn, 
				                		   new DialogInterface.OnClickListener() {
					                       public void onClick(DialogInterface dialog, int id) {
					                    	   new ComprarJugadorAsync(context).execute(j);
					                       }
				                   });
				            builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                    // User cancelled the dialog
				                }
				            });
				            builder.show();
						}
					});
	            } catch (Exception e) { // No deberia llegar en ningun caso
	                log.e(LOG_TAG, "GetJugadores onPostExecute ERROR. " + e.getMessage());
	            }
	        }
	        log.d(LOG_TAG, "GetJugadores onPostExecute ends");
	    }
	}
}
