/*
 * Cargar fetches the available games from WSBradafen for a language and version, then decodes each
 * game's icon from its local copy under the files directory into a bitmap cache keyed by
 * icono_ruta. GetIcon paints ImageViews from that cache, and GetJuegoPref returns a preferred
 * game. As a Parcelable, the object writes the games, each as a nested Juego parcelable, then the
 * bitmaps, then the update time, and readFromParcel must read them in that same order. Instances
 * rebuilt from a Parcel have no Context or log, so Cargar needs one made with a Context.
 */
package com.bradafen.apps.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Objeto donde se almacenan los juegos obtenidos del servicio
 * El metodo cargar obtiene los juegos del ws y los estaticos
 * mediante el metodo getIcon se carga el icono en un ImageView desde la cache.
 * 
 */
public class Juegos implements Parcelable {
	public String LOG_TAG = "NTLGA - Juegos";

	private Context con;
	private HashMap<String, Juego> juegos;
	private HashMap<String, Bitmap> cache;
	private Date actualizado;
	private NetLog log;
	
	public Juegos(Context context) {
		this.con = context;
		if (this.log == null) {
			this.log = new NetLog(context);
		}
	}

	// intecambio via Parcel
	public Juegos (Parcel in) {
		this.readFromParcel(in);
	}

	public boolean Cargar(String cpu, String iu, String idioma, String version) {
		try {
			// Maps are reset before the call, so a service failure leaves them empty and Cargar
			// returns false.
			juegos = new HashMap<String, Juego>();
			cache = new HashMap<String,Bitmap>();
			WSBradafen ws = new WSBradafen(con);
			juegos = ws.GetJuegos(cpu, iu, idioma, version);
			actualizado = new Date();
		} catch (Exception e) {
			return false;
		}
		
		try {
			Iterator<Map.Entry<String, Juego>> iter = juegos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Juego> entry = iter.next();
				Juego j = entry.getValue();
				try {
					// The icon URL's path is appended to the files directory, e.g.
					// /estaticos_movil/j/a.png becomes filesDir/estaticos_movil/j/a.png.
					String archivo = con.getFilesDir().getPath() + (new URL(j.icono_ruta)).getPath();
					File f = new File(archivo);
					try {
						FileInputStream fis = new FileInputStream(f);
						cache.put(j.icono_ruta, BitmapFactory.decodeStream(fis));
						fis.close();
					} catch (Exception exc) {
						log.e(LOG_TAG, "error al cargar archivo " + j.icono_ruta + ". " + exc.getMessage());
					}
				} catch (IOException ioexc) {
					log.e(LOG_TAG, "error al intentar obtener " + j.icono_ruta + ". " + ioexc.getMessage());
				}
			}
		} catch (Exception exc) {
			log.e(LOG_TAG, "error al intentar obtener estaticos de juegos. " + exc.getMessage());
		}
		
		// Returns true once the game list is loaded, even if no icon could be read.
		return true;
	}

	public HashMap<String, Juego>  GetJuegos() {		
		return juegos;
	}
	
	public Juego GetJuego(String juego) {
		return  juegos.get(juego);
	}
	
	public void GetIcon(ImageView img, String juego) {
		if (this.juegos != null) {
			Juego j = this.juegos.get(juego);
			// Does nothing when the game, the cache or its bitmap is absent.
			if (j != null && this.cache != null && this.cache.containsKey(j.icono_ruta)) {
				img.setImageBitmap(this.cache.get(j.icono_ruta));
			}
		}
	}
	
	public Juego GetJuegoPref() {
		Juego res = null;
		// Prefers the "BradaFen" entry; otherwise it takes whichever entry the HashMap iterates
		// first, which has no defined order, and it returns null when there are no games.
		if (this.juegos.size() > 0) {
			if (this.juegos.containsKey("BradaFen")) {
				res = this.juegos.get("BradaFen");
			} else {
				Map.Entry<String, Juego> entry = juegos.entrySet().iterator().next();
				res = entry.getValue();
			}
		}
		return res;
	}

	public static final Parcelable.Creator<Juegos> CREATOR = new Parcelable.Creator<Juegos>() {
		@Override
		public Juegos createFromParcel(Parcel in) {
			return new Juegos(in);
		}

		@Override
		public Juegos[] newArray(int size) {
			return new Juegos[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		if (juegos == null) {
			out.writeInt(0);
		} else {
			out.writeInt(juegos.size());
			for (Map.Entry<String, Juego> entry : juegos.entrySet()) {
				out.writeString(entry.getKey());
				Juego j = entry.getValue();
				out.writeParcelable(j, flags);
			}
		}
		if (cache == null) {
			out.writeInt(0);
		} else {
			out.writeInt(cache.size());
			for (Map.Entry<String, Bitmap> entry : cache.entrySet()) {
				out.writeString(entry.getKey());
				Bitmap b = entry.getValue();
				out.writeParcelable(b, flags);
			}
		}
		// A missing date is written as 0 and read back as the epoch date.
		if (actualizado == null) {
			out.writeLong(0L);
		} else {
			out.writeLong(actualizado.getTime());
		}
	}

	// rellena el objeto con los valores leidos del Parcel
	public void readFromParcel(Parcel in) {
		// Juego
		int size = in.readInt();
		juegos = new HashMap<String, Juego>();
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			// Each game is read back with Juego's class loader so that its CREATOR can be found.
			Juego j = in.readParcelable(Juego.class.getClassLoader());
			juegos.put(key, j); 
		}
		// Imagenes
		size = in.readInt();
		cache = new HashMap<String,Bitmap>();
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			Bitmap b = in.readParcelable(getClass().getClassLoader());
			cache.put(key, b);
		}
		// Fecha actualizacion
		actualizado = new Date(in.readLong());
	}
	
}
