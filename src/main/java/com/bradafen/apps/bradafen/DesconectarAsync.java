package com.bradafen.apps.bradafen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

/**
 * Logs out on the server. On success it clears the session and restarts at the news screen.
 */
public class DesconectarAsync extends AsyncTask<Void, Void, Boolean> {
	private static final String apartado = "Desconectar";
	
	/** Act desde la que se inicializa */
	private BradafenActivity act;	
	/** ProgressDialog de cargando */
	protected ProgressDialog pd_loading;
	
	/** Log */
	protected NetLog log;
	/** LOG_TAG */
	private String LOG_TAG = "NTLGA - " + "DesconectarAsync";

	
	/** Error */
	private int error = 0;
    /**
     * error 0 means success. 99 marks an unexpected exception, and server failures carry their own
     * code.
     */
    private String error_desc = "";
    
    // ----------------------------------------------------------
	//	CONSTRUCTOR
	// ----------------------------------------------------------
  				
    public DesconectarAsync(BradafenActivity act) {
		this.act = act;
		if (this.log == null) this.log = new NetLog(act);			
	}
		
	@Override
    protected void onPreExecute() {
		log.d(LOG_TAG, apartado + " onPreExecute starts");
		// Mostrar cartel indicando cargando la página
        pd_loading = ProgressDialog.show(act,
                act.getText(R.string.tos_title),
                act.getText(R.string.tos_desconectando) );
        pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be dismissed by the user while the call runs.
        pd_loading.setCancelable(false);
        pd_loading.show();
        
        log.d(LOG_TAG, apartado + " onPreExecute ends");
    }
        
	@Override
    protected Boolean doInBackground (Void... arg0) {
		log.d(LOG_TAG, apartado + " doInBackground starts");
		
		 boolean res = false;	    	
         		
         try {
         	// The web service is built with the application context.
         	WSBradafen ws = new WSBradafen(act.getApplicationContext());			
				         			
			res = ws.Desconectar(act.sesion.getCpu(), act.sesion.getIu());	    		
			
	    } catch (WSBradafenException wse) {
	    	log.i(LOG_TAG, wse.getMessage());	    	
	    	error = wse.getError_code();
			error_desc = wse.getError_desc();	    			    	
	    }
         catch (Exception e) {
        	error = 99;
 			log.e(LOG_TAG, "Error. " + e.getMessage());
 		}	    
           
        log.d(LOG_TAG, apartado + " doInBackground ends");
		// The result is decided by error, not res. A false return without an exception still
		// counts as success.
		return res;	              
    }
	
	@Override
	protected void onPostExecute(Boolean res) {
		log.d(LOG_TAG, apartado + " onPostExecute starts");
		
		// Quitar el cartel cargando
		pd_loading.dismiss();
		
		// Comprobar si ha habido error
		if (error != 0) {
			
			// Mostrar Toast con error de conexion
			Toast.makeText(act, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
			// The session is left intact when logout fails.
			log.i(LOG_TAG, "Desconectar Error al desconectar. " + error_desc);
		}
		else {
			// Si la desconexión es correcta borramos los datos de la sesión
			act.sesion.Borrar();
			
			// Mostrar Toast y salir...
			Toast.makeText(act, R.string.tos_desconectado, Toast.LENGTH_SHORT).show();
			
			// Redireccionar a la página principal de nuevo
			act.startActivity(new Intent(act, NoticiasActivity.class));
			
			// Cerrar la act que llama al nueva act
        	act.finish();	
			
		}
		
		// Starting the news screen and then finishing removes the calling activity from the back
		// stack.
		log.d(LOG_TAG, apartado + " onPostExecute ends");
    }

}
