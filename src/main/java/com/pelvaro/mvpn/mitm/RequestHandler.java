/*
 * Turns an intercepted HttpMessage into an outbound connection in one of three ways.
 * openDirectConnection opens an HttpURLConnection to the origin. openTunneledConnection opens an
 * HttpsURLConnection to the gateway under a /SecureBrowse path, using the configured socket
 * factory, cookie and host headers. openSocket opens a raw TCP socket to the origin. Each path
 * first strips the proxy's user-agent suffix and the Proxy-Authorization header, changing the
 * message in place. The message's isChunked flag picks https or http, the default port and whether
 * a port suffix is needed. A port on the request line wins over the Host header port.
 */
package com.pelvaro.mvpn.mitm;

import android.content.Context;

import app.http.HttpMessage;
import net.SslSocketFactories;

import com.pelvaro.mvpn.exception.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RequestHandler {

  private static final MitmLogger logger = MitmLogger.getInstance();

  // HTTP methods that, theoretically, can carry a request body.
  private static final List<String> bodyMethods = new ArrayList<String>(Arrays.asList("DELETE", "PATCH", "POST", "PUT"));

  public static URI buildDirectUri(final HttpMessage httpMessage) throws URISyntaxException {

    int defaultPort = 80;
    String protocol = "http";

    if(httpMessage.isChunked()){
      defaultPort = 443;
      protocol = "https";
    }

    String host = (null != httpMessage.getRequestLine().getHost() && !httpMessage.getRequestLine().getHost().isEmpty()) ?
        httpMessage.getRequestLine().getHost() : httpMessage.getRequestHeaders().getHost(false);

    //prefer the port from the request line if available, otherwise the header port
    int port = defaultPort;
    if(httpMessage.getRequestLine().getPort() != -1){
      port = httpMessage.getRequestLine().getPort();
    }else if(httpMessage.getRequestHeaders().getHostPort() != -1){
      port = httpMessage.getRequestHeaders().getHostPort();
    }

    return new URI(
        protocol, //the scheme comes from the message, not from the request line
        httpMessage.getRequestLine().getUserInfo(),
        host,
        port,
        httpMessage.getRequestLine().getPath(),
        httpMessage.getRequestLine().getQuery(),
        httpMessage.getRequestLine().getFragment()
    );
  }

  public static URI buildSecureBrowseUri(String agHost, int agPort, HttpMessage httpMessage) throws URISyntaxException {

    String pathStr = "/SecureBrowse" + "/" + (httpMessage.isChunked() ? "https" : "http");
    pathStr += "/" + (httpMessage.getRequestLine().getHost() != null ? httpMessage.getRequestLine().getHost() :
        httpMessage.getRequestHeaders().getHost(false));
    pathStr += buildPortSuffix(httpMessage);
    pathStr += httpMessage.getRequestLine().getPath();

    return new URI(
        "https", //the secure-browse URI is always https
        null,
        agHost,
        agPort,
        pathStr,
        httpMessage.getRequestLine().getQuery(),
        httpMessage.getRequestLine().getFragment()
    );

  }

  public static HttpsURLConnection openTunneledConnection(Context context, TunnelConfiguration configuration, int agPort, HttpMessage httpMessage) throws IOException {

    HttpsURLConnection connection = null;
    try {

      // Cleaned before the headers are copied below, so the gateway never sees the suffix or
      // Proxy-Authorization.
      stripUserAgentSuffix(httpMessage);
      hideProxyAuthorization(httpMessage);

      URI uri = buildSecureBrowseUri(configuration.getAgHost(), agPort, httpMessage);
      logger.logDebug("MITMv2-RequestHandler", "[Tunneled] Preparing connection to: ", uri.toString());

      connection = (HttpsURLConnection) uri.toURL().openConnection();
      // A TunnelException from building the factory surfaces to callers as an IOException.
      connection.setSSLSocketFactory(SslSocketFactories.createSocketFactory(context, configuration));
      // Redirects go back to the caller instead of being followed.
      connection.setInstanceFollowRedirects(false);

      addRequestHeaders(httpMessage, connection, configuration);

      logger.logDebug("MITMv2-RequestHandler", "[Tunneled] Using request method: ", httpMessage.getRequestLine().getMethod());
      connection.setRequestMethod(httpMessage.getRequestLine().getMethod());

      // The body must be written before connect, because writing fixes the request method and
      // headers.
      if (isBodyMethod(httpMessage.getRequestLine().getMethod())) {
        writeRequestBody(httpMessage, connection);
      }

      logger.logGatewayRequest(connection, httpMessage, uri);
      connection.connect();

    } catch (URISyntaxException ex) {
      logger.logError("MITMv2-RequestHandler", "[Tunneled] Failed to create URI!!", ex.getMessage());
      throw new IOException(ex);
    } catch (TunnelException ex) {
      logger.logError("MITMv2-RequestHandler", "[Tunneled] Failed to secure connection: ", ex.getMessage());
      throw new IOException(ex);
    }
    return connection;
  }

  public static void writeRequestBody(final HttpMessage httpMessage, HttpURLConnection connection) throws IOException {

    // A null or empty body writes nothing and leaves streaming mode off.
    // setFixedLengthStreamingMode must come before getOutputStream.
    if (null != httpMessage.getBody() && httpMessage.getBody().length > 0) {

      connection.setFixedLengthStreamingMode(httpMessage.getBody().length);
      connection.setDoOutput(true);

      MitmStreams.writeBytes(connection.getOutputStream(), httpMessage.getBody(), "From Application");
    }

  }

  private static void addRequestHeaders(HttpMessage httpMessage, HttpsURLConnection connection, TunnelConfiguration configuration) {

    if (null != httpMessage.getRequestHeaders()) {
      for (Map.Entry<String, List<String>> header : httpMessage.getRequestHeaders().getHeaders().entrySet()) {
        for (String value : header.getValue()) {
          // addRequestProperty keeps repeated values. The cookie below is then added alongside any
          // cookie from the app, while the two host headers replace whatever the app sent.
          connection.addRequestProperty(header.getKey(), value);
        }
      }
    }

    // force set cookie key
    connection.addRequestProperty("cookie", configuration.getCookie());

    //force host headers to the gateway hostname
    connection.setRequestProperty("host", configuration.getAgHost());
    connection.setRequestProperty("x-citrix-gateway", configuration.getAgHost());

  }

  public static boolean isBodyMethod(String requestMethod){

    if(null == requestMethod){
      return false;
    }

    return bodyMethods.contains(requestMethod.toUpperCase());
  }

  /**
   * Examples: https on 443 gives "", https on 80 gives ":80", plain on 80 gives "", and no port
   * anywhere gives "".
   */
  private static String buildPortSuffix(final HttpMessage httpMessage) {
    int port = -1;

    //prefer the port from the request line if available, otherwise the header port
    if (httpMessage.getRequestLine().getPort() != -1) {
      port = httpMessage.getRequestLine().getPort();
    } else if (httpMessage.getRequestHeaders().getHostPort() != -1) {
      port = httpMessage.getRequestHeaders().getHostPort();
    }

    if (port > 0) {
      //don't add the suffix for port 80 or 443 on these messages
      if(!httpMessage.isChunked() && 80 == port){
        return "";
      }else if(httpMessage.isChunked() && 443 == port){
        return "";
      }

      return ":" + port;
    }

    return "";
  }

  public static HttpURLConnection openDirectConnection(final HttpMessage httpMessage) throws IOException {
    HttpURLConnection connection = null;
    try {
      stripUserAgentSuffix(httpMessage);
      hideProxyAuthorization(httpMessage);

      URI uri = buildDirectUri(httpMessage);
      logger.logDebug("MITMv2-RequestHandler","[Direct] Preparing connection to: ", uri.toString());

      connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setInstanceFollowRedirects(false);


      // Unlike addRequestHeaders, this also checks for a null header map.
      if (null != httpMessage.getRequestHeaders() && null != httpMessage.getRequestHeaders().getHeaders()) {
        for (Map.Entry<String, List<String>> header : httpMessage.getRequestHeaders().getHeaders().entrySet()) {
          for (String value : header.getValue()) {
            connection.addRequestProperty(header.getKey(), value);
          }
        }
      }

      logger.logDebug("MITMv2-RequestHandler","[Direct] Using request method: ", httpMessage.getRequestLine().getMethod());
      connection.setRequestMethod(httpMessage.getRequestLine().getMethod());

      if (isBodyMethod(httpMessage.getRequestLine().getMethod())) {
        writeRequestBody(httpMessage, connection);
      }

      connection.connect();

      logger.logDebug("MITMv2-RequestHandler","[Direct] Established connection to: ", connection.getURL().toString());

    } catch (URISyntaxException ex) {
      logger.logError("MITMv2-RequestHandler","[Direct] Failed to create URI!!", ex.getMessage());
      throw new IOException(ex);
    }
    return connection;
  }

  public static Socket openSocket(final HttpMessage httpMessage) throws IOException {
    Socket webServerSocket = null;
    URI uri;
    try {
      // The URI is built before stripping. Stripping changes only headers, not the host or port
      // used below.
      uri = buildDirectUri(httpMessage);
    } catch (URISyntaxException e) {
      logger
          .logError("MITMv2-RequestHandler", "Could not create an URI to connect to: ",
              e.getMessage());
      throw new IOException(e);
    }

    stripUserAgentSuffix(httpMessage);
    hideProxyAuthorization(httpMessage);

    webServerSocket = new Socket();

    // Timeout, 80 KB buffers and TCP_NODELAY are set before connect; reads time out after 60 000
    // ms.
    webServerSocket.setSoTimeout(60000);
    webServerSocket.setReceiveBufferSize(80*1024);
    webServerSocket.setSendBufferSize(80*1024);
    webServerSocket.setTcpNoDelay(true);

    // buildDirectUri always sets a port, so this never receives -1.
    webServerSocket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));

    return webServerSocket;
  }


  public static void hideProxyAuthorization(HttpMessage httpMessage){
    if(null != httpMessage && null != httpMessage.getRequestHeaders()){
      httpMessage.getRequestHeaders().removeHeader("Proxy-Authorization", true);
    }
  }

  /**
   * Example with suffix "X/1": a header of exactly "X/1" is removed. "Mozilla/5.0 X/1" becomes
   * "Mozilla/5.0 ", since replace drops every occurrence and leaves spacing as it was. A null or
   * empty suffix leaves the header unchanged.
   */
  public static void stripUserAgentSuffix(HttpMessage httpMessage){
    if(null != httpMessage && null != httpMessage.getRequestHeaders()){
      String currentUserAgent = httpMessage.getRequestHeaders().getFirstHeader("user-agent");
      if(null != currentUserAgent){
        String suffix = ProxyServer.getUserAgent();

        if(null != suffix && !suffix.isEmpty()) {

          if (suffix.equals(currentUserAgent)) {
            httpMessage.getRequestHeaders().removeHeader("user-agent", false);
          } else if (currentUserAgent.contains(suffix)) {
            currentUserAgent = currentUserAgent.replace(suffix, "");
            httpMessage.getRequestHeaders().setHeader("user-agent", currentUserAgent);
          }

        }
      }
    }
  }

}
