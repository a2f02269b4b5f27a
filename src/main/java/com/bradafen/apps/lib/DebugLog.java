package com.bradafen.apps.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

// objeto global para configuracion de logs de depuracion
public class DebugLog {
	
	public static final int LOG_DEST_ONLY_FILE = 1;
	public static final int LOG_DEST_ONLY_LOGCAT = 2;
	public static final int LOG_DEST_ALL = 3;

	private String id_usuario;    // id de usuario al que se le aplica la configuracion
	private int log_level;        // config. nivel de log (error, warn, info, debug)
	private int log_dest;         // cofig. destino de logs
	private int keep_days;        // configuracion de dias que se guardan los logs
	private String upload;        // configuracion de logs para habilitar el subir a bradafen
	private Date fec_ult_upload;  // configuracion de fecha de ultima subida de logs
	
	/**
	 * All values arrive as strings. Any exception is swallowed, so a bad value keeps the fields
	 * assigned before it and leaves the later ones untouched.
	 */
	public void Set(String id_usuario, String log_level, String log_dest, String keep_days,
			String upload, String fec_ult_upload) {
		try {
			// actualizar la configuracion solo si el id de usuario recibido no es mas corto que el guardado
			if (this.id_usuario == null  ||  this.id_usuario.length() <= id_usuario.length()) {
				this.id_usuario = id_usuario;
				this.log_level = NetLog.getLogLevelInt(log_level);
				// Anything other than the two known values, including null, means logging to both
				// destinations.
				if ("only-file".equals(log_dest)) {
					this.log_dest = LOG_DEST_ONLY_FILE;
				} else if ("only-logcat".equals(log_dest)) {
					this.log_dest = LOG_DEST_ONLY_LOGCAT;
				} else {
					this.log_dest = LOG_DEST_ALL;
				}				
				// Throws on null or non-numeric text, which stops the update before upload and
				// date are set.
				this.keep_days = Integer.parseInt(keep_days);
				this.upload = upload;
				// Fallback to the current time, kept if the text below does not parse.
				this.fec_ult_upload = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				this.fec_ult_upload = sdf.parse(fec_ult_upload);				
			}
		} catch (Exception e) {
			// nada
		}
	}

	/**
	 * Getters return 0 or null until a Set call gets that far.
	 */
	public int getLogLevel() {
		return log_level;
	}

	public int getLogDest() {
		return log_dest;
	}

	public int getKeepDays() {
		return keep_days;
	}

	public String getUpload() {
		return upload;
	}
	
	public Date getFecUltUpload() {
		return fec_ult_upload;
	}

	@Override
	public String toString() {
		return "DebugLog [id_usuario=" + id_usuario + ", log_level=" + log_level + ", log_dest=" + log_dest
				+ ", keep_days=" +keep_days + ", upload=" + upload + ", fec_ult_upload=" + fec_ult_upload + "]";
	}
	
}
