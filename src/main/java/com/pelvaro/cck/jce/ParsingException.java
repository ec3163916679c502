/*
 * Checked, package-private exception for parse failures, built from a message, a cause, or both.
 */
package com.pelvaro.cck.jce;

class ParsingException extends Exception{
	public ParsingException(String message){
		super(message);
	}
	public ParsingException(Exception e){
		super(e);
	}
	public ParsingException(String message, Exception e){
		super(message, e);
	}
}
