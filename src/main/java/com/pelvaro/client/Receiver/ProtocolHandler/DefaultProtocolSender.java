/*
 * Posts a report string to a server, either directly over HTTPS or through a SOCKS5 proxy, and
 * returns the HTTP status code and body as a ProtocolResponse. sendReport picks the path from
 * whether the proxy arguments are set. The direct path uses a cached OkHttp client. The proxy path
 * opens a socket, tunnels it through the SOCKS proxy, wraps it in TLS, writes a hand-built POST
 * request and parses the reply with readResponse. Failures on either sending path surface as
 * ProtocolHandlerException, while parsing failures inside readResponse are only logged.
 */
package com.pelvaro.client.Receiver.ProtocolHandler;

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.hdx.client.io.net.ip.AuthHandler;
import com.pelvaro.hdx.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.proxy.Socks5Proxy;

import app.auth.CachedOkHttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DefaultProtocolSender implements ProtocolSender
{
    @Override
    public ProtocolResponse sendReport(final String directUrl, final String report, final String proxy, final String proxyPath) throws ProtocolHandlerException
    {
        // The XOR is true when exactly one of proxy and proxyPath is null, so a half-configured
        // proxy is rejected before any network work; for example, proxy set with proxyPath null
        // throws.
        if ((proxyPath == null) ^ (proxy == null))
        {
            throw new ProtocolHandlerException("Either both should be null or both should have value to proceed further");
        }
        else if (proxy == null)
        {
            // Reaching here means both are null, so no proxy is used.
            return sendDirect(directUrl, report);

        }
        else
        {
            return sendViaProxy(directUrl, proxyPath, report, proxy);
        }
    }

    protected ProtocolResponse sendDirect(String directUrl, String report) throws ProtocolHandlerException
    {
        // The client is fetched by key from a shared provider, so the same client is reused across
        // reports instead of being built per call.
        OkHttpClient client = CachedOkHttpClientProvider.INSTANCE.getClient("phClient");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), report);

        Request request = new Request.Builder()
                .url(directUrl)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Citrix-TransactionId", DeviceInfo.getTransactionId())
                .post(requestBody)
                .build();

        try
        {
            Response response = client.newCall(request).execute();
            return new ProtocolResponse(response.code(), response.body().string());
        } catch (Exception ex)
        {
            // Every failure, including reading the body, is wrapped into ProtocolHandlerException,
            // keeping only the original exception's message.
            throw new ProtocolHandlerException("Exception while posting the response (Direct SF):" + ex.getMessage());
        }
    }

    protected ProtocolResponse sendViaProxy(final String directUrl, final String proxyPath, final String report, final String proxy) throws ProtocolHandlerException
    {
        ProtocolResponse response;
        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        SSLSocket sock = null;
        OutputStream outStream = null;
        InputStream inStream = null;
        Socket rawSock = null;

        try
        {
            CitrixSSLSocketFactory factory = CitrixSSLSocketFactory.getSocketFactory();
            String host = HttpUtil.getHost2(directUrl);
            int port = HttpUtil.getPort(directUrl);

            rawSock = factory.createSocket(null, host, port, true);
            HostPort sockProxy = new HostPort(proxy, 0, false);
            // tunnel the raw socket through the SOCKS proxy, then layer TLS on top of it
            Socks5Proxy socksProxy = new Socks5Proxy(sockProxy, new AuthHandler(), null, null);
            sock = (SSLSocket) factory.createSocket(socksProxy.connect(rawSock, sockProxy, null), host, 0, true);
            // The explicit handshake makes TLS errors surface here, before any request bytes are
            // written.
            sock.startHandshake();

            inStream = sock.getInputStream();
            outStream = sock.getOutputStream();

            // The request line targets proxyPath rather than the path in directUrl, while host and
            // port come from directUrl.
            String request = HttpUtil.buildPostRequest(proxyPath, host, port, report);
            byte[] requestBytes = request.getBytes();
            outStream.write(requestBytes, 0, requestBytes.length);

            // readResponse reads until end of stream, so this relies on the server closing the
            // connection after its reply.
            response = readResponse(inStream);
        } catch (Exception e)
        {

            throw new ProtocolHandlerException("Exception while posting the response via Proxy:" + e.getMessage());
        }  finally
        {
            try
            {
                // Each resource is closed only if it was opened; an IOException from one close
                // skips the remaining closes and is only logged.
                if(inStream != null)
                    inStream.close();
                if(outStream != null)
                    outStream.close();
                if(rawSock != null)
                    rawSock.close();
                if(sock != null)
                    sock.close();
            }
            catch(IOException ex)
            {
                AppLog.error("PHNetworking", "Failed to close streams");
            }
        }

        // This is only reached when the try succeeded, since the catch always throws.
        return response;

    }

    /**
     * Reads the whole stream to its end, decoding each chunk as UTF-8, then splits headers from
     * body at the first blank line. On any error it logs and returns what was parsed so far, which
     * is status -1 and a null body if nothing was parsed.
     */
    protected ProtocolResponse readResponse(InputStream inStream)
    {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int pos = 0;
        StringBuilder response;
        String body = null;
        int statusCode = -1;

        try
        {
            ByteArrayOutputStream baps = new ByteArrayOutputStream();
            response = new StringBuilder();
            int end = 0;

            while( (pos = inStream.read(buffer, 0, bufferSize) ) != -1 )
            {
                baps.write(buffer, 0, pos);
                response.append(new String(buffer, 0, pos, StandardCharsets.UTF_8));
                // The search runs over the full text so far after every chunk, so a separator
                // straddling two reads is still found; end keeps the result of the final pass.
                end = response.indexOf("\r\n\r\n");
            }

            // A missing separator, including an empty stream, throws; the catch below turns that
            // into a log entry and a -1 status.
            if (end == -1)
            {
                throw new ProtocolHandlerException("Response did not contain CRLFCRLF. Response was:\n" + response);
            }

            String[] headers = response.substring(0, end).split("\r\n");

            if( headers.length > 0 )
            {
                // split always yields at least one element, so the first line, such as "HTTP/1.1
                // 200 OK", is handed to parseStatusCode.
                String statusHeader = headers[0];
                statusCode = HttpUtil.parseStatusCode(statusHeader);
            }

            // The offset skips the four separator characters; for example, with end at 40 the body
            // starts at index 44.
            body = response.substring(end + 4);
        } catch (Exception ex) {
            AppLog.info("PHNetworking", "Error while reading response from server." + ex.toString());
        }

        return new ProtocolResponse(statusCode, body);
    }
}
