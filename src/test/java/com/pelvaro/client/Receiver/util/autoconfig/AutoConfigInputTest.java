/*
 * Checks the input handling of auto-configuration discovery and the address rules in AddressUtil.
 * The first test shows preProcessInput turning an email into its domain with a trailing slash
 * while leaving a full URL unchanged, and Gson reading a workspace's service URLs into
 * Configuration. The second pins AddressUtil's answers on chosen inputs for UPN, email, IP and
 * character checks, plus hex byte formatting.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.autoconfig.data.DefaultConfigurationDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import org.junit.Test;

import java.util.List;

public class AutoConfigInputTest {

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
        // An empty JSON object leaves the workspace unset, so getConfigurationReferences returns
        // null rather than an empty list.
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
        // 256 is past an IPv4 octet's range of 0 to 255, so the address is rejected; fe80::1 above
        // shows IPv6 is accepted too.
        assertFalse(AddressUtil.isIpAddress("256.1.1.1"));
        assertFalse(AddressUtil.isIpAddress("store.example"));
        assertTrue(AddressUtil.containsSpecialCharacters("Jo;hn"));
        assertFalse(AddressUtil.containsIllegalCharacters("Jean-Luc"));
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits with its leading zero kept, with true and
        // false alike, so 0x0a then 0xff give 0AFF.
        AddressUtil.appendHexByte(sb, (byte) 0x0a, true);
        AddressUtil.appendHexByte(sb, (byte) 0xff, false);
        assertEquals("0AFF", sb.toString());
    }
}
