/*
 * Checked exception thrown by the Speex wrappers, mostly carrying the text of a native Error.
 */
package com.pelvaro.speex;

public class SpeexException extends Exception {
	public SpeexException() {

	}

	public SpeexException(String s) {
		super(s);
	}

	public SpeexException(String s, Throwable e) {
		super(s, e);
	}

	public SpeexException(Throwable e) {
		super(e);
	}
}
