/*
 * downloadZip fetches the static assets archive from Config.URL_SFS into the app's files
 * directory. unpackZip then extracts that saved file into the estaticos_movil folder there, the
 * folder from which EquiposOficiales and Juegos read icons. downloadZip must therefore succeed
 * before unpackZip runs. Both return false on failure and leave a message readable through
 * getError, which stays empty until a failure.
 */
package com.bradafen.apps.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Clase para realizar descargas de archivos estaticos.
 * 
 */
public class Estaticos {
	
	public String LOG_TAG = "NTLGA - Estaticos";
	
	private final String zip_interno = "estaticos.zip";
	private String error;
	private Context con;
	private NetLog log;

	public Estaticos(Context context) {
		this.con = context;
		this.error = "";
		if (this.log == null) {
			this.log = new NetLog(context);
		}
	}

	public boolean downloadZip() {
		boolean res = false;
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(Config.URL_SFS + "estaticos.zip");
			in = url.openStream();
			DataInputStream dis = new DataInputStream(in);
			int length;
			byte[] buffer = new byte[1024];
			File f = new File(con.getFilesDir().getPath() + "/" + zip_interno);
			fos = new FileOutputStream(f);
			// Copies in 1 KB chunks until read reports the end of the stream; the whole body is
			// written before res becomes true.
			while ((length = dis.read(buffer))>0) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
			fos.close();
			res = true;
			log.i(LOG_TAG, "creado archivo '" + zip_interno + "' correctamente.");
			return res;
		} catch (MalformedURLException mue) {
			this.error = "downloadZip: malformed url error";
			log.e(LOG_TAG, this.error + ". " + mue.getMessage());
		} catch (IOException ioe) {
			this.error = "downloadZip: io error";
			log.e(LOG_TAG, this.error + ". " + ioe.getMessage());
		} catch (SecurityException se) {
			this.error = "downloadZip: security error";
			log.e(LOG_TAG, this.error + ". " + se.getMessage());
		} finally {
			// Runs on success and on failure alike, so neither stream stays open after an
			// exception.
			try { if (in != null) in.close(); } catch (IOException e) {}
			try { if (fos != null) fos.close(); } catch (IOException e) {}
		}
		return res;
	}

	public boolean unpackZip() {
		InputStream is = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
			String path = con.getFilesDir().getPath();
			String filename;
			is = new FileInputStream(path + "/" + zip_interno);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// Canonical target with a trailing separator, so a sibling such as estaticos_movil2
			// cannot pass the prefix check below.
			String destino = new File(path, "estaticos_movil").getCanonicalPath() + File.separator;
			while ((ze = zis.getNextEntry()) != null) {
				// Entry names are placed under estaticos_movil, so "eq/7.png" becomes
				// filesDir/estaticos_movil/eq/7.png.
				filename = path + "/" + "estaticos_movil/" + ze.getName();
				// descartar entradas que apunten fuera del directorio de destino
				if (!new File(filename).getCanonicalPath().startsWith(destino)) {
					zis.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					File fmd = new File(filename);
					fmd.mkdirs();
					continue;
				}
				// An existing file with the same name is overwritten.
				fos = new FileOutputStream(filename);
				while ((count = zis.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				zis.closeEntry();
			}
			zis.close();
		} catch(IOException e) {
			this.error = "unpackZip error";
			log.e(LOG_TAG, this.error + ". " + e.getMessage());
			return false;
		} finally {
			try { if (fos != null) fos.close(); } catch (IOException e) {}
			// Closing the zip stream also closes the file stream it wraps, so is is closed
			// directly only when zis was never created.
			try { if (zis != null) zis.close(); else if (is != null) is.close(); } catch (IOException e) {}
		}
		return true;
	}
	
	public String getError() {
		return this.error;
	}
}
