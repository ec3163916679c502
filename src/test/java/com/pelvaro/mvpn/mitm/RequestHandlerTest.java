package com.pelvaro.mvpn.mitm;

import static org.junit.Assert.assertEquals;

import app.http.HttpHeaders;
import app.http.HttpMessage;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** A tunnelled request becomes a SecureBrowse path on the gateway; a direct one goes to its own host. */
public class RequestHandlerTest {

    private static HttpMessage request(String requestLine, String host, boolean https) throws Exception {
        HttpMessage message = new HttpMessage();
        message.parseRequestLine(requestLine);
        HttpHeaders headers = new HttpHeaders();
        headers.addHeaderLine("Host: " + host);
        message.setRequestHeaders(headers);
        message.setChunked(https);
        return message;
    }

    @Test
    public void httpKeepsItsPortAndHttpsOnItsDefaultPortDropsIt() throws Exception {
        assertEquals("https://gw.example.test:443/SecureBrowse/http/intranet.corp:8080/wiki/page?id=1",
                RequestHandler.buildSecureBrowseUri("gw.example.test", 443,
                        request("GET http://intranet.corp:8080/wiki/page?id=1 HTTP/1.1", "intranet.corp:8080", false)).toString());
        assertEquals("https://gw.example.test:443/SecureBrowse/https/intranet.corp/wiki",
                RequestHandler.buildSecureBrowseUri("gw.example.test", 443,
                        request("GET /wiki HTTP/1.1", "intranet.corp:443", true)).toString());
    }

    @Test
    public void aPlainHttpRequestOpensADirectConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String host = "127.0.0.1:" + server.getLocalPort();
            assertEquals("http://" + host + "/wiki", RequestHandler.openDirectConnection(
                    request("GET http://" + host + "/wiki HTTP/1.1", host, false)).getURL().toString());
        }
    }
}
