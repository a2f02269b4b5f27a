/*
 * Displays one help topic in a WebView. newInstance stores the topic key in the fragment
 * arguments, onCreate reads it back, and onCreateView loads the URL that NetSoporte.UrlTutorial
 * builds from that key. Link taps stay inside the WebView, and pages with certificate errors are
 * not loaded.
 */
package com.bradafen.apps.bradafen;

import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradafen.apps.lib.NetLog;
import com.bradafen.apps.lib.NetSoporte;

public class AyudaContenidoFragment extends Fragment {
	
	// ----------------------------------------------------------
	//	CONSTANTES
	// ----------------------------------------------------------	
	
	private static final String KEY_TOC = "toc";
	
	// ----------------------------------------------------------
	//	VARIABLES
	// ----------------------------------------------------------	
	
	NetLog log;
	
	private String LOG_TAG = "NTLGA - AyudaContenido";
	
	/** Tabla de contenidos */
	private String toc = "";

	
	// ----------------------------------------------------------
	//	CONSTRUCTOR
	// ----------------------------------------------------------	
	
    public static AyudaContenidoFragment newInstance(String t) {
    	// The key is passed through arguments, not a constructor, so the framework can restore it
    	// when it recreates the fragment; setRetainInstance(true) keeps this instance across
    	// configuration changes.
    	AyudaContenidoFragment f = new AyudaContenidoFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TOC, t);
        f.setArguments(args);
        f.setRetainInstance(true);
        return f;

    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Without arguments the topic defaults to "juego". With arguments but no "toc" key,
        // getString gives null, and that null is passed to UrlTutorial.
        toc = getArguments() != null ? getArguments().getString(KEY_TOC) : "juego";
        
        // Created here because onCreateView and the WebView callbacks use log, and onCreate always
        // runs before onCreateView.
        if (log == null) log = new NetLog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

    	// Inflated with attachToRoot false because the fragment manager attaches the returned view
    	// itself.
    	ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.tutorial_webview, container, false);
    	   	
    	
    	WebView webview = (WebView)vg.findViewById(R.id.tutorial_webview);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            // Con esto se evita que se abra el navegador al abrir links
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                log.d(LOG_TAG, "shouldOverrideUrlLoading con url " + url);
                
                // Returning false lets the WebView load the URL itself after it is logged.
                return false;
                
            }
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
              // Any SSL error cancels that load instead of proceeding with it.
              handler.cancel();
            }
            
        });    	
                       
        log.d(LOG_TAG, "loading " + NetSoporte.UrlTutorial(toc));
        webview.loadUrl(NetSoporte.UrlTutorial(toc));  
        
        return vg;
    }
   
    
}
