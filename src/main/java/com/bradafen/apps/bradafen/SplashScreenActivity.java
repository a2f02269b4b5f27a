/*
 * Shows the splash layout and, as soon as it is created, downloads and unpacks the static files
 * through Estaticos in GetEstaticosAsync behind a progress dialog that cannot be dismissed. On
 * success it opens NoticiasActivity and finishes, so the splash is left out of the back stack. On
 * any failure it offers to retry, which runs a fresh task, or to exit. The back key is ignored for
 * the whole time this screen is shown.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.Estaticos;
import com.bradafen.apps.lib.NetLog;

public class SplashScreenActivity extends Activity {
	Sesion sesion;
	public String LOG_TAG	= "NTLGA - SplashScreenActivity";
	private NetLog log;
	private long splashDelay = 3000; //3 secs
	private ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // constructor log
		if(log == null)
			log	= new NetLog(this);
		
        setContentView(R.layout.splash_screen);
        
    
        // The download starts each time onCreate runs.
        new GetEstaticosAsync(this).execute();
    }
    
    
	/**
	 * Called only after the static files are downloaded and unpacked.
	 */
	private void Continuar(){
		Intent mainIntent = new Intent().setClass(SplashScreenActivity.this, NoticiasActivity.class);
	   	startActivity(mainIntent);

        // Close the activity so the user won't able to go back this
        // activity pressing Back button
        finish();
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
	public boolean onKeyDown(final int keyCode,final KeyEvent event) {
		boolean acabar = false;
		
		// Only the back key is intercepted; returning false for it means the key does nothing,
		// while every other key falls through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			acabar = true;
		
		if(!acabar){
			return super.onKeyDown(keyCode, event);
		}else{
			// la tecla back se ignora durante el splashscreen
			return false;			
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//                             								GetEstaticosAsync                             ///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class GetEstaticosAsync extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Result codes returned by doInBackground; onPostExecute only checks for OK versus
		 * anything else.
		 */
		private static final int OK 					= 0;
		private static final int NOINTERNET				= 1;
		private static final int NOESTATICOS			= 2;
		private static final String apartado			= "GetEstaticos";

		private Context context;
		private String error;

		public GetEstaticosAsync(Context context) {        
			this.context	= context;
			error		= "";
		}
	
		protected void onPreExecute() {
			log.v(LOG_TAG, apartado + " onPreExecute starts");
		
			pd = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.tos_conectando_bradafen));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user cannot dismiss it while the download runs. Each retry
			// stores a new dialog in pd.
			pd.setCancelable(false);
			pd.show();
			log.v(LOG_TAG, apartado + " onPreExecute ends");
		}
	
	
		@Override
		protected Integer doInBackground(Void... args) {
			log.v(LOG_TAG,apartado + " doInBackground starts");
			// Starts as OK. The download and unpack failure branches and any exception change it.
			int res = OK;

			try{
				// Bajar y descomprimir estaticos
				publishProgress(0);
				// Unpacking is attempted only after a successful download; progress goes 0, then
				// 50 after the download, then 100 after unpacking.
				Estaticos est = new Estaticos(context);
				if(est.downloadZip()){
					log.i(LOG_TAG, "descargado fichero de estaticos correctamente");
					publishProgress(50);
					if(est.unpackZip()){
						log.i(LOG_TAG, "descomprimido fichero de estaticos correctamente");
						publishProgress(100);
					}else{
						// A false result from Estaticos gives NOESTATICOS, and the message adds
						// the text from est.getError.
						res			= NOESTATICOS;
						error		= "Error al descomprimir estaticos. " + est.getError();
					}
				}else{
					res			= NOESTATICOS;
					error		= "Error al descargar estaticos. " + est.getError();                		
				}

			}catch(Exception e){
				// Any exception maps to NOINTERNET, whatever its cause; onPostExecute handles it
				// the same way as NOESTATICOS.
				res			= NOINTERNET;
				log.e(LOG_TAG, "Error. " + e.getMessage());
			}

			log.v(LOG_TAG,apartado + " doInBackground ends");

			return res;
		}

		/**
		 * Progress values are received but ignored, so the dialog's message stays the same
		 * throughout.
		 */
		protected void onProgressUpdate(Integer... args) {
			// el mensaje del pd no se actualiza con el progreso
		}

	
		@Override
		protected void onPostExecute(Integer res) {
			log.v(LOG_TAG,apartado + " onPostExecute starts");
      
			try{
				pd.dismiss();
			}catch(Exception e){
				log.e(LOG_TAG, "Error quitando cartel de cargando. " + e.getMessage());
			}
            
			// Si hay error, ofrecer reintentar o salir
			if(res != OK){
				// Both failure codes show the same message with retry and exit buttons.
				new AlertDialog.Builder(context)
					.setMessage(R.string.tos_no_conexion)
					.setPositiveButton(R.string.btn_reintentar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry builds a new task, because an AsyncTask instance can be
							// executed only once.
							new GetEstaticosAsync(context).execute();
						}
					})
					.setNegativeButton(R.string.btn_salir, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Exit closes the splash without opening any other screen.
							finish();
						}
					})
					.show();				
			}else{
				Continuar();
			}
         						
			log.v(LOG_TAG,apartado + " onPostExecute ends");
		}

	}
	
	
}
