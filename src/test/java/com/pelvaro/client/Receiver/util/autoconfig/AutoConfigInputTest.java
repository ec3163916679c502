package com.pelvaro.client.Receiver.util.autoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.autoconfig.data.DefaultConfigurationDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.external.LogcatLogger;
import com.pelvaro.client.Receiver.util.autoconfig.external.NetworkProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUriProcessor;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUtilityProvider;
import com.pelvaro.sdk.crypto.helper.CryptoHelper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class AutoConfigInputTest {
    private HttpsServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("autoconfig.host");
        koin.context.KoinTestReset.stop();
    }

    /** The auto-configuration service (a loopback HTTPS peer here, named by autoconfig.host) answers the domain, then each store. */
    @Test
    public void anEmailAddressLeadsToTheStoresItsDomainConfigures() throws Exception {
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(CryptoHelper.createTunnelKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        List<String> asked = new CopyOnWriteArrayList<>();
        server.createContext("/ads/root/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            byte[] body = (path.startsWith("/ads/root/domain/corp.example/")
                    ? "{\"workspace\":{\"serviceUrls\":[{\"url\":\"store.corp.example\"}]}}"
                    : "{\"url\":{\"name\":\"https://store.corp.example\"},\"workspace\":{\"useForAppConfig\":true}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("autoconfig.host", "localhost:" + server.getAddress().getPort());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", CryptoHelper.getTunnelCertificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trust.getTrustManagers(), null);
        LogcatLogger logger = new LogcatLogger();
        // The app's utilities over the app's network provider, with this peer's certificate trusted.
        DefaultUtilityProvider utilities = new DefaultUtilityProvider(
                () -> new NetworkProviderImpl(clientTls.getSocketFactory(), logger), new DefaultUriProcessor(logger));

        List<ConfigurationRecord> records = new ConfigurationRepository(new DefaultConfigurationDataSource(utilities),
                logger, utilities, null).getConfigurationRecords("jane@corp.example");

        assertEquals(1, records.size());
        assertEquals("https://store.corp.example", records.get(0).getUrl());
        assertEquals("jane@corp.example", records.get(0).getEmail());
        assertTrue(records.get(0).isConfigStore());
        String store = Base64.getUrlEncoder().withoutPadding().encodeToString("https://store.corp.example:443".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("/ads/root/domain/corp.example/", "/ads/root/url/" + store + "/product/workspace/os/android"), asked);
    }

    @Test
    public void emailDiscoveryAsksTheDomainAndReadsItsServiceUrls() {
        assertEquals("corp.example/", DefaultConfigurationDataSource.preProcessInput("jane@corp.example"));
        assertEquals("https://store.corp.example", DefaultConfigurationDataSource.preProcessInput("https://store.corp.example"));

        Configuration configuration = new Gson().fromJson(
                "{\"workspace\":{\"serviceUrls\":[{\"url\":\"https://a.corp.example/ws\"},{\"url\":\"https://b.corp.example\"}]}}",
                Configuration.class);
        List<ConfigurationUrl> urls = configuration.getConfigurationReferences();
        assertEquals(2, urls.size());
        assertEquals("https://a.corp.example/ws", urls.get(0).getUrl());
        assertEquals(null, new Gson().fromJson("{}", Configuration.class).getConfigurationReferences());
    }

    @Test
    public void addressRules() {
        assertTrue(AddressUtil.isUpnAddress("jane@corp.example"));
        assertFalse(AddressUtil.isEmail("store.corp.example"));
        assertFalse(AddressUtil.isEmail("a@b@c"));
        assertFalse(AddressUtil.isValidEmail("jane@localhost"));
        assertTrue(AddressUtil.isIpAddress("10.0.0.1"));
        assertTrue(AddressUtil.isIpAddress("fe80::1"));
        assertFalse(AddressUtil.isIpAddress("256.1.1.1"));
        assertFalse(AddressUtil.isIpAddress("store.example"));
        assertTrue(AddressUtil.containsSpecialCharacters("Jo;hn"));
        assertFalse(AddressUtil.containsIllegalCharacters("Jean-Luc"));
        StringBuilder sb = new StringBuilder();
        AddressUtil.appendHexByte(sb, (byte) 0x0a, true);
        AddressUtil.appendHexByte(sb, (byte) 0xff, false);
        assertEquals("0AFF", sb.toString());
    }
}
