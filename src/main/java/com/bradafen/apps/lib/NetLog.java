/*
 * Logs messages to logcat and to a per-day file in the app's private files directory. The level
 * threshold and both output switches are kept in SharedPreferences. Each of v, d, i, w and e
 * flattens line breaks, then writes to logcat when debug is on and to appendLog when tofile is on,
 * provided its level reaches log_level. Enviar archives, gzips and uploads today's file through
 * NetSoporte, and Limpiar deletes those archives plus any .log file older than a given number of
 * days.
 */
package com.bradafen.apps.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class NetLog {
	public String LOG_TAG = "NTLGA - NetLog";
	/**
	 * These constants reuse Android's Log values (VERBOSE 2 up to ERROR 6), so a message passes
	 * when its level is numerically at least log_level.
	 */
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	
	private static final String LOG_PREFS = "log";
	private SharedPreferences log_prefs;
	
	private int log_level;
	private boolean debug;
	private boolean tofile;
	private Context context;
	
	/**
	 * When nothing is stored, the defaults are level INFO, logcat output off and file output on.
	 */
	public NetLog(final Context context) {
		this.context = context;
		log_prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
		log_level = log_prefs.getInt("log_level", INFO);
		debug = log_prefs.getBoolean("debug", false);
		tofile = log_prefs.getBoolean("tofile", true); 
	}
	
	/**
	 * Settings are persisted through Set, so NetLog instances created later with the one-argument
	 * constructor pick them up.
	 */
	public NetLog(final Context context, int log_level, boolean debug, boolean tofile) {
		this.context = context;
		log_prefs = context.getSharedPreferences(LOG_PREFS, Context.MODE_PRIVATE);
		Set(log_level, debug, tofile);
	}
	
	public boolean Set(int log_level, boolean debug, boolean tofile) {
		boolean res = false;
		try {
			// Values outside VERBOSE..ERROR fall back to DEBUG, not to the previous level. For
			// example, Set(1, ...) and Set(7, ...) both store 3.
			if (log_level >= VERBOSE && log_level <= ERROR) {
				this.log_level = log_level;
			} else {
				this.log_level = DEBUG;
			}
			this.debug = debug;
			this.tofile = tofile;
			
			SharedPreferences.Editor edit = log_prefs.edit();
			edit.putInt("log_level", this.log_level);
			edit.putBoolean("debug", this.debug);
			edit.putBoolean("tofile", this.tofile);
			// res reports whether commit wrote the preferences. If an exception occurs it stays
			// false, even though the in-memory fields may already hold the new values.
			res = edit.commit();

			
		} catch (Exception e) {
				
		}
		return res;
	}
	
	public void v(String TAG, String msg) {
		String msj = msg.replace("\r\n"," ").replace("\n"," ");
		if (debug && VERBOSE >= log_level) Log.v(TAG, msj);
		if (tofile && VERBOSE >= log_level) appendLog(VERBOSE, TAG, msj);
	}
	public void d(String TAG, String msg) {
		String msj = msg.replace("\r\n"," ").replace("\n"," ");
		// Debug messages, which include full response bodies, are cut to their first 15000
		// characters; no other level truncates.
		if (msj.length() > 15000) {
			msj = msj.substring(0,15000);
		}
		if (debug && DEBUG >= log_level) Log.d(TAG, msj);
		if (tofile && DEBUG >= log_level) appendLog(DEBUG, TAG, msj);
	}
	public void i(String TAG, String msg) {
		String msj = msg.replace("\r\n"," ").replace("\n"," ");
		if (debug && INFO >= log_level) Log.i(TAG, msj);
		if (tofile && INFO >= log_level) appendLog(INFO, TAG, msj);
	}
	public void w(String TAG, String msg) {
		String msj = msg.replace("\r\n"," ").replace("\n"," ");
		if (debug && WARN >= log_level) Log.w(TAG, msj);
		if (tofile && WARN >= log_level) appendLog(WARN, TAG, msj);
	}
	public void e(String TAG, String msg) {
		String msj = msg.replace("\r\n"," ").replace("\n"," ");
		if (debug && ERROR >= log_level) Log.e(TAG, msj);
		if (tofile && ERROR >= log_level) appendLog(ERROR, TAG, msj);
	}

	/**
	 * Maps a level to the one-letter tag written in file lines; any other value prints X.
	 */
	private static String Level(int log_level) {
		return 
			log_level == VERBOSE ? "V": 
			log_level == DEBUG ? "D": 
			log_level == INFO ? "I": 
			log_level == WARN ? "W": 
			log_level == ERROR ? "E": "X";
	}
	/**
	 * Unknown or null names fall back to VERBOSE, the most permissive level. Matching is
	 * case-sensitive, so "ERROR" also gives VERBOSE.
	 */
	public static int getLogLevelInt(String log_level) {
		return 
			"error".equals(log_level) ? ERROR: 
			"warn".equals(log_level) ? WARN: 
			"info".equals(log_level) ? INFO: 
			"debug".equals(log_level) ? DEBUG: VERBOSE;
	}
	
	/**
	 * Each call opens the day's file, appends one line formatted as "[dd/MM/yyyy HH:mm:ss] - D -
	 * tag - text", and closes it. Because the file name uses the current day, a new file starts
	 * after midnight.
	 */
	private void appendLog(int level, String TAG, String text) {
		Date date = new Date();
		String dia = (new SimpleDateFormat("yyyyMMdd")).format(date);
		String now = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(date);
		File logFile = new File(context.getFilesDir(), "bradafen_"+dia+".log");
		// A failed createNewFile is only logged; FileWriter in append mode still creates the file
		// when it can.
		if (!logFile.exists()) { 
			try{
			     logFile.createNewFile(); 
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
		try{
		     //BufferedWriter for performance, true to set append to file flag
			 BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true), 8192); 
		     buf.append("["+now+"] - "+Level(level)+" - "+TAG+" - "+text);
		     buf.newLine();
		     buf.close();
		}catch (IOException e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	
	public void Enviar(final String iu) 
	{
		try 
		{
			Date date = new Date();
			String dia = (new SimpleDateFormat("yyyyMMdd")).format(date);
			String now = (new SimpleDateFormat("yyyyMMddHHmmss")).format(date);
			// The seconds in the name keep archives distinct. The "bradafen.log_" prefix is what
			// Limpiar matches to delete both the archive and its .gz.
			String newarc = "bradafen.log_"+now;

			File log = new File(context.getFilesDir(), "bradafen_"+dia+".log");

		    // Rename file (or directory)
		    log.renameTo(new File(context.getFilesDir(), newarc));
		    
		    File fmv = new File(context.getFilesDir(), newarc);
		    File gzFile = new File(context.getFilesDir(), newarc+".gz");
		    
		    // Compress the file
		    try {
			    InputStream in = new FileInputStream(fmv);
			    try {
				    OutputStream out = new GZIPOutputStream(new FileOutputStream(gzFile));
				    try {
					    // Transfer bytes from in to out
					    byte[] buf = new byte[2048];
					    int len;
					    // The file is copied in 2048-byte chunks. The nested finally blocks close
					    // the gzip stream before the input, and closing it writes the gzip
					    // trailer.
					    while ((len = in.read(buf)) > 0) {
					        out.write(buf, 0, len);
					    }
				    } finally { out.close(); }
			    } finally { in.close(); }
		    } catch (Exception e) {
		    	e(LOG_TAG, "No se ha podido comprimir. "+e.getMessage());
		    	return;
		    }
		    
		    try {	    	
			    
			    // ListFiles in dir
			    String path = context.getFilesDir().getAbsolutePath();
				// When file logging is on, these lines start a new day file, because today's file
				// was just renamed away.
				d(LOG_TAG, "Path: " + path);
				File directory = new File(path);
				File[] files = directory.listFiles();
				d(LOG_TAG, "Size: "+ files.length);
				for (int i = 0; i < files.length; i++)
				{
					d(LOG_TAG, "FileName:" + files[i].getName() + "; fec:"+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date(files[i].lastModified())) + "; size:" + files[i].length() + "B");
				}
		    
		    	NetSoporte sop = new NetSoporte(context);
		    	// The upload name is iu, an underscore, the yyyyMMddHHmmss stamp and .gz. Neither
		    	// the archive nor its .gz is deleted here; both remain until Limpiar runs.
		    	sop.SubirLogUsuario(iu, gzFile, iu+"_"+now+".gz");
		    } catch (WSBradafenException e) {
		    	e(LOG_TAG, "Error subiendo log de usuario. error:"+e.getError_code()+"; error_desc:"+e.getError_desc());
		    	return;
			} catch (Exception e) {
				e(LOG_TAG, "Error subiendo log de usuario. "+e.getMessage());
				return;
			}
		} catch (Exception e) {
			e(LOG_TAG, "Error subiendo log de usuario. "+e.getMessage());
			return;
		}
	    
	}


	/**
	 * Deletes in two passes. The first removes every file whose name starts with bradafen.log_,
	 * including .gz copies, whatever its age. The second removes each file ending in .log that is
	 * older than keep_days whole days.
	 */
	public void Limpiar(final int keep_days) 
	{
		d(LOG_TAG, "Fichs existentes en dir:");
		
		File dir = context.getFilesDir();
	    File[] files = dir.listFiles();
		// This listing only writes diagnostics to the log and does not affect what gets deleted.
		for (File f: files) 
		{
			d(LOG_TAG, "f: "+f.getName()+"; fec:"+(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date(f.lastModified())) + "; size:" + f.length() + "B");
		}
		// Borrado de los logs ya enviados y de los logs antiguos
		d(LOG_TAG, "Borrando... (keep_days:"+keep_days+"):");
		
		FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.matches("^bradafen\\.log_.*");
	        }
	    };
	    files = dir.listFiles(filter);
		for (File f: files) 
		{
			i(LOG_TAG, "Borrando "+f.getName());
			if (f.exists()) f.delete();

		}
		
		filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.endsWith(".log");
	        }
	    };
	    files = dir.listFiles(filter);
		for (File f: files) 
		{
			// Age is truncated to whole days. A file last modified 50 hours ago gives 180,000,000
			// / 86,400,000 = 2, so it is kept for keep_days 2 and deleted for keep_days 1.
			int dif = (int)((new Date().getTime() - new Date(f.lastModified()).getTime())/(1000*60*60*24));
			if (dif > keep_days) {
				if (f.exists()) f.delete();
				i(LOG_TAG, "Borrado "+f.getName()+" (dif:"+dif+",keep:"+keep_days+")");
			} else {
				d(LOG_TAG, "manteniendo "+f.getName()+" (dif:"+dif+",keep:"+keep_days+")");
			}
		}

		
	}
}
