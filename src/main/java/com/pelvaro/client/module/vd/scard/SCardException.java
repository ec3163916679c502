/*
 * Checked exception for smart-card failures that carries an int result code; constructors given no
 * code store SCARD_S_SUCCESS, so getError() returning 0 means no code was supplied.
 */
package com.pelvaro.client.module.vd.scard;

class SCardException extends Exception {
	private int _error = SCardConstants.SCARD_S_SUCCESS;

	public SCardException () {
		super("SCardException");
		_error = SCardConstants.SCARD_S_SUCCESS;
	}
	public int getError() {
		return _error;
	}
	public SCardException(String error) {
		super(error);
		_error = SCardConstants.SCARD_S_SUCCESS;
	}
	public SCardException(int error) {
		super("SCardException");
		_error = error;
	}
	public SCardException(String error, int errorType) {
		super(error);
		_error = errorType;
	}
	
}
