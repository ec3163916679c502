package com.pelvaro.client.module.vd;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.pelvaro.client.module.vd.usb.USBVirtualDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The USB job's first exchange: the host's bind request is answered with the client's capabilities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbBindNegotiationTest {

    @Test
    public void bindRequestIsAnsweredWithTheClientCapabilities() throws Exception {
        USBVirtualDriver driver = new USBVirtualDriver();
        VirtualDriver channel = driver;
        AudioFormatNegotiationTest.CapturedStream stream = new AudioFormatNegotiationTest.CapturedStream();
        channel.vStream = stream;

        // Header: 4-byte packet size (7, header only), command 0 (bind request), device 0.
        byte[] bind = {7, 0, 0, 0, 0, 0, 0};
        stream.consumeData(bind, 0, bind.length);
        channel.processCommand();

        // Bind response (command 1): 21 bytes, 12 bytes of capabilities 2, 3 and 4, each with no data.
        byte[] expected = {21, 0, 0, 0, 1, 0, 0, 12, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0};
        assertArrayEquals(expected, stream.take());
    }
}
