/*
 * Checks that two OkHttp clients built with CookieJarProvider's jar share cookies: a cookie set on
 * one client's response is sent by the other. The local server echoes the request's Cookie header
 * as the body and sets CtxsAuthId on every reply.
 */
package app.auth;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CookieJarProviderTest {

    @Test
    public void clientsBuiltWithTheJarShareTheStoreCookies() throws Exception {
        HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            exchange.getResponseHeaders().add("Set-Cookie", "CtxsAuthId=abc; Path=/");
            // String.valueOf turns a missing header into the text "null", which is what the first
            // call expects.
            byte[] body = String.valueOf(cookie).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.start();
        try {
            String url = "http://127.0.0.1:" + store.getAddress().getPort() + "/Citrix/Store/";
            OkHttpClient first = new OkHttpClient.Builder().cookieJar(CookieJarProvider.INSTANCE.getCookieJar()).build();
            OkHttpClient second = new OkHttpClient.Builder().cookieJar(CookieJarProvider.INSTANCE.getCookieJar()).build();
            try (Response response = first.newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals("null", response.body().string());
            }
            // This path lies under the first one on the same host, within the cookie's Path=/, so
            // the shared jar should send the cookie that the first response set.
            try (Response response = second.newCall(new Request.Builder().url(url + "resources").build()).execute()) {
                assertEquals("CtxsAuthId=abc", response.body().string());
            }
        } finally {
            store.stop(0);
        }
    }
}
