package com.pelvaro.sdk.mamservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pelvaro.sdk.crypto.helper.CryptoHelper;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.ServerInfoDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.MAMServicesImpl;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The management-server client fetches and reads the server-info document from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagementServerClientTest {
    private static final String SERVER_INFO = "<result><result><serverInfo>"
            + "<appc_url>https://gateway.test</appc_url>"
            + "<clientPropertiesList><clientProperty><label>athena.auth.domain</label><value>domain1</value></clientProperty></clientPropertiesList>"
            + "</serverInfo></result></result>";
    private HttpsServer server;
    private volatile int status = 200;

    private MAMServices startClient() throws Exception {
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(CryptoHelper.createTunnelKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/zdm/cxf/public/getserverinfo", exchange -> {
            byte[] body = SERVER_INFO.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", CryptoHelper.getTunnelCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);

        System.setProperty("mamservices.port", String.valueOf(server.getAddress().getPort()));
        MAMServicesImpl services = (MAMServicesImpl) MAMServicesImpl.getInstance(RuntimeEnvironment.getApplication(), "127.0.0.1");
        services.networkServicesClient = new NetworkServicesClient(new OkHttpClient.Builder()
                .sslSocketFactory(clientTls.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                .hostnameVerifier((host, session) -> "127.0.0.1".equals(host))
                .build());
        return services;
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("mamservices.port");
        MAMServicesImpl.discardInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverInfoIsFetchedAndParsed() throws Exception {
        MAMServices services = startClient();
        ServerInfoDoc doc = services.getServerInfoDoc(null, null).getServerInfoDoc();
        assertEquals("https://gateway.test", doc.getStringValue("appc_url"));
        assertEquals("domain1", doc.getClientPropertyValue("athena.auth.domain"));
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        MAMServices services = startClient();
        status = 500;
        try {
            services.getServerInfoDoc(null, null);
            fail("a failed request must not give a document");
        } catch (MAMServicesException expected) {
            // the server's error status is reported as the failure
        }
    }
}
