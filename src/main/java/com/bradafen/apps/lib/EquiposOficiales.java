/*
 * Cargar asks WSBradafen for the official teams of a game and league, then decodes each team's
 * icon from a file under the app's files directory into a bitmap cache keyed by icono_ruta.
 * GetIcon later paints from that cache without touching disk or network. The object can travel
 * between components as a Parcelable, and writeToParcel and readFromParcel must keep the same
 * field order: teams, then bitmaps, then the update time. An instance rebuilt from a Parcel has no
 * Context or log, so only one made with the Context constructor can run Cargar.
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
 * Objeto donde se almacenan los equipos obtenidos del servicio
 * El metodo cargar obtiene los equipos del ws y los estaticos
 * mediante el metodo getIcon se carga el icono en un ImageView desde la cache.
 * 
 */
public class EquiposOficiales implements Parcelable {
	public static final String LOG_TAG = "NTLGA - EquiposOficiales";

	private Context con;
	private HashMap<String, EquipoOficial> equipos;
	private HashMap<String, Bitmap> cache;
	private Date actualizado;
	private NetLog log;

	public EquiposOficiales(Context context) {
		this.con = context;
		if (log == null) {
			log = new NetLog(context);
		}
	}

	// intecambio via Parcel
	public EquiposOficiales(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * Obtiene la lista de equipos del servicio y carga sus iconos en la cache.
	 * 
	 * @param juego identificador del juego
	 * @param liga identificador de la liga
	 * @return false si no se ha podido obtener la lista de equipos
	 */
	public boolean Cargar(String cpu, String iu, String juego, String liga) {
		try {
			// Both maps are replaced before the call, so if the service throws, the object keeps
			// empty maps and false is returned.
			equipos = new HashMap<String, EquipoOficial>();
			cache = new HashMap<String,Bitmap>();
			WSBradafen ws = new WSBradafen(con);
			equipos = ws.GetEquiposOficiales(cpu, iu, juego, liga);
			actualizado = new Date();
		} catch (Exception e) {
			return false;
		}

		try {
			Iterator<Map.Entry<String, EquipoOficial>> iter = equipos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, EquipoOficial> entry = iter.next();
				EquipoOficial e = entry.getValue();
				try {
					// Maps the icon URL to a local file by appending its path to the files
					// directory, e.g. a path /estaticos_movil/eq/7.png becomes
					// filesDir/estaticos_movil/eq/7.png, which is where Estaticos.unpackZip
					// extracts.
					String archivo = con.getFilesDir().getPath() + (new URL(e.icono_ruta)).getPath();
					File f = new File(archivo);
					try {
						FileInputStream fis = new FileInputStream(f);
						cache.put(e.icono_ruta, BitmapFactory.decodeStream(fis));
						fis.close();
					} catch (Exception exc) {
						log.e(LOG_TAG, "error al cargar archivo " + e.icono_ruta + ". " + exc.getMessage());
					}
				} catch (IOException ioexc) {
					log.e(LOG_TAG, "error al intentar obtener " + e.icono_ruta + ". " + ioexc.getMessage());
				}
			}
		} catch (Exception exc) {
			log.e(LOG_TAG, "error al intentar obtener estaticos de equipos. " + exc.getMessage());
		}

		// True means only that the team list arrived; icons that failed to load are simply missing
		// from the cache.
		return true;
	}

	public HashMap<String, EquipoOficial> GetEquipos() {
		return equipos;
	}

	public EquipoOficial GetEquipo(int id_eq) {
		// Looks the team up by the id's decimal text, e.g. 7 becomes "7".
		return equipos.get("" + id_eq);
	}

	public void GetIcon(ImageView img, String id_equipo) {
		if (this.equipos != null) {
			EquipoOficial e = this.equipos.get(id_equipo);
			// Leaves the ImageView untouched when the team, the cache or its icon is missing.
			if (e != null && this.cache != null && this.cache.containsKey(e.icono_ruta)) {
				img.setImageBitmap(this.cache.get(e.icono_ruta));
			}
		}
	}

	public static final Parcelable.Creator<EquiposOficiales> CREATOR = new Parcelable.Creator<EquiposOficiales>() {
		@Override
		public EquiposOficiales createFromParcel(Parcel in) {
			return new EquiposOficiales(in);
		}

		@Override
		public EquiposOficiales[] newArray(int size) {
			return new EquiposOficiales[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		if (equipos == null) {
			out.writeInt(0);
		} else {
			out.writeInt(equipos.size());
			for (Map.Entry<String, EquipoOficial> entry : equipos.entrySet()) {
				out.writeString(entry.getKey());
				EquipoOficial e = entry.getValue();
				out.writeInt(e.id_eq);
				out.writeString(e.nombre);
				out.writeString(e.icono_ruta);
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
		// A null date is written as 0, so after a round trip it comes back as the epoch date
		// rather than null.
		if (actualizado == null) {
			out.writeLong(0L);
		} else {
			out.writeLong(actualizado.getTime());
		}
	}

	// rellena el objeto con los valores leidos del Parcel
	public void readFromParcel(Parcel in) {
		// EquipoOficial
		int size = in.readInt();
		equipos = new HashMap<String, EquipoOficial>();
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			int id = in.readInt();
			String nombre = in.readString();
			String ruta = in.readString();
			equipos.put(key, new EquipoOficial(id, nombre, ruta)); 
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
