/*
 * Checks that LeaseServiceEndpoints stores every name it is given, but getEndpoint answers only
 * for recognised lease service names. It returns null for a name such as Other, while getEndpoints
 * still holds all three entries.
 */
package com.pelvaro.client.Receiver.shield.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LeaseServiceEndpointsTest {

    @Test
    public void onlyKnownLeaseEndpointsAreLookedUp() {
        LeaseServiceEndpoints endpoints = new LeaseServiceEndpoints();
        endpoints.putEndpoint("CallHome", "https://lease.example/callhome");
        endpoints.putEndpoint("GetFile", "https://sync.example/file");
        endpoints.putEndpoint("Other", "https://lease.example/other");

        assertEquals("https://lease.example/callhome", endpoints.getEndpoint("CallHome"));
        assertEquals("https://sync.example/file", endpoints.getEndpoint("GetFile"));
        assertNull(endpoints.getEndpoint("Other"));
        assertEquals(3, endpoints.getEndpoints().size());
    }
}
