package com.galrinex.android.middleware;

/**
 * Mobile Middleware Java programming interface
 */
public class Middleware extends JniMiddleware {

	/**
	 * Base Constructor
	 *
	 * @param ssl Normal (simply loads OpenSSL libs from the OS) or FIPS (loads custom FIPS OpenSSL libs from the application)
	 */
	public Middleware(OpenSSL ssl) {
		// All loading and native setup happens in the JniMiddleware constructor.
		super(ssl);
	}
}
