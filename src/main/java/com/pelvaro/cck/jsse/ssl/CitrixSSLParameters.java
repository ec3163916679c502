/*
 * SSLParameters subclass whose getDefault enables only TLSv1.2.
 */
package com.pelvaro.cck.jsse.ssl;

import javax.net.ssl.SSLParameters;

public class CitrixSSLParameters extends SSLParameters {
	public static CitrixSSLParameters getDefault() {
		CitrixSSLParameters params = new CitrixSSLParameters();
		params.setProtocols(new String[] { "TLSv1.2" });
		return params;
	}

}
