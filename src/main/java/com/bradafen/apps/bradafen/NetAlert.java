/*
 * Builds one-button alert dialogs whose title and message come from string resource ids or plain
 * strings, or whose body is a custom view. Each dialog gets an accept button whose listener does
 * nothing, so pressing it only closes the dialog. Callers still have to call show() on the
 * builder.
 */
package com.bradafen.apps.bradafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class NetAlert extends AlertDialog.Builder {
	public NetAlert(Context context,int titulo,int mensaje) {
		super(context);
		// A title id of 0 means no title is set, which is how NoticiasActivity opens its error
		// alerts.
		if(titulo!=0){
			this.setTitle(titulo);	
		}
		this.setMessage(mensaje);
        this.setPositiveButton( R.string.btn_aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dis, int dat) {
            	
            }
        });		
	}
	public NetAlert(Context context,String titulo,String mensaje) {
		super(context);
		this.setTitle(titulo);	
		this.setMessage(mensaje);
        this.setPositiveButton( R.string.btn_aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dis, int dat) {
            	
            }
        });		
	}
	public NetAlert(Context context,String titulo,View mensaje) {
		super(context);
		this.setTitle(titulo);	
		this.setView(mensaje);
        this.setPositiveButton( R.string.btn_aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dis, int dat) {
            	
            }
        });		
	}
}
