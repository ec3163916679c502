/*
 * Checks the standard headers HttpRequestBuilders adds to a request it built: the given
 * transaction id, an HTTPS flag taken from the URL's scheme, and an Accept-Language header. A
 * second request with no id shows that a new transaction id is taken from DeviceInfo, and that the
 * method set by buildRequest survives.
 */
package com.pelvaro.client.Receiver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRequestBuildersTest {

    @Test
    public void standardHeadersCarryTheTransaction() {
        HttpRequestBuilders builders = new HttpRequestBuilders();
        Request given = builders.addStandardHeaders("https://store.example/x", "tx-1",
                builders.buildRequest(RequestMethod.GET, "https://store.example/x", null)).build();
        assertEquals("tx-1", given.header("Citrix-TransactionId"));
        // An https URL gives Yes; the http URL in the second request gives No.
        assertEquals("Yes", given.header("X-Citrix-IsUsingHTTPS"));
        assertNotNull(given.header("Accept-Language"));

        // Without one, a new transaction starts, and later requests of it read the same id.
        Request fresh = builders.addStandardHeaders("http://store.example/x", null,
                builders.buildRequest(RequestMethod.HEAD, "http://store.example/x", null)).build();
        assertEquals("No", fresh.header("X-Citrix-IsUsingHTTPS"));
        assertEquals("HEAD", fresh.method());
        // With a null id, the header equals DeviceInfo.getTransactionId() read afterwards, so the
        // new id is kept there for later requests.
        assertEquals(DeviceInfo.getTransactionId(), fresh.header("Citrix-TransactionId"));
    }
}
