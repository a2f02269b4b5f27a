/*
 * Holds an official team's numeric id, name and icon URL; EquiposOficiales builds these from the
 * service and from parcels, and uses icono_ruta as its bitmap cache key.
 */
package com.bradafen.apps.lib;

public class EquipoOficial {
	public int id_eq;
	public String nombre;
	public String icono_ruta;
	
	public EquipoOficial(int id_eq, String nombre, String icono_ruta) {
		super();
		this.id_eq = id_eq;
		this.nombre = nombre;
		this.icono_ruta = icono_ruta;
	}

	@Override
	public String toString() {
		return "EquipoOficial [id_eq=" + id_eq + ", nombre=" + nombre + ", icono_ruta=" + icono_ruta + "]";
	}
	
}
