/*
 * Feeds host packets into EuemVirtualDriver through a HostWire and reads the round-trip flag
 * afterwards. It then checks the frame-metrics packet the driver writes against the layout used in
 * EuemPacketHelperTest.
 */
package com.pelvaro.client.module.vd.euem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.module.vd.HostWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Experience monitoring: the host's echo of a round-trip start closes the round trip, and the frame metrics then go to the host with it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EuemRoundTripTest {
    @Test
    public void echoClosesTheRoundTripAndFrameMetricsAreSent() throws Exception {
        EuemVirtualDriver driver = new EuemVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        // Cleared first, so that only processing the echo can make the next assertion pass.
        driver.getRoundTripAckreceived().set(false);
        wire.consumeData(new byte[] {5, 0, 5, 0, 9}, 0, 5);
        driver.processCommand();
        assertTrue(driver.getRoundTripAckreceived().get());

        TWFrameMetrics metrics = new TWFrameMetrics();
        metrics.setSeqId(7);
        metrics.setMask(1 << 2);
        metrics.setFrameCutDelta(300);
        driver.sendFrameMetric(metrics);
        byte[] sent = wire.sent.toByteArray();
        assertEquals(18, sent.length);
        // Bytes 4 to 7 are left unchecked. The rest match a result for sequence 7 with one
        // duration entry (2, 300), so mask bit 2 with frame-cut delta 300 becomes that entry.
        assertArrayEquals(new byte[] {18, 0, 7, 0}, Arrays.copyOf(sent, 4));
        assertArrayEquals(new byte[] {7, 1, 13, 0, 5, 44, 1, 0, 0, 2}, Arrays.copyOfRange(sent, 8, 18));
    }

    @Test
    public void otherHostPacketsAreSkippedWithoutClosingTheRoundTrip() throws Exception {
        EuemVirtualDriver driver = new EuemVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        driver.getRoundTripAckreceived().set(false);
        // A 6-byte packet of type 9 with two body bytes, then 5, 0 as the start of another; only
        // the first is consumed, which the remaining count of 2 shows.
        wire.consumeData(new byte[] {6, 0, 9, 0, 1, 2, 5, 0}, 0, 8);
        driver.processCommand();
        assertFalse(driver.getRoundTripAckreceived().get());
        assertEquals(2, wire.available());
    }
}
