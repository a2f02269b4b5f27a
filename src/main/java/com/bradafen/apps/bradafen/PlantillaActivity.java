/*
 * Builds a lineup screen from 15 cards: one goalkeeper, ten outfield cards split into defence,
 * centre and attack rows by the chosen formation, one coach card and three bench cards. Actualizar
 * starts GetJugadoresAsync, which loads the formation, squad and bench from WSBradafen; its
 * onPostExecute then lays out the cards and puts each saved player on his card. Tapping a card
 * opens a picker, which writes the choice into both the card and the shared jugs map. Changing the
 * formation spinner re-runs ColocarFichas. The button runs GuardarAlineacionAsync, which sends the
 * formation first and then the players on the cards.
 */
package com.bradafen.apps.bradafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.AlineacionGuardada;
import com.bradafen.apps.lib.Formacion;
import com.bradafen.apps.lib.MChkVs;
import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.Suplentes;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lineup editor: 15 cards (goalkeeper, 10 outfield players, coach, 3 substitutes) laid out by
 * formation and filled from the squad, with the result sent back through WSBradafen.
 */
public class PlantillaActivity extends BradafenActivity {
	final private static String LOG_TAG = "NTLGA - PlantillaActivity";
	
    /**
     * Squad keyed by player id. A player whose posAlineado is "0" and whose posSuplente is empty
     * is free for the picker. Replaced as a whole on each load.
     */
    private HashMap<String,MJugador> jugs;
    /**
     * Fixed order by index: 0 goalkeeper, 1-10 outfield, 11 coach, 12-14 bench. getFicha,
     * ColocarFichas and the save task all depend on these indices.
     */
    private ArrayList<Ficha> fichas;
    /**
     * Card whose picker dialog is open. The dialog's item listener reads it after
     * MostrarElegirJugadorPosible returns.
     */
    private Ficha fichasel;
    /**
     * Set by the load task and by the spinner. getFicha, ColocarFichas and the save task read it.
     */
    private Formacion formacion;
    private Suplentes sups;
    private Spinner spnPlantillaSistema;
    private Dialog dlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The logger is created only when it is missing, so calls made before super.onCreate can
        // already log.
        if (log==null) log = new NetLog(this);
        log.d(LOG_TAG,"onCreate starts");

    	super.onCreate(savedInstanceState);
    	View v = getLayoutInflater().inflate(R.layout.plantilla, null);
    	contenido.addView(v);
        
        Spinner spn_liga = (Spinner) findViewById(R.id.spn_liga);
        spn_liga.setOnItemSelectedListener(new OnItemLigaSel());

        // Cards must exist before the spinner listener or the load task call ColocarFichas,
        // because both index into fichas.
        CrearFichas();
        
		spnPlantillaSistema = (Spinner) findViewById(R.id.spnPlantillaSistema);
		ArrayAdapter<String> adaptador_formaciones = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Formacion.getFormacionesDisponibles());    
		spnPlantillaSistema.setAdapter(adaptador_formaciones);
		spnPlantillaSistema.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The first selection event is skipped. A Spinner reports its initial item once it is
			// laid out, and acting on that would rebuild the formation before any data is loaded.
			// Later selections, including the one set by the load task, rebuild it and re-place
			// the cards.
			int count=0;
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	if (count>0) {
		    		try {
		    			formacion = new Formacion(parent.getItemAtPosition(pos).toString());
		    			ColocarFichas();
		    		} catch (Exception e) { log.e(LOG_TAG, "spnFormacion " + e.getMessage());}
		    	}
		    	
		    	count++;
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});

		Button btn_alinear = (Button) findViewById(R.id.plantilla_btn_alinear);
		btn_alinear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuardarAlineacion();
			}
		});

		GetLigas();
		
        log.d(LOG_TAG,"onCreate ends");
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
    
    @Override
    protected void Actualizar() {
        log.d(LOG_TAG,"Actualizar starts");

    	if (!"".equals(sesion.getCpu())) {
    		try {
    			// Nothing is loaded until a league id is set in the session.
    			if (sesion.getIdLiga()!=null && sesion.getIdLiga().length()>0) {
    				if (! ligas.GetLigas().get(sesion.getIdLiga()).isCerrada() ) {
    					contenido.setVisibility(View.INVISIBLE);
    					new NetAlert(context, 0, R.string.msj_apartado_liga_cerrada).show();	
    				} else {
						contenido.setVisibility(View.VISIBLE);
						new GetJugadoresAsync(this).execute();
    				}
    			}
    		} catch (Exception e) {
            	Toast.makeText(this, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
                log.e(LOG_TAG,"Actualizar " + e.getMessage());
    		}
    	}
        log.d(LOG_TAG,"Actualizar ends");
    }
    
    /**
     * Maps a player's position code and slot within that row to a card index, using the current
     * formation's "D-M-F" text. With "4-4-2", defender slot 3 gives card 3, centre slot 2 gives
     * 4+2=6, forward slot 1 gives 4+4+1=9, the goalkeeper gives 0 and the coach gives 11. Returns
     * null when the text does not match the pattern or the position is unknown. It also returns
     * null, after logging, when the slot is not numeric or the index is out of range.
     */
    private Ficha getFicha(String posicion, String posicion_alineado) {
    	Ficha res = null;
    	try
    	{
    		HashMap<Integer, Integer> num_jugs_posicion = new HashMap<Integer, Integer>();
        	// Only single-digit counts match, such as "4-4-2"; any other text yields no card.
        	Pattern pattern = Pattern.compile("^(\\d)\\-(\\d)\\-(\\d)$");
    		Matcher matcher = pattern.matcher(formacion.toString());
    		if (matcher.find()) {
    			num_jugs_posicion.put(MJugador.POSICION_PORTERO, 1);
    			num_jugs_posicion.put(MJugador.POSICION_DEFENSA, Integer.parseInt(matcher.group(1)));
    			num_jugs_posicion.put(MJugador.POSICION_CENTRO, Integer.parseInt(matcher.group(2)));
    			num_jugs_posicion.put(MJugador.POSICION_DELANTERO, Integer.parseInt(matcher.group(3)));
    			int num_ficha = -1;
    			if (posicion.equals(MJugador.POSICION_PORTERO+""))
    				num_ficha = 0;
    			else if (posicion.equals(MJugador.POSICION_DEFENSA+""))
    				num_ficha = Integer.parseInt(posicion_alineado);
    			else if (posicion.equals(MJugador.POSICION_CENTRO +""))
    				num_ficha = num_jugs_posicion.get(MJugador.POSICION_DEFENSA) + (Integer.parseInt(posicion_alineado));
    			else if (posicion.equals(MJugador.POSICION_DELANTERO +""))
    				num_ficha = num_jugs_posicion.get(MJugador.POSICION_DEFENSA) + num_jugs_posicion.get(MJugador.POSICION_CENTRO) + (Integer.parseInt(posicion_alineado));
				else if (posicion.equals(MJugador.POSICION_ENTRENADOR+""))
    				num_ficha = 11;
    			
    			if (num_ficha>=0) res = fichas.get(num_ficha);
    			log.d(LOG_TAG,"GetFicha sistema:" + formacion + ";posicion:" + posicion + ";posicion_alineado:" + posicion_alineado + " corresponde a ficha " + num_ficha);
    		}
    	}
    	catch (Exception e) { log.e(LOG_TAG,"getFicha(" + posicion +"," + posicion_alineado + "): " + e.getMessage()); }
    	return res;
    }
    
    private void CrearFichas() {
    	fichas = new ArrayList<Ficha>();
    	String pos = "";
    	// 0: portero, 1-10: campo, 11: entrenador, 12-14: suplentes
    	for (int i=0; i<=14; i++) {
    		if (i==0) pos=MJugador.POSICION_PORTERO+"";
    		else if (i>=1 && i<=4) pos=MJugador.POSICION_DEFENSA+"";
    		else if (i>=5 && i<=8) pos=MJugador.POSICION_CENTRO+"";
    		else if (i==11) pos=MJugador.POSICION_ENTRENADOR+"";
    		else if (i>=12 && i<=14) pos="";
    		else pos=MJugador.POSICION_DELANTERO+"";
    		
    		Ficha f = new Ficha(this, equipos, pos);
    		f.NoAlinear();
    		// Bench cards get line slots 1-3 (index minus 11). The picker stores that slot as
    		// posSuplente.
    		if ((i>=12) && (i<=14)) {
    			f.setSuplente(true);
    			f.setPosicionEnLinea(i-11);
    		}
			f.setOnClickListener( new Button.OnClickListener() {								
				@Override
				public void onClick(final View v) {
					MostrarElegirJugadorPosible(v);
				}});
    		fichas.add(i, f);
    	}
    }

    /**
     * Clears all six rows and refills them from fichas. With formation 3-5-2, cards 1-3 become
     * defenders with slots 1-3, cards 4-8 centre with slots 1-5, and cards 9-10 forwards with
     * slots 1-2. The coach and bench rows are filled only for the league types checked below, so
     * in other leagues those cards stay off screen.
     */
    private void ColocarFichas() {
        log.d(LOG_TAG,"INI ColocarFichas");

    	int num_defs = formacion.getNum_defensas();
    	int num_meds = formacion.getNum_mediocentros();
    	int num_dels = formacion.getNum_delanteros();
    	log.d(LOG_TAG,"num_defs:" + num_defs + "; num_meds:" + num_meds + "; num_dels:" + num_dels );
		
    	LinearLayout lay_por = (LinearLayout) findViewById(R.id.plantilla_lay_por);
    	lay_por.removeAllViews();
    	LinearLayout lay_def = (LinearLayout) findViewById(R.id.plantilla_lay_def);
    	lay_def.removeAllViews();
    	LinearLayout lay_cen = (LinearLayout) findViewById(R.id.plantilla_lay_cen);
    	lay_cen.removeAllViews();
    	LinearLayout lay_del = (LinearLayout) findViewById(R.id.plantilla_lay_del);
    	lay_del.removeAllViews();
    	LinearLayout lay_ent = (LinearLayout) findViewById(R.id.plantilla_lay_ent);
    	lay_ent.removeAllViews();
    	LinearLayout lay_sup = (LinearLayout) findViewById(R.id.plantilla_lay_sup);
    	lay_sup.removeAllViews();
    	String pos;
    	int posa;

    	// The goalkeeper card always gets slot 1. Each later card's row is chosen by comparing the
    	// running index with the cumulative defence and centre counts.
    	for (int i=0; i<=10; i++) {
    		if (i==0) {
    			pos = MJugador.POSICION_PORTERO + "";
    			posa = 1;
    			lay_por.addView(fichas.get(i));
    		} else if (i<=num_defs) {
    			pos = MJugador.POSICION_DEFENSA + "";
    			posa = i;
    			lay_def.addView(fichas.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		} else if (i<=num_defs+num_meds) {
    			pos = MJugador.POSICION_CENTRO + "";
    			posa = i-num_defs;
    			lay_cen.addView(fichas.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		} else {
    			pos = MJugador.POSICION_DELANTERO + "";
    			posa = i-num_defs-num_meds;
    			lay_del.addView(fichas.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		}
			fichas.get(i).setPosicion(pos);
			fichas.get(i).setPosicionEnLinea(posa);
			MJugador j = fichas.get(i).getJugador();
			if (j!=null) {
				// A player whose natural position no longer matches his card's new row is taken
				// off and marked not aligned ("0"). Otherwise his aligned slot is updated to the
				// card's new slot, so the save and reload stay in step.
				if (!pos.equals(j.getPosicion())) {
					fichas.get(i).NoAlinear();
					j.setPosAlineado("0");
				} else {
					j.setPosAlineado(""+posa);
				}
			}
    	}
    	if ( ligas.GetLigas().get(sesion.getIdLiga()).isPro() ) {
			fichas.get(11).setPosicion(MJugador.POSICION_ENTRENADOR+"");
			fichas.get(11).setPosicionEnLinea(1);
	    	lay_ent.addView(fichas.get(11), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	}

    	if ( ligas.GetLigas().get(sesion.getIdLiga()).isGeneral() || ligas.GetLigas().get(sesion.getIdLiga()).isPro() ) {
    		for (int i=12; i<=14; i++) {
    			fichas.get(i).setPosicionEnLinea(i-11);
    			lay_sup.addView(fichas.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		}
    	}
        log.d(LOG_TAG,"FIN ColocarFichas");
    }
    
    /**
     * Opens a picker for the tapped card. Field cards list free players of the card's position.
     * Bench cards list free players of any position, but only when the card is selectable. An
     * occupied card also offers a "none" entry with an empty id, which clears it. If no one
     * qualifies, a message is shown instead. A locked bench card shows an explanation.
     */
    public void MostrarElegirJugadorPosible(View v) {
    	fichasel = (Ficha)v;
        log.d(LOG_TAG,"MostrarElegirJugadorPosible Ficha:" + fichasel);
        
        if (!fichasel.isSuplente() || fichasel.isSuplenteAlineable()) {
	        ArrayList<MJugador> posibles = new ArrayList<MJugador>();
	        if (!"".equals(fichasel.getNombre())) {
	        	MJugador ninguno =  new MJugador("", this.getString(R.string.tos_plantilla_ninguno));
	        	posibles.add(ninguno);
	        }
	        log.d(LOG_TAG,"MostrarElegirJugadorPosible jugs:" + jugs.size());
	        for(Map.Entry<String,MJugador> e : jugs.entrySet()) {
				MJugador j = e.getValue();
				// Free means neither in the starting lineup ("0") nor on the bench (empty
				// posSuplente).
				if ( ("0".equals(j.getPosAlineado())) && ("".equals(j.getPosSuplente())) ) {
					if (fichasel.isSuplente()) {
						log.d(LOG_TAG,"MostrarElegirJugadorPosible posible para sup: (ficha.getpos:" + fichasel.getPosicion() + ") jug:" + j.toString());	
						posibles.add(j);					
					} else if (j.getPosicion().equals(fichasel.getPosicion())) {
						log.d(LOG_TAG,"MostrarElegirJugadorPosible posible: (ficha.getpos:" + fichasel.getPosicion() + ") jug:" + j.toString());
		        		posibles.add(j);
					}
				}
			}
	        
	        log.d(LOG_TAG,"MostrarElegirJugadorPosible posibles:" + posibles.size());
	        if (posibles.size()>0)
	        {
	        	Resources res = getResources();
	    		dlg = new Dialog(this);
	    		dlg.setContentView(R.layout.sel_jugador);
				if ( (MJugador.POSICION_ENTRENADOR+"").equals(fichasel.getPosicion()) ) {
					dlg.setTitle(R.string.tos_plantilla_selent);
				} else {
					dlg.setTitle(R.string.tos_plantilla_seljug);
				}
	    		RelativeLayout lay_act = (RelativeLayout) dlg.findViewById(R.id.sel_jugador_lay_jugactual);
	    		MJugador jugact = fichasel.getJugador();
	    		// The top of the dialog shows the card's current occupant, or "Ninguno" when the
	    		// card is empty.
	    		if (jugact==null) {
	    			fichasel.NoAlinear();
	    			((TextView)lay_act.findViewById(R.id.plantilla_lista_item_txtNombre)).setText("Ninguno");
	    		} else {
		    		((TextView)lay_act.findViewById(R.id.plantilla_lista_item_txtNombre)).setText(jugact.getNombre());
		    		// A position code that is not numeric or is outside the abbreviation array
		    		// leaves the position field as it is.
		    		try {
		    		((TextView)lay_act.findViewById(R.id.plantilla_lista_item_txtPosicion)).setText(res.getStringArray(R.array.posiciones_abbr)[Integer.parseInt(jugact.getPosicion())]);
		    		} catch (Exception e) {}
		    		((TextView)lay_act.findViewById(R.id.plantilla_lista_item_txtValorMercado)).setText(jugact.getValorMercadoFmt());
		    		String tmp = jugact.getPtosUltimaJornada();
		    		// The separator is added only when last-round points exist, so the two fields
		    		// read as "last / total".
		    		if ("".equals(tmp)==false) tmp += " / "; 
		    		((TextView)lay_act.findViewById(R.id.plantilla_lista_item_txtPtosUlt)).setText(tmp);
		    		((TextView)lay_act.findViewById(R.id.plantilla_lista_item_txtPtosTot)).setText(jugact.getPtosActuales());
		    		equipos.GetIcon(((ImageView)lay_act.findViewById(R.id.plantilla_lista_item_imgEquipo)), jugact.getIdEquipoOficial());
		    		((ImageView)lay_act.findViewById(R.id.plantilla_lista_item_imgEstado)).setImageResource(res.getIdentifier("jugador_estado_" + jugact.getEstado() , "drawable", getPackageName()));	    		
	    		}
	    		JugadorItemAdapter adapter =  new JugadorItemAdapter(this, posibles, equipos);
				ListView lv = (ListView) dlg.findViewById(R.id.sel_jugador_lv);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    	MJugador jugsel = (MJugador) view.getTag();
					    if (jugsel!=null) {
					    	// The previous occupant is freed in both maps before the new choice is
					    	// applied, so he shows up as free in the next picker.
					    	if (fichasel.getJugador() !=null) {
						    	jugs.get(fichasel.getJugador().getId()).setPosAlineado("0");
						    	jugs.get(fichasel.getJugador().getId()).setPosSuplente("");
					    	}
					    	// The "none" entry has an empty id, so choosing it only clears the
					    	// card.
					    	if ("".equals(jugsel.getId())) {
					    		fichasel.NoAlinear();
					    	} else {
							    if (fichasel.isSuplente()) {
									// The choice is rejected if a player already on the bench has
									// the selected player's position.
									boolean sup_dup = false;
									String jugsel_pos = jugsel.getPosicion();
									for(Map.Entry<String,MJugador> e : jugs.entrySet()) {
										MJugador j = e.getValue();
										String pos_sup = j.getPosSuplente();
										if ((!"".equals(pos_sup)) && (jugsel_pos.equals(j.getPosicion()))) {
											sup_dup=true;
											break;
										}
									}
									if (sup_dup) {
										new NetAlert(view.getContext(),"", getString(R.string.tos_plantilla_suplentes_duplicados)).show();
									} else {
										// A bench card has no fixed position, so it takes the
										// chosen player's position.
										fichasel.setPosicion(jugsel_pos);
										jugs.get(jugsel.getId()).setPosAlineado("0");
										// The player is recorded on the bench under this card's
										// slot (1-3) and not in the starting lineup.
										jugs.get(jugsel.getId()).setPosSuplente(fichasel.getPosicionEnLinea()+"");
										fichasel.Alinear(jugsel);
									}
							    } else {
							    	jugs.get(jugsel.getId()).setPosSuplente("");
							    	// The starter is recorded under the card's slot within its
							    	// row, the same value getFicha uses to find the card on
							    	// reload.
							    	jugs.get(jugsel.getId()).setPosAlineado(fichasel.getPosicionEnLinea()+"");
									fichasel.Alinear(jugsel);
							    }
					    	}
					    } else {
					    	log.e(LOG_TAG, "MostrarElegirJugadorPosible jugsel null");
						}						
						dlg.dismiss();
				    }
				});
				dlg.show();
	        } else {
	        	if ((MJugador.POSICION_ENTRENADOR+"").equals(fichasel.getPosicion()))
	        	{
	        		new NetAlert(this,"", getString(R.string.tos_plantilla_nohayentspos)).show();
	        	}
	        	else
	        	{	        		
		        	new NetAlert(this,"", getString(R.string.tos_plantilla_nohayjugspos)).show();
	        	}
	        }
        }
        else
        {
			View vdialog = getLayoutInflater().inflate(R.layout.dialog_web_bradafen, null);				
			TextView txt_msj = (TextView) vdialog.findViewById(R.id.dialog_web_bradafen_msj);
			// With no selectable bench cards one explanation is shown; otherwise a second one
			// about the locked cards.
			if (sups.num_sups_alineables==0)
				txt_msj.setText(R.string.tos_plantilla_suplentes_dt1);
			else
				txt_msj.setText(R.string.tos_plantilla_suplentes_dt2);
	        new NetAlert(PlantillaActivity.this, getString(R.string.tos_plantilla_suplentes), vdialog).show();
        }
    }
    
    private void GuardarAlineacion() {
    	new GuardarAlineacionAsync(this).execute();
    }

    /**
     * Loads the module status, formation, squad and bench, then rebuilds the screen on the UI
     * thread. The error code drives onPostExecute: 99 means the module check threw, a
     * WSBradafenException supplies its own code, and any other exception gives 100.
     */
    private class GetJugadoresAsync extends AsyncTask<Void, Void, Void> {
        private int error = 0;
        private String error_desc = "";
        private final static String apartado = "GetJugadores";
        private final static String modulo = "alinear";
        private Context context;
        /**
         * Left null when the check throws. The fetch below is then skipped and error stays 99.
         */
        MChkVs check_module = null;

        public GetJugadoresAsync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            log.d(LOG_TAG,"GetJugadores  onPreExecute starts");
            pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_get_plantilla));
            pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_loading.setCancelable(false);
            pd_loading.show();				
            log.d(LOG_TAG,"GetJugadores  onPreExecute ends");
        }

        @Override
		protected Void doInBackground(Void... arg0) {
            log.d(LOG_TAG,"GetJugadores doInBackground starts");
			try {
				WSBradafen ws = new WSBradafen(context);

				try {
	        		check_module =  ws.CheckModule(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), "es", modulo);
					log.d(LOG_TAG,"check_module: " + check_module);
				} catch (Exception e) {error = 99; log.e(LOG_TAG,"Error en check_module. " + e.getMessage());}

				// If the module check threw (shown as no connection) or was denied, no formation,
				// players or substitutes are fetched, and those fields keep their previous values.
				if ( (check_module != null) && (!"deny".equals(check_module.getOperacion())) ) {
					try {
						// The level is only logged; nothing else on this screen uses it.
						int nivel_dt = ws.GetNivelPersonal(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(), "director_tecnico");
						log.d(LOG_TAG,"nivel director tecnico: " + nivel_dt);
					} catch (Exception e) {log.e(LOG_TAG,"Error en GetNivelPersonal. " + e.getMessage());}

					// All three fields are shared with the activity and read by onPostExecute and
					// the picker.
					formacion = new Formacion (ws.GetFormacion(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga()));
					jugs = ws.GetPlantilla(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga());   	
	    			sups = ws.GetPlantillaSuplentes(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga());
				}
			} catch (WSBradafenException wse) {
				log.i(LOG_TAG,wse.getMessage());
				error = wse.getError_code();
				error_desc = wse.getError_desc();
			} catch (Exception e) {
				error = 100;
		        log.e(LOG_TAG,"No se ha podido recuperar plantilla. " + e.getMessage());
			}
	        log.d(LOG_TAG,"GetJugadores doInBackground ends");
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            log.d(LOG_TAG,"GetJugadores onPostExecute starts");
            try { pd_loading.dismiss(); } catch (Exception e) {log.e(LOG_TAG,"Error quitando cartel de cargando. " + e.getMessage());}
            
            if (error!=0) {
            	if (error==99) {
            		Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
            		log.e(LOG_TAG, "GetJugadores Error JSON");
            	}
            	else Toast.makeText(context, R.string.tos_plantilla_getjugadores_error, Toast.LENGTH_LONG).show();	
            } else {
                try {
	                
	        		String op = check_module.getOperacion() + "";
	        		String msj = check_module.getMensaje() + "";
	        		// Both "advice" and "deny" show the server message, or a default text when it
	        		// is empty. Only "deny" stops the screen from being built.
	        		if ("advice".equals(op) || "deny".equals(op)) {
						if ("".equals(msj)) msj = getString(R.string.check_module_msj_deny_default);
	            		new NetAlert(context, getString(R.string.tos_mantenimiento), msj).show();
	        		}
					if (!"deny".equals(op)) {

						log.d(LOG_TAG,"GetJugadores cargados " + jugs.size() + " jugadores");
						log.d(LOG_TAG,"GetJugadores posicionando fichas...");
						log.d(LOG_TAG,"Formacion:" + formacion);
						
				        // Selecting the loaded formation fires the spinner listener, which
				        // re-places the cards itself.
				        spnPlantillaSistema.setSelection(Formacion.getFormacionesDisponibles().indexOf(formacion.toString()));
				        ColocarFichas();
				        
						// Every card is cleared before players are placed, so no player from a
						// previously shown league stays on the grid.
						for(Ficha f : fichas)
							f.NoAlinear();
						// The cards were made in onCreate, maybe before GetLigas had loaded the teams.
						for(Ficha f : fichas)
							f.setEquipos(equipos);
						for(Map.Entry<String,MJugador> e : jugs.entrySet()) {
							MJugador j = e.getValue();
							// Every player with a slot other than "0" is put on the card getFicha
							// finds. A player whose slot falls outside the current formation finds
							// no card and is skipped.
							if ( !"0".equals(j.getPosAlineado()) ) {
								log.d(LOG_TAG,"GetJugadores alineando a jug/ent:" + j);
					        	Ficha f = getFicha(j.getPosicion(),j.getPosAlineado());
					        	if (f!=null) f.Alinear(j);						
							}
						}
						
						// The first num_sups_alineables bench cards become selectable, and the
						// rest are locked, also when the previous league allowed more.
						for(int s=0; s<3; s++) {
							Ficha f = fichas.get(12+s);
							if (f!=null) f.setSuplenteAlineable(s < sups.num_sups_alineables);
						}
						// The slot counts every bench entry, including ones with an empty id, so
						// entry n (from 0) goes to slot n+1 and card n+12. For example, the second
						// entry goes to slot 2 and card 13.
						int s = 0;
						for(Map.Entry<String,MJugador> e : sups.sups.entrySet()) {
							MJugador j = e.getValue();
							if (!"".equals(j.getId())) {
								jugs.get(j.getId()).setPosSuplente((s+1) + "");
								try {
									Ficha f = fichas.get(Integer.parseInt(j.getPosSuplente())+11);
									if (f!=null) {
										log.d(LOG_TAG,"GetJugadores alineando a sup:" + j);
										f.setPosicion(j.getPosicion());
										f.Alinear(j);
									}
								} catch (Exception e2) {}
							}						
							s++;
						}
					} else {
				    	log.i(LOG_TAG,"Acceso denegado a modulo 'alinear'.");
				    	findViewById(R.id.layContent).setVisibility(View.GONE);
				    }
				} catch (Exception e) {
		            log.e(LOG_TAG,"GetJugadores onPostExecute ERROR. " + e.getMessage());
				}
			}
            log.d(LOG_TAG,"GetJugadores onPostExecute ends");
        }
    }

    /**
     * Saves the lineup in two calls. SetFormacion must return 1 before GuardarAlineacion is called
     * with the starters, the coach and the bench taken from the cards. A rejected formation sets
     * error 98.
     */
    private class GuardarAlineacionAsync extends AsyncTask<Void, Void, AlineacionGuardada> {
        private int error = 0;
        private String error_desc = "";
        private final static String apartado = "GuardarAlineacionAsync";
        private final static String modulo = "alinear";
        private int res_setFormacion = -1;
        private Context context;
        MChkVs check_module;
        
        public GuardarAlineacionAsync(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            log.d(LOG_TAG,"GuardarAlineacionAsync onPreExecute starts");
            pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_set_alineacion));
            pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_loading.setCancelable(false);
            pd_loading.show();				
            log.d(LOG_TAG,"GuardarAlineacionAsync onPreExecute ends");
        }

        @Override
		protected AlineacionGuardada doInBackground(Void... arg0) {
            log.d(LOG_TAG,"GuardarAlineacionAsync doInBackground starts");
            AlineacionGuardada ag = null;
            HashMap<String,MJugador> ja = new HashMap<String,MJugador>();
            MJugador ea = null;
            HashMap<String,MJugador> sa = new HashMap<String,MJugador>();
	    	try {
				WSBradafen ws = new WSBradafen(context);
				
				try {
	        		check_module =  ws.CheckModule(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), "es", modulo);
					log.d(LOG_TAG,"check_module: " + check_module);
				} catch (Exception e) {log.e(LOG_TAG,"Error en check_module. " + e.getMessage());}
				
				if ( (check_module != null) && (!"deny".equals(check_module.getOperacion())) ) {
	
		    		res_setFormacion = ws.SetFormacion(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(),formacion.getNum_defensas(),formacion.getNum_mediocentros(),formacion.getNum_delanteros());
						
					// The cards are read by index: 11 is the coach, 12-14 go to the bench map and
					// 0-10 to the starters map. Both maps are keyed by player id, so empty cards
					// add nothing.
					for (int i=0; i<15; i++) {						
						MJugador j = fichas.get(i).getJugador();
						if (j!=null)
						{
							if (i==11) ea=j;
							else if (i>11) sa.put(j.getId(),j);
							else ja.put(j.getId(),j);
						}
					}

					if (res_setFormacion==1) {
						ag = ws.GuardarAlineacion(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(),ja,ea,sa);
					}
					else {
						error=98;
						error_desc="Formacion no valida";		
					}
				}
	    	} catch (WSBradafenException wse) {
				log.i(LOG_TAG,wse.getMessage());
				error = wse.getError_code();
			} catch (Exception e) { 
	            error = 100;
	            log.e(LOG_TAG,"No se ha podido guardar alineación. " + e.getMessage());            		
	    	}
            log.d(LOG_TAG,"GuardarAlineacionAsync doInBackground ends");
			return ag;
		}

        @Override
        protected void onPostExecute(AlineacionGuardada ag) {
            log.d(LOG_TAG,"GuardarAlineacionAsync onPostExecute starts");
            try { pd_loading.dismiss(); } catch (Exception e) {log.e(LOG_TAG,"Error quitando cartel de cargando. " + e.getMessage());}
            // A missing module check is treated as an empty operation and message, so only the
            // error and ag branches below apply.
            String op = check_module != null ? check_module.getOperacion() + "" : "";
    		String msj = check_module != null ? check_module.getMensaje() + "" : "";

            // Denial takes priority over any error code: the content is hidden and the server
            // message, or a default text, is shown.
            if ("deny".equals(op)) {
                log.i(LOG_TAG,"Acceso denegado a modulo 'alinear'.");
        		findViewById(R.id.layContent).setVisibility(View.GONE);
				if ("".equals(msj)) msj = getString(R.string.check_module_msj_deny_default);
				new AlertDialog.Builder(context)
	                .setTitle(R.string.tos_mantenimiento)
	                .setMessage(msj)
	                .setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }})
	                    .show();
            } else if (error!=0) {
            	if (error==99) {
            		Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
            		log.e(LOG_TAG, "GuardarAlineacionAsync. JSON incorrecto");
            	}
            	else if (error==98) {
            		// The rejected formation's text is put into the message, for example "4-4-2".
            		Toast.makeText(context, PlantillaActivity.this.getResources().getString(R.string.ws_set_formacion_e0,formacion.toString()), Toast.LENGTH_LONG).show();
            		log.e(LOG_TAG, "GuardarAlineacionAsync. Formacion no valida");
            	}
            	else  {
					Toast.makeText(context, R.string.tos_plantilla_guardar_error, Toast.LENGTH_LONG).show();
					log.e(LOG_TAG, "GuardarAlineacionAsync. error:" + error + "; error_desc:" + error_desc);
				}
			}
            else if (ag==null) {
            	log.e(LOG_TAG, "Error. ag null!");
        		Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
            } else {
                try {
                	if (ag.error==0) {
	                	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                	
	                	String msg = context.getResources().getString(R.string.tos_plantilla_guardar_ok) + "\n\n";
	                	String[] posiciones =  PlantillaActivity.this.getResources().getStringArray(R.array.posiciones);
	                	// The summary warns when fewer than 11 starters were saved, then lists
	                	// each returned group. Labels come from the positions array indexed by the
	                	// position constants, and index 6 is used for bench players.
	                	if (ag.num_alineados<11) msg += context.getResources().getString(R.string.tos_plantilla_guardar_aviso_num_alineados,ag.num_alineados) + "\n\n";
	                	for (MJugador j: ag.porteros.values()) 
	                		msg += j.getNombre() +" (" + posiciones[MJugador.POSICION_PORTERO] + ") " + "\n" ;
	                	for (MJugador j: ag.defensas.values()) 
	                		msg += j.getNombre() +" (" + posiciones[MJugador.POSICION_DEFENSA] + ") " + "\n";
						for (MJugador j: ag.centros.values()) 
	                		msg += j.getNombre() +" (" + posiciones[MJugador.POSICION_CENTRO] + ") " + "\n";
	                	for (MJugador j: ag.delanteros.values()) 
	                		msg += j.getNombre() +" (" + posiciones[MJugador.POSICION_DELANTERO] + ") " + "\n";
	                	for (MJugador j: ag.entrenadores.values()) 
	                		msg += j.getNombre() +" (" + posiciones[MJugador.POSICION_ENTRENADOR] + ") " + "\n";
	                	for (MJugador j: ag.suplentes.values()) 
	                		msg += j.getNombre() +" (" + posiciones[6] + ") " + "\n";
	                	builder.setMessage(msg)
	                		.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
	        	                @Override
	        	                public void onClick(DialogInterface dialog, int which) {
	        	                	
	        	                	// Confirming the summary reloads the lineup from the server
	        	                	// through Actualizar.
	        	                	Actualizar();
	        	                }
	        	            });
	                	AlertDialog dialog = builder.create();
	                	dialog.show();
                	} else {
                		AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    	
	                	String msg = context.getResources().getString(R.string.tos_plantilla_guardar_error) + "\n\n";
	                	// Only error -2 adds a second line to the message; any other nonzero code
	                	// is logged.
	                	if (ag.error==-2) msg += context.getResources().getString(R.string.tos_plantilla_guardar_error_exc) + "\n";
	                	else 
	                		log.e(LOG_TAG,"GuardarAlineacionAsync onPostExecute ERROR. WS GuardarAlineacion ha devuelto " + ag.error);
	                	builder.setMessage(msg)
                		.setPositiveButton(R.string.btn_aceptar, null);
	                	AlertDialog dialog = builder.create();
	                	dialog.show();
                	}
                } catch (Exception e) {
		            log.e(LOG_TAG,"GuardarAlineacionAsync onPostExecute ERROR. " + e.getMessage());
				}
            }
            log.d(LOG_TAG,"GuardarAlineacionAsync onPostExecute ends");
        }
    }
  
    /**
     * Scales by density relative to 160 dpi: 10 dp at 320 dpi gives 10 × 2 = 20 px.
     */
    public static float convertDpToPixel(float dp, Context context){
    	Resources resources = context.getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	float px = dp * (metrics.densityDpi / 160f);
    	return px;
    }

    /**
     * Inverse of convertDpToPixel: 20 px at 320 dpi gives 20 / 2 = 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
