package com.galrinex.android.middleware;

import android.content.Context;

/**
 * Loads normal, non FIPS mode, OpenSSL libraries (i.e. OS level OpenSSL libraries) from the operating system
 */
public class NormalOpenSSL implements OpenSSL {

	private Context appContext = null;



	static {

		// crypto before ssl, since libssl depends on libcrypto; runs once, when the class is first
		// used.
		System.loadLibrary("crypto");
		System.loadLibrary("ssl");
	}



	public NormalOpenSSL(Context context) {
		// A null context throws NullPointerException here, unlike FipsOpenSSL, which throws
		// LoadOpenSSLException.
		appContext = context.getApplicationContext();
	}



	/**
	 * Application context
	 */
	@Override
	public Context getContext() {
		return appContext;
	}
}
