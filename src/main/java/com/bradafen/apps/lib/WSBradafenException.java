/*
 * Carries a service error's code and description; getMessage and toString both render "[code]
 * desc", e.g. code 3 with "x" gives "[3] x".
 */
package com.bradafen.apps.lib;

public class WSBradafenException extends Exception
{
	private int error_code;
	private String error_desc;
	
	public WSBradafenException(int error_code, String error_desc) {
		super();
		this.error_code = error_code;
		this.error_desc = error_desc;
	}

	public int getError_code() {
		return error_code;
	}
	
	public String getError_desc() {
		return error_desc;
	}
	
	@Override
	public String getMessage() {
		return "["+error_code+"] "+error_desc;
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
