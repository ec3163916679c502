package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.ByteArrayOutputStream;

/** A channel's virtual stream with the winstation driver cut off: the host's bytes are fed in, and what the channel writes is kept. */
public class HostWire extends VirtualStream {
    public final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private HostWire() {
        super(1, null, 4096, false, false);
    }

    /** Joins a new wire to the driver, as setStack does, and returns it. */
    public static HostWire attach(VirtualDriver driver) {
        HostWire wire = new HostWire();
        driver.vStream = wire;
        return wire;
    }

    @Override
    public synchronized void writeBytes(byte[] data, int offset, int length) {
        sent.write(data, offset, length);
        notifyAll();
    }

    /** Waits (up to a minute) until the channel has written at least n bytes, and returns them all. */
    public synchronized byte[] awaitSent(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (sent.size() < n && System.currentTimeMillis() < end) {
            wait(100);
        }
        return sent.toByteArray();
    }
}
