/*
 * Holds a user's leagues as a String-keyed sorted map, plus the time they were last loaded. Cargar
 * fetches them through WSBradafen, and the class travels between Android components as a
 * Parcelable. writeToParcel and readFromParcel must keep the same order: entry count, then key and
 * MLiga pairs, then the load time in milliseconds.
 */
package com.bradafen.apps.lib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Ligas implements Parcelable{
	public String LOG_TAG = "NTLGA - Ligas";
	
	private NetLog log;
	private Date actualizado;
	private Context con;
	
	/**
	 * TreeMap keeps entries sorted by their String key, not by MLiga.compareTo.
	 */
	public TreeMap<String,MLiga> ligas;
	
	public Ligas(Context con) {
		this.con = con;
		if (log==null) {
			log = new NetLog(con);
		}
	}	
	
	public Ligas(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * The map is reset to empty before the remote call, so on failure it stays empty. Returns true
	 * only when the call returns without throwing, and only WSBradafenException is logged.
	 */
	public boolean Cargar(String codigo_plataforma, String id_usuario) {
		boolean res = false;
		try {
			
			this.ligas = new TreeMap<String, MLiga>();
			WSBradafen ws;
			ws = new WSBradafen(this.con);
			
			this.ligas = ws.GetLigasUsuario(codigo_plataforma, id_usuario);
			this.actualizado = new Date();

			res = true;
		} catch (WSBradafenException wse) {
			log.e(LOG_TAG, wse.getMessage());
		} catch (Exception e) {
		}
		
		
		return res;
	}
	
	public TreeMap<String,MLiga> GetLigas () {
		return ligas;
	}
	
	/**
	 * Needs ligas to be set, by Cargar or a parcel restore; an unknown id gives null.
	 */
	public MLiga GetLiga (String idliga) {
		return ligas.get(idliga);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		// A null map is written as count 0 and is read back as an empty map.
		if (ligas == null) {
			out.writeInt(0);
		} else {
			out.writeInt(ligas.size());
			for (Map.Entry<String, MLiga> entry : ligas.entrySet()) {
				out.writeString(entry.getKey());
				MLiga l = entry.getValue();
				out.writeParcelable(l, flags);
			}
		}
		// A null date is written as 0, so it is read back as the epoch instant rather than null.
		if (actualizado == null) {
			out.writeLong(0);
		} else {
			out.writeLong(actualizado.getTime());
		}
	}	
	
	public void readFromParcel(Parcel in) {		
		int size = in.readInt();
		ligas = new TreeMap<String,MLiga>();    	
    	for (int i=0; i<size; i++) {
        	String key = in.readString();
        	MLiga l = in.readParcelable(MLiga.class.getClassLoader());
        	ligas.put(key, l);
    	}
    	
		actualizado = new Date (in.readLong());
	}
	
	
	
	
    public static final Parcelable.Creator<Ligas> CREATOR
            = new Parcelable.Creator<Ligas>() {
        public Ligas createFromParcel(Parcel in) {
            return new Ligas(in);
        }

        public Ligas[] newArray(int size) {
            return new Ligas[size];
        }
    };	
}
