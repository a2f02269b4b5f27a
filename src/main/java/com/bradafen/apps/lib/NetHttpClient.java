/*
 * Wraps the Apache DefaultHttpClient to send form POSTs and multipart file uploads, returning the
 * response body as a string. HTTPS connections use a socket factory built from a keystore bundled
 * as a raw resource, and plain HTTP uses the default factory. Send and SendFile follow the same
 * steps: log the request under a random five-character id, execute it, log every response header,
 * then read the body on status 200 or throw otherwise. Failures reach the caller as
 * WSBradafenException with code 0, and all logging goes through a NetLog built from the same
 * Context.
 */
package com.bradafen.apps.lib;

import android.content.Context;

import com.bradafen.apps.bradafen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class NetHttpClient extends DefaultHttpClient {
	public String LOG_TAG = "NTLGA - NetHttpClient";
	/**
	 * Charset used only to decode response bodies; the three-argument constructor replaces it, as
	 * NetGCM does with ISO-8859-15.
	 */
	public String ENCODING = "UTF-8";
	final Context context;
	private NetLog log;
	
	public NetHttpClient(final Context context) {
		super();
		this.context = context;
		if (log == null) log = new NetLog(context);
	}
	public NetHttpClient(final Context context, String log_tag) {
		this(context);
		LOG_TAG = log_tag;
	}
	public NetHttpClient(final Context context, String log_tag, String encoding) {
		this(context);
		LOG_TAG = log_tag;
		ENCODING = encoding;
	}
  
	/**
	 * DefaultHttpClient obtains its connection manager through this hook, so the scheme registry
	 * below applies to every request this client makes. SingleClientConnManager keeps one
	 * connection at a time.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		return new SingleClientConnManager(getParams(), registry);
	}

	/**
	 * Create a socket factory that trusts the certificates of the bundled keystore.
	 *
	 * @return The new socket factory.
	 */
	private SSLSocketFactory newSslSocketFactory() {
		// Any failure loading the keystore, such as a missing resource or a wrong password,
		// becomes an AssertionError. That is an Error, not an Exception, so the catch blocks in
		// Send and SendFile do not turn it into a WSBradafenException.
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			InputStream in = context.getResources().openRawResource(R.raw.bradafen_trusted);
			try {
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				in.close();
			}
			SSLSocketFactory sf = new SSLSocketFactory(trusted);
			// Strict verification requires the certificate name to match the host, with a wildcard
			// covering only one subdomain level.
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			return sf; 
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
  
	
	// Envia mediante POST los datos indicados, se conecta a la direccion y devuelve la respuesta.
	// En caso de un error general devuelve un WSBradafenException con código de error 0 y en error_desc el detalle
	@SuppressWarnings("deprecation")
	public String Send(String url_sinargs, HashMap<String, String> get_args, HashMap<String, String> post_args) throws WSBradafenException {
		StringBuilder builder = new StringBuilder();
		
		// Paso los argumentos GET
		String gets = "";
		// Pairs are joined as key=value with & between them, each part trimmed, and the result is
		// appended to url_sinargs with no separator added. For example, {a=1, b=2} on "x.php?"
		// gives "x.php?a=1&b=2", in HashMap order. An empty map leaves the URL unchanged.
		for (Map.Entry<String, String> item : get_args.entrySet()) {
			if (!"".equals(gets)) gets = gets + "&";
			gets = gets + (item.getKey().trim()) + "=" + (item.getValue().trim());
		}
		String url = url_sinargs + gets;
		
		ArrayList<NameValuePair> posts = new ArrayList<NameValuePair>();
		String vars= "";
		// Each pair goes into the form body unchanged, while the log copy masks the value of a key
		// named exactly pass. For example, {iduser=7, pass=abc} logs as "iduser=7, pass=***".
		for (Map.Entry<String, String> item : post_args.entrySet()) {
			String key = item.getKey();
			String value = item.getValue();
			posts.add(new BasicNameValuePair(key, value)); 
			if (!"".equals(vars)) vars = vars + ", ";
			if ("pass".equals(key)) {
				vars = vars + key + "=***";
			} else {
				vars = vars + key + "=" + value;
			}
		}

		// The same id tags the request line and its response line so the two can be paired in the
		// log file.
		String codid = randomString(5);
		log.d(LOG_TAG, "POST ["+codid+"]: "+url+" vars:["+vars+"]");
		
		try {
			// make POST request to the given URL
			HttpPost httpPost = new HttpPost(url);
			
			try {
				// incluyo las variables
				httpPost.setEntity(new UrlEncodedFormEntity(posts));
				
				// Ejecuto la conexion
				HttpResponse response = execute(httpPost);
				
				for (Header r: response.getAllHeaders()) 
				{
					log.v(LOG_TAG, "response headers. " + r.getName() + ": " + r.getValue());
				}
				
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					// Recojo el contenido
					InputStream content = response.getEntity().getContent();
					// Lines are appended without separators, so a body of "a\nb" comes back as
					// "ab". JSON still parses, but line breaks in any other content are lost.
					BufferedReader reader = new BufferedReader(new InputStreamReader(content, Charset.forName(ENCODING)));
				    String line;
				    while ((line = reader.readLine()) != null) {
				        builder.append(line);
				    }
					log.d(LOG_TAG, "response ["+codid+"] content: "+builder.toString());
				} else {
					log.e(LOG_TAG, "response ["+codid+"] failed. statusCode:"+statusCode+".");
					// Consuming the entity releases the connection held by the single-connection
					// manager before the exception leaves.
					EntityUtils.consume(response.getEntity());
					throw new WSBradafenException(0, "No se ha podido conectar con los servidores de fantasyclub");
				}
			} 
			catch (ClientProtocolException e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
				throw new WSBradafenException(0, "Error. " + e.getMessage());
			} 
			catch (IOException e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
				throw new WSBradafenException(0, "Error. " + e.getMessage());
			}
			catch(Exception e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
				throw new WSBradafenException(0, "Error. " + e.getMessage());
			}
		} catch(Exception e) {
			log.e(LOG_TAG, "Error. " + e.getMessage());
			throw new WSBradafenException(0, "Error. " + e.getMessage());
		}
		return builder.toString();
	}
	
	
	@SuppressWarnings("deprecation")
	public String SendFile(String url, File myFile, String filename) throws WSBradafenException 
	{
		StringBuilder builder = new StringBuilder();
		
		String codid = randomString(5);
		log.d(LOG_TAG, "POST ["+codid+"]: "+url+" filename:["+filename+"]");
		
		try {
			HttpPost httpPost = new HttpPost(url);
			// The read timeout of 180000 ms (three minutes) is set on the client's shared params.
			// It therefore stays in force for any later request made with this same client.
			getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 180000);
			
			MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
			multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The file is sent in form field file as binary content, under the given filename
            // rather than the file's own name.
            multipartEntity.addPart("file", new FileBody(myFile, ContentType.DEFAULT_BINARY, filename));
            httpPost.setEntity(multipartEntity.build());
			
			try {
		        // Execute HTTP Post Request
		        HttpResponse response = execute(httpPost);
		        
				for (Header r: response.getAllHeaders()) 
				{
					log.v(LOG_TAG, "response headers. " + r.getName() + ": " + r.getValue());
				}
						
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					// Recojo el contenido
					InputStream content = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content, Charset.forName(ENCODING)));
				    String line;
				    while ((line = reader.readLine()) != null) {
				        builder.append(line);
				    }
					log.d(LOG_TAG, "response ["+codid+"] content: "+builder.toString());
				} else {
					log.e(LOG_TAG, "response ["+codid+"] failed. statusCode:"+statusCode+".");
					EntityUtils.consume(response.getEntity());
					throw new WSBradafenException(0, "No se ha podido conectar con los servidores de fantasyclub");
				}
			} 
			catch (ClientProtocolException e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
				throw new WSBradafenException(0, "Error. " + e.getMessage());
			} 
			catch (IOException e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
				throw new WSBradafenException(0, "Error. " + e.getMessage());
			}
			catch(Exception e) {
				log.e(LOG_TAG, "Error. " + e.getMessage());
				throw new WSBradafenException(0, "Error. " + e.getMessage());
			}
		} catch(Exception e) {
			log.e(LOG_TAG, "Error. " + e.getMessage());
			throw new WSBradafenException(0, "Error. " + e.getMessage());
		}
		return builder.toString();
	}	
	
	
	/**
	 * Alphabet for request ids. With 36 characters, five picks give 36^5 = 60,466,176 possible
	 * ids; nothing prevents repeats.
	 */
	private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static Random rnd = new Random();

	private static String randomString( int len ) 
	{
	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ ) 
	      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	   return sb.toString();
	}	
}
