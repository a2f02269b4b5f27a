/*
 * Static settings: debug and analytics switches, the LogCat log level taken from NetLog, and the
 * base and service URLs.
 */
package com.bradafen.apps.lib;

public class Config {
	
	public static final boolean DEBUG = false;                                                    // Configuracion debug
	public static final int LOG_LEVEL = NetLog.INFO;                                              // log level salida a LogCat
	public static final boolean ANALYTICS = true;                                                 // Configuacion Google Analytics
	
	// URLs
	public static final String URL_BASE_PROD = System.getProperty("bradafen.url", "https://www.fantasyfutbol.example");
	public static final String URL_BASE_PROD_NOSSL = "http://www.fantasyfutbol.example";
	public static final String URL_BASE_DEV = "https://dev.fantasyfutbol.example";
	public static final String URL_BASE_DEV_NOSSL = "http://dev.fantasyfutbol.example";
	/**
	 * These endpoints are all built from URL_BASE_PROD, which a "bradafen.url" system property can
	 * replace when the class loads; with the default base the web service sits at the base plus
	 * /wsnet/netp.jsp.
	 */
	public static final String URL_WS = URL_BASE_PROD + "/wsnet/netp.jsp";                     	  // Url WebService
	public static final String URL_SOP = URL_BASE_PROD + "/netsop/";                           	  // Url SOP
	public static final String URL_GCM = URL_BASE_PROD + "/netgcm";                            	  // Url GCM
	public static final String URL_SFS = URL_BASE_PROD + "/estaticos_movil/";    			  // Url Estaticos
	
}
