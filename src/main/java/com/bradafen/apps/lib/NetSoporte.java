/*
 * Sends support requests to the service at Config.URL_SOP and turns its JSON replies into Java
 * results. Each request method builds POST arguments (the caller's iu, an op code and, for most
 * ops, a semicolon-separated key=value "dat" string) and sends them through a new NetHttpClient
 * using ISO-8859-15. It then shuts that client's connection manager down and parses the reply. A
 * JSON object with an "error" key becomes a WSBradafenException; otherwise its "respuesta" value
 * shapes the result. UrlTutorial builds help page addresses, and getDeviceName supplies the
 * hardware label for access registration.
 */
package com.bradafen.apps.lib;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetSoporte {
	
	/**
	 * Passed to every NetHttpClient this class creates; it is public and not final, so a caller
	 * can change it per instance.
	 */
	public String LOG_TAG = "NTLGA - NetSoporte";

	/**
	 * Kept only to hand to each NetHttpClient.
	 */
	private Context context;
	
	public NetSoporte(Context context)
	{
		this.context = context;
	}

	/**
	 * Registers an incident with op "reginc". A reply with an "error" key is thrown as
	 * WSBradafenException. Otherwise the result is the integer "respuesta", or 0 if that key is
	 * absent.
	 */
	public int RegistrarIncidencia(String iu, String tipo, String texto) throws Exception
	{
		int res = 0;
		
		// Stays empty: every request puts its data in the POST arguments.
		HashMap<String,String> get_args = new HashMap<String,String>();
		HashMap<String,String> post_args = new HashMap<String,String>();
		post_args.put("iu", iu);
		post_args.put("op", "reginc");
		// Example: tipo "A" and texto "hola" give "tipo=A;texto=hola".
		post_args.put("dat", "tipo="+tipo+";texto="+texto);
		
		NetHttpClient client = new NetHttpClient(context,LOG_TAG,"ISO-8859-15");
		String jsonres = client.Send(Config.URL_SOP,get_args,post_args);
		// The reply string is already in hand, so the connection can be released before parsing.
		client.getConnectionManager().shutdown();

	    // A reply that is a JSON array, string or number skips the block below and leaves res at
	    // 0; malformed JSON makes nextValue throw.
	    Object json = new JSONTokener(jsonres).nextValue();
	    if (json instanceof JSONObject)
	    {
	    	if (((JSONObject)json).has("error"))
	    	{
	    		int error_code = ((JSONObject)json).optInt("error");
	    		// optString yields "" when error_desc is missing, so the exception message reads
	    		// "[code] " alone.
	    		String error_desc = ""+((JSONObject)json).optString("error_desc");
	    		throw new WSBradafenException(error_code, error_desc);
	    	}
	    	res = ((JSONObject)json).optInt("respuesta"); 
	    	
	    }
		
		return res;
	}
	
	/**
	 * Registers an access with op "regacc", reporting cpu, app version, OS and device; the reply
	 * is handled exactly as in RegistrarIncidencia.
	 */
	public int RegistrarAcceso(String iu, String cpu, String version) throws Exception
	{
		int res = 0;
		
		HashMap<String,String> get_args = new HashMap<String,String>();
		HashMap<String,String> post_args = new HashMap<String,String>();
		post_args.put("iu", iu);
		post_args.put("op", "regacc");
		// Example: release "4.4" on SDK level 19 gives "4.4 - 19".
		String so = Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT;
		String hw = getDeviceName();
		post_args.put("dat", "cpu="+cpu+";plataforma=android;version="+version+";so="+so+";hw="+hw);
		
		NetHttpClient client = new NetHttpClient(context,LOG_TAG,"ISO-8859-15");
		String jsonres = client.Send(Config.URL_SOP,get_args,post_args);
		client.getConnectionManager().shutdown();

	    Object json = new JSONTokener(jsonres).nextValue();
	    if (json instanceof JSONObject)
	    {
	    	if (((JSONObject)json).has("error"))
	    	{
	    		int error_code = ((JSONObject)json).optInt("error");
	    		String error_desc = ""+((JSONObject)json).optString("error_desc");
	    		throw new WSBradafenException(error_code, error_desc);
	    	}
	    	res = ((JSONObject)json).optInt("respuesta"); 
	    	
	    }
		
		return res;
	}

	/**
	 * Fetches debug settings with op "getdebug"; a reply that is not a JSON object returns the
	 * fresh, empty DebugLog.
	 */
	public DebugLog GetDebug(String iu) throws Exception
	{
		DebugLog res = new DebugLog();
		
		HashMap<String,String> get_args = new HashMap<String,String>();
		HashMap<String,String> post_args = new HashMap<String,String>();
		post_args.put("iu", iu);
		post_args.put("op", "getdebug");
		post_args.put("dat", "plataforma=android;juego=bradafen");
		
		NetHttpClient client = new NetHttpClient(context,LOG_TAG,"ISO-8859-15");
		String jsonres = client.Send(Config.URL_SOP,get_args,post_args);
		client.getConnectionManager().shutdown();
		
	    Object json = new JSONTokener(jsonres).nextValue();
	    if (json instanceof JSONObject)
	    {
	    	if (((JSONObject)json).has("error"))
	    	{
	    		int error_code = ((JSONObject)json).optInt("error");
	    		String error_desc = ""+((JSONObject)json).optString("error_desc");
	    		throw new WSBradafenException(error_code, error_desc);
	    	}
	    	
	    	JSONArray jsonArray = ((JSONObject)json).optJSONArray("respuesta");
	    	
	    	// Calls res.Set once per array entry, in order; missing fields arrive as "", and an
	    	// entry that is not an object makes getJSONObject throw.
	    	for (int i = 0; i < jsonArray.length(); i++) {
		    	JSONObject jo = jsonArray.getJSONObject(i);
		    	String id_usuario = jo.optString("id_usuario");
		    	String log_level = jo.optString("log_level");
		    	String log_dest = jo.optString("log_dest");
		    	String keep_days = jo.optString("keep_days");
		    	String upload = jo.optString("upload");
		    	String fec_ult_upload = jo.optString("fec_ult_upload");
		    	res.Set(id_usuario, log_level, log_dest, keep_days, upload, fec_ult_upload);
	    	}
	    	
	    }
		
		return res;
	}
	
	/**
	 * Uploads a file through SendFile; returns true only when "respuesta" is exactly 1, and false
	 * for any other value or a non-object reply.
	 */
	public boolean SubirLogUsuario(String iu, File file, String filename) throws WSBradafenException, Exception
	{
		boolean res = false;
		
		// iu goes into the query string as given, with no encoding.
		String url = Config.URL_SOP + "up.php?iu="+iu;
		
		NetHttpClient client = new NetHttpClient(context,LOG_TAG,"ISO-8859-15");
		String jsonres = client.SendFile(url,file,filename);
		client.getConnectionManager().shutdown();

	    Object json = new JSONTokener(jsonres).nextValue();
	    if (json instanceof JSONObject)
	    {
	    	if (((JSONObject)json).has("error"))
	    	{
	    		int error_code = ((JSONObject)json).optInt("error");
	    		String error_desc = ""+((JSONObject)json).optString("error_desc");
	    		throw new WSBradafenException(error_code, error_desc);
	    	}
	    	
	    	if (((JSONObject)json).optInt("respuesta") == 1) res = true;
	    	else res = false;
	    	
	    }
		
		return res;
	}
	
	/**
	 * Maps a section key to its page; the equals calls are written so a null toc is allowed, and
	 * any unmatched key falls back to tutorial_juego.html. Example: "torneo" gives URL_SOP +
	 * "/tutorial/tutorial_torneo.html".
	 */
	public static String UrlTutorial(String toc)
	{
		String res = Config.URL_SOP + "/tutorial/";
		if ("iu".equals(toc)) res += "tutorial_iu.html";
		else if ("tiposjuego".equals(toc)) res += "tutorial_tiposjuego.html";
		else if ("liga_general".equals(toc)) res += "tutorial_liga_general.html";
		else if ("liga_basica".equals(toc)) res += "tutorial_liga_basica.html";
		else if ("liga_pro".equals(toc)) res += "tutorial_liga_pro.html";
		else if ("torneo".equals(toc)) res += "tutorial_torneo.html";
		else res += "tutorial_juego.html";
		return res;
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception
	{
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    return cipher.doFinal(clear);
	}
	
	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception
	{
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    return cipher.doFinal(encrypted);
	}
	
	/**
	 * Avoids repeating the maker when the model already starts with it; startsWith is
	 * case-sensitive. Example: "LGE" with "Nexus 5" gives "LGE Nexus 5".
	 */
	private String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
		return capitalize(model);
		} else {
		return capitalize(manufacturer) + " " + model;
		}
	}
	
	/**
	 * Returns "" for null or empty input and upper-cases only the first character, e.g. "lge"
	 * becomes "Lge".
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0) {
		    return "";
		}
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }     
	}
	
}
