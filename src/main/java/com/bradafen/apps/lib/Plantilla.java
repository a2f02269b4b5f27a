/*
 * Public holder pairing a sistema string with an MJugador list.
 */
package com.bradafen.apps.lib;

import java.util.ArrayList;

public class Plantilla
{
	public String sistema;
	public ArrayList<MJugador> jugadores;
}
