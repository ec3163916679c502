/*
 * Trust callbacks for a connection that return without inspecting the certificate chain or the
 * auth type, and that report no accepted issuers by returning null. Each instance keeps the
 * HttpConnection it was built for.
 */
package com.rsa.securidlib.android.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * simple class that accepts all SSL/TLS certificates in a network connection
 */
class AcceptAllTrustManager implements X509TrustManager {

	final HttpConnection owner;
	
	AcceptAllTrustManager(HttpConnection httpConnection1) {
		super();
		owner = httpConnection1;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		return;			
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		return;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
	
}
