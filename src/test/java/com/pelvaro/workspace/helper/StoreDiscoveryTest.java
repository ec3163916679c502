package com.pelvaro.workspace.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pelvaro.workspace.helper.discovery.DiscoveryDocumentParser;
import com.pelvaro.workspace.helper.model.CtxStoreAuthType;
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument;
import com.pelvaro.workspace.helper.model.IWHClientDependency;
import com.pelvaro.workspace.helper.model.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** Store discovery (account records, then the discovery document) and the auth-type lookup against a local store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreDiscoveryTest {

    /** Answers /accounts with one store account pointing at /discovery, and /discovery with the document. */
    private static String serve(ServerSocket server) throws Exception {
        String base = "http://127.0.0.1:" + server.getLocalPort();
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    String path = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine().split(" ")[1];
                    String body = path.equals("/accounts")
                            ? "<accounts><account><name>Store</name><metadata><Service type=\"Store\"><SRID>s1</SRID><Name>Main</Name>"
                              + "<Address>" + base + "/discovery</Address></Service><property name=\"storeGuid\" value=\"g1\"/></metadata></account></accounts>"
                            : "<DiscoveryDocument><AuthEnd-point>" + base + "/auth</AuthEnd-point><End-point>" + base + "/resources</End-point>"
                              + "<Services><Service type=\"Store\"><SRID>s1</SRID><Name>Main</Name><Address>" + base + "/resources</Address></Service></Services></DiscoveryDocument>";
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nX-StoreFront-InstanceId: inst-1\r\nContent-Type: text/xml\r\nContent-Length: "
                            + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    s.getOutputStream().write(bytes);
                } catch (Exception ignore) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return base;
    }

    private static void initialize() {
        IWHClientDependency none = new IWHClientDependency() {
            public CookieJar getCookieJar() { return null; }
            public OkHttpClient.Builder getOkHttpClientBuilder() { return null; }
            public String getUserAgent() { return null; }
        };
        WHModule.initialize(RuntimeEnvironment.getApplication(), false, () -> none);
    }

    @Test
    public void discoversTheStoreAndItsAuthTypeFromALocalStore() throws Exception {
        initialize();
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String base = serve(server);

            AtomicReference<CtxStoreDiscoveryDocument> found = new AtomicReference<>();
            new WHProvider().doStoreDiscoveryForStoreURL(base + "/accounts", result -> found.set(((Result.Success<CtxStoreDiscoveryDocument>) result).getData()));
            for (int i = 0; i < 3000 && found.get() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Main", found.get().getListOfServices().get(0).getName());
            assertEquals(base + "/auth", found.get().getAuthEndpoint());

            CtxStoreAuthType authType = Executors.newSingleThreadExecutor()
                    .submit(() -> WHProviderService.fetchAuthTypeSync(base + "/discovery").getData()).get();
            assertEquals(CtxStoreAuthType.CIPDSAUTH, authType);
        }
    }

    @Test
    public void aFailedDiscoveryIsReportedToTheCallback() throws Exception {
        initialize();
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        AtomicReference<Object> result = new AtomicReference<>();
        new WHProvider().doStoreDiscoveryForStoreURL("http://127.0.0.1:" + port + "/accounts", result::set);
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(result.get() instanceof Result.Error);
    }

    @Test
    public void aServiceWithoutATypeIsStillRead() {
        CtxStoreDiscoveryDocument doc = new DiscoveryDocumentParser("<DiscoveryDocument><Services><Service><SRID>s1</SRID>"
                + "<Name>Main</Name><Address>https://store.example.test/resources</Address></Service></Services></DiscoveryDocument>").parse();
        assertEquals("Main", doc.getListOfServices().get(0).getName());
    }
}
