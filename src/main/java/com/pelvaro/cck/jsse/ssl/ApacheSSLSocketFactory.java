/*
 * Adapts the SSL socket factory base to Apache HttpClient's SocketFactory and LayeredSocketFactory
 * interfaces so HttpClient can open TLS connections through it. The host-and-port connectSocket
 * forwards to the address-based one. That method opens a plain TCP connection when no socket is
 * given. It then either wraps that socket in a new SSL socket whose peer name is the target host,
 * or, when handed a CitrixSSLSocket, connects and handshakes that socket in place. isSecure counts
 * only CitrixSSLSocket instances as secure.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

public class ApacheSSLSocketFactory extends CitrixSSLSocketFactory implements SocketFactory, LayeredSocketFactory
{

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
	{
		// InetSocketAddress resolves the host name here; a null localAddress gives the wildcard
		// local address.
		return connectSocket(sock, new InetSocketAddress(host, port), new InetSocketAddress(localAddress, localPort), params);
	}

	public Socket createSocket(HttpParams params) throws IOException
	{
		// The HttpParams are not consulted; the socket comes unconnected from the base factory.
		return this.createSocket();
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException
	{
		return socket instanceof CitrixSSLSocket;
	}

	public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
			HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
	{
		if (CCK.isDebugEnabled())
		{
			Debug.logd("connectSocket -- lower %s connected to [%s:%d]", socket != null && socket.isConnected()
					? "already" : "NOT", remoteAddress.getHostName(), remoteAddress.getPort());
		}

		if (socket == null)
		{
			// With no socket supplied, a plain TCP connection to the remote host and port is made
			// first, so the wrapping step below receives a connected socket.
			socket = PlainSocketFactory.getSocketFactory().connectSocket(socket, remoteAddress.getHostName(),
					remoteAddress.getPort(), localAddress.getAddress(), localAddress.getPort(), params);
		}

		if (!(socket instanceof CitrixSSLSocket))
		{
			// A fresh config from the context carries the target host name as the peer common name
			// before the plain socket is layered with SSL.
			CCKConfig sockConfig = this.getContext().createSocketConfig();
			sockConfig.setPeerCommonName(remoteAddress.getHostName());
			return this.internalCreateSslSocket(socket, sockConfig);
		}
		else
		{
			CitrixSSLSocket socketCitrix = (CitrixSSLSocket) socket;

			// A peer name already set on the SSL socket is kept; the host name is only a fallback.
			if (socketCitrix.getPeerCommonName() == null)
			{
				socketCitrix.setPeerCommonName(remoteAddress.getHostName());
			}
			socketCitrix.connect(remoteAddress);
			// The handshake runs before returning, so the caller gets a socket that has completed
			// it.
			socketCitrix.startHandshake();
			return socket;
		}

	}

}
