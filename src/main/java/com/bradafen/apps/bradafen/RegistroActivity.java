/*
 * Registration form. onCreate binds the fields, maps the nationality and referral spinners to
 * parallel code arrays, and opens DatePickerFragment from the birth-date field, whose result
 * returns through onDateSet. The accept button runs ComprobarRequisitos and, only if it passes,
 * RegistroAsync. That task shows a progress dialog and calls WSBradafen.Registrar on a background
 * thread with the field texts plus the codes held in nacionalidad and conocido. It then lists the
 * fields the server rejected, shows a generic error, or confirms and finishes the activity.
 */
package com.bradafen.apps.bradafen;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.MResRegistro;
import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.WSBradafen;
import com.bradafen.apps.lib.WSBradafenException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Collects the signup fields, checks them locally, then registers through WSBradafen; also receives
 * the date chosen in DatePickerFragment.
 */
public class RegistroActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {
	private static final String LOG_TAG = "NTLGA - RegistroActivity";
	
	private NetLog log;
	
	private TextView txt_user;
	private TextView txt_equipo;
	private TextView txt_pass;
	private TextView txt_pass2;
	private TextView txt_email;
	private TextView txt_nombre;
	private Spinner spn_nacionalidad;
	/**
	 * Code picked from nacionalidad_codigo by the spinner listener and sent to the server;
	 * conocido works the same way with conocido_codigo.
	 */
	private String nacionalidad;
	private TextView txt_fec_nac;
	private TextView txt_eqfav;
	private Spinner spn_conocido;
	private String conocido;
	private TextView txt_cod_promocional;
	private CheckBox chk_condiciones;

	/**
	 * Replaced by the dialog RegistroAsync shows, which its onPostExecute dismisses.
	 */
	private ProgressDialog pd_loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (log==null) { log = new NetLog(this); }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registro);
		
		txt_user = (TextView) findViewById(R.id.registro_txt_user);
		txt_equipo = (TextView) findViewById(R.id.registro_txt_equipo);
		txt_pass = (TextView) findViewById(R.id.registro_txt_pass);
		txt_pass2 = (TextView) findViewById(R.id.registro_txt_pass2);
		txt_email = (TextView) findViewById(R.id.registro_txt_email);
		txt_nombre = (TextView) findViewById(R.id.registro_txt_nombre);
		spn_nacionalidad = (Spinner) findViewById(R.id.registro_spn_nacionalidad);
		ArrayAdapter<CharSequence> adapter_nac = ArrayAdapter.createFromResource(this,R.array.nacionalidad_pais, android.R.layout.simple_spinner_item);
		adapter_nac.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spn_nacionalidad.setAdapter(adapter_nac);
		this.spn_nacionalidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Positions map one to one onto nacionalidad_codigo, so that array must keep the
				// same order and count as nacionalidad_pais: position 3 shows the fourth name and
				// stores the fourth code.
				nacionalidad = getResources().getStringArray(R.array.nacionalidad_codigo)[pos];
			}	
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Preselects position 66; the listener fires for it once the spinner is laid out, so
		// nacionalidad holds a code even if the user never opens the spinner.
		this.spn_nacionalidad.setSelection(66);
		
		txt_fec_nac = (TextView) findViewById(R.id.registro_txt_fec_nac);
		txt_fec_nac.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				Bundle bundle = new Bundle();
				// Passes the current text so the picker opens on the date already chosen; an empty
				// text makes it open 18 years back.
				bundle.putString("fec", txt_fec_nac.getText().toString());
				newFragment.setArguments(bundle); 
			    newFragment.show(getSupportFragmentManager(), "datePickerRegistro");
			}
		});
		//para no pueda tocar en el teclado y se quede vacio
		txt_fec_nac.setKeyListener(null);
		
		txt_eqfav = (TextView) findViewById(R.id.registro_txt_eqfav);
		spn_conocido = (Spinner) findViewById(R.id.registro_spn_conocido);
		ArrayAdapter<CharSequence> adapter_con = ArrayAdapter.createFromResource(this,R.array.conocido_descripcion, android.R.layout.simple_spinner_item);
		adapter_con.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spn_conocido.setAdapter(adapter_con);
		this.spn_conocido.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// No selection is set, so the initial position 0 fills conocido with the first
				// code until the user picks another.
				conocido = getResources().getStringArray(R.array.conocido_codigo)[pos];
			}	
			@Override public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		txt_cod_promocional = (TextView) findViewById(R.id.registro_txt_cod_promocional);
		chk_condiciones = (CheckBox) findViewById(R.id.registro_chk_condiciones);
		TextView lbl_condiciones = (TextView) findViewById(R.id.registro_lbl_condiciones);
		lbl_condiciones.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the terms page in whatever app handles ACTION_VIEW for that link.
				String url = "http://www.terms-site.example/condiciones";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		// Gives pd_loading a value from the start; onPreExecute replaces it with the shown dialog
		// before onPostExecute dismisses it.
		this.pd_loading = new ProgressDialog(this);
	
		Button cmdAceptar = (Button) findViewById(R.id.registro_btn_aceptar);
		cmdAceptar.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The task starts only when every local check passes; otherwise
				// ComprobarRequisitos has already shown the reason.
				if (ComprobarRequisitos()) {
		    		RegistroAsync reg_registro = new RegistroAsync(RegistroActivity.this );
					reg_registro.execute();
				}
				
			}
		});
	}
	
	
    /**
     * Asynchronous task that registers the user on the server.
     */
    private class RegistroAsync extends AsyncTask<Void, Void, MResRegistro> {
    	private static final String apartado="Registro";
    	/**
    	 * The activity itself, used for the service client and the dialogs.
    	 */
    	private Context context;
    	/**
    	 * 0 means success; 99 marks an unexpected exception, and other values come from
    	 * WSBradafenException. res stays null whenever an exception is thrown.
    	 */
    	private int error=0;
    	/**
    	 * Filled only from WSBradafenException; it stays empty in the 99 case, so the log then
    	 * shows just the number.
    	 */
    	private String error_desc="";
    	
    	public RegistroAsync(Context context) {
    		this.context=context;
    	}
    	
		@Override
		protected void onPreExecute() {
			log.d(LOG_TAG, "Registro onPreExecute starts");
			
			pd_loading = ProgressDialog.show(context,
					RegistroActivity.this.getText(R.string.tos_title),
					RegistroActivity.this.getText(R.string.tos_registrando));
		    pd_loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    // Not cancelable, so the user cannot dismiss it while the request runs.
		    pd_loading.setCancelable(false);
		    pd_loading.show();
		    
		    log.d(LOG_TAG, "Registro onPreExecute ends");
		}

		@Override
		protected MResRegistro doInBackground(Void... arg0) {
			// Runs off the UI thread; error and error_desc written here are read by onPostExecute,
			// which AsyncTask runs afterwards on the UI thread.
			log.d(LOG_TAG, "Registro doInBackground starts");

			MResRegistro res = null;
			try {
				WSBradafen ws = new WSBradafen(this.context);
				
				// Each ""+ turns a field's CharSequence into a String; the date text is the
				// d/M/yyyy form written by onDateSet.
				res = ws.Registrar(nacionalidad, ""+txt_user.getText(), ""+txt_pass.getText(), ""+txt_email.getText(), 
						""+txt_nombre.getText(), ""+txt_fec_nac.getText(), ""+txt_equipo.getText(), "0", conocido,
						""+txt_cod_promocional.getText());
				
			} catch (WSBradafenException wse) {
				log.i(LOG_TAG, wse.getMessage());
				error = wse.getError_code();
				error_desc = wse.getError_desc();
				
			} catch (Exception e) {
				error = 99;
				log.e(LOG_TAG, "Error. "+e.getMessage());
			}
			log.d(LOG_TAG, "Registro doInBackground ends");
			return res;
		}
		
		@Override
		protected void onPostExecute(MResRegistro res) {
			log.d(LOG_TAG, "Registro onPostExecute starts");
			pd_loading.dismiss();
			
			// A null res with error 0 also falls through to the generic error branch.
			if ( error==0 && res!=null ) {
				// A proceso_total_correcto of 0 means rejected; each per-field flag then adds a
				// line, and user and email give different texts for 0 and 2. For example,
				// user_correcto 2 and email_correcto 0 yield the title plus the user2 and email0
				// lines.
				if ( res.proceso_total_correcto == 0) {
					log.i(LOG_TAG, "Registro MResRegistro: "+res);
					
					String msg = getString(R.string.registro_tos_error_title);
					if (res.user_correcto == 0) {
						msg += "\n"+getString(R.string.registro_tos_error_user0);
					} else if (res.user_correcto == 2) {
						msg += "\n"+getString(R.string.registro_tos_error_user2);
					}
					if (res.nombre_correcto == 0) {
						msg += "\n"+getString(R.string.registro_tos_error_nombre0);
					}
					if (res.nombre_equipo_correcto == 0) {
						msg += "\n"+getString(R.string.registro_tos_error_nombre_eq0);
					}
					if (res.email_correcto == 0) {
						msg += "\n"+getString(R.string.registro_tos_error_email0);
					} else if (res.email_correcto == 2) {
						msg += "\n"+getString(R.string.registro_tos_error_email2);
					}
					if (res.fecha_nac_correcto == 0) {
						msg += "\n"+getString(R.string.registro_tos_error_fec_nac0);
					}
					
			    	NetAlert alert = new NetAlert(
			    			context,
			    			getString(R.string.registro_tos_title),
			    			msg);
			    	alert.show();
				} else {
					log.i(LOG_TAG, "Registro Creado usuario '"+txt_user.getText().toString()+ "'. Pendiente de confirmacion por correo" );
					// On success, the accept button of this dialog closes the activity.
					new AlertDialog.Builder(context)
						.setMessage(R.string.registro_tos_creado)
						.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RegistroActivity.this.finish();
							}
						})
						.show();

				}
			} else {
				// The user sees one generic message whatever the code; the code and description go
				// only to the log.
				log.e(LOG_TAG, "Registro Error "+error+". "+error_desc);
		    	NetAlert alert = new NetAlert(
		    			context,
		    			getString(R.string.registro_tos_title),
		    			getString(R.string.registro_tos_error));
		    	alert.show();
			}
			
			log.d(LOG_TAG, "Registro onPostExecute ends");
		}
    }
    
    
	/**
	 * Checks fields in a fixed order and stops at the first failure, which gets a toast and focus;
	 * returns true only when every check passes. The rules are: user at least 4 characters, team
	 * non-empty, password at least 6 characters and equal to the repeat, email, name and birth
	 * date non-empty, terms checked. For example, user "abc" fails on length before any later
	 * field is looked at.
	 */
	private boolean ComprobarRequisitos() {
		boolean res = false;
		// The empty check runs before the length check, so an empty field gets its own message.
		if(txt_user.getText().toString().length()<= 0){
			Toast.makeText(this, R.string.registro_tos_campo_usuario_obligatorio, Toast.LENGTH_LONG).show();
			txt_user.requestFocus();
			
		}else if (txt_user.getText().toString().length()<4){
			Toast.makeText(this, R.string.registro_tos_usuario_corto, Toast.LENGTH_LONG).show();
			txt_user.requestFocus();
		
		}else if (txt_equipo.getText().toString().length()<= 0){
			Toast.makeText(this, R.string.registro_tos_campo_equipo_obligatorio, Toast.LENGTH_LONG).show();
			txt_equipo.requestFocus();
			
		}else if (txt_pass.getText().toString().length()<= 0){
			Toast.makeText(this, R.string.registro_tos_campo_contrasena_obligatorio, Toast.LENGTH_LONG).show();
			txt_pass.requestFocus();
			
		}else if (txt_pass.getText().toString().length()<6){
			Toast.makeText(this, R.string.registro_tos_contrasena_corta, Toast.LENGTH_LONG).show();
			txt_pass.requestFocus();
			
		}else if (!txt_pass.getText().toString().equals(txt_pass2.getText().toString())){
			Toast.makeText(this, R.string.registro_tos_contrasenas_iguales, Toast.LENGTH_LONG).show();
			txt_pass2.requestFocus();
			
		}else if (txt_email.getText().toString().length()<= 0){
			Toast.makeText(this, R.string.registro_tos_campo_email_obligatorio, Toast.LENGTH_LONG).show();
			txt_email.requestFocus();
		
		}else if (txt_nombre.getText().toString().length()<= 0){
			Toast.makeText(this, R.string.registro_tos_campo_nombre_obligatorio, Toast.LENGTH_LONG).show();
			txt_nombre.requestFocus();
			
		}else if (txt_fec_nac.getText().toString().length()<= 0){
			Toast.makeText(this, R.string.registro_tos_campo_fec_nac_obligatorio, Toast.LENGTH_LONG).show();
			txt_fec_nac.requestFocus();
			
		}else if (!chk_condiciones.isChecked()){
			Toast.makeText(this, R.string.registro_tos_aceptar_condiciones, Toast.LENGTH_LONG).show();
			chk_condiciones.requestFocus();
			
		}else{
			res = true;
		}
		
		return res;
	}
	
	@Override protected void onStart() { super.onStart(); EasyTracker.getInstance().activityStart(this); }
	@Override protected void onStop() { super.onStop(); EasyTracker.getInstance().activityStop(this); }
	
	
	//aqui tenemos los dos clases del dialogo, la que sale en el momento de fecha de nacimiento
	//y su implementacion
	public static class DatePickerFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// The arguments come from the onClick that shows this fragment; fec is the current
			// birth-date text.
			String fec = getArguments().getString("fec");
			
			Calendar c = Calendar.getInstance();
			//this is to get the date 18 years ago
			int year = c.get(Calendar.YEAR)-18;
			// Default: today's day and month, 18 years earlier.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			if (fec!=null && !"".equals(fec)) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				try {
					// Reads the d/M/yyyy text written by onDateSet; a text that fails to parse
					// keeps the 18-years-back default, because the fields change only after a
					// successful parse.
					c.setTime(dateFormat.parse(fec));
					
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DAY_OF_MONTH);
				} catch (Exception e) {
				}
			}
			// The cast means this fragment must be shown from a RegistroActivity, which receives
			// the chosen date through onDateSet.
			return new DatePickerDialog(getActivity(), (RegistroActivity) getActivity(), year, month, day);
		}
	}
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months count from 0, hence month+1, with no zero padding: day 5 and month 2
		// give "5/3/" followed by the year, which the "dd/MM/yyyy" parser in DatePickerFragment
		// reads back as the same date.
		txt_fec_nac.setText(day + "/" + (month+1) + "/" + year);		
	}
}
