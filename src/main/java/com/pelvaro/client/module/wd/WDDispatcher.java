package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Splits each expanded packet from the host into its ICA commands. Virtual writes (0x2F to 0x31,
 * and 0x43 resuming an interrupted one) go to the channel's VirtualStream, and may continue in the
 * following packets; every other command's payload goes to the consumer (the WDStream), and then
 * to the winstation driver's processNextCmd.
 *
 * A command cut off at the end of a packet is kept and completed by the next one.
 *
 * Framing, as the commands' names and handlers show: a digit 0 carries one data byte, 1 a one-byte
 * length and 2 a two-byte little-endian length, which counts the channel byte with the data (as
 * the expander writes them and the reducer sends them); the other commands have a fixed payload
 * size or a two-byte length, the channel-monitoring command a one-byte length.
 */
public class WDDispatcher implements DataProvider, DataConsumer {
    private static final int LEN1 = -1;
    private static final int LEN2 = -2;
    private static final int UNKNOWN = -3;

    private static final int VIRTUAL_WRITE0 = 0x2F;
    private static final int VIRTUAL_WRITE1 = 0x30;
    private static final int VIRTUAL_WRITE2 = 0x31;
    private static final int VIRTUAL_RESUME = 0x43;

    /** Payload size of each host command: a byte count, LEN1, LEN2 or UNKNOWN. */
    private static final int[] PAYLOAD = new int[256];

    static {
        java.util.Arrays.fill(PAYLOAD, UNKNOWN);
        int[][] table = {
            {0x00, LEN2}, {0x02, LEN2}, {0x03, LEN2}, {0x05, LEN2}, {0x08, 0},
            {0x10, 1}, {0x12, 3},
            {0x14, 1}, {0x15, LEN1}, {0x16, LEN2}, {0x17, LEN1}, {0x18, LEN2}, {0x19, 5}, {0x1A, 6},
            {0x1B, 4}, {0x1C, 4}, {0x1D, 1}, {0x1E, 2}, {0x1F, 1}, {0x20, 1}, {0x21, 1}, {0x22, 1},
            {0x23, 7}, {0x24, 7}, {0x25, 7}, {0x26, 7}, {0x27, 0}, {0x28, 0}, {0x29, 0}, {0x2A, 0},
            {0x2B, 1}, {0x2C, 1}, {0x2D, 1}, {0x2E, 1},
            {0x33, LEN2}, {0x34, LEN2}, {0x35, 1}, {0x36, 3}, {0x37, 1}, {0x38, 2},
            {0x3B, LEN2}, {0x3F, LEN1}, {0x41, LEN2}, {0x44, LEN2},
        };
        for (int[] entry : table) {
            PAYLOAD[entry[0]] = entry[1];
        }
    }

    private final WinstationDriver wd;
    private DataConsumer consumer;
    /** Channel and bytes still to come of a virtual write that ran past its packet. */
    private int pendingChannel = -1;
    private int pendingBytes;
    private static final byte[] NOTHING = new byte[0];
    /** The start of a command that the last packet did not hold whole. */
    private byte[] carry = NOTHING;
    private volatile boolean interrupted;

    public WDDispatcher(WinstationDriver wd) {
        this.wd = wd;
    }

    @Override
    public void setDataConsumer(DataConsumer consumer) {
        this.consumer = consumer;
    }

    public int getSSLOverhead() {
        return wd.getSSLOverhead();
    }

    /** The next packet interrupts the pending virtual write; a resume command continues it later. */
    public void alertInterrupt() {
        interrupted = true;
    }

    @Override
    public void consumeData(byte[] buf, int off, int sz) throws Exception {
        if (carry.length > 0) {
            // The start of a command that the last packet cut off comes first.
            byte[] joined = new byte[carry.length + sz];
            System.arraycopy(carry, 0, joined, 0, carry.length);
            System.arraycopy(buf, off, joined, carry.length, sz);
            buf = joined;
            off = 0;
            sz = joined.length;
            carry = NOTHING;
        }
        int pos = off;
        final int end = off + sz;
        if (interrupted) {
            interrupted = false;
        } else if (pendingBytes > 0) {
            pos = virtualData(pendingChannel, pendingBytes, buf, pos, end);
        }
        while (pos < end) {
            final int start = pos;
            final int command = buf[pos++] & 0xff;
            if (command == VIRTUAL_WRITE0) {
                if (!has(pos, 2, end, buf, start)) {
                    return;
                }
                pos = virtualData(buf[pos] & 0xff, 1, buf, pos + 1, end);
            } else if (command == VIRTUAL_WRITE1) {
                if (!has(pos, 2, end, buf, start)) {
                    return;
                }
                pos = virtualData(buf[pos + 1] & 0xff, (buf[pos] & 0xff) - 1, buf, pos + 2, end);
            } else if (command == VIRTUAL_WRITE2 || command == VIRTUAL_RESUME) {
                if (!has(pos, 3, end, buf, start)) {
                    return;
                }
                int length = (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8;
                pos = virtualData(buf[pos + 2] & 0xff, length - 1, buf, pos + 3, end);
            } else {
                int length = PAYLOAD[command];
                if (length == UNKNOWN) {
                    throw new ProtocolException("Unknown command: 0x" + Integer.toHexString(command));
                } else if (length == LEN1) {
                    if (!has(pos, 1, end, buf, start)) {
                        return;
                    }
                    length = buf[pos++] & 0xff;
                } else if (length == LEN2) {
                    if (!has(pos, 2, end, buf, start)) {
                        return;
                    }
                    length = (buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8;
                    pos += 2;
                }
                if (!has(pos, length, end, buf, start)) {
                    return;
                }
                consumer.consumeData(buf, pos, length);
                pos += length;
                if (!wd.processNextCmd((byte) command, length)) {
                    return;
                }
            }
        }
    }

    /**
     * Whether count bytes follow pos; if not, the command that starts at start is kept to be
     * completed by the next packet (a stream that is not framed cuts commands anywhere).
     */
    private boolean has(int pos, int count, int end, byte[] buf, int start) {
        if (end - pos >= count) {
            return true;
        }
        carry = java.util.Arrays.copyOfRange(buf, start, end);
        return false;
    }

    /** Hands what the packet holds of a virtual write to its channel and remembers the rest. */
    private int virtualData(int channel, int length, byte[] buf, int pos, int end) throws IOException {
        final int here = Math.min(length, end - pos);
        final VirtualStream stream = channel < 32 ? wd.getVirtualStream(channel) : null;
        if (stream != null && here > 0) {
            stream.consumeData(buf, pos, here);
        }
        pendingChannel = channel;
        pendingBytes = length - here;
        return pos + here;
    }

    @Override
    public void endConsuming(int error, Throwable cause) {
        consumer.endConsuming(error, cause);
        wd.close(error, cause);
    }

    @Override
    public void warn(Throwable cause) {
        wd.reportException(cause);
    }
}
