/*
 * Shows the login form, pre-fills it with the user name and password kept in private preferences,
 * and on the login button either saves or clears them depending on the checkbox before starting a
 * LoginAsync with the typed values. Analytics tracking is started and stopped with the activity's
 * visible lifetime, and IrRegistro opens the registration screen.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class LoginActivity extends Activity {
	private final static String LOG_TAG="NTLGA - LoginActivity";
	
	//Preferences
	private final static String PREFS_NAME="prefs";
	
	private TextView txt_login_user, txt_login_pass; //para rellenar con datos guardados previamente
	private CheckBox chk_autologin;
	private ProgressDialog pd_loading;
	
	/**
	 * Loaded from the "autologin_intentos" preference, defaulting to 0 when nothing is stored.
	 */
	private int autologin_intentos;

	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	    
		txt_login_user = (TextView)findViewById(R.id.login_txt_user);
		txt_login_pass = (TextView)findViewById(R.id.login_txt_pass);
		chk_autologin = (CheckBox)findViewById(R.id.login_chk_autologin);
		pd_loading = new ProgressDialog(this);
		
		//recuperamos posibles datos guardados (ultimo usuario y su contrasena)
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String user = prefs.getString("login_user","");
		// An empty value, which is also the default when the key is absent, leaves the field as
		// the layout set it.
		if(!"".equals(user)){
			txt_login_user.setText(user);
		}
		String pass = prefs.getString("login_pass","");
		if(!"".equals(pass)){
			txt_login_pass.setText(pass);
		}
		
		// The checkbox defaults to checked when the flag was never saved, so credentials are
		// remembered unless the user unticks it.
		boolean autologin = prefs.getBoolean("cuenta_userpass", true);
		chk_autologin.setChecked(autologin);
		autologin_intentos = prefs.getInt("autologin_intentos", 0);
		
		// se cargan los controles
		Button cmdLogin = (Button)findViewById(R.id.login_btn_login);
	
		// accion de cada uno de los controles
		cmdLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor edit = prefs.edit();
				if(chk_autologin.isChecked()){
					// si se keda marcado, guardamos las preferencias
					edit.putString("login_user", txt_login_user.getText().toString());
					edit.putString("login_pass", txt_login_pass.getText().toString());
					edit.putBoolean("cuenta_userpass", true);
				} else {
					edit.remove("login_user");
					edit.remove("login_pass");
					edit.putBoolean("cuenta_userpass", false);
				}
				// commit writes synchronously, so the preferences are stored before the login task
				// starts. Both the stored values and the task use the field text as it is at click
				// time.
				edit.commit();
				new LoginAsync(LoginActivity.this).execute(txt_login_user.getText().toString(),txt_login_pass.getText().toString());
			}
		});
				
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// tracking - google analytics
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// tracking - google analytics
		EasyTracker.getInstance().activityStop(this);
	}	
	
	/**
	 * Public and taking a View, the signature a layout onClick attribute needs. It opens
	 * RegistroActivity without finishing this screen.
	 */
	public void IrRegistro(View view){
		this.startActivity(new Intent(this, RegistroActivity.class));
	}

}
