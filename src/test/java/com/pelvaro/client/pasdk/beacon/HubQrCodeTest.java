/*
 * Checks the workspace hub helpers: how BeaconRanger reacts to scanned QR texts, and how
 * WorkspaceHubUtil turns beacon identifiers and strings into addresses and names. The ranger's
 * callback supplies a store name with two resource names and records every name the ranger asks
 * for. The list therefore shows whether a scan was accepted. The second test uses only static
 * helpers with fixed inputs.
 */
package com.pelvaro.client.pasdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A QR code names the hub after its first comma; a beacon's major and minor encode the hub's IPv4
 * address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HubQrCodeTest {

    @Test
    public void scannedCodeWithAValidHubAsksForTheStoresSelectedResource() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeaconRanger ranger = new BeaconRanger(activity, -40, -70, false);
        final List<String> asked = new ArrayList<>();
        ranger.setCallback(new WorkspaceHubView.HubStateListener() {
            public void onResult(boolean success, String dfaName) {
                asked.add(dfaName);
            }

            public Pair<String, List<String>> getDeviceInfo() {
                return new Pair<>("Store A", Arrays.asList("Desktop", "Mail"));
            }
        });

        // Neither text has a usable hub. The first has text after its comma that is not an IPv4
        // address or host name, and the second has no comma at all.
        ranger.setMessage("hub,not a host!");
        ranger.setMessage("hub");
        assertTrue(asked.isEmpty());

        ranger.setMessage("hub,10.1.2.3");
        // Only the first of the store's two resources, "Desktop", is asked for.
        assertEquals(Arrays.asList("Desktop"), asked);
        ranger.disconnect();
    }

    @Test
    public void hubAddressesAndNames() {
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("2561").setId3("772").build();
        // Major 2561 is 10*256 + 1 and minor 772 is 3*256 + 4, giving the bytes 10, 1, 3, 4.
        assertEquals("10.1.3.4", WorkspaceHubUtil.getIpAddress(beacon));
        // This beacon shares the UUID with the one below, but only the one with major 0 and minor
        // 1 counts as main here.
        assertFalse(WorkspaceHubUtil.isMainBeacon(beacon));
        assertTrue(WorkspaceHubUtil.isMainBeacon(new Beacon.Builder()
                .setIdentifiers(Arrays.asList(Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"),
                        Identifier.fromInt(0), Identifier.fromInt(1))).build()));

        assertTrue(WorkspaceHubUtil.isValidIpv4("192.168.0.254"));
        // 256 lies outside the 0 to 255 range of an octet.
        assertFalse(WorkspaceHubUtil.isValidIpv4("192.168.0.256"));
        assertTrue(WorkspaceHubUtil.isValidFqdn("hub.example.com"));
        // The leading hyphen makes the first label invalid.
        assertFalse(WorkspaceHubUtil.isValidFqdn("-hub.example"));
        assertNull(WorkspaceHubUtil.getSecondToken("only"));
        // The text is split on commas: one token gives null, and three tokens give the middle one.
        assertEquals("hub.example.com", WorkspaceHubUtil.getSecondToken("x,hub.example.com,y"));
    }
}
