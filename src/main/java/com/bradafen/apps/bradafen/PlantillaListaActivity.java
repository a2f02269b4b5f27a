/*
 * Shows the user's squad for the league selected in the session as a list grouped by position, and
 * lets the user put a player on the market or sell him. Actualizar starts GetPlantillaAsync, which
 * checks module access, downloads players and substitutes on a background thread, and fills the
 * adapter with a separator row per position followed by that position's players. Tapping a row
 * opens a detail dialog kept in the dialog field; its actions open confirmation dialogs that start
 * SacarMercadoAsync or VenderJugadorAsync. On success those tasks dismiss the detail dialog and
 * call Actualizar again to reload the list. All tasks share the inherited pd_loading progress
 * dialog and session state.
 */
package com.bradafen.apps.bradafen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.EquipoOficial;
import com.bradafen.apps.lib.MChkVs;
import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.MLiga;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.Suplentes;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

import java.util.HashMap;
import java.util.Map;

public class PlantillaListaActivity extends BradafenActivity {
	public String LOG_TAG = "NTLGA - PlantillaListaActivity";
	
	private ListView lisPlantillaLista;
	private PlantillaListaAdapter adapter;
	/**
	 * Players of the current league, looked up by player id; written by GetPlantillaAsync in the
	 * background and read in its onPostExecute, with null marking a failed load.
	 */
	private HashMap<String, MJugador> jugs;
	/**
	 * Substitutes fetched together with jugs; only their substitute positions are used, copied
	 * onto the matching players.
	 */
	private Suplentes sups;
	/**
	 * Player detail dialog from the last row tap; the market and sell tasks dismiss it after a
	 * successful operation.
	 */
	private AlertDialog dialog;

	private HashMap <String, EquipoOficial> eqs;	
	
	@Override
    public void onCreate ( Bundle savedInstanceState ) {
        
		// Created here when absent because logging happens before super.onCreate runs.
		if (log == null) {
			log = new NetLog(this);
		}
		log.d( LOG_TAG, "onCreate starts");
		
        super.onCreate(savedInstanceState);

		// Inflated without a parent and then added to the inherited contenido container, so the
		// squad screen sits inside the base activity's layout.
		View child = getLayoutInflater().inflate(R.layout.plantilla_lista, null);

		lisPlantillaLista = (ListView) child.findViewById(R.id.lisPlantillaLista);

		final ViewGroup leyenda = (ViewGroup) child.findViewById(R.id.plantilla_lista_leyenda); 
		ImageView info = (ImageView)child.findViewById(R.id.plantilla_lista_info);
		// Toggles the legend between VISIBLE and INVISIBLE; INVISIBLE keeps its space in the
		// layout, unlike GONE.
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (leyenda.getVisibility() == View.VISIBLE) {
					leyenda.setVisibility(View.INVISIBLE);
				}
				else {
					leyenda.setVisibility(View.VISIBLE);
				}
			}
		});

		contenido.addView(child);

        Spinner spn_liga = (Spinner) findViewById(R.id.spn_liga);
        spn_liga.setOnItemSelectedListener(new OnItemLigaSel());
        
        GetLigas();

        log.d( LOG_TAG, "onCreate ends");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with activityStop in onStop so analytics counts each period this screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void Actualizar() {
		log.d( LOG_TAG, "Actualizar starts");
		// Nothing happens when the session's CPU value is empty or no league id is set. An unknown
		// league id makes get() return null, and the resulting exception reaches the catch below,
		// which shows the no-connection toast.
		if (!"".equals(sesion.getCpu())) {
			try {
				if (sesion.getIdLiga()!=null && sesion.getIdLiga().length()>0) {
					// When isCerrada() is false the content is hidden and the league message alert
					// shown; the squad is downloaded only when it returns true.
					if (!ligas.GetLigas().get(sesion.getIdLiga()).isCerrada()) {
						contenido.setVisibility(View.INVISIBLE);
						new NetAlert(context, 0, R.string.msj_apartado_liga_cerrada).show();
					} else {
						contenido.setVisibility(View.VISIBLE);
						(new GetPlantillaAsync(this)).execute();
					}
				}
			}
			catch (Exception e) {
				Toast.makeText(this, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
				log.e( LOG_TAG, "Actualizar " + e.getMessage());
			}
		}
        
        log.d( LOG_TAG, "Actualizar ends");		
	}

	/**
	 * Loads the squad: the module check and web service calls run in doInBackground, and all UI
	 * work waits for onPostExecute on the main thread. Results pass through the outer fields jugs
	 * and sups rather than the task's Void result.
	 */
	private class GetPlantillaAsync extends AsyncTask <Void, Void, Void> {
		private static final String modulo = "plantilla";
		private static final String apartado = "GetPlantilla";
		Context context;
		/**
		 * Stays null when CheckModule throws; otherwise its operation decides both whether data is
		 * fetched and what onPostExecute shows.
		 */
		MChkVs check_module = null;
		
		
		public GetPlantillaAsync(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			log.d( LOG_TAG, "GetPlantilla onPreExecute starts");
        	// Not cancelable, so the user cannot interact with the screen until onPostExecute
        	// dismisses it.
        	pd_loading = ProgressDialog.show( context, getText(R.string.tos_title),
					getText(R.string.tos_get_plantilla));
			pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_loading.setCancelable(false);
			pd_loading.show();
            log.d( LOG_TAG, "GetPlantilla onPreExecute ends");
		}

		@Override
		protected Void doInBackground(Void... args) {
        	log.d( LOG_TAG, "GetPlantilla doInBackground starts");
        	try {

        		WSBradafen ws = new WSBradafen(context);

        		// CheckModule
        		try {
        			// The module name is 'plantilla' and the language argument is fixed to "es".
        			check_module = ws.CheckModule(sesion.getCpu(), sesion.getIu(), sesion.getJuego(),
        					"es", modulo);
        			log.d( LOG_TAG, "check_module: " + check_module);
        		}
        		catch (Exception e) {
        			jugs = null;
        			log.e( LOG_TAG, "Error en check_module. " + e.getMessage());
        		}

        		// When access is denied, nothing is fetched and jugs keeps its previous value. When
        		// the check fails, jugs is null, so onPostExecute shows the no-connection toast.
        		if (check_module == null || "deny".equals(check_module.getOperacion())) {
        			// no recuperamos datos si no se permite el acceso al modulo
        		}
        		else {        		
        			try {
						jugs = ws.GetPlantilla(sesion.getCpu(),
								sesion.getIu(),sesion.getJuego(),sesion.getIdLiga());

						sups= ws.GetPlantillaSuplentes(sesion.getCpu(),
								sesion.getIu(), sesion.getJuego(), sesion.getIdLiga());
						
						//anadimos los posSuplente a los jugadores suplentes
						for (Map.Entry <String,MJugador> e : sups.sups.entrySet() ) {
							MJugador s = e.getValue(); 
							if (jugs.containsKey(s.getId())) { 
								jugs.get(s.getId()).setPosSuplente(s.getPosSuplente()); 
							}
						}
						
					} catch (Exception e) {
						jugs = null;
		       			log.e(LOG_TAG, "No se ha podido recuperar plantilla. " + e.getMessage());
					}
        		}
        	}
        	catch (Exception e) {
        		log.e(LOG_TAG, "Error. " + e.getMessage());
        	}
        	
            log.d( LOG_TAG, "GetPlantilla doInBackground ends");
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
        	log.d( LOG_TAG, "GetPlantilla onPostExecute starts");
    		try {
				// Dismissed in its own try so a failure here still lets the result be shown.
				pd_loading.dismiss();
			}
			catch(Exception e) {log.e( LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage());}

    		if (jugs==null) {
    			Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
    		}
    		else {
	    		try {
	    			// Concatenating with "" turns a null operation or message into the text "null"
	    			// instead of throwing, so the comparisons below never see null.
	    			String op = "" + check_module.getOperacion();
	    			String msj = "" + check_module.getMensaje();
	    			// 'advice' shows the server's message but still builds the list; 'deny' shows
	    			// it and then hides the content. An empty message is replaced by the default
	    			// text.
	    			if ("advice".equals(op) || "deny".equals(op)) {
	    				if ("".equals(msj)) {
	    					msj = getString(R.string.check_module_msj_deny_default);
	    				}
	    				new NetAlert(context, getString(R.string.tos_mantenimiento), msj).show();
	    			}
		    		if (!"deny".equals(op)) {
		    			
		    			log.d( LOG_TAG, "GetPlantilla cargados " + jugs.size() + " jugadores");
		    			log.d( LOG_TAG, "GetPlantilla cargados " + sups.sups.size() + " suplentes");
		    			
		    			log.d( LOG_TAG, "GetPlantilla posicionando fichas...");
		            	
				        adapter = new PlantillaListaAdapter(PlantillaListaActivity.this, sesion.getJuego(), equipos);
			
						// General and tournament leagues stop at POSICION_DELANTERO, leaving out
						// the positions after it up to POSICION_ENTRENADOR; other leagues list
						// every position from POSICION_PORTERO through the coach.
						int hasta = MJugador.POSICION_ENTRENADOR;
				    	if (ligas.GetLigas().get(sesion.getIdLiga()).isGeneral() || ligas.GetLigas().get(sesion.getIdLiga()).isTorneo()) {
				    		hasta = MJugador.POSICION_DELANTERO;
				    	}
			 			// For each position p a separator row titled with element p of
			 			// posiciones_plural is added, then each player whose posicion string
			 			// equals p; e.g. p=1 matches players with posicion "1". Every pass scans
			 			// all of jugs, and order inside a section follows HashMap iteration order.
			 			for (int p = MJugador.POSICION_PORTERO; p<=hasta; p++) {
							adapter.addSeparatorItem(new MJugador("", getResources().getStringArray(R.array.posiciones_plural)[p], "", "", "", "", "", "", "", "", "", ""));
							for (Map.Entry<String, MJugador> e : jugs.entrySet() ) {
								MJugador j = e.getValue(); 
								if (("" + p).equals(j.getPosicion())) {
									adapter.addItem(j);
								}
							}
						}
		
						lisPlantillaLista.setAdapter(adapter);
						lisPlantillaLista.setOnItemClickListener(new JugadorOnItemClickListener(context));
		    		}
		    		else {
		     			log.i( LOG_TAG, "Acceso denegado a modulo '" + modulo + "'.");
		    			// Access denied: the whole content area is removed from the layout.
		    			findViewById(R.id.layContent).setVisibility(View.GONE);
		    		}
	
				}
	        	catch (Exception e) {
	        		log.e( LOG_TAG, "GetPlantilla onPostExecute ERROR. " + e.getMessage());
	        	}
    		}
            
            log.d( LOG_TAG, "GetPlantilla onPostExecute ends");
		}
	}

	/**
	 * Builds the player detail dialog from the MJugador stored as the tapped row's tag, and wires
	 * its market and sell actions.
	 */
	private class JugadorOnItemClickListener implements AdapterView.OnItemClickListener {
		private Context context;
		
		public JugadorOnItemClickListener(Context context) {
			this.context = context;
		}

		@Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            
        	try {
				// If the tag is null, the first dereference below throws and the catch only logs,
				// so no dialog opens.
				MJugador j = (MJugador)view.getTag();
	        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        	LayoutInflater inflater = getLayoutInflater();
	        	View dialog_view = inflater.inflate(R.layout.jugador_dialog, null);
	
	        	// foto del equipo del jugador
	    		ImageView imgEquipo = (ImageView) dialog_view.findViewById(R.id.jugador_dialog_equipo_img);
	    		TextView txtEquipo = (TextView) dialog_view.findViewById(R.id.jugador_dialog_equipo_txt);
	    		// Team image and name are filled only when the team list and player are present;
	    		// otherwise those views keep their layout defaults.
	    		if (equipos!=null && j!=null) {
	    			equipos.GetIcon(imgEquipo, j.getIdEquipoOficial());
	    			// equipo del jugador
	   				txtEquipo.setText(equipos.GetEquipos().get(j.getIdEquipoOficial()).nombre);
	    		}
				// posicion del jugador
				TextView txtPosicion = (TextView) dialog_view.findViewById(R.id.jugador_dialog_posicion_txt);
				txtPosicion.setText(j.getPosicionDesc());

				// fecha de nacimiento
				String tmp = j.getFechaNacFmt();
				// An empty or missing birth date or nationality hides its whole row rather than
				// showing a blank value.
				if (tmp==null || "".equals(tmp)) {
					dialog_view.findViewById(R.id.jugador_dialog_fecnac_lay).setVisibility(View.GONE);
				}
				else {
					TextView txtFecNac = (TextView) dialog_view.findViewById(R.id.jugador_dialog_fecnac_txt);
					txtFecNac.setText(tmp);
				}
				
	    		// nacionalidad del jugador
				tmp = j.getNacionalidad();
				if (tmp==null || "".equals(tmp)) {
					dialog_view.findViewById(R.id.jugador_dialog_nacionalidad_lay).setVisibility(View.GONE);
				}
				else {
					TextView txtNacionalidad = (TextView) dialog_view.findViewById(R.id.jugador_dialog_nacionalidad_txt);
					txtNacionalidad.setText(tmp);
				}				
				
				// estado clinico del jugador
				ImageView imgEstado = (ImageView) dialog_view.findViewById(R.id.jugador_dialog_estado_img);
				// The drawable is chosen by name from the player's estado, e.g. estado "1" looks
				// up jugador_estado_1; getIdentifier returns 0 when no drawable has that name.
				int idEstado = getResources().getIdentifier("jugador_estado_"+j.getEstado(), "drawable", getPackageName());
				imgEstado.setImageResource(idEstado);
				
				TextView txtPtos = (TextView) dialog_view.findViewById(R.id.jugador_dialog_puntos_txt);
				txtPtos.setText(j.getPtosActuales());

				TextView txtVMercado = (TextView) dialog_view.findViewById(R.id.jugador_dialog_valor_mercado_txt);
				txtVMercado.setText(j.getValorMercadoFmt());

				TextView txtVCompra = (TextView) dialog_view.findViewById(R.id.jugador_dialog_valor_compra_txt);
				txtVCompra.setText(j.getValorCompraFmt());

				TextView acc_sacar_mercado = (TextView) dialog_view.findViewById(R.id.jugador_dialog_acc_sacar_mercado);
				TextView acc_vender = (TextView) dialog_view.findViewById(R.id.jugador_dialog_acc_vender);
				// General and tournament leagues hide the market action and sell without direct
				// sale; other leagues offer the market action and a direct sale with its own
				// label.
				if (ligas.GetLigas().get(sesion.getIdLiga()).isGeneral() || ligas.GetLigas().get(sesion.getIdLiga()).isTorneo()) {
					acc_sacar_mercado.setVisibility(View.GONE);
					
					acc_vender.setOnClickListener(new VenderOnClickListener(context, j, false));
				}
				else {
					acc_sacar_mercado.setOnClickListener(new SacarMercadoOnClickListener(context, j));
					
					acc_vender.setText(R.string.jugador_dialog_acc_vender_vd);
					acc_vender.setOnClickListener(new VenderOnClickListener(context, j, true));
				}
		
				builder.setTitle(j.getNombre());
				builder.setView(dialog_view);
				// Kept in the field so the async tasks can close it after a successful sale or
				// market change.
				dialog = builder.create();			
				dialog.show();
				
        	}
        	catch (Exception e) {
        		log.e( LOG_TAG, "Error al pulsar en jugador. " + e.getMessage());
        	}
		}
	}

	/**
	 * Each known action string only shows a short toast naming the player; any other string does
	 * nothing.
	 */
	private class AlinearOnClickListener implements View.OnClickListener {
		private Context context;
		private MJugador jug;
		private String acc;
		
		public AlinearOnClickListener(Context context, MJugador jug, String accion) {
			this.context = context;
			this.jug = jug;
			this.acc = accion;
		}

		@Override
		public void onClick(View v) {
			if ("alinear".equals(acc)) {
				Toast.makeText(context, "alinear a "+ jug.getNombre(), Toast.LENGTH_SHORT).show();
			}
			else if ("desalinear".equals(acc)) {
				Toast.makeText(context, "desalinear a "+ jug.getNombre(), Toast.LENGTH_SHORT).show();
			}
			else if ("alinear_suplente".equals(acc)) {
				Toast.makeText(context, "alinear a "+ jug.getNombre() + " como suplente", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Asks for a price prefilled with the player's market value and, on accept, starts
	 * SacarMercadoAsync with the player id and the typed text.
	 */
	private class SacarMercadoOnClickListener implements View.OnClickListener {
		private Context context;
		private MJugador jug;
		/**
		 * Kept as a field so the accept callback reads the price as it stands when the button is
		 * pressed.
		 */
		private EditText edt_precio;
		
		public SacarMercadoOnClickListener(Context context, MJugador jug) {
			this.context = context;
			this.jug = jug;
		}

		@Override
		public void onClick(View v) {

        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	LayoutInflater inflater = getLayoutInflater();
        	View dialog_view = inflater.inflate(R.layout.jugador_dialog_sacar_mercado, null);
			TextView txtMensaje = (TextView)dialog_view.findViewById(R.id.jugador_dialog_sacar_mercado_msg);
        	txtMensaje.setText(PlantillaListaActivity.this.getResources().getString(R.string.jugador_dialog_tos_sacar_mercado_msg, jug.getNombre()));
        	edt_precio = (EditText) dialog_view.findViewById(R.id.jugador_dialog_sacar_mercado_edtPrecio);
        	edt_precio.setText(jug.getValorMercado());
			
			builder.setTitle(R.string.jugador_dialog_tos_sacar_mercado_tit);
			builder.setView(dialog_view);
			// Cancel has an empty handler; the dialog button closes the dialog by itself.
			builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					(new SacarMercadoAsync(context)).execute(jug.getId(), edt_precio.getText().toString());

				}
			});

			builder.show();

		}
	}

	/** sacar jugador a mercado
	 * AsyncTask que actualiza el jugador dado
	 */
	private class SacarMercadoAsync extends AsyncTask <String, Void, Integer> {
		private static final String apartado = "SacarMercado";
		private Context context;
		private String error = "";
		private String error_desc = "";
		
	    
		public SacarMercadoAsync(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			log.d( LOG_TAG, "SacarMercado onPreExecute starts");

        	pd_loading = ProgressDialog.show( context, getText(R.string.tos_title),			
					getText(R.string.tos_sacar_mercado));
			pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelable, unlike the squad load, so the user can close the spinner; no cancel
			// listener is set, so the task keeps running.
			pd_loading.setCancelable(true);
			pd_loading.show();

            log.d( LOG_TAG, "SacarMercado onPreExecute ends");
		}

		@Override
		protected Integer doInBackground(String... args) {
        	log.d( LOG_TAG, "SacarMercado doInBackground starts");
        	
        	// Stays -1 when the arguments fail the check or the web service call throws; error and
        	// error_desc then record which case, -50 or -90, for the log in onPostExecute.
        	int res = -1;
        	try {
	        	// Expects the player id and the price; the price text is passed to the web service
	        	// as typed, without parsing.
	        	if (args==null || args.length<1 || args.length>2 || args[0]==null) {
	        		error =  "-50";
	    			error_desc = "Llamada a SacarMercado incorrecta";
	        	}
	        	else {
	        		WSBradafen ws = new WSBradafen(context);
	
	        		try {
	        			res = ws.SacarJugadorMercado(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(), args[0], args[1]);        			
	        		}
					catch (Exception e) {
		       			log.e(LOG_TAG, apartado + ". No se ha podido realizar la operacion. " + e.getMessage());
		    			error =  "-90";
		    			error_desc = "Fallo en llamada ws de " + apartado;
					}

	        	}
        	}
        	catch (Exception e) {
        		log.e(LOG_TAG, "Error. " + e.getMessage());
        	}
        	
            log.d( LOG_TAG, "SacarMercado doInBackground ends");
        	return res;
		}

		@Override
		protected void onPostExecute(Integer res) {
        	log.d( LOG_TAG, "SacarMercado onPostExecute starts");
    		try {
				pd_loading.dismiss();
			}
    		catch(Exception e) {log.e( LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage());}

	        try {
	        	// Positive results count as success: toast, detail dialog closed and squad
	        	// reloaded. -2 has its own message; any other value, including the default -1 and
	        	// 0, is logged with the error fields and gets the generic message.
	        	if (res > 0) {
					Toast.makeText(context, R.string.ws_sacar_mercado_ok, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					//actualizamos los datos sobre liga
					Actualizar();
	        	}
	        	else if (res==-2) {
	        		Toast.makeText(context, R.string.ws_sacar_mercado_e2, Toast.LENGTH_LONG).show();
	        	}
	        	else {
	     			log.e( LOG_TAG, apartado + ". res:" + res + "; error:" + error + "; error_desc:" + error_desc);
	        		Toast.makeText(context, R.string.ws_sacar_mercado_e0, Toast.LENGTH_LONG).show();
	        	}
			}
        	catch (Exception e) {
        		log.e( LOG_TAG, apartado + " onPostExecute ERROR. " + e.getMessage());
        	}
            
            log.d( LOG_TAG, "SacarMercado onPostExecute ends");
		}
	}

	/**
	 * Confirms a sale; venta_directa picks the title and the warning line appended under the
	 * sentence naming the player.
	 */
	private class VenderOnClickListener implements View.OnClickListener {
		private Context context;
		private MJugador jug;
		private boolean venta_directa;
		
		public VenderOnClickListener(Context context, MJugador jug, boolean venta_directa) {
			this.context = context;
			this.jug = jug;
			this.venta_directa = venta_directa;
		}

		@Override
		public void onClick(View v) {

        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	
			if (venta_directa) {
				builder.setTitle(R.string.jugador_dialog_tos_vender_tit_vd);
			} else {
				builder.setTitle(R.string.jugador_dialog_tos_vender_tit);
			}

        	Resources res = PlantillaListaActivity.this.getResources();

			String msg;
			if (venta_directa) {
				msg = res.getString(R.string.jugador_dialog_tos_vender_msg, jug.getNombre())
					+ "\n" + res.getString(R.string.jugador_dialog_tos_vender_aviso_vd);
				
			} else {
				msg = res.getString(R.string.jugador_dialog_tos_vender_msg, jug.getNombre())
					+ "\n" + res.getString(R.string.jugador_dialog_tos_vender_aviso14d);
			}
    		builder.setMessage(msg);

			
			builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			// Yes starts VenderJugadorAsync with only the player id; no price is involved.
			builder.setPositiveButton(R.string.btn_si, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					(new VenderJugadorAsync(context)).execute(jug.getId());

				}
			});

			builder.show();

		}
	}
	
	/** vender jugador
	 * AsyncTask que vende el jugador dado
	 */
	private class VenderJugadorAsync extends AsyncTask <String, Void, Integer> {
		private static final String apartado = "VenderJugador";
		private Context context;
		private String error = "";
		private String error_desc = "";
		
	    
		public VenderJugadorAsync(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			log.d( LOG_TAG, "VenderJugador onPreExecute starts");

        	pd_loading = ProgressDialog.show( context, getText(R.string.tos_title),			
					getText(R.string.tos_vender));
			pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_loading.setCancelable(true);
			pd_loading.show();

            log.d( LOG_TAG, "VenderJugador onPreExecute ends");
		}

		@Override
		protected Integer doInBackground(String... args) {
        	log.d( LOG_TAG, "VenderJugador doInBackground starts");
        	
        	// Success is judged later by error staying empty, not by res; res carries the amount
        	// returned by the web service.
        	int res = -1;
        	try {
	        	// Exactly one non-null argument, the player id, is accepted.
	        	if (args==null || args.length!=1 || args[0]==null) {
	        		error =  "-50";
	    			error_desc = "Llamada a VenderJugador incorrecta";
	        	}
	        	else {
	        		WSBradafen ws = new WSBradafen(context);
	
	        		try {
	        			res = ws.VenderJugador(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(), args[0]);
	        		}
					catch (WSBradafenException wse) {
		    			// Server-side failures keep the code and description from
		    			// WSBradafenException so onPostExecute can pick a matching message.
		    			error = "" + wse.getError_code();
		    			error_desc = wse.getError_desc();
					}
					catch (Exception e) {
		       			log.e(LOG_TAG, apartado + ". No se ha podido realizar la operacion. " + e.getMessage());
		    			error =  "-90";
		    			error_desc = "Fallo en llamada ws de " + apartado;
					}

	        	}
        	}
        	catch (Exception e) {
        		log.e(LOG_TAG, "Error. " + e.getMessage());
        	}
        	
            log.d( LOG_TAG, "VenderJugador doInBackground ends");
        	return res;
		}

		@Override
		protected void onPostExecute(Integer res) {
        	log.d( LOG_TAG, "VenderJugador onPostExecute starts");
    		try {
				pd_loading.dismiss();
			}
    		catch(Exception e) {log.e( LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage());}

	        try {
	        	// On success the returned amount is formatted with MJugador.FmtMoneda into the
	        	// ws_vender_ok message, the detail dialog is closed, and both the squad and the
	        	// league info are reloaded.
	        	if ("".equals(error)) {
					// obtenemos el formato de la cantidad retornada por el ws
					new NetAlert(context, "", getString(R.string.ws_vender_ok, MJugador.FmtMoneda(""+res))).show();
					dialog.dismiss();

					//actualizamos los datos sobre liga
					Actualizar();
					//actualizamos info liga
					ActualizarInfoLiga();
	        	}
	        	else {
	     			log.d( LOG_TAG, apartado + ". res:" + res + "; error:" + error + "; error_desc:" + error_desc);
	     			
	        		// The local codes -50 and -90 give names containing a hyphen, which no Android
	        		// resource name can hold, so those cases always end in the no-connection
	        		// toast.
	        		try {
	        			// The message name is built from the error code, e.g. "ws_vender_e2";
	        			// when no string has that name getIdentifier returns 0, getString throws
	        			// and the inner catch shows the no-connection toast.
	        			int resId = PlantillaListaActivity.this.getResources().getIdentifier("ws_vender_e" + error, "string", PlantillaListaActivity.this.getPackageName());
						new NetAlert(context, "", getString(resId)).show();
	        		}
	        		catch (Exception e) {
						Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
		     			log.e( LOG_TAG, apartado + ". " + e.getMessage());
	        		}
	        		
	        	}
			}
        	catch (Exception e) {
        		log.e( LOG_TAG, apartado + " onPostExecute ERROR. " + e.getMessage());
        	}
            
            log.d( LOG_TAG, "VenderJugador onPostExecute ends");
		}
	}

}
