/*
 * Screen where the user picks a support type from a spinner, types a message and sends it. The
 * send button starts EnviarSoporteAsync. It uploads the internal log for user iu, registers the
 * incident through NetSoporte in the background, then either opens a mail chooser carrying the
 * type and text and closes the screen, or shows a NetAlert. iu arrives as the intent extra "iu".
 * The progress dialog lives in the activity field pd_loading, which the task both creates and
 * dismisses.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.NetSoporte;
import com.bradafen.apps.lib.WSBradafenException;

public class SoporteActivity extends Activity {

	private static final String LOG_TAG	= "NTLGA - SoporteActivity";
	
	private NetLog log;
	/**
	 * Stays "" when the activity is started without extras; doInBackground then skips the log
	 * upload but still sends the incident.
	 */
	private String iu;

	private ProgressDialog pd_loading;
	private Context context;
	private Spinner spn_tipo;
	private EditText edt_texto;
	
	public void onCreate(Bundle savedInstanceState) {

		// recoger datos recibidos en arranque
		final Bundle bundle = getIntent().getExtras();
		iu = "";
		if(bundle != null) {
		    iu = bundle.getString("iu");
		}
		// constructor log
		if(log == null)
			log	= new NetLog(this);

		log.d("NTLGA - SoporteActivity","onCreate starts");
		
		super.onCreate(savedInstanceState);

		// quitar titlebar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.soporte);


		// recoger datos
		context 			= this;
		spn_tipo			= (Spinner) findViewById(R.id.soporte_tipo);
		// The spinner's entries come from R.array.soporte_tipos, the same array onPostExecute
		// indexes to route the mail, so order matters there.
		ArrayAdapter<CharSequence> spn_adapter = ArrayAdapter.createFromResource(context, R.array.soporte_tipos, android.R.layout.simple_spinner_item);
		spn_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_tipo.setAdapter(spn_adapter);

		edt_texto		 	= (EditText) findViewById(R.id.soporte_texto);

		Button cmd_enviar 	= (Button) findViewById(R.id.soporte_cmd_enviar);
		cmd_enviar.setOnClickListener(new View.OnClickListener() {

			// Sends the selected spinner text as args[0] and the typed text as args[1]. Each click
			// starts a new task, so repeated taps send repeated requests.
			public void onClick(View v) {
				// Enviar
				new EnviarSoporteAsync(context).execute(spn_tipo.getSelectedItem().toString() , edt_texto.getText().toString());		
			}
		});
		
		log.d("NTLGA - SoporteActivity","onCreate ends");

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
		
		
	/**
	 * Returns the value from RegistrarIncidencia, or -1 when the call was not made or failed.
	 * error holds the reason: the WSBradafenException code, "-50" for wrong arguments, "-90" for
	 * another failure in the call, or "-95" for a failure outside it.
	 */
	private class EnviarSoporteAsync extends AsyncTask<String, Void, Integer> {

		private final static String apartado	= "EnviarSoporte";

		/**
		 * error stays "" unless a failure branch sets it; onPostExecute treats any non-empty value
		 * as failure even when res is not negative.
		 */
		private String error			= "";
		private String error_desc		= "";
		/**
		 * tipo and texto are copied here in doInBackground and read back in onPostExecute to build
		 * the mail.
		 */
		private String tipo				= "";
		private String texto			= "";
		
		private Context context;

		public EnviarSoporteAsync(Context context) {        
			this.context	= context;
		}

		protected void onPreExecute() {
			log.d("NTLGA - SoporteActivity", apartado + " onPreExecute starts");

			// ProgressDialog.show already displays the dialog. It is cancelable, so the back key
			// hides it, but the background task keeps running.
			pd_loading = ProgressDialog.show(context, getText(R.string.tos_title), getText(R.string.soporte_enviando));
			pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd_loading.setCancelable(true);
			pd_loading.show();

			log.d("NTLGA - SoporteActivity", apartado + " onPreExecute ends");
		}


		@Override
		protected Integer doInBackground(String... args) {

			log.d("NTLGA - SoporteActivity",apartado + " doInBackground starts");

			int res=-1;


			log.d("NTLGA - SoporteActivity", apartado + " recibido: spn:" + args[0] + " txt:" + args[1]);

			// The log upload happens before the arguments are checked and whatever the outcome of
			// the incident call.
			if("".equals(iu)){
				log.e("NTLGA - SoporteActivity", apartado + " no se puede subir log interno del usuario. iu desconocido");
			} else {
				// enviar log a servidor
				log.Enviar(iu);
			}
			
			try{
				
				// Exactly two non-null strings are required; anything else skips the server and
				// records code "-50".
				if(args != null && args.length == 2 && args[0] != null && args[1] != null) {
					NetSoporte sop = new NetSoporte(context);
				
					// res only changes when RegistrarIncidencia returns normally; any exception
					// leaves it at -1.
					try {
						tipo 	= args[0];
						texto 	= args[1];
						
						// Enviar al servidor
						res = sop.RegistrarIncidencia(iu, tipo, texto);
					}catch(WSBradafenException e){
						// Keeps the server-side error code as text, for example a code of 3
						// becomes "3".
						error = "" + e.getError_code();
						error_desc = e.getError_desc();
					}catch(Exception e){
						log.e("NTLGA - SoporteActivity" , apartado + ". No se ha podido realizar la operacion. " + e.getMessage());
						error = "-90";
						error_desc = "Fallo en llamada ws de " + apartado;
					}
				} else {
					error		= "-50";
					error_desc	= "Llamada a " + apartado + " incorrecta"; 
				}

								
			}catch(Exception e){
				// Fallo inesperado al conectar con soporte
				error = "-95";
				// Reached when building NetSoporte or another step outside the inner try throws.
				// res is still -1 here.
				error_desc = "Excepcion al conectar con soporte. " + e.getMessage(); 
			}

			log.d("NTLGA - SoporteActivity", apartado + " doInBackground ends");

			return res;
		}


		@Override
		protected void onPostExecute(Integer res) {
			log.d("NTLGA - SoporteActivity",apartado + " onPostExecute starts");

			try{
				// A failure to dismiss is only logged, so the result is still handled below.
				pd_loading.dismiss();
			}catch(Exception e){
				log.e("NTLGA - SoporteActivity", "Error quitando cartel de cargando. " + e.getMessage());
			}

			// si surge error de cualquier tipo, avisar del mismo
			try {

				// Success needs both a non-negative result and no recorded error. For example, res
				// 5 with error "" succeeds, while res 5 with error "-90" does not.
				if(res >= 0 && "".equals(error)){
					// todo ha ido bien
					log.i("NTLGA - SoporteActivity", apartado + ". solicitud enviada a soporte. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
					
					// llamar a mail
					Intent intent_email = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type asks the chooser for apps that handle mail.
					intent_email.setType("message/rfc822");
					

					// dependiendo del tipo lanzar email a un lado o a otro
					String[] tipos = getResources().getStringArray(R.array.soporte_tipos);
					
					// The third entry of soporte_tipos (index 2) goes to the first recipient with
					// an "error" subject; every other type goes to the second recipient with the
					// type in the subject.
					if(tipo.equals(tipos[2])){
						intent_email.putExtra(Intent.EXTRA_EMAIL, new String[]{"sistemas@app-soporte.example"});
						intent_email.putExtra(Intent.EXTRA_SUBJECT,"[BradaFenAndroid error] iu:" + iu);
					} else {
						intent_email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-soporte.example"});
						intent_email.putExtra(Intent.EXTRA_SUBJECT,"[BradaFenAndroid " + tipo + "] iu:" + iu);
					}

					// generar cuerpo texto
					intent_email.putExtra(Intent.EXTRA_TEXT, texto);

					// lanzar intent de mail de forma generica:
					Intent mailer = Intent.createChooser(intent_email, null);
					// The chooser has no title and lets the user pick a mail app. finish then
					// closes the support screen, since the incident is already registered.
					startActivity(mailer);

					// cerrar actividad
					finish();

					
				} else {
					// Every failure code shows the same alert; the code and its description appear
					// only in the log.
					new NetAlert(context, 0, R.string.soporte_enviado_e0).show();
					log.i("NTLGA - SoporteActivity", apartado + ". No se ha podido enviar solicitud a soporte. res:" + res + "; error:" + error + "; error_desc:" + error_desc);
				}
			} catch(Exception e) {
				// Any exception while building the mail or reading resources ends in the same
				// alert as a failed send.
				new NetAlert(context, 0, R.string.soporte_enviado_e0).show();
				log.e("NTLGA - SoporteActivity", apartado + " onPostExecute ERROR. " + e.getMessage());
			}
			log.d("NTLGA - SoporteActivity",apartado + " onPostExecute ends");
		}

	}
}
