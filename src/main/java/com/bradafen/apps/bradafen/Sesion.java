/*
 * Keeps one app session's values in memory and mirrors each of them in a private SharedPreferences
 * file named "sesion": the start time, the last-access time, a count of accesses, the strings cpu,
 * iu, juego and id_liga, and the pub flag. The constructor reads every value once, using 0, "" or
 * true (for pub) when a key is absent. Each setter updates its field and then writes only that key
 * with commit. Borrar resets the fields to those same defaults and empties the file. Because
 * fields are read only in the constructor, another instance's later writes are not seen until a
 * new Sesion is built.
 */
package com.bradafen.apps.bradafen;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Sesion {

	private static final String PREFS = "sesion";
	private SharedPreferences prefs;

	private long ts_inicio; 	/** Hora (timestamp, en milisegs) de inicio de sesion **/
	private long ts_ult_acc; 	/** Hora (timestamp, en milisegs) del ultimo acceso. Para control de tiempos **/
	private String cpu;
	private String iu;
	private String juego;
	private String id_liga;
	private boolean pub;
	private long num_clicks		= 0; 	/** Num de accesos registrados con setTsUltAcc **/

	public Sesion(Context context){
		prefs 		= context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		ts_inicio 	= prefs.getLong("ts_inicio",0);
		ts_ult_acc 	= prefs.getLong("ts_ult_acc",0);
		cpu 		= prefs.getString("cpu","");
		iu 			= prefs.getString("iu","");
		juego 		= prefs.getString("juego","");
		id_liga		= prefs.getString("id_liga","");
		pub 		= prefs.getBoolean("pub",true);
		// These defaults match the ones Borrar restores, so a cleared session and a first run look
		// the same.
		num_clicks	= prefs.getLong("num_clicks",0); 
	}

	// usados para timestamps del inicio sesion en app
	private long Now(){
		return System.currentTimeMillis();	// milisegundos desde el 1 de enero de 1970
	}

	public long getTsInicio(){
		return ts_inicio; 
	}

	/**
	 * Stamps the current time; commit writes synchronously, so the value survives even if the
	 * process dies right after.
	 */
	public void setTsInicio(){
		ts_inicio = Now();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("ts_inicio", ts_inicio);
		editor.commit();
	}

	public long getTsUltAcc(){
		return ts_ult_acc; 
	}

	/**
	 * Also counts the access: the pre-increment stores the new count, so memory and file agree (4
	 * becomes 5 in both).
	 */
	public void setTsUltAcc(){
		ts_ult_acc = Now();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("ts_ult_acc", ts_ult_acc);
		editor.putLong("num_clicks", ++num_clicks);
		editor.commit();
	}

	public long getNumClicks(){
		return num_clicks; 
	}

	/**
	 * Whole seconds since the last recorded access; the integer division truncates, so 2500 ms
	 * gives 2. If setTsUltAcc was never called, ts_ult_acc is 0 and the result is the seconds
	 * since 1970.
	 */
	public long getTsDiff(){
		return (Now() - ts_ult_acc)/1000;
	}

	public String getCpu(){
		return cpu; 
	}

	public void setCpu(String p_cpu){
		cpu = p_cpu;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cpu", p_cpu);
		editor.commit();
	}

	public String getIu(){
		return iu; 
	}

	public void setIu(String p_iu){
		iu = p_iu;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("iu", p_iu);
		editor.commit();
	}

	public String getJuego(){
		return juego; 
	}

	public void setJuego(String p_juego){
		juego = p_juego;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("juego", p_juego);
		editor.commit();
	}

	public String getIdLiga(){
		return id_liga; 
	}

	public void setIdLiga(String p_id_liga){
		id_liga = p_id_liga;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("id_liga", p_id_liga);
		editor.commit();
	}

	public boolean getPub(){
		return pub; 
	}

	public void setPub(boolean p_pub){
		pub = p_pub;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pub", p_pub);
		editor.commit();
	}

	/**
	 * Returns the object to the constructor's defaults and removes every stored key, so a later
	 * Sesion also starts empty.
	 */
	public void Borrar(){
		ts_inicio = 0;
		ts_ult_acc = 0;
		num_clicks = 0;
		cpu = "";
		iu = "";
		juego =  "";
		id_liga = "";
		pub = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}



	@Override
	public String toString() {
		Date t1 = new Date (ts_inicio);
		Date t2 = new Date (ts_ult_acc);
		// hh gives the hour on a 12-hour clock, and S adds the milliseconds; the format uses the
		// device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss.S");
		
		StringBuilder builder = new StringBuilder();
		builder.append("Sesion [ts_inicio=");
		builder.append(ts_inicio);
		builder.append("(");
		builder.append(df.format(t1));
		builder.append("), ts_ult_acc=");
		builder.append(ts_ult_acc);
		builder.append("(");
		builder.append(df.format(t2));
		builder.append("), now:");
		builder.append(Now());
		builder.append(", diff:");
		// getTsDiff reads the clock again, so "diff" can differ slightly from now minus ts_ult_acc
		// as printed.
		builder.append(getTsDiff());
		builder.append("s, num_clicks=");
		builder.append(num_clicks);
		builder.append(", cpu=");
		builder.append(cpu);
		builder.append(", iu=");
		builder.append(iu);
		builder.append(", juego=");
		builder.append(juego);
		builder.append(", id_liga=");
		builder.append(id_liga);
		builder.append(", pub=");
		// pub is printed as S for true and N for false.
		builder.append((pub?"S":"N"));
		builder.append("]");
		return builder.toString();
	}


}
