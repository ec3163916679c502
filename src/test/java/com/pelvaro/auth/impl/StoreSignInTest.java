/*
 * Drives AuthMan through a full token sign-in against a JDK HttpServer on loopback, then tests the
 * challenge-header parser on its own. handle plays every endpoint, keyed by exact path, and logs
 * each request as method, path and Authorization value, so tests can check the order of calls.
 * UserAtKeyboard answers the form and records which fields it was asked for. TestEnvironment
 * supplies plain-HTTP clients, no gateways, a direct route and an in-memory secure store.
 */
package com.pelvaro.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStore;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth2.AuthConfig;
import app.auth2.AuthManFactory;
import app.auth2.AuthManRequestParams;
import app.auth2.GenericFormsConfig;
import app.auth2.NamedUrl;
import app.auth2.ResponseInfo;

/**
 * A store resource answers 401 with a CitrixAuth challenge; the AuthMan engine asks the token
 * service, is sent on to the auth service, signs in there with the form the server sends, and
 * retries the resource with the service token it got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreSignInTest {
    /**
     * The namespace both the form and the failed-login reply declare.
     */
    private static final String FORM_NS = "http://pelvaro.com/authentication/response/1";

    private HttpServer server;
    private String base;
    /**
     * Written from the server's handler thread and read by the test thread, hence the synchronized
     * list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by UserAtKeyboard in the order the engine hands it the requirements.
     */
    private final List<String> askedFields = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; base uses the port actually bound, so every URL
        // and Location below points back at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One context at the root sends every path to handle, which answers 404 for any path it
        // does not know.
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 closes the server at once, so each test's server binds afresh.
        server.stop(0);
    }

    /**
     * Each exchange is logged before it is answered, so the last log entries are the engine's last
     * requests.
     */
    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The body is read for every request, GETs included, so the token check can look for the
        // store name in it.
        String body = read(ex.getRequestBody());
        log.add(ex.getRequestMethod() + " " + path + (auth == null ? "" : " " + auth));
        // Only the exact service token opens the resource; anything else, including no header,
        // gets a challenge that names the token service and a /Store/ service root.
        if (path.equals("/Store/resources")) {
            if ("CitrixAuth SERVICE-TOKEN".equals(auth)) {
                reply(ex, 200, "text/plain", "the resources");
            } else {
                ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"Store\", reqtokentemplate=\"\", reason=\"notoken\", "
                        + "locations=\"/Auth/token\", serviceroot-hint=\"/Store/\"");
                reply(ex, 401, "text/plain", "");
            }
        } else if (path.equals("/Auth/token")) {
            // A primary token alone is not enough: the body must also mention Store, so the engine
            // has to say which service it wants a token for.
            if ("CitrixAuth PRIMARY-TOKEN".equals(auth) && body.contains("Store")) {
                reply(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", token("SERVICE-TOKEN"));
            } else {
                // This challenge points at /Auth/logon, sending the engine off to get a primary
                // token first.
                ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"Auth\", reqtokentemplate=\"\", reason=\"notoken\", "
                        + "locations=\"/Auth/logon\", serviceroot-hint=\"\"");
                reply(ex, 401, "text/plain", "");
            }
        } else if (path.equals("/Auth/logon")) {
            // A 300 with a single choice whose Location is absolute, built from base, and leads to
            // the form start.
            reply(ex, 300, "application/vnd.citrix.requesttokenchoices+xml", "<requesttokenchoices><choices>"
                    + "<Choice><Id>1</Id><Name>Domain</Name><Protocol>ExplicitForms</Protocol><Location>" + base
                    + "/Auth/forms/start</Location></Choice></choices></requesttokenchoices>");
        } else if (path.equals("/Auth/forms/start")) {
            // The form includes StateContext s1, which the engine must post back with the answers.
            reply(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", form());
        } else if (path.equals("/Auth/forms/login")) {
            // Logged decoded, so the test can match user=alice and StateContext=s1 as plain text.
            log.add("posted " + URLDecoder.decode(body, "UTF-8"));
            // A wrong password still gets HTTP 200, but with Result fail and a LogMessage, so the
            // failure is visible only in the body.
            if (body.contains("user=alice") && body.contains("pass=s3cret")) {
                reply(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", token("PRIMARY-TOKEN"));
            } else {
                reply(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml",
                        "<AuthenticateResponse xmlns=\"" + FORM_NS + "\"><Status>success</Status><Result>fail</Result>"
                                + "<LogMessage>bad password</LogMessage></AuthenticateResponse>");
            }
        } else {
            reply(ex, 404, "text/plain", "");
        }
    }

    /**
     * Only the Token element differs between calls; the rest of the response is fixed.
     */
    private static String token(String value) {
        return "<requesttokenresponse><for-service>x</for-service><issued>2026-01-01</issued>"
                + "<Token>" + value + "</Token><Expiry>2026-01-02</Expiry><Lifetime>1.00:00:00</Lifetime></requesttokenresponse>";
    }

    /**
     * Two requirements, user of type username and then pass of type password, posted back to
     * /Auth/forms/login; askedFields must show them in this order.
     */
    private static String form() {
        return "<AuthenticateResponse xmlns=\"" + FORM_NS + "\"><Status>success</Status><Result>more-info</Result>"
                + "<StateContext>s1</StateContext><AuthenticationRequirements><PostBack>/Auth/forms/login</PostBack>"
                + "<Requirements>"
                + "<Requirement><Credential><ID>user</ID><Type>username</Type></Credential>"
                + "<Label><Text>User name</Text><Type>plain</Type></Label><Input><Text><Secret>false</Secret></Text></Input></Requirement>"
                + "<Requirement><Credential><ID>pass</ID><Type>password</Type></Credential>"
                + "<Label><Text>Password</Text><Type>plain</Type></Label><Input><Text><Secret>true</Secret></Text></Input></Requirement>"
                + "</Requirements></AuthenticationRequirements></AuthenticateResponse>";
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns 0 or -1, and the bytes are decoded as UTF-8 only once all have
        // arrived.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream ends the exchange, and try-with-resources closes it even if the
        // write fails.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Signs in with the values this user types: the field ids the form names are answered. */
    private AuthMan authMan(final String password) {
        Context context = RuntimeEnvironment.getApplication();
        // Same engine settings as StoreHostTest, with UserAtKeyboard holding the given password as
        // the user.
        return AuthManFactory.create(context, new AuthConfig(CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword, null, null),
                new TestEnvironment(new UserAtKeyboard(password)));
    }

    private HttpResponse getResources(AuthMan authMan) throws AuthManException {
        AuthManRequestParams params = new AuthManRequestParams();
        params.setUsername("store1");
        // execute sends the request; on the 401 it walks the token, logon and form steps and
        // retries before returning the final response.
        return authMan.authenticateRequest(new HttpGet(base + "/Store/resources"), params).execute();
    }

    @Test
    public void challengedRequestGetsTokenThroughFormsSignInAndIsRetried() throws Exception {
        HttpResponse response = getResources(authMan("s3cret"));

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("the resources", EntityUtils.toString(response.getEntity()));
        // Both fields were asked for, in form order, each as id:type.
        assertEquals(List.of("user:username", "pass:password"), askedFields);
        // The posted form carried both answers and echoed the StateContext the form gave.
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("posted") && l.contains("user=alice")
                && l.contains("pass=s3cret") && l.contains("StateContext=s1")));
        // The last two requests are the token exchange with the primary token and then the retried
        // resource with the service token, in that order.
        assertEquals("POST /Auth/token CitrixAuth PRIMARY-TOKEN", log.get(log.size() - 2));
        assertEquals("GET /Store/resources CitrixAuth SERVICE-TOKEN", log.get(log.size() - 1));
    }

    @Test
    public void aFailedFormSignInEndsTheRequestWithoutRetry() throws Exception {
        try {
            getResources(authMan("wrong"));
            fail("the sign-in failed, so no token may be had");
        } catch (PrimaryAuthException expected) {
            // The form's LogMessage becomes the exception text.
            assertTrue(expected.getMessage(), expected.getMessage().contains("bad password"));
        }
        // No request ever carried the service token, so the resource was not retried after the
        // failure.
        assertTrue(log.stream().noneMatch(l -> l.contains("SERVICE-TOKEN")));
    }

    @Test
    public void onlyCitrixAuthChallengesAreRead() throws Exception {
        org.apache.http.Header basic = new org.apache.http.message.BasicHeader("WWW-Authenticate", "Basic realm=\"x\"");
        // A Basic challenge alone parses to null; only the token scheme is read.
        assertEquals(null, AuthProtocol.AuthChallenge.parse(new org.apache.http.Header[]{basic}, new com.pelvaro.auth.AMUrl(base + "/a")));
        org.apache.http.Header citrix = new org.apache.http.message.BasicHeader("WWW-Authenticate",
                "CitrixAuth realm=\"R\", reqtokentemplate=\"t\", reason=\"expired\", locations=\"/tok\", serviceroot-hint=\"/a/\"");
        // With both headers present, the parser passes over Basic and reads the second.
        AuthProtocol.AuthChallenge challenge = AuthProtocol.AuthChallenge.parse(new org.apache.http.Header[]{basic, citrix},
                new com.pelvaro.auth.AMUrl(base + "/a/b"));
        // locations is resolved as a path against the request URL, so /tok becomes base plus /tok.
        assertEquals(base + "/tok", challenge.getTokenServiceUrl().toString());
        assertEquals("expired", challenge.getReason());
        // The scope key joins realm and reqtokentemplate with a bar: R and t give R|t.
        assertEquals("R|t", challenge.getProtScopeKey());
    }

    /**
     * An inner class rather than a static one, so it can append to this test's askedFields.
     */
    private class UserAtKeyboard implements LogonCallback {
        private final String password;

        UserAtKeyboard(String password) {
            this.password = password;
        }

        @Override
        public CredentialMap buildCredentialMap(GenericFormsConfig config) {
            CredentialMap values = new CredentialMap();
            for (GenericFormsRequirement requirement : config.getRequirements()) {
                // Records id:type before answering, for example user:username.
                askedFields.add(requirement.credential.id + ":" + requirement.credential.type);
                // Username fields get alice, and every other field gets this instance's password.
                values.setValue(requirement.credential.id, "username".equals(requirement.credential.type) ? "alice" : password);
            }
            return values;
        }

        @Override public void onComplete() { }
        @Override public void onError(AuthManException e) { }
        /**
         * Direct prompts get null; the other hooks do nothing.
         */
        @Override public String promptCredential(String field, String type, String message) { return null; }
        @Override public void onRetry() { }
        @Override public void setCredential(String type, String credential) { }
        @Override public void onCancel() { }
    }

    /** The app's side of the engine: one store reached directly, plain HTTP clients, no certificates (StoreHostTest uses it too). */
    static class TestEnvironment implements AuthEnvironment {
        /**
         * Returned for every logon the engine starts, whatever the response info.
         */
        private final LogonCallback user;
        /**
         * Backs every SecureStore this environment returns, so data written through one is read
         * back through any other.
         */
        private byte[] saved;

        TestEnvironment(LogonCallback user) {
            this.user = user;
        }

        @Override public LogonCallback createLogonCallback(ResponseInfo info) { return user; }

        /**
         * Redirect handling is off, so redirects return to the engine unfollowed, and only the
         * http scheme is registered with a socket factory.
         */
        @Override
        public HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectionTimeOut,
                                           int receiveTimeOut, boolean followRedirects, boolean useSystemProxy,
                                           boolean enableHostAuth, String userAgent, CookieStore cookieStore) {
            // Plain HTTP only: the local peer speaks no TLS.
            HttpClientBuilder builder = HttpClientBuilder.create().disableRedirectHandling().setConnectionManager(
                    new org.apache.http.impl.conn.BasicHttpClientConnectionManager(
                            org.apache.http.config.RegistryBuilder.<org.apache.http.conn.socket.ConnectionSocketFactory>create()
                                    .register("http", org.apache.http.conn.socket.PlainConnectionSocketFactory.getSocketFactory()).build()));
            // With a cookie store given, reply cookies land in it; with null, the builder keeps
            // its own default store.
            if (cookieStore != null) {
                builder.setDefaultCookieStore(cookieStore);
            }
            return builder.build();
        }

        /**
         * No client key is offered.
         */
        @Override public KeyManager createKeyManager(NamedUrl gatewayUrl) { return null; }
        @Override public boolean isOffline() { return false; }
        /**
         * Every store id counts as known, and the environment never reports being offline.
         */
        @Override public boolean isStoreKnown(String storeId) { return true; }

        @Override
        public CertificateVerifier getServerCertificateVerifier(String storeId) {
            // Both checks accept any chain; over plain HTTP no server certificate is presented to
            // check.
            return new CertificateVerifier() {
                @Override public void checkServerCertificate(String host, int port, X509Certificate[] chain, String authType) { }
                @Override public void checkClientCertificate(String authType, X509Certificate[] chain, String host, Socket sock) { }
            };
        }

        /**
         * An empty array: no gateway is configured.
         */
        @Override public GatewayInfo[] getGateways() { return new GatewayInfo[0]; }

        @Override
        public StoreConfiguration getStoreConfiguration(String storeId) throws com.pelvaro.auth.exceptions.SystemException {
            try {
                // A fixed direct route, with the store id filling the first two arguments and null
                // for the rest.
                return new StoreConfiguration(storeId, storeId, null, null, StoreConfiguration.RouteOption.FixedDirect, null, null, null);
            } catch (AuthManException e) {
                // A construction failure is rethrown as the system error this method declares.
                throw AuthManException.systemError(e.getMessage());
            }
        }

        /**
         * No extra headers and no resource provider; the user agent is the fixed string test.
         */
        @Override public Map<String, String> getHeaders(String url) { return null; }
        @Override public ResourceProvider getResourceProvider() { return null; }
        @Override public String getUserAgent() { return "test"; }
        @Override public void reset() { }

        @Override
        public SecureStore getSecureStore() {
            return new SecureStore() {
                @Override public byte[] readData() { return saved; }
                @Override public void writeData(byte[] data) { saved = data; }
            };
        }

        /**
         * Lifetime 0 for every store.
         */
        @Override public long getTokenLifetime(String storeId) { return 0; }
    }
}
