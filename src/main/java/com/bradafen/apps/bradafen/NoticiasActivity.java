/*
 * Shows a league's news wall and lets the user post to it. Actualizar starts GetNoticiasAsync,
 * which checks the module and fetches the wall from WSBradafen on a background thread. When it
 * finishes, it replaces the list adapter, clears the input box and hides the keyboard. The send
 * button starts NoticiasSendAsync with the typed text, and on success that task calls Actualizar
 * again, so the box is cleared only once the reload succeeds. Both tasks show a non-cancelable
 * progress dialog kept in the shared pd_loading field, which each sets in onPreExecute and
 * dismisses in onPostExecute.
 */
package com.bradafen.apps.bradafen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.MChkVs;
import com.bradafen.apps.lib.MNoticia;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;

import java.util.ArrayList;

public class NoticiasActivity extends BradafenActivity {
	private static final String LOG_TAG = "NTLGA - NoticiasActivity";
	NoticiasAdapter adapter;
	ListView lisNoticias;
	EditText noticias_edt;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {  
		// The logger is created before anything else, so the first log call below has one to use.
		if(log==null){
			log=new NetLog(this);
		}
		log.d(LOG_TAG, "onCreate starts");
		super.onCreate(savedInstanceState);

		View view;
		LayoutInflater mInflater = getLayoutInflater();
		
		view = mInflater.inflate(R.layout.noticias, null);
		lisNoticias = (ListView)view.findViewById(R.id.noticias_lis);
		noticias_edt = (EditText)view.findViewById(R.id.noticias_edt);

		ImageView cmd_send=(ImageView)view.findViewById(R.id.noticias_send);
		cmd_send.setOnClickListener(new NoticiasSendOnClick());
		
		// The inflated layout goes into the contenido container inherited from BradafenActivity
		// instead of replacing the whole content view.
		contenido.addView(view);
		
		// The league spinner is looked up on the activity, not on the inflated view, so it belongs
		// to the parent layout.
		Spinner spn_liga=(Spinner)findViewById(R.id.spn_liga);
		spn_liga.setOnItemSelectedListener(new OnItemLigaSel());
		
		GetLigas();

		log.d(LOG_TAG, "onCreate ends");
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Reports the screen's start and stop to Google Analytics through EasyTracker.
        EasyTracker.getInstance().activityStart(this);
    }
 
	@Override
	protected void onStop() {
		super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
    protected void onResume(){
        super.onResume();
    }
	
	@Override
	protected void Actualizar(){
		log.d(LOG_TAG, "Actualizar starts");
		log.d(LOG_TAG, "Sesion en actualizar:"+sesion);
		// Without a session cpu value nothing is fetched and the list stays as it was.
		if(!"".equals(sesion.getCpu())){
			new GetNoticiasAsync(this).execute();
		}
		log.d(LOG_TAG, "Actualizar ends");
	}
	private class GetNoticiasAsync extends AsyncTask<Void, Void, ArrayList<MNoticia>> {
		Context context;
		private static final String apartado="GetNoticias"; 
		public GetNoticiasAsync(Context context){
			super();
			this.context=context;
		}
		
		//CARTEL EN PRIMER PLANO DURANTE LA EJECUCION DE doInBackground
		@Override
		protected void onPreExecute()
		{
			log.d(LOG_TAG, apartado + " onPreExecute starts");
	        pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_get_noticias));
	        pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pd_loading.setCancelable(false);
	        pd_loading.show();
			log.d(LOG_TAG, apartado + " onPreExecute ends");
	    }
		@Override
		protected ArrayList<MNoticia> doInBackground(Void... args) {
			log.d(LOG_TAG, apartado + " doInBackground starts");
			ArrayList<MNoticia> noticias=new ArrayList<MNoticia>();
			try{
				WSBradafen ws=new WSBradafen(context);
				try{
					String modulo="noticias";
					// The result is only logged, and a failure here does not stop the wall fetch
					// below.
					MChkVs check_module=ws.CheckModule(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), "es", modulo);
					log.d(LOG_TAG, "check_module: "+check_module);
				}
				catch(Exception e1){
					log.e(LOG_TAG, "Error en check_module. "+e1.getMessage());
				}
				try{
					// On failure noticias is null, so the no-connection toast shows.
					noticias=ws.GetMuro(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga());
				}
				catch(Exception e1){
					noticias=null;
					log.e(LOG_TAG, "No se ha podido recuperar muro. "+e1.getMessage());
				}
			}
			catch(Exception e){
				// If building WSBradafen throws, noticias is still the empty list, so
				// onPostExecute shows an empty wall instead of the no-connection toast.
				log.e("NoticiasActivity", "Error. "+e.getMessage());
			}
			log.d(LOG_TAG, apartado + " doInBackground ends");
			return noticias;
		}
		@Override
		protected void onPostExecute(ArrayList<MNoticia> noticias){
			log.d(LOG_TAG, apartado + " onPostExecute starts");
			
			// Dismiss errors are caught so that the result below is still handled.
			try{
				pd_loading.dismiss();
			}
			catch(Exception e){
				log.e(LOG_TAG, "Error quitando cartel de cargando. "+e.getMessage());
			}
			if(noticias==null){
				Toast.makeText(context, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
			}
			else{
				try{
					// Each successful fetch builds a new adapter, replacing the whole list instead
					// of merging into it.
					adapter=new NoticiasAdapter(NoticiasActivity.this, noticias);
					lisNoticias.setAdapter(adapter);
					// Because the box is cleared here, a posted message stays in the field until
					// the reload that follows it succeeds.
					noticias_edt.setText("");
					
					InputMethodManager imm = (InputMethodManager) NoticiasActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		   			imm.hideSoftInputFromWindow(noticias_edt.getWindowToken(), 0);
					
					RestablecerFondo();
				}
				catch(Exception e){
					log.e(LOG_TAG, apartado + " onPostExecute ERROR. "+ e.getMessage());
				}
			}
			log.d(LOG_TAG, apartado + " onPostExecute ends");
		}
	}
	
	private class NoticiasSendOnClick implements View.OnClickListener{
		public void onClick(View v){
			// Passes the whole text of the input box as the single argument the task expects.
			new NoticiasSendAsync(context).execute(noticias_edt.getText().toString());
		}
	}
	
	private class NoticiasSendAsync extends AsyncTask<String,Void,Integer>{
		private Context context;
		private static final String apartado="NoticiasSendAsync";
	    /**
	     * Stays 0 unless a step fails: -50 when the argument is missing or null, -90 when the web
	     * service call throws, -95 for any other exception.
	     */
	    private int error=0;
	    private String error_desc="";
	    private int res_ws=-1; 
		public NoticiasSendAsync(Context context){
			super();
	        this.context=context;
		}
		
		//CARTEL EN PRIMER PLANO DURANTE LA EJECUCION DE doInBackground
		@Override
		protected void onPreExecute()
		{
			log.d(LOG_TAG, apartado + " onPreExecute starts");
	        pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_escribir_muro));
	        pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pd_loading.setCancelable(false);
	        pd_loading.show();
			log.d(LOG_TAG, apartado + " onPreExecute ends");
	    }
		@Override
		protected Integer doInBackground(String... args) {
			log.d(LOG_TAG, apartado + " doInBackground starts");
	        // Stays -1 when the call never runs or throws, and onPostExecute treats that as a
	        // failure.
	        int res=-1;
			try{
				if(args!=null&&args.length==1&&args[0]!=null){
					WSBradafen ws=new WSBradafen(context);
					try{
						res=ws.EscribirMuro(sesion.getCpu(), sesion.getIu(), sesion.getJuego(), sesion.getIdLiga(), -1, args[0], "", "es");
					}
					catch(Exception e1){
						log.e(LOG_TAG, apartado+". No se ha podido realizar la operacion. "+e1.getMessage());
						error=-90;
						error_desc="Fallo en llamada ws de "+apartado;
					}
				}
				else{
					error=-50;
					error_desc="Llamada a "+apartado+" incorrecta";
				}
			}
			catch(Exception e){
				error=-95;
				error_desc="Excepcion al llamar a ws de "+apartado+". " + e.getMessage();
			}
			log.d(LOG_TAG, apartado + " doInBackground ends");
			return res;
		}
		@Override
		protected void onPostExecute(Integer res){
			log.d(LOG_TAG, apartado + " onPostExecute starts");
			try{
				pd_loading.dismiss();
			}
			catch(Exception e){
				log.e(LOG_TAG, "Error quitando cartel de cargando. "+e.getMessage());
			}
			try{
				// Success needs both a result of 1 and no recorded error; only then is the wall
				// reloaded through Actualizar.
				if(res==1&&error==0){
					Toast.makeText(context, R.string.ws_escribir_muro_ok, Toast.LENGTH_SHORT).show();
					log.i(LOG_TAG, apartado+". escritura en muro. res:"+res+"; error:"+error+"; error_desc:"+error_desc);
					Actualizar();
				}
				else{
					// A result of -2 gets its own message, and every other failure, including -1,
					// shows the generic one.
					if(res==-2){
						new NetAlert(context,0,R.string.ws_escribir_muro_e2).show();
					}
					else{
						new NetAlert(context,0,R.string.ws_escribir_muro_e1).show();	
					}
					
					log.i(LOG_TAG, apartado+". no se ha podido escribir en el muro. res:"+res+"; error:"+error+"; error_desc:"+error_desc);

				}
			}
			catch(Exception e){
				// Any exception while handling the result also falls back to the generic failure
				// alert.
				new NetAlert(context,0,R.string.ws_escribir_muro_e1).show();
				log.e(LOG_TAG, apartado + " onPostExecute ERROR. "+ e.getMessage());
			}
			log.d(LOG_TAG, apartado + " onPostExecute ends");
		}
	}
}
