package com.pelvaro.client.module.vd.nsap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.HostWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The JSON channel: host data with an execution context is echoed back as command 129; without one nothing is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NsapEchoTest {
    private static byte[] hostData(int executionContext) {
        // byte count 14, command 1 (host to client), flags 0, context, JSON at offset 12, 2 bytes
        return new byte[] {14, 0, 1, 0, (byte) executionContext, 0, 0, 0, 12, 0, 2, 0, '{', '}'};
    }

    @Test
    public void dataWithAContextIsEchoed() throws Exception {
        NSAPVirtualDriver driver = new NSAPVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        wire.consumeData(hostData(5), 0, 14);
        driver.processCommand();
        assertArrayEquals(new byte[] {14, 0, (byte) 129, 0, 5, 0, 0, 0, 12, 0, 2, 0, '{', '}'}, wire.sent.toByteArray());
    }

    @Test
    public void dataWithoutAContextIsReadAndNotAnswered() throws Exception {
        NSAPVirtualDriver driver = new NSAPVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        wire.consumeData(hostData(0), 0, 14);
        driver.processCommand();
        assertEquals(0, wire.sent.size());
        assertEquals(0, wire.available());
    }
}
