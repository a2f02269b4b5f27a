/*
 * Wraps a set of remote calls behind typed methods. Each public method fills a map of POST fields
 * and hands it, with a method name, to WsNet, which posts to Config.URL_WS and returns the raw
 * reply text; the method then reads that text. Most replies pass through GetRespuesta, which pulls
 * out the "respuesta" member and turns a server "error" object into WSBradafenException carrying
 * the server's code. Player objects in several replies share one mapping, getJugadorJSONObject,
 * used either keyed by id or in server order. The only state held between calls is the context and
 * the NetLog built in the constructor; each call opens and shuts its own HTTP client.
 */
package com.bradafen.apps.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client for the server's method calls: each public method posts its arguments under one fixed
 * method name and maps the reply. A reply of unexpected shape raises WSBradafenException with code
 * 99. Arguments built as ""+x send a null as the text "null".
 */
public class WSBradafen {
	/**
	 * Tag passed to every log call and to the NetHttpClient built in WsNet. It is public and not
	 * final, so a caller that changes it changes the tag for every later call on this instance.
	 */
	public String LOG_TAG = "NTLGA - WSBradafen";
	private Context context = null;
	private NetLog log = null;
	/**
	 * The context is kept for the NetLog made here and is handed to every NetHttpClient this
	 * instance creates, one per request.
	 */
	public WSBradafen(Context context){
		this.context = context;
		// The null check always passes on a new instance, so exactly one NetLog is made per
		// WSBradafen and shared by all its calls.
		if(this.log==null) this.log = new NetLog(this.context);
	}
	

	
	
	/**
	 * Posts the same kind of fields as WsNet but does its own HTTP handling. Fields go out as a
	 * URL-encoded form body, and the reply body is read as UTF-8 and joined line by line with no
	 * separator, so newlines inside the reply are dropped. Every failure, a non-200 status
	 * included, ends as WSBradafenException with code 0.
	 */
	@SuppressWarnings("deprecation")
	private String WsNet_old(String metodo, HashMap<String, String> args) throws WSBradafenException {
		   StringBuilder builder = new StringBuilder();
		   String args_txt = "";
		   String url = "https://www.fantasyclub.example/wsnet/netp.jsp?mtnet="+metodo;
		   ArrayList<NameValuePair> post_args = new ArrayList<NameValuePair>();
		   // Each map entry becomes one form field. This loop runs before the try blocks, so a
		   // null key or value throws NullPointerException at trim() straight to the caller,
		   // before any request is made.
		   for (Map.Entry<String, String> item : args.entrySet()) {
			   args_txt += "&"+item.getKey().trim()+"="+item.getValue().trim();
				post_args.add(new BasicNameValuePair(item.getKey(), item.getValue()));
		   }
		   // Only the field names are logged, so values such as pass do not reach the log.
		   this.log.d(LOG_TAG, "POST: "+url+" vars:"+args.keySet());
		   try {
		       HttpPost httpPost = new HttpPost(url);
		       try {
		    	   NetHttpClient client = new NetHttpClient(this.context);
		    	   httpPost.setEntity(new UrlEncodedFormEntity(post_args));
		           HttpResponse response = client.execute(httpPost);
		           
		           StatusLine statusLine = response.getStatusLine();
		           int statusCode = statusLine.getStatusCode();
		           // Only status 200 counts as success; any other status raises code 0 without
		           // reading the body.
		           if (statusCode == HttpStatus.SC_OK) {
		               HttpEntity entity = response.getEntity();
		               InputStream content = entity.getContent();
		               BufferedReader reader = new BufferedReader(new InputStreamReader(content, Charset.forName("UTF-8")));
		               String line;
		               	while ((line = reader.readLine()) != null) {
		               		builder.append(line);
		               	}
		               	this.log.d(LOG_TAG, "response content: "+builder.toString());
		           } else {
		           	String msj = "No se ha podido conectar con los servidores de FantasyClub";
		           	this.log.e(LOG_TAG, msj);
		           	// This exception is thrown inside the inner try, so the catch (Exception)
		           	// below catches it and wraps it again with the prefix "Error. ".
		           	throw new WSBradafenException(0, msj);
		           }
		       } catch (ClientProtocolException e) {
		    	   this.log.e(LOG_TAG, "Error. "+e.getMessage());
		    	   throw new WSBradafenException(0, "Error. "+e.getMessage());
		       } catch (IOException e) {
		    	   this.log.e(LOG_TAG, "Error. "+e.getMessage());
		    	   throw new WSBradafenException(0, "Error. "+e.getMessage());
		       } catch(Exception e){
		    	   this.log.e(LOG_TAG, "Error. "+e.getMessage());
		    	   throw new WSBradafenException(0, "Error. "+e.getMessage());
		       }
		   } catch(Exception e) {
			   this.log.e(LOG_TAG, "Error. "+e.getMessage());
			   throw new WSBradafenException(0, "Error. "+e.getMessage());
		   }
		   // Reached only on status 200; an empty body returns "".
		   return builder.toString();
	}
	
	/**
	 * Builds a fresh NetHttpClient per call and appends the method name as the mtnet query
	 * parameter to Config.URL_WS. The fields travel in posts and the query map stays empty. Every
	 * public method goes through here, so a change to the transport changes all calls at once.
	 */
	private String WsNet(String metodo, HashMap<String, String> posts) throws WSBradafenException {
		NetHttpClient client = new NetHttpClient(this.context,this.LOG_TAG);
		HashMap<String, String> gets = new HashMap<String, String>();
		String url = Config.URL_WS + "?mtnet="+metodo;
		String res = client.Send(url, gets, posts);
		// Releases the client's connections after the reply is already held as a String in res, so
		// closing them does not affect what is returned.
		client.getConnectionManager().shutdown();
		return res;
	}
	
	/**
	 * Parses the reply's top-level value and returns its "respuesta" member, tried first as an
	 * array, then as an object, then as any value; each caller checks for the type it needs. A
	 * top-level value that is not an object, or an object without "respuesta", gives null, and the
	 * callers' instanceof, cast or null checks turn that into code 99. Text that does not parse
	 * throws JSONException from nextValue.
	 */
	private Object GetRespuesta(String jsonres) throws WSBradafenException, Exception {
		Object res = null;
		Object json = new JSONTokener(jsonres).nextValue();
		if(json instanceof JSONObject){
			res = ((JSONObject) json).optJSONArray("respuesta");
			if(res==null){
				res = ((JSONObject) json).optJSONObject("respuesta");
				if(res==null){
					// opt returns the raw value, so a number arrives as a boxed Number, a string
					// as String, and a JSON null as JSONObject.NULL rather than Java null.
					res = ((JSONObject) json).opt("respuesta");
				}
				else{
					// Only an object respuesta is checked for "error"; an error signalled any
					// other way is returned as data. Example:
					// {"respuesta":{"error":"5","desc_error":"x"}} throws code 5 with the message
					// "x".
					if(((JSONObject) res).has("error")){ // existe el objeto "error"
						String error = ((JSONObject) res).getString("error");
						String error_desc = "" + ((JSONObject)res).optString("desc_error");
						// The error value must be numeric text, or Integer.parseInt throws
						// NumberFormatException instead of WSBradafenException. optString gives ""
						// when desc_error is absent.
						throw new WSBradafenException(Integer.parseInt(error), error_desc);
					}
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Sends check_vs and maps the object reply into MChkVs. All six fields are read with get
	 * methods, so a missing field, or one that cannot be coerced to the needed type, throws
	 * JSONException rather than code 99.
	 */
	public MChkVs CheckVersion(String cpu, String iu, String juego, String idioma, String vs) throws WSBradafenException, Exception {
		MChkVs res = null;
		HashMap<String, String> args = new HashMap<String, String>();
		// ""+cpu sends the text "null" for a null cpu, while an empty iu or juego is replaced just
		// below.
		args.put("cpu", ""+cpu);
		if("".equals(iu)) args.put("iu", "0"); // un IU vacio se envia como 0
		else args.put("iu", ""+iu);
		if("".equals(juego)) args.put("juego", "bradafen"); // un juego vacio se envia como "bradafen"
		else args.put("juego", ""+juego);
		args.put("idioma", ""+idioma);
		args.put("vs", ""+vs);
		// The platform field is fixed, so this client always sends android whatever the caller
		// holds.
		args.put("plataforma", "android");
		String jsonres = this.WsNet("check_vs", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			JSONObject json_respuesta = (JSONObject) json;
			int res_id_checkvs = json_respuesta.getInt("id_checkvs");
			String res_vs = json_respuesta.getString("vs");
			String res_plataforma = json_respuesta.getString("plataforma");
			String res_operacion = json_respuesta.getString("operacion");
			String res_idioma = json_respuesta.getString("idioma");
			String res_mensaje = json_respuesta.getString("mensaje");
			res = new MChkVs(res_id_checkvs, res_vs, res_plataforma, res_operacion, res_idioma, res_mensaje);
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	/**
	 * Uses the same reply mapping as CheckVersion, sent as check_module with a modulo field in
	 * place of vs. Unlike CheckVersion, an empty iu or juego is sent as it is, with no
	 * substitution.
	 */
	public MChkVs CheckModule(String cpu, String iu, String juego, String idioma, String modulo) throws WSBradafenException, Exception {
		MChkVs res = null;
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("idioma", ""+idioma);
		args.put("modulo", ""+modulo);
		args.put("plataforma", "android");
		String jsonres = this.WsNet("check_module", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			JSONObject json_respuesta = (JSONObject) json;
			int res_id_checkvs = json_respuesta.getInt("id_checkvs");
			String res_vs = json_respuesta.getString("vs");
			String res_plataforma = json_respuesta.getString("plataforma");
			String res_operacion = json_respuesta.getString("operacion");
			String res_idioma = json_respuesta.getString("idioma");
			String res_mensaje = json_respuesta.getString("mensaje");
			res = new MChkVs(res_id_checkvs, res_vs, res_plataforma, res_operacion, res_idioma, res_mensaje);
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	/**
	 * Sends user and pass with a fixed game name and builds MUser from the object reply. codigo,
	 * id_usuario, juego and nombre_equipo are required and throw JSONException when missing, while
	 * a missing nombre gives "".
	 */
	public MUser Login(String user, String pass) throws WSBradafenException, Exception {
		MUser res = null;
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("user", user);
		args.put("pass", pass);
		args.put("juego", "BradaFen");
		String jsonres = this.WsNet("1xnetlog", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			JSONObject json_respuesta = (JSONObject) json;
			String cod_sesion = json_respuesta.getString("codigo");
			String id_usuario = json_respuesta.getString("id_usuario");
			String juego = json_respuesta.getString("juego");
			String nombre = json_respuesta.optString("nombre");
			String nombre_equipo = json_respuesta.getString("nombre_equipo");
			// quitar_publi reads as true for a boolean true or the string "true", and as false
			// when it is absent or anything else.
			boolean quitar_publi = (json_respuesta.optBoolean("quitar_publi")==true);
			
			res = new MUser(cod_sesion, id_usuario, juego, nombre, nombre_equipo, quitar_publi);
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Returns true only when respuesta is the integer 1; any other integer gives false.
	 */
	public boolean Desconectar(String cpu, String iu) throws WSBradafenException, Exception {
		boolean res = false;
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", cpu);
		args.put("iu", iu);
		args.put("juego", "BradaFen");
		String jsonres = this.WsNet("desc_n3t", args);
		try{
			// A missing or non-integer respuesta fails the cast or the unboxing and is reported as
			// code 99. This catch also takes a WSBradafenException raised by GetRespuesta, so the
			// server's own error code is replaced with 99 here.
			int tmp = (Integer) this.GetRespuesta(jsonres);
			if(tmp == 1) res = true;
			else res = false;
		}
		catch(Exception e) {
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	/**
	 * All ten caller fields are put without ""+, so a null argument goes into the map as null
	 * rather than the text "null". res starts as MResRegistro(0), and each flag is read with
	 * optInt, so a flag absent from the reply is 0.
	 */
	public MResRegistro Registrar(String cod_nacionalidad, String user, String pass, String email, String nombre, String fecha_nac, String nombre_equipo, String id_equipo_of, String id_conocido, String codigo_promocional) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		MResRegistro res = new MResRegistro(0);
		args.put("juego", "BradaFen");
		args.put("codigo_nacionalidad", cod_nacionalidad);
		args.put("user", user);
		args.put("pass", pass);
		args.put("email", email);
		args.put("nombre", nombre);
		args.put("fecha_nac", fecha_nac);
		args.put("nombre_equipo", nombre_equipo);
		args.put("id_equipo_of", id_equipo_of);
		args.put("id_conocido", id_conocido);
		args.put("codigo_promocional", codigo_promocional);
		String jsonres = this.WsNet("regUsuv1", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			JSONObject json_respuesta = (JSONObject) json;
			res.proceso_total_correcto = json_respuesta.optInt("proceso_total_correcto");
			res.user_correcto = json_respuesta.optInt("user_correcto");
			res.nombre_correcto = json_respuesta.optInt("nombre_correcto");
			res.nombre_equipo_correcto = json_respuesta.optInt("nombre_equipo_correcto");
			res.email_correcto = json_respuesta.optInt("email_correcto");
			res.fecha_nac_correcto = json_respuesta.optInt("fecha_nac_correcto");
			res.id_usuario = json_respuesta.optInt("id_usuario");
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	/**
	 * Returns the integer respuesta. The starting -1 is never returned, because every failure path
	 * throws, and a server error object also ends as code 99 through the catch.
	 */
	public int GetUltLiga(String cpu, String iu, String juego) throws Exception {
		int res = -1;
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", cpu);
		args.put("iu", iu);
		args.put("juego", juego);
		String jsonres = this.WsNet("2xgetl1", args);
		try{
			res = (Integer) this.GetRespuesta(jsonres);
		}
		catch(Exception e) {
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Builds a map of leagues from the array reply, keyed by id as text, with all eight fields
	 * required in each entry. Because the map is a TreeMap of strings, keys sort as text: ids 9,
	 * 10 and 100 iterate as "10", "100", "9". Two entries with the same id keep only the later
	 * one.
	 */
	public TreeMap<String, MLiga> GetLigasUsuario(String cpu, String iu) throws WSBradafenException, Exception {
		TreeMap<String, MLiga> res = new TreeMap<String, MLiga>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", cpu);
		args.put("iu", iu);
		String jsonres = this.WsNet("1glignet", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				int id_liga = jo.getInt("id_liga");
				String nombre = jo.getString("nombre");
				String tipo = jo.getString("tipo");
				boolean general = jo.getBoolean("general");
				boolean torneo = jo.getBoolean("torneo");
				boolean pro = jo.getBoolean("pro");
				boolean cerrada = jo.getBoolean("cerrada");
				String juego = jo.getString("juego");
				MLiga item = new MLiga(id_liga, nombre, tipo, general, torneo, pro, juego, cerrada);
				res.put(id_liga+"", item);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Reads the array reply into a list in server order; each of the six fields is required in
	 * every entry, and the third MNoticia argument is always "".
	 */
	public ArrayList<MNoticia> GetMuro(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		ArrayList<MNoticia> res = new ArrayList<MNoticia>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		String jsonres = this.WsNet("n3tmur0v", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id_noticia = jsonObject.getInt("id_noticia");
				String fecha = jsonObject.getString("fecha");
				String asunto = jsonObject.getString("asunto");
				String msg = jsonObject.getString("msg");
				int id_usuario = jsonObject.getInt("id_usuario");
				String nombre_usuario = jsonObject.getString("nombre_usuario");
				MNoticia item = new MNoticia(id_noticia, fecha, "", msg, asunto, id_usuario, nombre_usuario);
				res.add(item);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Sends the message fields, with id_noticia_quote as a number in text form, and returns the
	 * integer respuesta. Any other shape, or a server error object, becomes code 99.
	 */
	public int EscribirMuro(String cpu, String iu, String juego, String id_liga, int id_noticia_quote, String msg, String asunto, String idioma) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_noticia_quote", ""+id_noticia_quote);
		args.put("msg", ""+msg);
		args.put("asunto", ""+asunto);
		args.put("idioma", ""+idioma);
		String jsonres = this.WsNet("contnew_Not", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}

	/**
	 * Reads the array reply in server order. Each entry must hold id_usuario, id_liga, puntos and
	 * a nested "mu" object whose codigo, id_usuario, juego, nombre and nombre_equipo are all
	 * required.
	 */
	public ArrayList<MPuntuacion> GetClasificacion(String cpu, String iu, String juego, String id_liga, String id_jornada) throws WSBradafenException, Exception {
		ArrayList<MPuntuacion> res = new ArrayList<MPuntuacion>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("tipo_consulta", "Normal");
		// id_jornada is put without ""+, unlike the fields above, so a null id_jornada stays null
		// in the map.
		args.put("id_jornada_consulta", id_jornada);
		String jsonres = this.WsNet("n3tclas13", args);
		// parseamos el json generico que contiene las clasificaciones		
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int res_id_usuario = jsonObject.getInt("id_usuario");
				int res_id_liga = jsonObject.getInt("id_liga");
				int res_puntos = jsonObject.getInt("puntos");
				JSONObject res_muser = jsonObject.getJSONObject("mu");
				MUser muser = new MUser(res_muser.getString("codigo"), ""+res_muser.getInt("id_usuario"), res_muser.getString("juego"), res_muser.getString("nombre"), res_muser.getString("nombre_equipo"), false);
				// The numbers are turned back into text because MPuntuacion takes strings. The
				// MUser built just above always gets false for its last flag, since nothing in
				// this reply is read for it.
				MPuntuacion item = new MPuntuacion(""+res_id_usuario, ""+res_id_liga, ""+res_puntos, muser);
				res.add(item);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Returns the respuesta string. The null check below catches only a missing respuesta or a
	 * top-level reply that is not an object.
	 */
	public String GetFormacion(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		String jsonres = this.WsNet("getformligus", args);
		// The cast throws ClassCastException, which is not turned into WSBradafenException, when
		// respuesta is any non-string value, JSON null included. Only a missing respuesta reaches
		// the null check.
		String res = (String) this.GetRespuesta(jsonres);
		if(res==null){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Returns the formations as strings in server order; getString also turns a number entry into
	 * its text.
	 */
	public ArrayList<String> GetFormacionesDisponibles(String cpu, String iu, String juego) throws WSBradafenException, Exception {
		ArrayList<String> res = new ArrayList<String>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		String jsonres = this.WsNet("getforms", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				String item = jsonArray.getString(i);
				res.add(item);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Sends the three counts for_def, for_cen and for_del and returns the integer respuesta; any
	 * failure, a server error object included, becomes code 99.
	 */
	public int SetFormacion(String cpu, String iu, String juego, String id_liga, int for_def, int for_cen, int for_del) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("for_def", ""+for_def);
		args.put("for_cen", ""+for_cen);
		args.put("for_del", ""+for_del);
		String jsonres = this.WsNet("modforms", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	/**
	 * Sends "0" as id_jornada and otherwise behaves like the five-argument form.
	 */
	public HashMap<String, MJugador> GetPlantilla(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		return this.GetPlantilla(cpu, iu, juego, id_liga, "0");
	}
	
	public HashMap<String, MJugador> GetPlantilla(String cpu, String iu, String juego, String id_liga, String id_jornada) throws WSBradafenException, Exception {
		HashMap<String, MJugador> res = new HashMap<String, MJugador>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		// id_posicion is fixed at "0"; no argument of this method changes it.
		args.put("id_posicion", "0");
		args.put("id_jornada", id_jornada);
		String jsonres = this.WsNet("equ_njugs", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			// Players are keyed by their id text, so a repeated id keeps only one player and the
			// server's order is lost.
			res = this.getJugadoresJSONArray(jsonArray);
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	/**
	 * Sends "0" as id_jornada and otherwise behaves like the five-argument form.
	 */
	public Suplentes GetPlantillaSuplentes(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		return this.GetPlantillaSuplentes(cpu, iu, juego, id_liga, "0");
	}
	
	/**
	 * Reads the array reply. Each entry pairs a director_tecnico number with a nested jug player
	 * object, and only entries whose jug has a nonzero id_jugador enter sups.
	 */
	public Suplentes GetPlantillaSuplentes(String cpu, String iu, String juego, String id_liga, String id_jornada) throws WSBradafenException, Exception {
		Suplentes res = new Suplentes();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_jornada", id_jornada);
		String jsonres = this.WsNet("getSupAct", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			// num_sups_alineables counts every entry, those whose jug id is 0 included, so it can
			// exceed sups.size(). Example: three entries where one jug has id 0 give 3 here and
			// two players in sups.
			res.num_sups_alineables = jsonArray.length();
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// director_tecnico defaults to 0 when absent. Its text becomes the player's bench
				// position, the same value GuardarAlineacion reads through getPosSuplente to name
				// a selsup field.
				int director_tecnico = jsonObject.optInt("director_tecnico");
				JSONObject jugjsonobj = jsonObject.optJSONObject("jug");
				if(jugjsonobj.optInt("id_jugador")!=0){
					MJugador jug = this.getJugadorJSONObject(jugjsonobj);
					jug.setPosSuplente(""+director_tecnico);
					res.sups.put(""+jug.getId(), jug);
				}
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	/**
	 * Maps each entry into a list in array order, so duplicates and ordering are kept;
	 * GetJugadoresLiga relies on this to return players in the server's order.
	 */
	private ArrayList<MJugador> getJugadoresOrdenadosJSONArray(JSONArray ja) throws Exception {
		ArrayList<MJugador> res = new ArrayList<MJugador>();
		for(int i=0;i<ja.length();i++){
			JSONObject jsonObject = ja.getJSONObject(i);
			MJugador jug = this.getJugadorJSONObject(jsonObject);
			res.add(jug);
		}
		return res;
	}
	
	/**
	 * Maps each entry into a HashMap keyed by getId(), so a later entry with the same id replaces
	 * an earlier one. Used for squads and for every player group in the GuardarAlineacion reply.
	 */
	private HashMap<String, MJugador> getJugadoresJSONArray(JSONArray ja) throws Exception {
		HashMap<String, MJugador> res = new HashMap<String, MJugador>();
		for(int i=0;i<ja.length();i++){
			JSONObject jsonObject = ja.getJSONObject(i);
			MJugador jug = this.getJugadorJSONObject(jsonObject);
			res.put(""+jug.getId(), jug);
		}
		return res;
	}
	
	/**
	 * Builds one MJugador from a player object. id_jugador, Nombre (capital N), nacionalidad,
	 * fecha_nacimiento, id_equipo_oficial, puntos_actuales, pos_alineado, id_posicion,
	 * valor_mercado and id_estado are required and throw JSONException when missing; the rest
	 * default to 0, false or "". Numbers are passed as text because the MJugador constructor takes
	 * strings for them.
	 */
	private MJugador getJugadorJSONObject(JSONObject jsonObject) throws Exception {
		int res_id_jugador = jsonObject.getInt("id_jugador");
		String res_nombre = jsonObject.getString("Nombre");
		String res_nacionalidad = jsonObject.getString("nacionalidad");
		String res_fecha_nacimiento = jsonObject.getString("fecha_nacimiento");
		int res_id_equipo_oficial = jsonObject.getInt("id_equipo_oficial");
		int res_puntos_actuales = jsonObject.getInt("puntos_actuales");
		int res_pos_alineado = jsonObject.getInt("pos_alineado");
		int res_id_posicion = jsonObject.getInt("id_posicion");
		int res_valor_mercado = jsonObject.getInt("valor_mercado");
		int res_moral = jsonObject.optInt("moral");
		int res_valor_compra = jsonObject.optInt("valor_compra");
		boolean res_en_venta = jsonObject.optBoolean("esta_a_la_venta");
		int res_clausula = jsonObject.optInt("clausula");
		boolean res_clausula_liberada = jsonObject.optBoolean("clausula_liberada");
		int res_id_estado = jsonObject.getInt("id_estado");
		// puntos_jornada and puntos_ultima_jornada are kept as raw text, so an absent value
		// reaches MJugador as "" rather than "0".
		String res_puntos_jornada = jsonObject.optString("puntos_jornada");
		String res_puntos_ultima_jornada = jsonObject.optString("puntos_ultima_jornada");
		MJugador jug = new MJugador(""+res_id_jugador, res_nombre, res_nacionalidad, res_fecha_nacimiento, ""+res_id_equipo_oficial, ""+res_puntos_actuales,
				""+res_id_posicion, ""+res_valor_mercado, ""+res_id_estado, ""+res_pos_alineado, res_puntos_jornada, res_puntos_ultima_jornada, ""+res_moral, res_valor_compra+"",
				res_en_venta, res_clausula+"", res_clausula_liberada);
		return jug;
	}
	
	/**
	 * Builds the lineup fields and sends them as ali_ne_n3t2. Players in jugs with a nonzero
	 * pos_alineado become fields named by position and slot, the ent player becomes selent_1, and
	 * sups become selsup_ fields. The reply is then parsed here, not through GetRespuesta.
	 */
	public AlineacionGuardada GuardarAlineacion(String cpu, String iu, String juego, String id_liga,
			HashMap<String, MJugador> jugs, MJugador ent, HashMap<String, MJugador> sups) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		// use_sups is fixed at "1" and use_motiv at "0"; no argument of this method changes them.
		args.put("use_sups", "1");
		args.put("use_motiv", "0");
		for(Map.Entry<String, MJugador> entry : jugs.entrySet()) {
		    MJugador j = entry.getValue();
		    // A player whose pos_alineado is "0" is left out. POSICION_DEFENSA, POSICION_CENTRO
		    // and POSICION_DELANTERO players are keyed by their slot, so a defender in slot 3
		    // becomes seldef_3. Every goalkeeper goes to selpor_1, so with two aligned goalkeepers
		    // the one met last in the map's iteration order wins. A position that matches none of
		    // the four constants is not sent.
		    if(!"0".equals(j.getPosAlineado())){
				if((MJugador.POSICION_PORTERO+"").equals(j.getPosicion())) args.put("selpor_1", j.getId());
				else if((MJugador.POSICION_DEFENSA+"").equals(j.getPosicion())) args.put("seldef_"+j.getPosAlineado(), j.getId());
				else if((MJugador.POSICION_CENTRO+"").equals(j.getPosicion())) args.put("selcen_"+j.getPosAlineado(), j.getId());
				else if((MJugador.POSICION_DELANTERO+"").equals(j.getPosicion())) args.put("seldel_"+j.getPosAlineado(), j.getId());
		    }
		}
		// With a null ent, selent_1 is left out rather than sent empty.
		if(ent!=null) args.put("selent_1", ent.getId());
		for(Map.Entry<String, MJugador> entry : sups.entrySet()) {
			MJugador s = entry.getValue();
			try{
				// The field index is the bench position minus one: a position of "3" gives
				// selsup_2, and "1" gives selsup_0. A position that is null or not numeric throws
				// here, and the empty catch drops that player without any log.
				int pos_suplente = Integer.parseInt(s.getPosSuplente())-1;
				args.put("selsup_"+pos_suplente, s.getId());
			}catch(Exception e){}
		}
		String jsonres = this.WsNet("ali_ne_n3t2", args);
		
//		NODO respuesta
//			NODO num_alineados
//			NODO suplentes_valido
//			NODO motivado_guardado
//			NODO error
//			NODO porteros array
//			NODO defensas array
//			NODO centros array
//			NODO delanteros array
//			NODO entrenadores array
//			NODO suplentes array
//			NODO motivados array

		Object json_tok = new JSONTokener(jsonres).nextValue();
		// This reply is parsed here rather than through GetRespuesta, so an "error" member raises
		// no WSBradafenException and is read below as a plain field. The cast on this line sits
		// outside the try below and throws ClassCastException when the top-level value is not an
		// object.
		JSONObject json = ((JSONObject)json_tok).optJSONObject("respuesta");
		// json is null when respuesta is missing or is not an object, which fails instanceof and
		// gives code 99.
		if(json instanceof JSONObject){
			JSONObject json_respuesta = json;
			// Every scalar field and all seven player arrays are required. One missing member, or
			// one bad player inside any array, turns the whole reply into code 99.
			try{
				int res_num_alineados = json_respuesta.getInt("num_alineados");
				boolean res_suplentes_valido = json_respuesta.getBoolean("suplentes_valido");
				boolean res_motivado_guardado = json_respuesta.getBoolean("motivado_guardado");
				int res_error = json_respuesta.getInt("error");
				// res_no_motivados is always an empty map; nothing from the reply fills it.
				HashMap<String, MJugador> res_no_motivados = new HashMap<String, MJugador>();
				HashMap<String, MJugador> res_alineados_porteros = this.getJugadoresJSONArray(json_respuesta.getJSONArray("porteros"));
				HashMap<String, MJugador> res_alineados_defensas = this.getJugadoresJSONArray(json_respuesta.getJSONArray("defensas"));
				HashMap<String, MJugador> res_alineados_centros = this.getJugadoresJSONArray(json_respuesta.getJSONArray("centros"));
				HashMap<String, MJugador> res_alineados_delanteros = this.getJugadoresJSONArray(json_respuesta.getJSONArray("delanteros"));
				HashMap<String, MJugador> res_alineados_entrenadores = this.getJugadoresJSONArray(json_respuesta.getJSONArray("entrenadores"));
				HashMap<String, MJugador> res_suplentes_seleccionados = this.getJugadoresJSONArray(json_respuesta.getJSONArray("suplentes"));
				HashMap<String, MJugador> res_motivados = this.getJugadoresJSONArray(json_respuesta.getJSONArray("motivados"));
				AlineacionGuardada res = new AlineacionGuardada(res_num_alineados, res_suplentes_valido, res_motivado_guardado, res_error, res_no_motivados,
						res_alineados_porteros, res_alineados_defensas, res_alineados_centros, res_alineados_delanteros, res_alineados_entrenadores, res_suplentes_seleccionados, res_motivados);
				return res;
			}
			catch (Exception e){
				this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
				throw new WSBradafenException(99, "json devuelto incorrecto");
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	/**
	 * Builds a player search with optional filters. An empty string omits that filter, while a
	 * null one is not equal to "" and is sent as "null". An empty orden is sent as "1" instead of
	 * being omitted, solo_bolsa is always "0", and the list keeps the server's order.
	 */
	public ArrayList<MJugador> GetJugadoresLiga(String cpu, String iu, String juego, String id_liga, String id_posicion, String id_equipo_oficial, String desde_dinero, String hasta_dinero, String orden) throws WSBradafenException, Exception {
		ArrayList<MJugador> res = new ArrayList<MJugador>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		if(!"".equals(id_posicion)) args.put("id_posicion", ""+id_posicion);
		if(!"".equals(id_equipo_oficial)) args.put("id_equipo_oficial", ""+id_equipo_oficial);
		if(!"".equals(desde_dinero)) args.put("desde_dinero", ""+desde_dinero);
		if(!"".equals(hasta_dinero)) args.put("hasta_dinero", ""+hasta_dinero);
		if(!"".equals(orden)) args.put("orden", ""+orden);
		else args.put("orden", "1");
		args.put("solo_bolsa", "0");
		String jsonres = this.WsNet("search_jug_n3t21", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			try{
				// The player mapping runs inside this try, so one bad entry fails the whole list
				// with code 99 instead of being skipped.
				res = this.getJugadoresOrdenadosJSONArray(jsonArray);
				return res;
			}
			catch (Exception e){
				this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
				throw new WSBradafenException(99, "json devuelto incorrecto");
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	/**
	 * Sends compd_n3t for one id_jugador and returns the integer respuesta; a missing or
	 * non-integer value, or a server error object, becomes code 99.
	 */
	public int ComprarJugadorDirecto(String cpu, String iu, String juego, String id_liga, String id_jugador) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_jugador", ""+id_jugador);
		String jsonres = this.WsNet("compd_n3t", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	/**
	 * Sends vend_n3t for one id_jugador. Unlike the integer calls, respuesta here must be an
	 * object holding codigo_respuesta and its own respuesta number, and a nonzero codigo_respuesta
	 * is thrown as WSBradafenException carrying that code.
	 */
	public int VenderJugador(String cpu, String iu, String juego, String id_liga, String id_jugador) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_jugador", ""+id_jugador);
		
//		NODO respuesta
//			NODO codigo_respuesta - NUMERO. O = Todo correcto, cualquier otro valor = error.
//			NODO respuesta
		
		
		String jsonres = this.WsNet("vend_n3t", args);
		Object json = this.GetRespuesta(jsonres);
		if(!(json instanceof JSONObject)){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		// optInt yields 0 when a member is absent, so a reply without codigo_respuesta counts as
		// success, and a missing inner respuesta returns 0.
		int codigo_respuesta = ((JSONObject) json).optInt("codigo_respuesta");
		int res = ((JSONObject) json).optInt("respuesta");
		if(codigo_respuesta!=0){
			this.log.i(this.LOG_TAG, "No se ha podido vender jugador "+id_jugador+". cod_respuesta:"+codigo_respuesta);
			// No catch surrounds this throw, so the server's code reaches the caller unchanged,
			// e.g. codigo_respuesta 4 throws code 4 rather than 99.
			throw new WSBradafenException(codigo_respuesta, "No se ha podido vender");
		}
		else{
			this.log.i(this.LOG_TAG, "Vendido jug "+id_jugador);
			return res;
		}
	}
	
	
	
	
	
	
	/**
	 * Sends net_sacar_merc_jug with cantidad_ideal and returns respuesta as an int. It accepts a
	 * JSON integer, or any value whose text parses as one, so a string "150" gives 150.
	 */
	public int SacarJugadorMercado(String cpu, String iu, String juego, String id_liga, String id_jugador, String cantidad_ideal) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_jugador", ""+id_jugador);
		args.put("cantidad_ideal", ""+cantidad_ideal);
		String jsonres = this.WsNet("net_sacar_merc_jug", args);
		try{
			int res = 0;
			Object tmp = this.GetRespuesta(jsonres);
			if(tmp instanceof Integer) res = (Integer) tmp;
			else res = Integer.parseInt("" + tmp);
			return res;
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto. " + e.getMessage());
		}
	}
	
	
	
	
	/**
	 * Reads the array reply into MJmercado items in server order. Each entry needs a jug player
	 * object plus propietario, objetivo and oferta_usuario objects with the fields listed above.
	 * In oferta_usuario only observaciones, contra_observaciones, estado, desde and fecha_accion
	 * are optional; every objetivo field is required.
	 */
	public ArrayList<MJmercado> GetMercadoLiga(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		ArrayList<MJmercado> res = new ArrayList<MJmercado>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);

		
//		NODO respuesta - Array con los jugadores de mercado.
//			NODO jug
//			NODO id_mercado
//			NODO id_liga
//			NODO propietario
//				NODO codigo
//				NODO id_usuario
//				NODO juego
//				NODO nombre
//				NODO nombre_equipo
//			NODO desde
//			NODO cantidad_inicial
//			NODO ojeador
//			NODO objetivo
//				NODO id_vendedor
//				NODO id_objetivo
//				NODO objetivo
//				NODO porcentaje
//				NODO porcentaje_puntos
//				NODO id_jugador
//				NODO id_comprador
//			NODO oferta_usuario
//				NODO id
//				NODO id_jugador
//				NODO id_liga
//				NODO id_propietario
//				NODO id_ofertador
//				NODO cantidad
//				NODO precio_inicial
//				NODO observaciones
//				NODO contra_observaciones
//				NODO estado
//				NODO desde
//				NODO fecha_accion
//				NODO id_mercado
//				NODO oferta_directa
		
	
		
		
		
		
		String jsonres = this.WsNet("getMercLig", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			// The whole loop sits inside this try, so one malformed entry fails the whole market
			// with code 99 instead of being skipped.
			try{
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject item = jsonArray.getJSONObject(i);
					MJugador jug = this.getJugadorJSONObject(item.getJSONObject("jug"));
					int id_mercado = item.getInt("id_mercado");
					int liga = item.getInt("id_liga");
					JSONObject tmp = item.getJSONObject("propietario");
					// The owner's last MUser flag is not read from the reply and is always false.
					MUser propietario = new MUser(tmp.getString("codigo"), ""+tmp.getInt("id_usuario"), tmp.getString("juego"), tmp.getString("nombre"), tmp.getString("nombre_equipo"), false);
					String desde = item.getString("desde");
					int cantidad_inicial = item.getInt("cantidad_inicial");
					boolean ojeador = item.getBoolean("ojeador");
					tmp = item.getJSONObject("objetivo");
					ObjetivoMerc objetivo = new ObjetivoMerc(
							tmp.getInt("id_vendedor"),
							tmp.getInt("id_objetivo"),
							tmp.getString("objetivo"),
							tmp.getInt("porcentaje"),
							tmp.getInt("porcentaje_puntos"),
							tmp.getInt("id_jugador"),
							tmp.getInt("id_comprador")
						);
					tmp = item.getJSONObject("oferta_usuario");
					// The last Oferta argument is always a new empty list; nothing from the reply
					// fills it.
					Oferta oferta = new Oferta(
							tmp.getInt("id"),
							tmp.getInt("id_jugador"),
							tmp.getInt("id_liga"),
							tmp.getInt("id_propietario"),
							tmp.getInt("id_ofertador"),
							tmp.getInt("cantidad"),
							tmp.getInt("precio_inicial"),
							tmp.optString("observaciones"),
							tmp.optString("contra_observaciones"),
							tmp.optString("estado"),
							tmp.optString("desde"),
							tmp.optString("fecha_accion"),
							tmp.getInt("id_mercado"),
							tmp.getBoolean("oferta_directa"),
							new ArrayList<>()
						);
					MJmercado mlm = new MJmercado(
							jug,
							id_mercado,
							liga,
							propietario,
							desde,
							cantidad_inicial,
							ojeador,
							objetivo,
							oferta
						);
					res.add(mlm);
				}
				return res;
			}
			catch (Exception e){
				this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
				throw new WSBradafenException(99, "json devuelto incorrecto");
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	/**
	 * Sends cantidad for the market entry id_mercado and returns the integer respuesta; any
	 * failure, a server error object included, becomes code 99.
	 */
	public int RealizarOfertaPorJugador(String cpu, String iu, String juego, String id_liga, String id_mercado, String cantidad) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_mercado", ""+id_mercado);
		args.put("cantidad", ""+cantidad);
		
		
		
		
		String jsonres = this.WsNet("net_hacer_oferta_p", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	

	
	
	
	/**
	 * Sends id_mercado_oferta and returns the integer respuesta; any failure, a server error
	 * object included, becomes code 99.
	 */
	public int CancelarOfertaPorJugador(String cpu, String iu, String juego, String id_liga, String id_mercado_oferta) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_mercado_oferta", ""+id_mercado_oferta);
		
		
		
		
		String jsonres = this.WsNet("net_quit_of", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns respuesta as an int. A respuesta the parser does not hand back as an Integer, such
	 * as a decimal or a numeric string, fails the cast and becomes code 99, as does a server error
	 * object.
	 */
	public int GetDineroUsuario(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		
//		NODO respuesta - Cantidad de dinero disponible del usuario

		
		
		String jsonres = this.WsNet("getDinUsu", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Returns respuesta as an int under the same rules as GetDineroUsuario: only an Integer
	 * passes, and everything else becomes code 99.
	 */
	public int GetValorEquipoUsuario(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		
//		NODO respuesta - Valor total del equipo de un usuario

		
		
		String jsonres = this.WsNet("getVEUs", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	/**
	 * Returns respuesta as an int under the same rules as GetDineroUsuario; no id_liga is sent in
	 * this request.
	 */
	public int GetNetcreditos(String cpu, String iu, String juego) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		
//		NODO respuesta - netCreditos del usuario

		
		
		String jsonres = this.WsNet("getNetUs", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	
	/**
	 * Fetches three numbers in one call and names them dinero_disp, valor_equipo and netcreditos
	 * by position. An array of any other length, empty included, gives code 99.
	 */
	public HashMap<String, Integer> GetLigaInfo(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		HashMap<String, Integer> res = new HashMap<String, Integer>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		
//		NODO respuesta - Array de tres numeros
//			Numero 1 - Dinero disponible
//			Numero 2 - Valor del equipo
//			Numero 3 - netCreditos
		
		
		
		String jsonres = this.WsNet("getVeNeDinUsu", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			// The order matters: index 0 fills dinero_disp, 1 valor_equipo and 2 netcreditos,
			// following the reply layout listed above. getInt also accepts numeric strings here.
			if(jsonArray.length()==3){
				res.put("dinero_disp", jsonArray.getInt(0));
				res.put("valor_equipo", jsonArray.getInt(1));
				res.put("netcreditos", jsonArray.getInt(2));
			}
			else{
				this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
				throw new WSBradafenException(99, "json devuelto incorrecto");
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	
	
	
	
	/**
	 * Returns fecha_alinear exactly as sent, or "" when it is absent.
	 */
	public String GetFechahoraAlineacion(String cpu, String iu, String juego) throws WSBradafenException, Exception {
		String res = "";
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		
//		NODO respuesta
//			NODO fecha_servidor
//			NODO fecha_alinear
		
		
		String jsonres = this.WsNet("getFechaHoraAlin", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			String fecha_servidor = ((JSONObject)json).optString("fecha_servidor");
			String fecha_alinear = ((JSONObject) json).optString("fecha_alinear");
			res = fecha_alinear;
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	
	
	
	
	
	/**
	 * Sends the same getFechaHoraAlin request as GetFechahoraAlineacion but returns text for
	 * display. It gives the countdown from fecha_servidor to fecha_alinear when that gap is
	 * positive, otherwise fecha_alinear rearranged as day.month hour:minute, otherwise "".
	 */
	public String GetFechahoraAlineacionDiff(String cpu, String iu, String juego) throws WSBradafenException, Exception {
		String res = "";
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		
//		NODO respuesta
//			NODO fecha_servidor
//			NODO fecha_alinear
		
		
		String jsonres = this.WsNet("getFechaHoraAlin", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			String fecha_servidor = ((JSONObject)json).optString("fecha_servidor");
			String fecha_alinear = ((JSONObject)json).optString("fecha_alinear");
			try{
				// Rearranges year-month-day hour:minute into day.month hour:minute with the digits
				// untouched, so a single-digit month stays single-digit. Text that does not match
				// leaves res as "".
				Pattern p = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2}) (\\d{1,2}):(\\d{1,2})$");
				Matcher m = p.matcher(fecha_alinear);
				if(m.matches()){
					res = m.group(3) + "." + m.group(2) + " " + m.group(4) + ":" + m.group(5);
				}
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			    // Both strings must fit the format; a parse failure is caught below and leaves
			    // whatever res already holds.
			    Date d1 = format.parse(fecha_servidor);
			    Date d2 = format.parse(fecha_alinear);

			    //in milliseconds
			    long diff = d2.getTime() - d1.getTime();
			    // A zero or negative gap keeps the rearranged date, and a positive one replaces
			    // it. Example: 93,780,000 ms is 1 day (86,400,000), leaving 7,380,000, which is 2
			    // hours (7,200,000), leaving 180,000, which is 3 minutes, so res is "1d 2h 3m".
			    // Seconds are dropped.
			    if(diff>0){
				    long dias = Math.abs(diff / (24 * 60 * 60 * 1000));
				    diff -= (dias * (24 * 60 * 60 * 1000));
				    long horas = Math.abs(diff / (60 * 60 * 1000));
				    diff -= (horas * (60 * 60 * 1000));
				    long minutos = Math.abs(diff / (60 * 1000));
				    diff -= (minutos * (60 * 1000));
				    res = dias + "d " + horas + "h " + minutos + "m";
			    }
			    
			}
			catch(Exception e){}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	
	
	
	
	
	/**
	 * Lists official teams keyed by id text, each with an icon address built from the juego
	 * argument and the team id. Everything, GetRespuesta and the type check included, runs inside
	 * the try, so any failure, a server error object too, ends as code 99.
	 */
	public HashMap<String, EquipoOficial> GetEquiposOficiales(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		HashMap<String, EquipoOficial> res = new HashMap<String, EquipoOficial>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		String jsonres = this.WsNet("getEOS", args);
		try{
			Object json = this.GetRespuesta(jsonres);
			if(json instanceof JSONArray){
				JSONArray jsonArray = (JSONArray) json;
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jo = jsonArray.getJSONObject(i);
					int res_id_eo = jo.getInt("id_equipo_oficial");
					String res_nombre = jo.getString("nombre");
					// The icon path uses the juego argument, not a field of the reply, so a null
					// juego gives a path containing "null".
					String res_icono_ruta = "http://www.fantasyclub.example/estaticos_movil/chapas/" + juego + "/equipo_" + res_id_eo + ".png";
					res.put(res_id_eo+"", new EquipoOficial(res_id_eo, res_nombre, res_icono_ruta));
				}
			}
			else{
				this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
				throw new WSBradafenException(99, "json devuelto incorrecto");
			}
		}
		catch(Exception e) {
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Sends the personal argument with the league and returns the integer respuesta; any failure,
	 * a server error object included, becomes code 99.
	 */
	public int GetNivelPersonal(String cpu, String iu, String juego, String id_liga, String personal) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("personal", ""+personal);
		
		
		
		String jsonres = this.WsNet("getNivPer", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Sends acc_gener_usu and returns the integer respuesta; any failure, a server error object
	 * included, becomes code 99.
	 */
	public int AccederLigaGeneral(String cpu, String iu, String juego) throws WSBradafenException, Exception {
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		
		
		
		String jsonres = this.WsNet("acc_gener_usu", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	/**
	 * Returns a map from league id text to name, with pc and pro passed through as text. A
	 * repeated id keeps the later name, and the HashMap gives no order to the leagues.
	 */
	public HashMap<String, String> BuscarLigaPrivada(String cpu, String iu, String juego, String pc, String pro) throws WSBradafenException, Exception {
		HashMap<String, String> res = new HashMap<String, String>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("pc", ""+pc);
		args.put("pro", ""+pro);
		String jsonres = this.WsNet("getLigsJueg", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				int id_liga = jo.getInt("id_liga");
				String nombre = jo.getString("nombre");
				res.put(""+id_liga, nombre);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	
	

	
	/**
	 * Sends id_liga_destino with its pass and returns the integer respuesta; any failure, a server
	 * error object included, becomes code 99.
	 */
	public int AccederLigaPrivada(String cpu, String iu, String juego, String id_liga_destino, String pass) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga_destino", ""+id_liga_destino);
		args.put("pass", ""+pass);
		
		
		String jsonres = this.WsNet("acc_person_pr_usu", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Sends pro, nombre_liga and pass and returns the integer respuesta; any failure, a server
	 * error object included, becomes code 99.
	 */
	public int CrearLigaPrivada(String cpu, String iu, String juego, String pro, String nombre_liga, String pass) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("pro", ""+pro);
		args.put("nombre_liga", ""+nombre_liga);
		args.put("pass", ""+pass);
		
		
		
		String jsonres = this.WsNet("reg_lig_net_per", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	
	
	
	/**
	 * Uses the same mapping as BuscarLigaPrivada but sends getLigsPubPer; a repeated id keeps the
	 * later name.
	 */
	public HashMap<String, String> BuscarLigaPublica(String cpu, String iu, String juego, String pc, String pro) throws WSBradafenException, Exception {
		HashMap<String, String> res = new HashMap<String, String>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("pc", ""+pc);
		args.put("pro", ""+pro);
//		NODO respuesta
//			NODO id_liga - numero
//			NODO nombre - texto
		
		
		
		String jsonres = this.WsNet("getLigsPubPer", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				int id_liga = jo.getInt("id_liga");
				String nombre = jo.getString("nombre");
				res.put(""+id_liga, nombre);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	/**
	 * Works like AccederLigaPrivada but sends no pass; any failure becomes code 99.
	 */
	public int AccederLigaPublica(String cpu, String iu, String juego, String id_liga_destino) throws WSBradafenException, Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga_destino", ""+id_liga_destino);
		
		String jsonres = this.WsNet("acc_person_pub_usu", args);
		try{
			return (Integer) this.GetRespuesta(jsonres);
		}
		catch (Exception e){
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
	}
	
	
	
	
	/**
	 * Lists games keyed by the juego name. idioma and version are not sent in this request and are
	 * used only for the per-game CheckVersion call inside the loop, so one list of n games costs n
	 * + 1 requests.
	 */
	public HashMap<String, Juego> GetJuegos(String cpu, String iu, String idioma, String version) throws WSBradafenException, Exception {
		HashMap<String, Juego> res = new HashMap<String, Juego>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		String jsonres = this.WsNet("getJuegosD", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				String res_juego = jo.getString("juego");
				String chk_permitido = "";
				String chk_mensaje = "";
				try{
					// Each listed game costs one extra check_vs request. A failure there is
					// swallowed and leaves chk_permitido and chk_mensaje as "", so one game's
					// check cannot stop the list. CheckVersion sends an empty juego as "bradafen".
					MChkVs chkver = this.CheckVersion(cpu, iu, res_juego, idioma, version);
					if(chkver!=null){
						chk_permitido = chkver.getOperacion();
						chk_mensaje = chkver.getMensaje();
					}
				}
				catch (Exception e) {}
				// The icon address is built from the game name as returned. fecha_ultima_act is
				// optional and becomes "" when absent.
				String res_icono_ruta = "http://www.fantasyclub.example/estaticos_movil/juegos/icon_flag_"+res_juego+".png";
				String res_icono_ult_act = jo.optString("fecha_ultima_act");
				res.put(res_juego, new Juego(res_juego, res_icono_ruta, res_icono_ult_act, chk_permitido, chk_mensaje));
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	/**
	 * Maps the array reply into Jornada items keyed by id_jornada text. id_jornada and jornada are
	 * required, while the other four fields default to "" or false.
	 */
	public HashMap<String, Jornada> GetJornadas(String cpu, String iu, String juego, String id_liga) throws WSBradafenException, Exception {
		HashMap<String, Jornada> res = new HashMap<String, Jornada>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		String jsonres = this.WsNet("getJorns1", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONArray){
			JSONArray jsonArray = (JSONArray) json;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.getJSONObject(i);
				Jornada j = new Jornada(
						jo.getInt("id_jornada"),
						jo.getString("jornada"),
						jo.optString("fecha"),
						jo.optBoolean("calculada"),
						jo.optBoolean("recalculada"),
						jo.optString("hora_alinear")
					);
				res.put(j.id_jornada+"", j);
			}
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
	
	
	
	
	
	/**
	 * Sends "0" as id_jornada and otherwise behaves like the six-argument form.
	 */
	public HashMap<String, MJugador> GetPlantillaAjena(String cpu, String iu, String juego, String id_liga, String id_usuario_ver) throws WSBradafenException, Exception {
		return this.GetPlantillaAjena(cpu, iu, juego, id_liga, id_usuario_ver, "0");
	}
	
	/**
	 * Sends id_usuario_ver and id_jornada. respuesta must be an object, and its
	 * jugadores_alineados array is mapped like a squad, keyed by player id, so a repeated id keeps
	 * only the later player.
	 */
	public HashMap<String, MJugador> GetPlantillaAjena(String cpu, String iu, String juego, String id_liga, String id_usuario_ver, String id_jornada) throws WSBradafenException, Exception {
		HashMap<String, MJugador> res = new HashMap<String, MJugador>();
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("cpu", ""+cpu);
		args.put("iu", ""+iu);
		args.put("juego", ""+juego);
		args.put("id_liga", ""+id_liga);
		args.put("id_usuario_ver", ""+id_usuario_ver);
		args.put("id_jornada", id_jornada);
		String jsonres = this.WsNet("getEquipRival", args);
		Object json = this.GetRespuesta(jsonres);
		if(json instanceof JSONObject){
			String idUsuario = ""+((JSONObject)json).optInt("id_usuario");
			String idLiga = ""+((JSONObject)json).optInt("id_liga");
			String puntos = ""+((JSONObject)json).optInt("puntos");
			String idJornada = ""+((JSONObject)json).optInt("id_jornada");
			JSONArray jsonArray = ((JSONObject)json).optJSONArray("jugadores_alineados");
			res = this.getJugadoresJSONArray(jsonArray);
		}
		else{
			this.log.e(this.LOG_TAG, "JSON devuelto incorrecto");
			throw new WSBradafenException(99, "json devuelto incorrecto");
		}
		return res;
	}
}
