/*
 * Serves one accepted proxy client connection. It reads the first HTTP request from the socket,
 * can check the client's identity against an expected user-agent string, and then either sends the
 * request through the VPN or relays bytes straight to the destination host. A CONNECT request is
 * treated as HTTPS: the client is told the connection is established, its socket is wrapped in
 * TLS, and the inner request is parsed before tunnelling. The split tunnel rules given at
 * construction choose the route, and when they are null every request goes direct.
 * handleProxyRequest is the entry point and closes the client socket whenever it catches a
 * failure.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;

import app.http.HttpMessage;
import app.http.HttpMessageParser;
import app.mitm.NetworkErrorHandler;
import app.connectivity.ConnectivityChecker;
import tunnel.TunnelFactory;
import com.pelvaro.mvpn.exception.VpnClientException;
import com.pelvaro.sdk.appcore.model.SplitTunnelRules;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

public class ProxyConnectionHandler {

	private final MitmLogger logger = MitmLogger.getInstance();
	private final TunnelConfiguration tunnelConfiguration;
	private final SplitTunnelRules splitTunnelRules;
	/**
	 * This flag is shared by every request this instance handles. The first SSLHandshakeException
	 * sets it to false, and later handshake failures are logged. Nothing in this class sets it
	 * back to true.
	 */
	boolean handshakeRetryAllowed = true;

	public ProxyConnectionHandler(TunnelConfiguration tunnelConfiguration, SplitTunnelRules splitTunnelRules) {
		this.tunnelConfiguration = tunnelConfiguration;
		this.splitTunnelRules = splitTunnelRules;
	}

	/**
	 * Replies 200 first so the client begins TLS, then wraps the same socket and parses the
	 * decrypted request from it. The tunnel's response is written to the TLS socket, not the plain
	 * one. The port argument only appears in the 200 reply; the VPN connection always uses 443.
	 */
	private void tunnelHttps(Socket socket, Context context, String requestHost, int port) throws IOException {
		ResponseHandler.writeProxyRequestHeader(socket.getOutputStream(), requestHost, port, "Connected to proxy", "HTTP/1.1 200 Connection Established");
		SSLSocket secureSocket = TunnelFactory.wrapSocket(socket,context);
		logger.logDebug("MITMv2-Connection", "[HTTPS] VPN Tunnel created.", null);
		HttpMessage requestMsg = new HttpMessage();
		// Unlike the plain HTTP path, the inner request is marked chunked before it is parsed.
		requestMsg.setChunked(true);
		HttpMessageParser.getInstance().parseRequest(secureSocket,  requestMsg);
		logger.logDebug("MITMv2-Connection", "[HTTPS] Original request analyzed.", null);

		// The inner request is checked against ProxyServer.getUserAgent(), not the userAgent
		// passed to handleProxyRequest. On failure the socket is closed without a challenge,
		// because the 200 reply has already gone out.
		if( ConnectivityChecker.isRequestValidationEnabled() && !ProxyHelper.isProxyAuthorized(requestMsg, ProxyServer.getUserAgent())) {
			logger.logError("MITMv2-Connection", "[HTTPS] User-agent check failed closing socket.", null);
			ProxyHelper.closeSocket(socket);
			return;
		}

		HttpsURLConnection tunnelConn = RequestHandler.openTunneledConnection(context, tunnelConfiguration, 443, requestMsg);
		logger.logDebug("MITMv2-Connection", "[HTTPS] Established VPN connection to HTTPS host: ", tunnelConn.getURL().toString());
		TunnelFactory tunnelFactory = new TunnelFactory(false, context, requestMsg.getRequestHeaders().getHost(false));
		try {
			// Only the tunnel-to-application direction is streamed here. An SSLException is passed
			// to NetworkErrorHandler and rethrown only when that returns false. Because
			// SSLException is an IOException, it then reaches handleProxyRequest's IOException
			// handler.
			MitmStreams.streamAsync(TunnelFactory.createStream(tunnelConn, tunnelFactory, context, requestMsg, tunnelConfiguration), secureSocket.getOutputStream(), "[HTTPS] Tunnel -> Application]", requestMsg, tunnelConn);
		} catch (SSLException e) {
			logger.logWarning("MITMv2-Connection", "[HTTPS] Handling SSLException for host: ", requestMsg.getRequestLine().getHost());
			if(!NetworkErrorHandler.handleSslError(context, true, e)) {
				throw e;
			}
		}
	}

	/**
	 * requestMessage has already been parsed and checked by handleProxyRequest, and the check here
	 * repeats it with ProxyServer's user agent. The request goes out over an HttpsURLConnection on
	 * port 443, and the response is copied to the plain client socket.
	 */
	private void tunnelHttp(Socket socket, HttpMessage requestMessage, Context context) throws IOException{
		requestMessage.setChunked(false);

		if( ConnectivityChecker.isRequestValidationEnabled() && !ProxyHelper.isProxyAuthorized(requestMessage, ProxyServer.getUserAgent())) {
			logger.logError("MITMv2-Connection", "[HTTP] User-agent check failed closing socket.", null);
			ProxyHelper.closeSocket(socket);
			return;
		}

		HttpsURLConnection tunnelConn = RequestHandler.openTunneledConnection(context, tunnelConfiguration, 443, requestMessage);
		TunnelFactory tunnelFactory = new TunnelFactory(false, context, requestMessage.getRequestHeaders().getHost(false));
		MitmStreams.streamAsync(TunnelFactory.createStream(tunnelConn, tunnelFactory, context, requestMessage, tunnelConfiguration), socket.getOutputStream(), "[HTTP] Tunnel -> Application]", requestMessage, tunnelConn);
	}

	/**
	 * Bypasses the VPN with a plain socket to the requested host. For CONNECT only the 200 reply
	 * is written, so the client's TLS bytes then pass through untouched. For plain HTTP the parser
	 * has already consumed the request from the client stream, so the request line, headers and,
	 * for body methods, the body are rebuilt and sent to the host. Two async pumps then copy each
	 * direction.
	 */
	private void connectDirect(Socket socket, HttpMessage requestMsg, boolean isHttps) {
		Socket directSocket = null;
		if(socket == null || requestMsg == null || requestMsg.getRequestLine() == null){
			ProxyHelper.closeSocket(socket);
			return;
		}
		try {
			directSocket = RequestHandler.openSocket(requestMsg);
			// Create connection and setup streams
			if(isHttps){
				String requestHost = requestMsg.getRequestLine().getHost();
				int port = requestMsg.getRequestLine().getPort();
				ResponseHandler.writeProxyRequestHeader(socket.getOutputStream(), requestHost, port, "Connected to proxy", "HTTP/1.1 200 Connection Established");
			}else{
				String reqLine = requestMsg.getRequestLine().formatLine();

				String headers = reqLine + "\r\n" + requestMsg.getRequestHeaders().serialize(true, false);
				if (RequestHandler.isBodyMethod(requestMsg.getRequestLine().getMethod())) {
					// The body is appended as a string to the header text and goes out in the same
					// write. getBytes() encodes it with the platform default charset.
					headers += requestMsg.getBody();
				}
				OutputStream socketOS = directSocket.getOutputStream();
				MitmStreams.writeBytes(socketOS,headers.getBytes(), "[Direct HTTP] from host to proxy");
			}
			// send from host to proxy
			MitmStreams.streamAsync(directSocket.getInputStream(), socket.getOutputStream(), "[Direct] From host to proxy", requestMsg, null);
			// send from proxy to host
			MitmStreams.streamAsync(socket.getInputStream(), directSocket.getOutputStream(), "[Direct] From proxy to host", requestMsg, null);
		}  catch (IOException e) {
			// If openSocket threw, directSocket is still null here, and closeSocket ignores a null
			// socket.
			logger.logError("MITMv2-Connection", "[Direct] Cannot create request from proxy: " + e.getMessage(), null);
			ProxyHelper.closeSocket(socket);
			ProxyHelper.closeSocket(directSocket);
		}
	}

	/**
	 * Entry point for one accepted client socket; a null socket is ignored. VpnClientException and
	 * IOException are logged and the socket is closed. An SSLHandshakeException closes the socket
	 * without logging only the first time for this handler.
	 */
	public void handleProxyRequest(Socket socket, Context context, String userAgent) {
		if(socket == null){
			return;
		}
		try {
			String requestHost, direction = "[Proxy]";
			int port;
			HttpMessage msg = new HttpMessage();

			// Parse the request to get the hostname
			HttpMessageParser.getInstance().parseRequest(socket,  msg);
			logger.logDebug("MITMv2-Connection", direction + " Validating request", null);

			// Unlike the tunnel paths, a failure here answers with an auth challenge and returns
			// without closing the socket in this method.
			if( ConnectivityChecker.isRequestValidationEnabled() && !ProxyHelper.isProxyAuthorized(msg, userAgent)) {
				logger.logWarning("MITMv2-Connection", direction + " Proxy ID could not be validated, challenging client...", null);
				ResponseHandler.sendProxyAuthChallenge(socket);
				return;
			}

			requestHost = msg.getRequestLine().getHost();
			port = msg.getRequestLine().getPort();
			// The method name is compared ignoring case, so "connect" also selects the HTTPS path.
			boolean isHttps = msg.getRequestLine().getMethod().equalsIgnoreCase("CONNECT");

			logger.logRequestPayload(msg);
			// Connect to the host and port
			if (splitTunnelRules != null && splitTunnelRules.shouldTunnel(requestHost)) {
				if(isHttps) {
					logger.logDebug("MITMv2-Connection", direction + " Preparing HTTPS request to be tunneled", null);
					tunnelHttps(socket, context, requestHost, port);
				} else {
					logger.logDebug("MITMv2-Connection", direction + " Preparing HTTP request to be tunneled", null);
					tunnelHttp(socket, msg, context);
				}
			} else  {
				logger.logDebug("MITMv2-Connection", direction + " Connecting directly to host", null);
				connectDirect(socket, msg, isHttps);
			}
		} catch (VpnClientException e) {
			logger.logError("MITMv2-Connection", "[Proxy] VPN Client Exception found: "+ e.getMessage(), null);
			ProxyHelper.closeSocket(socket);
		} catch (SSLHandshakeException ex) {
			// For example, the first handshake failure closes the socket silently and clears the
			// flag, and the second and later failures are logged before closing.
			if(handshakeRetryAllowed) {
				handshakeRetryAllowed = false; // tolerate a single failed handshake without logging an error
				ProxyHelper.closeSocket(socket);
			} else {
				logger.logError("MITMv2-Connection", "[Proxy] SSLHandshakeException found, dropping connection: ", ex.getMessage());
				ProxyHelper.closeSocket(socket);
			}
		} catch (IOException e) {
			logger.logError("MITMv2-Connection", "[Proxy] IOException found, dropping connection: ", e.getMessage());
			ProxyHelper.closeSocket(socket);
		}
	}

}
