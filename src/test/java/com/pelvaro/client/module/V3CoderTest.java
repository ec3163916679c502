package com.pelvaro.client.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The reducer's and expander's histories must stay in step: what one compresses the other rebuilds. */
public class V3CoderTest {
    private static final int CHANNEL = 3;

    private static byte[] roundTrip(V3Coder reducer, V3Coder expander, byte[] data) throws Exception {
        byte[] compressed = new byte[data.length * 2 + 64];
        V3ReducedData reduced = new V3ReducedData();
        reducer.reduce(CHANNEL, 0, data, 0, data.length, compressed, 0, compressed.length, reduced);
        assertEquals(data.length, reduced.nrOfBytesConsumed);

        V3ExpandedData expanded = new V3ExpandedData();
        expander.expand(CHANNEL, (byte) 0, compressed, 0, reduced.nrOfBytesGenerated, data.length, expanded);
        assertEquals(reduced.nrOfBytesGenerated, expanded.nrOfBytesConsumed);
        return Arrays.copyOfRange(expanded.data, expanded.start, expanded.start + expanded.length);
    }

    @Test
    public void repeatedWritesCompressAndExpandToTheSameBytes() throws Exception {
        V3Coder reducer = new V3Coder((byte) 16, 1, true);
        V3Coder expander = new V3Coder((byte) 16, 1, false);
        assertTrue(reducer.initCoders(1, 4096));
        assertTrue(expander.initCoders(1, 4096));

        byte[] text = "the quick brown fox jumps over the lazy dog; the quick brown fox again. "
                .getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(text, roundTrip(reducer, expander, text));
        // The second write matches the history built by the first, on both sides.
        byte[] compressedAgain = new byte[text.length * 2 + 64];
        V3ReducedData again = new V3ReducedData();
        reducer.reduce(CHANNEL, 0, text, 0, text.length, compressedAgain, 0, compressedAgain.length, again);
        assertTrue("history match should shrink the repeat", again.nrOfBytesGenerated < text.length / 2);
        V3ExpandedData expanded = new V3ExpandedData();
        expander.expand(CHANNEL, (byte) 0, compressedAgain, 0, again.nrOfBytesGenerated, text.length, expanded);
        assertArrayEquals(text, Arrays.copyOfRange(expanded.data, expanded.start, expanded.start + expanded.length));

        byte[] binary = new byte[1500];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) (i * 31 ^ i >> 3);
        }
        assertArrayEquals(binary, roundTrip(reducer, expander, binary));
    }

    /** A channel the peer maps to coder 0 (V3JavaReducer gives the CDM channel coder 0) expands with that coder. */
    @Test
    public void aChannelAssignedCoderZeroExpands() throws Exception {
        V3Coder reducer = new V3Coder((byte) 16, 1, true);
        assertTrue(reducer.initCoders(1, 4096));
        byte[] text = "the quick brown fox jumps over the lazy dog; the quick brown fox again. "
                .getBytes(StandardCharsets.US_ASCII);
        V3ReducedData reduced = new V3ReducedData();
        byte[] compressed = new byte[text.length * 2 + 64];
        reducer.reduce(CHANNEL, 0, text, 0, text.length, compressed, 0, compressed.length, reduced);
        // Read from the end: one coder is defined, coder 0 is assigned to the channel, then the
        // channel's compressed data with its length.
        byte[] trailer = {(byte) text.length, (byte) (CHANNEL << 2 | 1), 0, CHANNEL, 1, 2, (byte) 0xF8, 1, 0, 1, (byte) 0xF8};
        byte[] packet = Arrays.copyOf(compressed, reduced.nrOfBytesGenerated + trailer.length);
        System.arraycopy(trailer, 0, packet, reduced.nrOfBytesGenerated, trailer.length);

        V3JavaExpander expander = new V3JavaExpander();
        expander.init(16, 0);
        assertEquals(2, expander.expand(packet, 0, packet.length));
        assertArrayEquals(text, expander.buffers()[1]);
    }
}
