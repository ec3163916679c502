/*
 * Adapts java.net HTTP and HTTPS connections to the ClientConfig interface, so a client can send a
 * request body and read the reply. open must be called first: it creates the single connection
 * kept in the connection field, and every other method throws IOException while that field is
 * null. Calling open again replaces the connection it holds. When secure is set, HTTPS connections
 * get their socket factory from a TLS context of their own.
 */
package com.rsa.securidlib.android.http;

import com.rsa.ctkip.client.ClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpConnection implements ClientConfig {

	private boolean secure;
	private HttpURLConnection connection;
	
	/**
	 * @param secure use a dedicated TLS context for HTTPS connections?
	 */
	public HttpConnection(boolean secure) {
		this.secure = secure;
	}
	
	/**
	 * Builds a TLS context with the platform's default key and trust managers (the two nulls) and
	 * a new SecureRandom, then installs its socket factory on this connection only. Any setup
	 * failure is rethrown as a bare IOException. This method is called only from open, after
	 * connection holds an HttpsURLConnection, so the cast holds.
	 */
	private void enableTls() throws IOException {
		SSLContext tls;
		
		try {
			tls = SSLContext.getInstance("TLS");
			tls.init(null, null, new SecureRandom());
			((HttpsURLConnection)connection).setSSLSocketFactory(tls.getSocketFactory());
		} catch (GeneralSecurityException e) {
			throw new IOException();
		}
		
	}
	
	@Override
	public OutputStream openOutputStream() throws IOException {
		if(connection == null) 
			throw new IOException();
		return connection.getOutputStream();
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if(connection == null)
			throw new IOException();
		return connection.getInputStream();		
	}
	
	@Override
	public void open(String uri) throws IOException {
		URL url;
		URLConnection urlConn;		
		
		if(uri == null)
			throw new IOException();
		
		url = new URL(uri);
		urlConn = url.openConnection();
		
		// A URL whose connection is neither HTTPS nor HTTP, such as a file URL, ends in
		// IOException and leaves the previous connection in place.
		if(urlConn instanceof HttpsURLConnection) {			
			connection = (HttpsURLConnection)urlConn;
			// Output is enabled so that a request body can be written through openOutputStream.
			connection.setDoOutput(true);
			if(secure) enableTls();
		} else if (urlConn instanceof HttpURLConnection) {
			connection = (HttpURLConnection)urlConn;
			connection.setDoOutput(true);
		} else 
			throw new IOException();
		
	}
	
	/**
	 * Headers and the request method must be set before the streams or the response code are
	 * requested, because HttpURLConnection rejects such changes once it has connected.
	 */
	@Override
	public void setHeader(String name, String value) throws IOException {
		if(name == null || value == null) throw new IOException();
		else if(connection == null) throw new IOException();
		connection.setRequestProperty(name, value);
	}
	
	@Override
	public int getContentLength() throws IOException {
		int contentLen;
		
		if(connection == null) throw new IOException();
		
		contentLen = connection.getContentLength();
		
		// The reported length is capped at 8192 bytes. For example, 20000 becomes 8192, while -1
		// for an unknown length passes through unchanged.
		if(contentLen>8192) 
			contentLen = 8192;
		
		return contentLen;
	}

	@Override
	public void setPostMethod() throws IOException {
		if(connection == null) throw new IOException();
		connection.setRequestMethod("POST");
	}

	@Override
	public int getResponseCode() throws IOException {
		if(connection == null) throw new IOException();
		return connection.getResponseCode();
	}

	@Override
	public void disconnect() throws IOException {
		if(connection == null) throw new IOException();
		connection.disconnect();
	}

}
