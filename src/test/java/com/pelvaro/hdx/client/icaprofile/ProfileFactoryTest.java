/*
 * Builds profiles from ICA file text passed in a launch intent and checks the gateway host and
 * port that ProfileFactory derives from the file's application section. Each case differs only in
 * the lines placed under the [Desktop] section.
 */
package com.pelvaro.hdx.client.icaprofile;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.pelvaro.hdx.client.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileFactoryTest {
    /**
     * The ICA text goes in under the IntentKeyIcaFile extra, with an empty override array, null
     * for the third argument and a level-4 logger for each name requested.
     */
    private static PropertySource profileOf(String ica) throws Exception {
        Intent intent = new Intent().putExtra("IntentKeyIcaFile", ica);
        return ProfileFactory.buildProfile(new String[0][], intent, null, name -> LogHelper.createLogger(4, 256L, name));
    }

    private static String ica(String appLines) {
        // A minimal file whose ApplicationServers section lists Desktop, so the caller's lines
        // become the [Desktop] section; every line ends in CRLF.
        return "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\nDesktop=\r\n[Desktop]\r\n" + appLines;
    }

    @Test
    public void gatewayComesFromTheIcaFilesApplicationSection() throws Exception {
        PropertySource profile = profileOf(ica("Address=desktop.example:1500\r\nInitialProgram=#Desktop\r\n"));

        // Address "desktop.example:1500" is split into the host and port 1500.
        assertEquals("desktop.example", ProfileFactory.getGatewayHost(profile));
        assertEquals(1500, ProfileFactory.getGatewayPort(profile));
        assertEquals("#Desktop", profile.getProperty("InitialProgram"));
    }

    @Test
    public void sslProxyAndCgpAddressesTakeOverTheGateway() throws Exception {
        PropertySource ssl = profileOf(ica("Address=desktop.example\r\nSSLEnable=On\r\nSSLProxyHost=gateway.example\r\n"));
        assertEquals("gateway.example", ProfileFactory.getGatewayHost(ssl));
        // With SSLEnable=On and an SSLProxyHost, the proxy becomes the gateway, on port 443 when
        // no port is given.
        assertEquals(443, ProfileFactory.getGatewayPort(ssl));

        PropertySource cgp = profileOf(ica("Address=desktop.example\r\nCGPAddress=*\r\n"));
        // CGPAddress=* gives port 2598, while a plain Address with no port falls back to 1494.
        assertEquals(2598, ProfileFactory.getGatewayPort(cgp));
        assertEquals(1494, ProfileFactory.getGatewayPort(profileOf(ica("Address=desktop.example\r\n"))));
    }
}
