/*
 * Runs a login call off the UI thread and turns its outcome into messages and navigation.
 * onPreExecute shows a spinner the user cannot cancel. doInBackground calls WSBradafen.Login and
 * records any failure in error and error_desc. onPostExecute dismisses the spinner and picks a
 * message from the error or from the returned code. A successful login updates the stored Sesion,
 * starts a nested task that registers the access and applies the server's debug-log settings, then
 * moves on to the welcome or news screen. The origen field decides whether a failure sends the
 * user back to LoginActivity.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bradafen.apps.lib.DebugLog;
import com.bradafen.apps.lib.MUser;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.NetSoporte;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

public class LoginAsync extends AsyncTask<String,Void,MUser>{
	private String LOG_TAG = "NTLGA - LoginAsync";
	private final static String apartado = "LoginAsync";
	private Activity act;
	private ProgressDialog pd_loading;
	private NetLog log;
	private Preferencias preferencias;
	
	/**
	 * Written by doInBackground and read by onPostExecute. 0 means no failure, 99 marks an
	 * unexpected exception, and other values come from WSBradafenException.
	 */
	private int error = 0;
	private String error_desc = "";
	
	private Sesion sesion;
	
	/**
	 * Where the task was launched from. "login" keeps the user on the current screen after a
	 * failure, and it is the only origin that goes on to NoticiasActivity after a plain success.
	 */
	private String origen = "login";	// login, noticias, ...
	
	public LoginAsync(Activity act){
		this.act = act;
		// log is always null at this point, so every task gets its own NetLog.
		if(log == null){log = new NetLog(act);}
		preferencias = new Preferencias(act);
		log.d(LOG_TAG, "Preferencias cargadas: " + preferencias.toString());		
	}
	/**
	 * Lets a caller pass an origin other than the default "login", which changes the navigation in
	 * onPostExecute.
	 */
	public LoginAsync(Activity act, String origen){
		this(act);
		this.origen = origen;
	}
	
	@Override
	protected void onPreExecute() {
		log.d(LOG_TAG, "LoginAsync onPreExecute starts");
		pd_loading = ProgressDialog.show(act, act.getText(R.string.tos_title), act.getText(R.string.tos_conectando));
		pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd_loading.setCancelable(false);
		pd_loading.show();
		log.d(LOG_TAG, "LoginAsync onPreExecute ends");
	}

	@Override
	protected MUser doInBackground(String... args) {
		log.d(LOG_TAG, "LoginAsync doInBackground starts");
		MUser res = null;
		try {
			WSBradafen ws = new WSBradafen(act);
			res = ws.Login(args[0], args[1]);	//user, pass
		} catch (WSBradafenException wse){
		    log.i(LOG_TAG, wse.getMessage());
		    error = wse.getError_code();
		    error_desc = wse.getError_desc();
		} catch (Exception e){
			log.e(LOG_TAG, "Error. "+e.getMessage());
			error = 99;
		}
		log.d(LOG_TAG, "LoginAsync doInBackground ends");
		return res;
	}
	
	@Override
	protected void onPostExecute(MUser result) {
		log.d(LOG_TAG, "LoginAsync onPostExecute starts");
		// A failure to dismiss is only logged, so the result below is still handled.
		try{
			pd_loading.dismiss();
		} catch(Exception e){
			log.e(LOG_TAG, "Error quitando cartel de cargando. "+e.getMessage());
		}
		
		// A set error takes priority over any result. Both a set error and a null result show the
		// same no-connection toast.
		if(error != 0){
			Toast.makeText(act, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
			log.i(LOG_TAG, "LoginAsync. error:"+error+"; error_desc:"+error_desc);
		} else if(result == null){
			Toast.makeText(act, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
			log.i(LOG_TAG, "LoginAsync. MUser vacio");
		} else {
			String codigo = result.getCodigo();
			log.d(LOG_TAG, "login devuelve:" + codigo);
			
			// Only a minus sign followed by exactly one digit counts as an error code. For example
			// "-4" matches, while "-12" or "5" go to the success branch and are stored as the
			// session's cpu.
			if(codigo.matches("-\\d")){	//negativo de un digito -> error
				if("-4".equals(codigo)){
					new NetAlert(this.act, this.act.getString(R.string.tos_title), this.act.getString(R.string.tos_login_incorrect)).show();
				} else if("-3".equals(codigo)){
					new NetAlert(this.act, this.act.getString(R.string.tos_title), this.act.getString(R.string.tos_acceso_denegado)).show();
				} else if("-2".equals(codigo)){
					new NetAlert(this.act, this.act.getString(R.string.tos_title), this.act.getString(R.string.tos_acceso_noactivo)+"\n"+this.act.getString(R.string.tos_soporte)).show();
				} else {
					Toast.makeText(act, R.string.tos_no_conexion, Toast.LENGTH_LONG).show();
				}
				
				
				// a no ser que sea desde el login (autologin), salta al activity de login
				if(!"login".equals(origen)){
					Intent intent = new Intent(this.act, LoginActivity.class);
					act.startActivity(intent);
					act.finish();
				}
			} else {
				// el login ha ido bien, guardamos sesion e iniciamos el registro del acceso y debug log
				Toast.makeText(act, R.string.tos_conectado, Toast.LENGTH_SHORT).show();
				
				sesion = new Sesion(this.act);
				// A start timestamp of 0 means no session start is stored yet, so it is set only
				// once. The last-access timestamp is refreshed on every login.
				if(sesion.getTsInicio() == 0){
					sesion.setTsInicio();
				}
				sesion.setTsUltAcc();
				
				sesion.setCpu(codigo);
				sesion.setIu(result.getIdUsuario());
				sesion.setJuego(result.getJuego());
				// Ads stay enabled unless the server says to remove them.
				sesion.setPub(!result.isQuitarPubli());
				
				log.v(LOG_TAG, "Login ok. Sesion:"+sesion);
				// A second Sesion, built afresh from the activity, is logged next to the one just
				// filled.
				Sesion sesion2 = new Sesion(this.act);
				log.v(LOG_TAG, "Login ok. Sesion2:"+sesion2);

				// Started only after sesion is filled, because the nested task reads its user id
				// and cpu.
				new RegistrarAccesoYDebugLogAsync().execute();

				// vamos a la pantalla principal (o a la pantalla de bienvenida si es la primera vez)
				if((Boolean)preferencias.get("bienvenida")){
					act.startActivity(new Intent(this.act, BienvenidaActivity.class));
					act.finish();
				} else {
					// From any other origin, the calling activity stays open after a successful
					// login.
					if("login".equals(origen)){
						act.startActivity(new Intent(this.act, NoticiasActivity.class));
						act.finish();
					}
				}
			}
		}
		log.d(LOG_TAG, "LoginAsync onPostExecute ends");
	}
	
	/**
	 * Runs on its own background thread and reads the outer sesion and log, so it relies on
	 * onPostExecute having filled sesion before execute.
	 */
	private class RegistrarAccesoYDebugLogAsync extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			NetSoporte sop = new NetSoporte(act);
			// Registering the access and fetching the debug settings sit in separate try blocks,
			// so a failure in the first does not skip the second.
			try {
				sop.RegistrarAcceso(sesion.getIu(), sesion.getCpu(),""+BradafenActivity.getAppVersion(act));
			} catch (Exception e) {
				log.e(LOG_TAG, "Error registrando acceso. "+e.getMessage());
			}
			try{
				DebugLog dbglog = sop.GetDebug(sesion.getIu());
				int logdest = dbglog.getLogDest();
				boolean debug = false;
				boolean logFile= false;
				// LOG_DEST_ALL turns on both outputs. For example, LOG_DEST_ONLY_FILE gives debug
				// false and logFile true.
				if(logdest == DebugLog.LOG_DEST_ONLY_LOGCAT || logdest == DebugLog.LOG_DEST_ALL){
					debug = true;
				}
				if(logdest == DebugLog.LOG_DEST_ONLY_FILE || logdest == DebugLog.LOG_DEST_ALL){
					logFile = true;
				}
				log.Set(dbglog.getLogLevel(), debug, logFile);
				// Any upload value other than "no" sends the stored log for this user. The log is
				// then trimmed to the server's keep-days.
				if(!"no".equals(dbglog.getUpload())){
					log.Enviar(sesion.getIu());
				}
				log.Limpiar(dbglog.getKeepDays());
				
			} catch(Exception e){
				log.e(LOG_TAG, "Error recuperando debug log. "+e.getMessage());
			}

			return null;
		}
	}
	

}
