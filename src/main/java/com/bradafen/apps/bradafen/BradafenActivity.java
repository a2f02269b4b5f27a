/*
 * Serves as the shared base for the app's screens. It inflates a common layout whose header shows
 * league figures, sets up either a banner or an interstitial ad (or, without ads, only widens the
 * content margins), registers the device for cloud messaging, and restores the leagues, games and
 * teams carried in the launching intent. Subclasses refresh through Actualizar, which runs
 * GetLigas: it checks the session, then GetLigasAsync fetches whichever of the three collections
 * is still null and fills the league spinner. Picking a league in the spinner stores it in the
 * session and starts both GetLigaInfoAsync, which fills the header, and a fresh league load. The
 * navigation methods pass the three collections on through BundleInterAct and finish the current
 * screen.
 */
package com.bradafen.apps.bradafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bradafen.apps.lib.EquipoOficial;
import com.bradafen.apps.lib.EquiposOficiales;
import com.bradafen.apps.lib.Juego;
import com.bradafen.apps.lib.Juegos;
import com.bradafen.apps.lib.Ligas;
import com.bradafen.apps.lib.MJugador;
import com.bradafen.apps.lib.MLiga;
import com.bradafen.apps.lib.NetGCM;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Abstract base that concrete screens extend. They inherit the header views, the session handling,
 * the ads and the navigation methods, and they set seccion to say which screen they are.
 */
public abstract class BradafenActivity extends Activity {
	/**
	 * A null collection means "not fetched yet". GetLigasAsync only asks the web service for
	 * collections that are still null, so values restored from the intent extras are reused
	 * without a network call.
	 */
	protected EquiposOficiales equipos;
	protected Juegos juegos;
	protected Ligas ligas;
	protected Sesion sesion;
	protected Preferencias preferencias;
	
	protected Context context;
	protected NetLog log;
	/**
	 * GetLigasAsync replaces this with the dialog returned by ProgressDialog.show, so its
	 * onPostExecute dismisses that new instance.
	 */
	protected ProgressDialog pd_loading; // progressDialog a mostrar mientras se recuperan las ligas
	
	/**
	 * Sender id passed to gcm.register in GCM_registerAsync.
	 */
	private String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private GoogleCloudMessaging gcm;
    /**
     * An empty string means no usable stored registration, and that makes onCreate start
     * GCM_registerAsync.
     */
    private String gcm_id;	

	private String LOG_TAG = "NTLGA - BradafenActivity";
	
	// seccion actual
	protected String seccion = "";

	/**
	 * Frame that holds each screen's content. When ads are off, its top and bottom margins are
	 * adjusted in onCreate.
	 */
	protected FrameLayout contenido;
	
	/* Datos a mostrar llegado el jugador al menu inicial */
	protected String dinero_disp = "";
	/**
	 * Like dinero_disp, these hold raw strings that GetLigaInfoAsync writes on its background
	 * thread and the UI thread reads in onPostExecute and InfoLigaOnClick. An empty value hides
	 * the matching header item.
	 */
	protected String valor_equipo = "";
	protected String netcreditos = "";
	protected String fec_alineacion = "";
	
	// ads
	/**
	 * displayInterstitial() mostrará una ventana entre vista y vista.
	 * Dependiendo del divisor se mostrará con más o menos frecuencia.
	 * Si el divisor es 10 se mostrará cada 10ª acción o clic del usuario
	 */
	protected final static int AD_INTERSTICIAL_INTERVALO = 10;
	
	/**
	 * Created only on the click counts that get an interstitial. In every other case adView is
	 * used and this stays null.
	 */
	private InterstitialAd adIntersticial;
	private AdView adView;
	
	private TextView txt_fec_alineacion;
	private ViewGroup vg_dinero_disp;
	private TextView txt_dinero_disp;
	private ViewGroup vg_valor_equipo;
	private TextView txt_valor_equipo;
	private ViewGroup vg_netcreditos;
	private TextView txt_netcreditos;
	private boolean parpadeando = false;	// a BlinkDinerodisp chain is running
	
	/**
	 * Compared in ComprobarSesion with sesion.getTsDiff(), which the log there reports in seconds.
	 * A gap of 900 s keeps the session, while 901 s clears it and forces a login.
	 */
	protected final static int SESION_TIMEOUT = 15 * 60; // 15m en segundos
	protected final static int LOGIN_ACTIVITY_REQUEST_CODE = 100;
	
	/**
	 * Tags handed to InfoLigaOnClick so that one listener class can choose which explanation
	 * dialog to show.
	 */
	private final static int INFOLIGA_NETCREDITOS = 0;
	private final static int INFOLIGA_DINERO_DISP = 1;
	private final static int INFOLIGA_VALOR_EQUIPO = 2;
	private final static int INFOLIGA_FEC_ALINEACION = 3;
	
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    /**
     * Order matters here: the log must exist before anything logs, views can only be looked up
     * after setContentView, and sesion must be loaded before the ad and messaging blocks read
     * getPub, getNumClicks and getIu.
     */
    public void onCreate(Bundle savedInstanceState) {
    	if (log == null)
    		log = new NetLog(this);
    	
    	log.d(LOG_TAG, "onCreate starts");
    	
    	super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.general);
        
        contenido = (FrameLayout) findViewById(R.id.layContent);

        vg_dinero_disp = (ViewGroup) findViewById(R.id.header_liga_info_lay_dinero_disp);
        vg_dinero_disp.setOnClickListener(new InfoLigaOnClick(INFOLIGA_DINERO_DISP));
        txt_dinero_disp = (TextView) findViewById(R.id.header_liga_info_txt_dinero_disp);
        vg_valor_equipo = (ViewGroup) findViewById(R.id.header_liga_info_lay_valor_equipo);
        vg_valor_equipo.setOnClickListener(new InfoLigaOnClick(INFOLIGA_VALOR_EQUIPO));
        txt_valor_equipo = (TextView) findViewById(R.id.header_liga_info_txt_valor_equipo);
        vg_netcreditos = (ViewGroup) findViewById(R.id.header_liga_info_lay_netcreditos);
        vg_netcreditos.setOnClickListener(new InfoLigaOnClick(INFOLIGA_NETCREDITOS));
        txt_netcreditos = (TextView) findViewById(R.id.header_liga_info_txt_netcreditos);   
        txt_fec_alineacion = (TextView) findViewById(R.id.header_liga_info_txt_fec_alineacion);
        txt_fec_alineacion.setOnClickListener(new InfoLigaOnClick(INFOLIGA_FEC_ALINEACION));
        
        context = this;

        pd_loading = new ProgressDialog(this);

	    sesion = new Sesion(this);
	    log.d(LOG_TAG, "Sesion cargada: " + sesion.toString());
	    
	    preferencias = new Preferencias(this);
	    log.d(LOG_TAG, "Preferencias cargadas: " + preferencias.toString());

	    try {
		    LinearLayout pie = (LinearLayout)findViewById(R.id.lay_gral_footer);
		    LinearLayout copyright = (LinearLayout)findViewById(R.id.lay_gral_footer_copyright);
			if (sesion.getPub()) {
				copyright.setVisibility(ViewGroup.INVISIBLE);
				
				// With an interval of 10, the interstitial is chosen when getNumClicks() + 2 is a
				// multiple of 10, for example at 8, 18 or 28 clicks. Every other count gets the
				// banner instead.
				if (((sesion.getNumClicks() + 2) % AD_INTERSTICIAL_INTERVALO) == 0) {

					// Create the interstitial AD
					log.d(LOG_TAG, "AD intersticial toca!");

					adIntersticial = new InterstitialAd(this);
					adIntersticial.setAdUnitId(getString(R.string.ad_id_admob_intersticial));
					// The listener shows the interstitial as soon as it finishes loading, so it
					// appears without any further user action. This is the only caller of
					// displayInterstitial.
					adIntersticial.setAdListener(new AdListener() {
				        @Override
				        public void onAdLoaded() {
				        	displayInterstitial();
				        }
				    });
					
					// Create ad request.
					AdRequest adreq_intersticial = new AdRequest.Builder().build();
					// Begin loading your interstitial.
					adIntersticial.loadAd(adreq_intersticial);
				} else {
					// Create the BANNER adView.
					adView = new AdView(this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(getString(R.string.ad_id_admob_banner_inferior));
					// The banner is appended to the footer layout before its request is sent. Its
					// pause, resume and destroy calls follow the activity lifecycle below.
					pie.addView(adView);			    
	
					// Create ad request.
					AdRequest adreq = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.build();
					log.d(LOG_TAG, "AD banner_inf req solicitada!");
					// Begin loading your ad.
					adView.loadAd(adreq);			
				}
			} else {
				// Sin publicidad: ajustar los márgenes del contenido
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)contenido.getLayoutParams();
				// Without ads, the content gets 5 dp above and 15 dp below, converted to pixels.
				// The cast assumes the content's parent is a RelativeLayout.
				p.setMargins(0, getPxFromDp(5), 0, getPxFromDp(15));
				contenido.setLayoutParams(p);
			}
		} catch (Exception e) {
			// Any failure while setting up ads is only logged, so the screen still opens without
			// them.
			log.e(LOG_TAG, "Error iniciando ad. " + e.getMessage());
		}
		
		try {
			// Registration is tried only when the session has a non-empty user id and Play
			// services report SUCCESS. In all other cases only the log line below is written.
			if (!"".equals(sesion.getIu()) && chkPlayServices()) {
		        gcm = GoogleCloudMessaging.getInstance(this);
		        gcm_id = GCM_getRegId(context);
		        log.d(LOG_TAG, "gcm_id:" + gcm_id);
		        // An empty id from GCM_getRegId covers two cases: nothing was stored yet, or the
		        // stored id belongs to an older app version code.
		        if ("".equals(gcm_id))
			        GCM_registerAsync();
			} else {
				log.i(LOG_TAG, "googleplayservices APK no válido.");
			}
		} catch (Exception e) {
			log.e(LOG_TAG, "Error iniciando gcm. " + e.getMessage());
		}
        
        /* Cargar ligas desde el bundle */
		try {
			// Without extras the three collections stay null, and the first GetLigas call fetches
			// them from the web service.
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				int num_ligas = 0;
				int num_juegos = 0;
				int num_equipos = 0;
				
				ligas = extras.getParcelable("ligas");
				juegos = extras.getParcelable("juegos");
				equipos = extras.getParcelable("equipos");
				// The sizes are used only for the log line. The first null collection throws, and
				// every later count stays at 0. For example, if juegos is null, num_equipos also
				// logs 0 even when equipos was delivered.
				try {
					num_ligas = ligas.ligas.size();
					num_juegos = juegos.GetJuegos().size();
					num_equipos = equipos.GetEquipos().size();
				} catch (Exception e) {} // Se ignora si alguna de las colecciones es null
				
				log.d(LOG_TAG, "recuperado ligas(" + num_ligas + "), juegos(" + num_juegos + ") y equipos(" + num_equipos + ") del bundle.");
			}
		} catch (Exception exc) {
			log.e(LOG_TAG, "error recuperando ligas, juegos y equipos. " + exc.getMessage());
		}
		
    	log.d(LOG_TAG, "onCreate ends");
    }
    
    public void displayInterstitial() {
	    // Reached only from the interstitial's onAdLoaded, so adIntersticial is set here. The
	    // isLoaded check still guards the show call.
	    if (adIntersticial.isLoaded()) {
	    	log.d(LOG_TAG, "AD intersticial mostrada!");
	    	adIntersticial.show();
	    } else {
	    	log.d(LOG_TAG, "AD intersticial no se puede mostrar por no estar preparada!");
	    }
    }  

    private int getPxFromDp(float dp) {
    	int px=0;
    	try {
    		// applyDimension multiplies dp by the screen density, so 15 dp at density 2.0 gives 30
    		// px. The int cast truncates, and a failed conversion returns 0, which leaves that
    		// margin at zero.
    		px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    	} catch (Exception e) {
    		log.e(LOG_TAG, "error al intentar convertir dp a px");
    	}
    	return px;
    }
    
    protected void onStart() {
    	log.d(LOG_TAG, "BradafenActiviy onStart starts");
    	super.onStart();
    }
    
    protected void onRestart() {
    	log.d(LOG_TAG, "BradafenActiviy onRestart starts");
    	super.onRestart();
    }    
    
    protected void onResume() {
    	log.d(LOG_TAG, "BradafenActiviy onResume starts");
    	super.onResume();

    	try {
	    	// adView is null when ads are off or when the interstitial was chosen instead of the
	    	// banner.
	    	if (adView != null)
	    		adView.resume();
			chkPlayServices();
    	} catch (Exception e) {
    		log.e(LOG_TAG, "Error haciendo resume. " + e.getMessage());
    	}
    }
    
    protected void onPause() {
    	log.d(LOG_TAG, "BradafenActiviy onPause starts");
    	
    	try {
	        // The banner is paused before super.onPause, mirroring onResume, where it is resumed
	        // after super.onResume.
	        if (adView != null) 
	        	adView.pause();
	    } catch (Exception e) {
	    	log.e(LOG_TAG, "Error haciendo pause de adview. " + e.getMessage());
	    }

    	super.onPause();
    }    	
    
	@Override
	protected void onDestroy() {
    	log.d(LOG_TAG, "BradafenActiviy onDestroy starts");
    	
    	try {
	        if (adView != null) 
	        	adView.destroy();
	    } catch (Exception e) {
	    	log.e(LOG_TAG, "Error en onDestroy de adview. " + e.getMessage());
	    }
		
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected void RestablecerFondo() {
  		View gral = findViewById(R.id.gral);
  		if (gral != null) {
	    	// setBackground exists only from API 16 (JELLY_BEAN). Older devices use the deprecated
	    	// setBackgroundDrawable, which is why both annotations are present. Nothing happens if
	    	// the layout has no gral view.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	    		gral.setBackground(getResources().getDrawable(R.drawable.fondo_rep2));
	    	else
	    		gral.setBackgroundDrawable(getResources().getDrawable(R.drawable.fondo_rep2));
  		}
	}
    
    public void Login() {
    	Intent intent = new Intent(this, LoginActivity.class);
    	startActivity(intent);
    	// Finishing removes this screen, so Back from the login screen does not return to it.
    	finish();
    }

    /*
     * El usuario pulsa el botón Actualizar
     */
	protected void Actualizar(View v) {
		Actualizar();
	}

	/*
	 * Primer paso para actualizar: obtener las ligas
	 */
	protected void Actualizar() {
		GetLigas();
	}
	
	/*
	 * Mostrara el top menu con la info de la liga
	 */
	protected void ActualizarInfoLiga() {
		// Fire-and-forget: the header views change only later, in GetLigaInfoAsync.onPostExecute
		// on the UI thread.
		new GetLigaInfoAsync(context).execute();
	}	

	// Refrescar el valor del timestamp de la session para evitar expiracion y login innecesario
	protected void ComprobarSesion() {
	    // There are three outcomes. A start timestamp of 0 means no saved session and goes to
	    // login. An idle gap above SESION_TIMEOUT clears the session and goes to login. Otherwise
	    // the last-access time is refreshed, so idle time is counted again from now.
	    if (sesion.getTsInicio() == 0) {
	    	log.d(LOG_TAG, "ComprobarSesion: No hay sesion. Primer acceso!");
	    	Login();
	    }
	    else if (sesion.getTsDiff() > SESION_TIMEOUT) {
	    	log.d(LOG_TAG, "ComprobarSesion: Sesion expirada. diff:" + sesion.getTsDiff() + "s");
	    	sesion.Borrar();
	    	Login();
	    }
	    else {
	    	log.d(LOG_TAG, "ComprobarSesion: pre-set sesion: " + sesion);
	    	sesion.setTsUltAcc();
	    	log.d(LOG_TAG, "ComprobarSesion: pre-post sesion: " + sesion);
	    }
	}

	/*
	 * Obtener las ligas
	 */
	public void GetLigas() {
		log.d(LOG_TAG, "GetLigas starts");
		
	    // When ComprobarSesion has called Login, execution still continues here. The request below
	    // is then skipped only if getCpu() returns an empty string.
	    ComprobarSesion();
		
		// Obtener los datos del usuario
		if ("".equals(sesion.getCpu())) // Por si acaso, que algo habrá fallado!
			log.d(LOG_TAG, "No deberia de darse esta situacion. login-finish previo");
		else
			new GetLigasAsync(this).execute();
		
		log.d(LOG_TAG, "GetLigas ends");
	}

	/**
	 * Loads the leagues, games and teams off the UI thread and then fills the league spinner. If
	 * the user has no leagues, it sends them to the profile screen instead.
	 */
	private class GetLigasAsync extends AsyncTask<String, Void, Void> {
		private int error = 0;
		private String error_desc = "";
		private Context context;
		private final static String apartado = "GetLigas";

		public GetLigasAsync (Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			log.v(LOG_TAG, "GetLigas onPreExecute starts");
			// ProgressDialog.show already displays the dialog. Making it non-cancelable blocks
			// user input until onPostExecute dismisses it.
			pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_get_ligas));
			pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_loading.setCancelable(false);
			pd_loading.show();
			log.v(LOG_TAG, "GetLigas onPreExecute ends");
		}
		
		/**
		 * Writes the activity's ligas, juegos and equipos fields from the worker thread. AsyncTask
		 * makes those writes visible to onPostExecute. Any exception sets error 99, so a failure
		 * partway leaves some collections filled and others still null.
		 */
		protected Void doInBackground(String... arg0) {
			log.v(LOG_TAG, "GetLigas doInBackground starts");
			try {
				
				WSBradafen serviceBradafen = new WSBradafen(context);
				
				String cpu = sesion.getCpu();
				String iu = sesion.getIu();
				String juego = sesion.getJuego();
				String idliga = sesion.getIdLiga();
				
				/*
				 * Obtener las ligas. Para no volverlas a pedir cada vez que se 
				 * cargue la activity guardamos las ligas en ligas, para recuperarlas
				 * sin consultar de nuevo al WS.
				 */
				if (ligas == null) {
					ligas = new Ligas(context);
					ligas.Cargar(cpu, iu);
					for (HashMap.Entry<String, MLiga> entry : ligas.GetLigas().entrySet()) {
						MLiga l = entry.getValue();
						log.v(LOG_TAG, "liga: " + l);
					}
				}
				
				if (juegos == null) {
					juegos = new Juegos(context);
					juegos.Cargar(cpu, iu, "", "");
					for (HashMap.Entry<String, Juego> entry : juegos.GetJuegos().entrySet()) {
						log.v(LOG_TAG, "juego: " + entry.getValue());
					}
				}
				
				// Teams need both a game and a league in the session. Until a league has been
				// picked, equipos stays null and is fetched on a later refresh.
				if (equipos == null && (!"".equals(juego) && !"".equals(idliga))) {
					equipos = new EquiposOficiales(context);
					equipos.Cargar(cpu, iu, juego, idliga);
					for (HashMap.Entry<String, EquipoOficial> entry : equipos.GetEquipos().entrySet()) {
						log.v(LOG_TAG, "equipo: " + entry.getValue());
					}
				}
			} catch (Exception e) {
				error = 99;
				log.e(LOG_TAG, "Error. " + e.getMessage());
			}

			log.v(LOG_TAG, "GetLigas doInBackground ends");
			return null;
		}

		protected void onPostExecute(Void arg) {
			log.v(LOG_TAG, "GetLigas onPostExecute starts");
			
			try {
				// A failure to dismiss is only logged, so the result is still handled below.
				pd_loading.dismiss();
			} catch (Exception e) {
				log.e(LOG_TAG, "error al hacer dismiss en getligas");
			}

			// Every non-zero error code shows a toast and goes back to login. Inside this task,
			// only the catch block sets a code, and that code is 99.
			if (error != 0) {
				if (error == 1) { 
					Toast.makeText(BradafenActivity.this, R.string.tos_session_expired, Toast.LENGTH_LONG).show();
					Login();
				} else if (error == 99) {
					Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
					log.e(LOG_TAG, "GetLigas Error JSON.");
					Login();
				} else {
					Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
					Login();
				}
			} else {
				// ligas is null without an error only if no exception occurred and the field was
				// never assigned. In that case only a toast is shown and the screen stays open.
				if (ligas == null) {
					log.e(LOG_TAG, "Error. ligas null!");
					Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
				} else {
					if (ligas.GetLigas().size() != 0) {
						Spinner spn_liga = (Spinner)findViewById(R.id.spn_liga);
						ArrayList<MLiga> ligs = new ArrayList<MLiga>();
						for (HashMap.Entry<String, MLiga> entry : ligas.GetLigas().entrySet())
							ligs.add(entry.getValue());
						
						// Order comes from MLiga's own compareTo, which Collections.sort requires
						// MLiga to implement.
						Collections.sort(ligs);
						
						// Setting a new adapter makes the spinner select a position, which reaches
						// OnItemLigaSel when that listener is installed. Its count_spn_liga check
						// is what ends this refresh cycle.
						spn_liga.setAdapter(new LigasAdapter(context, R.layout.liga_spinner, R.id.txtLiga, ligs, juegos));
						
						// Seleccionamos en el spn la liga recibida del sesion.getIdLiga
						if (sesion.getIdLiga() != null && sesion.getIdLiga().length() > 0) {
							if (ligas != null && ligas.GetLigas().size() > 0)
								for (int pos=0; pos < ligs.size(); pos++)
									if (sesion.getIdLiga().equals("" + ligs.get(pos).getId_liga())) {
										spn_liga.setSelection(pos);
										break;
									}
						}
					} else {
						// With zero leagues the user is sent to the profile screen with the
						// no_ligas flag. The seccion check stops the profile screen from reopening
						// itself on each refresh.
						if (!"Perfil".equals(seccion)) {
							Intent intent = new Intent(context, PerfilActivity.class);
							intent.putExtra("no_ligas", true);
							intent.putExtras(BundleInterAct());
							startActivity(intent);
							finish();
						}
					}
				}
			}
			
			log.v(LOG_TAG, "GetLigas onPostExecute ends");
		}
	}  
	
	/**
	 * Reacts to the league spinner. count_spn_liga counts the selections that were fully handled,
	 * so the first selection always reloads.
	 */
	protected class OnItemLigaSel implements AdapterView.OnItemSelectedListener {
		int count_spn_liga=0;
		
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			log.d(LOG_TAG, "itemSelected pos:" + pos);
			
	        if (parent.getId() == R.id.spn_liga) {
	        	// Each spinner row is expected to carry its MLiga as the view tag.
	        	MLiga l = (MLiga)view.getTag();
	        	// Each new adapter selects the session's league again; after the first selection
	        	// that echo has nothing to reload.
	        	if (count_spn_liga > 0 && sesion.getIdLiga().equals("" + l.getId_liga())) return;
	        	sesion.setIdLiga("" + l.getId_liga());
	            // Changing to a league of another game drops the cached teams and opens the news
	            // screen, which finishes this one. The refresh calls below still run afterwards.
	            if (!sesion.getJuego().equals(l.getJuego())) {
	            	sesion.setJuego("" + l.getJuego());
	            	log.d(LOG_TAG, "RESET equipos");
	            	equipos = null;	
	            	
	            	IrNoticias(null);
	            }
	            log.d(LOG_TAG, "liga sel:" + sesion.getIdLiga());	            	
	            
	            Button btn_bar_pro = (Button)findViewById(R.id.btn_bar_pro);
	            // The pro button is shown only when the selected league's isPro() is true.
	            // Otherwise it is GONE and takes no space.
	            btn_bar_pro.setVisibility(ligas.GetLigas().get(sesion.getIdLiga()).isPro() ? View.VISIBLE : View.GONE);	            
	            
	            ActualizarInfoLiga();
	            Actualizar();
	            count_spn_liga++;
	        }
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	        // do nothing
	    }
	}	

	/**
	 * Each call sleeps 1 s on a new thread, then toggles visibility on the thread that created the
	 * Handler, which must have a Looper. The chain continues while dinero_disp starts with '-' and
	 * the screen is not finishing, and stops with the text left visible otherwise. Only one chain
	 * runs at a time.
	 */
	private void BlinkDinerodisp() {
	    // The flag is set before the worker thread starts, so a GetLigaInfoAsync that completes
	    // during the one-second sleep does not start a second chain.
	    parpadeando = true;
	    // The Handler binds to the calling thread. Both callers, onPostExecute and the posted
	    // runnable, run on the UI thread, so the view changes happen there.
	    final Handler handler = new Handler();
	    Thread t = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	int timeToBlink = 1000;	//ms
		        try {Thread.sleep(timeToBlink);} catch (Exception e) {}
		        handler.post(new Runnable() {
		        	@Override
		            public void run() {
		            	// matches() needs the whole string to fit, so "-1500" keeps blinking and
		            	// "1500" stops. Each pass toggles once, which gives about one second
		            	// visible and one second hidden.
		            	if (dinero_disp.matches("\\-(.*)") && !isFinishing()) {
		                    if (txt_dinero_disp.getVisibility() == View.VISIBLE)
		                    	txt_dinero_disp.setVisibility(View.INVISIBLE);
		                    else
		                    	txt_dinero_disp.setVisibility(View.VISIBLE);
		                    
		                    // Recursiva:
		                    BlinkDinerodisp();
		            	} else {
		            		// Clearing the flag lets a later negative balance start a new chain.
		            		// Leaving the text VISIBLE ensures a stop never leaves it hidden.
		            		parpadeando = false;
		            		txt_dinero_disp.setVisibility(View.VISIBLE);
		            	}
		            }
		        });
	        }
	    });

	    t.start();
	}	
	
	/**
	 * Fetches the header figures (available money, team value, credits and the line-up deadline
	 * text) into the activity fields, then shows or hides each header item.
	 */
	private class GetLigaInfoAsync extends AsyncTask<Void, Void, Void> {
		private int error = 0;
		private String error_desc = "";
		private Context context;
		private final static String apartado = "GetLigaInfo";

		public GetLigaInfoAsync (Context context) {
			this.context = context;
		}

		protected Void doInBackground(Void... arg0) {
			log.v(LOG_TAG, "GetLigaInfo doInBackground starts");
			Void res = null;
			try {
				WSBradafen serviceBradafen = new WSBradafen(getApplicationContext());
				HashMap<String, Integer> liga_info = serviceBradafen.GetLigaInfo(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga());
				// String concatenation turns a missing map entry into the text "null" rather than
				// an empty string.
				dinero_disp = "" + liga_info.get("dinero_disp");
				valor_equipo = "" + liga_info.get("valor_equipo");
				netcreditos = "" + liga_info.get("netcreditos");
				
				fec_alineacion = "" + serviceBradafen.GetFechahoraAlineacionDiff(sesion.getCpu(), sesion.getIu(), sesion.getJuego());
			}
            catch (WSBradafenException wse) {
            	// A web-service error keeps its own code, and code 1 leads to the session-expired
            	// toast. Any other exception maps to 99. On error, the fields keep their previous
            	// values.
            	log.i(LOG_TAG, wse.getMessage());
   		    	error = wse.getError_code();
   		    	error_desc = wse.getError_desc();
            }
			catch (Exception e) {
				error = 99;
				log.e(LOG_TAG, "Error. " + e.getMessage());
			}

			log.v(LOG_TAG, "GetLigaInfo doInBackground ends");
			return res;
		}

		protected void onPostExecute(Void res) {
			log.v(LOG_TAG, "GetLigaInfo onPostExecute starts");
			if (error != 0) {
				if (error == 1) {
					
					Toast.makeText(BradafenActivity.this, R.string.tos_session_expired, Toast.LENGTH_LONG).show();
					Login();
				} else if (error == 99) {
					Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
					log.e(LOG_TAG, "GetLigaInfo Error JSON.");
					Login();
				} else {
					Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
					Login();
				}
			} else {
					// Mostrar info liga
					if ("".equals(dinero_disp)) {
						vg_dinero_disp.setVisibility(ViewGroup.INVISIBLE);
						txt_dinero_disp.setText("");
					} else {
						// A leading '-' means a negative balance: the text turns red and a blink
						// chain starts unless one is already running. Other values are shown in
						// dark green.
						if (dinero_disp.matches("\\-(.*)")) {
							// dinero menor que cero (negativo)
							txt_dinero_disp.setTextColor(getResources().getColor(R.color.bradafen_numeros_rojos));
							if (!parpadeando) BlinkDinerodisp();
						}
						else
							// dinero_disp >= 0 
							txt_dinero_disp.setTextColor(getResources().getColor(R.color.bradafen_verde_oscuro));
						vg_dinero_disp.setVisibility(ViewGroup.VISIBLE);
						// The raw string is stored in dinero_disp and formatted only for display,
						// so the sign test above and the dialog in InfoLigaOnClick still see the
						// unformatted value.
						txt_dinero_disp.setText(MJugador.FmtMoneda(dinero_disp));
					}
					
					if ("".equals(valor_equipo)) {
						vg_valor_equipo.setVisibility(ViewGroup.INVISIBLE);
						txt_valor_equipo.setText(""); 
					} else {
						vg_valor_equipo.setVisibility(ViewGroup.VISIBLE);
						txt_valor_equipo.setText(MJugador.FmtMoneda(valor_equipo));
					}
					
					if ("".equals(netcreditos)) {
						vg_netcreditos.setVisibility(ViewGroup.INVISIBLE);
						txt_netcreditos.setText(""); 
					} else {
						vg_netcreditos.setVisibility(ViewGroup.VISIBLE);
						txt_netcreditos.setText(MJugador.FmtMoneda(netcreditos));
					}	

					// An empty value and a lone "-" both hide the deadline text.
					if (!"".equals(fec_alineacion) && !"-".equals(fec_alineacion)) {
						txt_fec_alineacion.setVisibility(ViewGroup.VISIBLE);
						txt_fec_alineacion.setText(fec_alineacion);
					} else {
						txt_fec_alineacion.setVisibility(ViewGroup.INVISIBLE);			
						txt_fec_alineacion.setText(""); 
					}
			}
			
			log.v(LOG_TAG, "GetLigaInfo onPostExecute ends");
		}
	}  	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The items come from menu_ppal, and onOptionsItemSelected maps their ids.
		inflater.inflate(R.menu.menu_ppal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Known items return true to mark the event as consumed. Any other id falls through to the
		// framework's default.
		boolean res = true;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.mnuAjustes:
				IrAjustes(null);
				break;
			case R.id.mnuActualizar: 
				Actualizar();
				break;
			case R.id.mnuDesconectar: 
				Desconectar(null);
				break;
			default: 
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}	
	/*****************  MENU   *****************/
	
	public void IrNoticias(View v) {
    	// Each Ir method repeats this pattern: pass the cached collections through BundleInterAct,
    	// start the target screen and finish this one. The View parameter lets layouts bind them
    	// as onClick handlers, and calls from inside this class pass null.
    	Intent intent = new Intent(this, NoticiasActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
    }

	public void IrAlinear(View v) {
    	Intent intent = new Intent(this, PlantillaActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
    }
	
	public void IrPlantilla(View v) {
    	Intent intent = new Intent(this, PlantillaListaActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
    }	
	
	public void IrMercado(View v) {
    	Intent intent = new Intent(this, MercadoActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
    }
	
	public void IrClasificacion(View v)
	{
    	Intent intent = new Intent(this, ClasificacionActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
    }

	public void Desconectar(View v)
	{
		new DesconectarAsync(this).execute();
    }
	
	public void IrPerfil(View v)
	{
    	Intent intent = new Intent(this, PerfilActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
    }
	
	public void IrPro(View v) {
    	Intent intent = new Intent(this, ProActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
		
	}	
	
	public void IrAjustes(View v) {
    	Intent intent = new Intent(this, PreferenciasActivity.class);
    	intent.putExtras(BundleInterAct());
    	startActivity(intent);
    	finish();
		
	}

	/*
	 * Bundle con ligas, juegos y equipos. Usado para propagarlos
	 * a otras activity sin tener que pedirlos de nuevo a la red.
	 */
	private Bundle BundleInterAct() {
		// Null collections are stored as null entries. The receiving onCreate reads them back as
		// null, so GetLigasAsync fetches them there.
		Bundle res = new Bundle();
		res.putParcelable("ligas", ligas);
		res.putParcelable("juegos", juegos);
		res.putParcelable("equipos", equipos);
		return res;
	}
	
	
	
	
	
	/** **************************************************
	 * GOOGLE CLOUD MESSAGING
	 * **************************************************
	 */
	
    private boolean chkPlayServices() {
		// Returns true only for SUCCESS. Every other status (missing, outdated or disabled
		// services) returns false without prompting the user.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode == ConnectionResult.SUCCESS) return true;
        
		return false;
    }
    
    private String GCM_getRegId(Context context) {
        // The id is kept in a private preferences file named gcm, together with the app version
        // code that was current when storeRegistrationId saved it.
        SharedPreferences prefs_gcm = getSharedPreferences("gcm", Context.MODE_PRIVATE);	
        String regId = prefs_gcm.getString("registration_id", "");
               
        // Verificar si la regid ha cambiado por ser una nueva version de la app
        if (regId.length() == 0) {
            log.i(LOG_TAG, "regid no encontrado.");  
            regId = "";
        } else {
	        // Si la app se ha actualizado, se descarta el registration id guardado
	        int registeredVersion = prefs_gcm.getInt("appVersion", Integer.MIN_VALUE);
	        // An entry without a stored version reads Integer.MIN_VALUE and so counts as stale.
	        // For example, if the id was stored under version 12 and the app now runs 13, the
	        // result is "" and onCreate registers again.
	        int currentVersion = getAppVersionCode(context);
	        if (registeredVersion != currentVersion) {
	            log.i(LOG_TAG, "La version de la app ha cambiado.");
	            regId = "";
	        }
        }
        return regId;
    }
	
	// Asignar gcm_id al usuario y al movil
	private void GCM_registerAsync() {
        // register blocks on the network, so it runs in the background. The steps go in this
        // order: register, link the id to the user on the server, then save it locally. If linking
        // throws, nothing is saved, and the next onCreate tries again.
        new AsyncTask<Void, Object, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                	if (gcm == null) {
                		gcm = GoogleCloudMessaging.getInstance(context);
		            }
                    gcm_id = gcm.register(GCM_SENDER_ID);
                    msg = "GCM disp registrado. gcm_id:" + gcm_id;
                    
                    // Vincular el gcm_id al usuario
                    NetGCM netgcm = new NetGCM(context);
	            	netgcm.Registrar(sesion.getIu(), gcm_id);

                    // almacenar gcm_id (sin usuario) en preferencias
                    storeRegistrationId(context, gcm_id);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
        			log.e(LOG_TAG, "Error registrando gcmid en GCM_registerAsync. " + ex.getMessage());
                } catch (Exception e) {
                	// Non-IO exceptions leave msg empty, so onPostExecute logs an empty line for
                	// them.
                	log.e(LOG_TAG, "Error registrando gcmid en GCM_registerAsync. " + e.getMessage());
                }
                return msg;
            }
            
            @Override
            protected void onPostExecute(String msg) {
            	log.d(LOG_TAG, msg);
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(Context context, String gcm_id) {
        SharedPreferences prefs_gcm = getSharedPreferences("gcm", Context.MODE_PRIVATE);	
        // Saving the version code next to the id is what lets GCM_getRegId discard the id after an
        // app update.
        int appVersion = getAppVersionCode(context);
		log.i(LOG_TAG, "Guardando gcm_id en prefs. app version " + appVersion);
        SharedPreferences.Editor editor = prefs_gcm.edit();
        editor.putString("registration_id", gcm_id);
        editor.putInt("appVersion", appVersion);
        // commit() writes synchronously, which is acceptable here because the caller runs on the
        // AsyncTask's worker thread.
        editor.commit();
    }
    
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersionCode(Context context) {
	    // Looking up the app's own package is expected to succeed. The checked exception is
	    // rethrown as an unchecked one, so callers need no handler. Being static, it can be called
	    // with any Context.
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public static String getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // Returns the versionName from the manifest, which is the human-readable counterpart
	        // of the versionCode used for the messaging checks.
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}	
	
	// GOOGLE CLOUD MESSAGING
	
    private class InfoLigaOnClick implements View.OnClickListener {
    	/**
    	 * Holds one of the INFOLIGA_ tags. Each tap formats the current field values, so the
    	 * dialog reflects the latest GetLigaInfoAsync result.
    	 */
    	private int tipo;
    	
    	public InfoLigaOnClick(int tipo) {
    		this.tipo = tipo;
    	}

		@Override
		public void onClick(View v) {
			if (tipo == INFOLIGA_NETCREDITOS) {
				new NetAlert(v.getContext(), getString(R.string.tos_title), getString(R.string.infoliga_netcreditos, MJugador.FmtMoneda(netcreditos))).show();
			} else if (tipo == INFOLIGA_DINERO_DISP){
				String tmp = getString(R.string.infoliga_dinero_disp, MJugador.FmtMoneda(dinero_disp));
				// A negative balance adds a second line to the dialog, using the same leading-'-'
				// test as the red color and the blink.
				if (dinero_disp.matches("\\-(.*)"))
					tmp += "\n" + getString(R.string.infoliga_dinero_disp_numeros_rojos);
				new NetAlert(v.getContext(), getString(R.string.tos_title), tmp).show();
			} else if (tipo == INFOLIGA_VALOR_EQUIPO){
				new NetAlert(v.getContext(), getString(R.string.tos_title), getString(R.string.infoliga_valor_equipo, MJugador.FmtMoneda(valor_equipo))).show();
			} else if (tipo == INFOLIGA_FEC_ALINEACION) {
				// The deadline text is shown as received, with no money formatting, unlike the
				// three other figures.
				new NetAlert(v.getContext(), getString(R.string.tos_title), getString(R.string.infoliga_fec_alineacion, fec_alineacion)).show();
			}
		}
    }
    
}
