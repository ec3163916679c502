/*
 * Builds the raw byte stream used to relay a proxied HTTPS response, and writes two fixed proxy
 * messages. getResponseStream picks the connection's error or body stream and uses isChunked to
 * decide whether to drop transfer-encoding and, for gzip, to decompress and drop content-encoding.
 * It then puts the status line and serialized headers in front of the body.
 * writeProxyRequestHeader sends a request line with host and message headers upstream, and
 * sendProxyAuthChallenge answers a client with a 407 and closes its socket.
 */
package com.pelvaro.mvpn.mitm;

import app.http.HttpMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class ResponseHandler {

  private static final MitmLogger logger = MitmLogger.getInstance();

  public static InputStream getResponseStream(HttpMessage httpMessage, HttpsURLConnection connection) throws IOException {

    InputStream dataStream;
    // A non-null error stream is preferred over the normal body, and no gzip decoding happens on
    // this path, so any content-encoding header stays and the body passes through as received.
    if (connection.getErrorStream() != null) {
      dataStream = connection.getErrorStream();
      if (isChunked(httpMessage)) {
        // The body is streamed as read, so the chunked transfer encoding header is dropped.
        httpMessage.getResponseHeaders().removeHeader("transfer-encoding", true);
      }
      logger.logDebug("MITMv2-ResponseHandler", "Using error stream...", null);
    } else {

      if (isChunked(httpMessage)) {
        // The body is streamed as read, so the chunked transfer encoding header is dropped.
        httpMessage.getResponseHeaders().removeHeader("transfer-encoding", true);
        // Check if it's gzipped.
        String contentEncoding = connection.getContentEncoding();
        // Decompression is only tried for chunked responses; a gzip body sent without chunking
        // keeps both its header and its compressed bytes.
        if (null != contentEncoding && "gzip".equalsIgnoreCase(contentEncoding)) {
          dataStream = new GZIPInputStream(connection.getInputStream());
          // We decompress here. Removing content-encoding.
          httpMessage.getResponseHeaders().removeHeader("content-encoding", true);
          logger.logDebug("MITMv2-ResponseHandler", "Using compressed stream...", null);
        } else {
          // Otherwise, assuming it was not compressed.
          dataStream = connection.getInputStream();
          logger.logDebug("MITMv2-ResponseHandler", "Using uncompressed stream...", null);
        }

      } else {
        // Otherwise, use the plain stream from the connection.
        dataStream = connection.getInputStream();
        logger.logDebug("MITMv2-ResponseHandler", "Using regular stream...", null);
      }
    }

    // Prepend the status line and the response headers
    String strToPrepend = null;
    String statusLine = httpMessage.getStatusLine().getStatusLine() + "\r\n";
    // Serialization runs after the header removals above, so headers dropped there never reach the
    // client.
    String headersString = httpMessage.getResponseHeaders().serialize(true, false);

    strToPrepend = statusLine + headersString;
    // ISO-8859-1 maps each header character to a single byte, so "HTTP/1.1 200 OK\r\n" becomes
    // exactly 17 bytes.
    InputStream socketHeaderStream = new ByteArrayInputStream(strToPrepend.getBytes(
        StandardCharsets.ISO_8859_1));
    // The reader gets all header bytes first, then the body until dataStream ends.
    return new SequenceInputStream(socketHeaderStream, dataStream);

  }


  public static void writeProxyRequestHeader(OutputStream outputStream,
                                             String destAddress,
                                             int port,
                                             String encodedMessage,
                                             String proxyRequestLine) throws IOException {

    // The port is appended only when positive: address "example.com" with port 8443 gives
    // "host:example.com:8443", while port 0 gives "host:example.com". The final empty line ends
    // the header block.
    String toBeWrittenStr = proxyRequestLine + "\r\n"
        + "host:" + destAddress + (port > 0 ? (":" + port) : "") + "\r\n"
        + "Proxy-agent: Citrix Proxy/1.2\r\n" + "vpnmessage:" + encodedMessage + "\r\n"
        + "\r\n";
    // getBytes() here encodes with the platform default charset.
    outputStream.write(toBeWrittenStr.getBytes());
    outputStream.flush();
  }

  public static void sendProxyAuthChallenge(Socket socket) {

    logger.logDebug("MITMv2-ResponseHandler","Sending proxy authentication request to client...", null);

    if (null != socket) {
      try {
        OutputStream outputStream = socket.getOutputStream();
        String buff100Cont2 =
            "HTTP/1.1 407 Proxy Authentication Required\r\n"
                + "Proxy-Authenticate: Basic realm=mitmProxy\r\n"
                + "\r\n";
        outputStream.write(buff100Cont2.getBytes());
        outputStream.flush();
      } catch (IOException ex) {
        logger.logError("MITMv2-ResponseHandler","Failed to send proxy authentication challenge response to client: " + ex.getMessage(), null);
      } finally {
        // The socket is closed whether or not the write succeeded, so callers must not use it
        // afterwards.
        ProxyHelper.closeSocket(socket);
      }
    } else {
      logger.logError("MITMv2-ResponseHandler","Unexpected null socket.", null);
    }

  }

  public static boolean isChunked(HttpMessage httpMessage) {
    String transferEncodingChunkedValue = httpMessage.getResponseHeaders().getFirstHeader("transfer-encoding");
    // This is a case-sensitive substring test, so "gzip, chunked" counts as chunked but "Chunked"
    // does not.
    return transferEncodingChunkedValue != null && !transferEncodingChunkedValue.isEmpty()
        && transferEncodingChunkedValue.contains("chunked");
  }

}
