package com.pelvaro.client.module.vd;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The multimedia job's bind: the host lists its capabilities and the client answers with its own
 * (buffering, media types, webcam in both directions, and the rest it knows how to write).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiMediaBindTest {

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void bindRequestIsAnsweredWithTheClientCapabilities() throws Exception {
        MultiMediaVirtualDriver driver = new MultiMediaVirtualDriver();
        driver.initialize(key -> null);
        driver.initialize(RuntimeEnvironment.getApplication());
        VirtualDriver channel = driver;
        AudioFormatNegotiationTest.CapturedStream stream = new AudioFormatNegotiationTest.CapturedStream();
        channel.vStream = stream;

        // Bind request (command 0), one element: seconds to buffer (type 0) = 5.
        byte[] bind = bytes(20, 0, 0, 0, 4, 0, 1, 0, 12, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0);
        stream.consumeData(bind, 0, bind.length);
        channel.processCommand();

        assertArrayEquals(bytes(69, 0, 0x80, 0, 4, 0, 6, 0,
                12, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0,
                12, 0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0,
                9, 0, 0, 0, 3, 0, 0, 0, 0,
                9, 0, 0, 0, 4, 0, 0, 0, 0,
                9, 0, 0, 0, 5, 0, 0, 0, 0,
                10, 0, 0, 0, 6, 0, 0, 0, 0, 0), stream.take());
    }
}
