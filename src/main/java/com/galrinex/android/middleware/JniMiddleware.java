package com.galrinex.android.middleware;

import android.content.Context;

/**
 * Mobile Middleware JNI class interface
 */
public class JniMiddleware {

	/**
	 * Application context taken from the OpenSSL loader, passed to the native layer at
	 * construction.
	 */
	private Context appContext = null;



	/**
	 * Native libraries of the galriNex Mobile Middleware
	 */
	static {
		// c++_shared loads first because the other libraries need it; the rest follow in
		// dependency order, platform before cache and pkcs11.
		try {
			System.loadLibrary("c++_shared");
			System.loadLibrary("galrinex_platform");
			System.loadLibrary("galrinex_cache_for_posix");
			System.loadLibrary("galrinex_pkcs11");


		} catch (UnsatisfiedLinkError e) {
			// Fall back onto the '_sam' variants of the libraries; if those fail too, rethrow the original error
			try {
				System.loadLibrary("c++_shared");

				System.loadLibrary("galrinex_platform_sam");
				System.loadLibrary("galrinex_cache_for_posix_sam");
				System.loadLibrary("galrinex_pkcs11_sam");

			} catch (UnsatisfiedLinkError e2) {

				// The error from the first set is rethrown, so the failure names the primary
				// libraries, not the '_sam' variants.
				throw e;
			}
		}
	}



	/**
	 * Base Constructor
	 *
	 * @param ssl Normal (simply loads OpenSSL libs from the OS) or FIPS (loads custom FIPS OpenSSL libs from the application)
	 */
	public JniMiddleware(OpenSSL ssl) {

		// Building the OpenSSL object first means its libraries are loaded before initialize runs;
		// a null ssl throws here.
		appContext = ssl.getContext();

		// Hands the native layer this instance, so it can call back into this object.
		initialize(appContext, this);
	}



	// START Galrinex Middleware ========================================================================================================================================
	private native void initialize(Context className_context, JniMiddleware instance);
	// END Galrinex Middleware ========================================================================================================================================
}
