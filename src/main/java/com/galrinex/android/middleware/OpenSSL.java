package com.galrinex.android.middleware;

import android.content.Context;

/**
 * Operating System (OpenSSL) loading interface
 * <p/>
 * Example:
 * <p/>
 * // Load modified OpenSSL Libraries of the applications library path
 * OpenSSL ssl = new FipsOpenSSL(context);
 * <p/>
 * // Load OpenSSL from OS
 * OpenSSL np = new NormalOpenSSL(context);
 */
public interface OpenSSL {

	/**
	 * Context that JniMiddleware passes to native initialize; the libraries have already been
	 * loaded when the implementing object is built.
	 */
	public Context getContext();
}
