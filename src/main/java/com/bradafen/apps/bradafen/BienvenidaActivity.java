/*
 * Welcome screen with three buttons. Two buttons open AyudaActivity in its "ayuda" or "comojugar"
 * mode. The third button stores the "bienvenida" preference as false, opens NoticiasActivity and
 * closes this screen. Analytics tracking runs between onStart and onStop.
 */
package com.bradafen.apps.bradafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.bradafen.apps.lib.NetLog;

public class BienvenidaActivity extends Activity {
	// ----------------------------------------------------------
	//	CONSTANTES
	// ----------------------------------------------------------	
		private static final String LOG_TAG = "NTLGA - BienvenidaActivity";
		
	// ----------------------------------------------------------
	//	VARIABLES
	// ----------------------------------------------------------	
		
		/** Context */
		private Context context;
		/** Log */
		private NetLog log;
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			if (this.log == null) this.log = new NetLog(this);
			
			setContentView(R.layout.bienvenida);
			
			// Kept as a field because inside the anonymous listeners "this" is the listener, not
			// the activity. It is set before any click can happen.
			context = this;
			
			Button cmd_tutorial = (Button)findViewById(R.id.bienvenida_cmd_ayuda);
			cmd_tutorial.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
															
					Intent i = new Intent(context, AyudaActivity.class);
					// AyudaActivity reads this extra; any value other than "comojugar" gives the
					// five-page help.
					i.putExtra("apartado", "ayuda");
					startActivity(i);
				           
					
				}
			});
			
			Button cmd_comojugar = (Button)findViewById(R.id.bienvenida_cmd_comojugar);
			cmd_comojugar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
					
					Intent i = new Intent(context, AyudaActivity.class);
					i.putExtra("apartado", "comojugar");
					startActivity(i);
				           

					
				}
			});
			
			Button cmd_aceptar = (Button)findViewById(R.id.bienvenida_cmd_aceptar);
			cmd_aceptar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
					// Actualizar la preferencia bienvenida
					Preferencias p = new Preferencias(context);
					// Saved before the screen changes, so the flag is already false when
					// NoticiasActivity starts.
					p.set("bienvenida", false);
										
					// Ir a la página principal
					startActivity(new Intent(context, NoticiasActivity.class));
					
					// Finishing removes the welcome screen from the back stack, so Back from the
					// news screen does not return here.
					finish();			
									
				}
			});
			
			
			log.i(LOG_TAG, "Bienvenida");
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

}
