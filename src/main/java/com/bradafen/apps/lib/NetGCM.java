/*
 * Sends a user's GCM registration id to the server and turns the JSON reply into a boolean or an
 * exception. Registrar posts the form through a NetHttpClient used for this one call, shuts that
 * client's connection manager down, and only then parses the body.
 */
package com.bradafen.apps.lib;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class NetGCM {
	public String LOG_TAG = "NTLGA - NetGCM";
	
	private Context context;
	
	public NetGCM(final Context context) {
		this.context = context;
	}
	
	// Registra en el servidor el identificador GCM del usuario
	public boolean Registrar(String iduser, String gcmid) throws Exception 
	{
		boolean res = false;
		HashMap<String, String> get_args = new HashMap<String, String>();
		HashMap<String, String> post_args = new HashMap<String, String>();
		post_args.put("app", "bradafen");
		post_args.put("iduser", iduser);
		post_args.put("gcmid", gcmid);

        String url = Config.URL_GCM + "/registrar.php";

        NetHttpClient client = new NetHttpClient(this.context, LOG_TAG, "ISO-8859-15");
        String jsonres = client.Send(url, get_args, post_args);
        client.getConnectionManager().shutdown();

		Object json = new JSONTokener(jsonres).nextValue();
		// Only a top-level JSON object is examined, so an array or a bare number leaves res false.
		// An error key takes priority over respuesta and is thrown with the server's code and
		// description. A missing respuesta reads as 0 and also gives false.
		if(json instanceof JSONObject) { // Comprobacion de errores envios con codigos
			if(((JSONObject)json).has("error")) {
				int error_code = ((JSONObject)json).optInt("error");
				String error_desc = ""+((JSONObject)json).optString("error_desc");
				throw new WSBradafenException(error_code, error_desc);
			}
			
			if (((JSONObject)json).optInt("respuesta") == 1) {
				res = true;
			} else {
				res = false;
			}
		}
		return res;
	}
	
}
