package com.pelvaro.client.module.vd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.client.module.vd.usb.USBCommandHeader;
import com.pelvaro.client.module.vd.usb.USBVirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The USB job's first exchange: the host's bind request is answered with the client's capabilities.
 * A command header is written in the 7 bytes it is read from.
 */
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

    @Test
    public void commandHeaderIsWrittenAsItIsRead() throws Exception {
        VirtualStream stream = new VirtualStream(1, null, 4096, false, false);
        // count 12, command 5, device 0x0103
        byte[] header = {12, 0, 0, 0, 5, 3, 1};
        stream.consumeData(header, 0, header.length);
        byte[] out = new byte[USBCommandHeader.HEADER_SIZE];
        assertEquals(7, USBCommandHeader.createFromStream(stream).serialize(out, 0));
        assertArrayEquals(header, out);
    }
}
