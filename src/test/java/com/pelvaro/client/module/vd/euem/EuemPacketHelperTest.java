/*
 * Compares the exact bytes EuemPacketHelper builds for three packet kinds; in each, the first two
 * bytes hold the whole packet's length, little-endian.
 */
package com.pelvaro.client.module.vd.euem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** EUEM packets: the header's size matches the bytes written, and the round-trip result's layout. */
public class EuemPacketHelperTest {
    @Test
    public void roundTripResultCarriesHeaderRoundTripSequenceAndDurations() {
        FrameMetricsIcaResult result = new FrameMetricsIcaResult(0x01020304L, 7);
        result.getDurationarray().add(new FrameMetricsIcaResult.duration(2, 300));
        byte[] p = EuemPacketHelper.INSTANCE.createRoundTripResult(result);
        assertEquals(18, p.length);
        // Values are little-endian: 0x01020304 appears as 4, 3, 2, 1, and the duration 300 as 44,
        // 1, 0, 0 (1 × 256 + 44).
        assertArrayEquals(new byte[] {18, 0, 7, 0, 4, 3, 2, 1, 7, 1, 13, 0, 5, 44, 1, 0, 0, 2}, p);
    }

    @Test
    public void reconnectAndRoundTripStartPacketsDeclareTheirOwnSize() {
        assertArrayEquals(new byte[] {6, 0, 8, 0, 3, 1}, EuemPacketHelper.INSTANCE.createReconnectCountPacket(3, 1));
        assertArrayEquals(new byte[] {5, 0, 5, 0, 9}, EuemPacketHelper.INSTANCE.createRoundTripStartPacket(9));
    }
}
