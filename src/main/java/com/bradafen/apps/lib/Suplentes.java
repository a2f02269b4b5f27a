/*
 * Holds a count starting at zero and an empty String-keyed MJugador map.
 */
package com.bradafen.apps.lib;

import java.util.HashMap;

public class Suplentes {
	public int num_sups_alineables = 0;
	public HashMap<String,MJugador> sups = new HashMap<String,MJugador>();
}
