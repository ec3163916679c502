package com.pelvaro.client.module.vd.multitouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.MotionEvent;

import com.pelvaro.client.module.vd.HostWire;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Multitouch: the host binds the channel with its touch caps, then a finger down reaches the host as a raw touch packet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultitouchChannelTest {
    // byte count 20, command id; caps array (4 bytes, 1 cap); cap header (12 bytes, type 1); features 1, 10 touches
    private static byte[] bind(int command) {
        return new byte[] {20, 0, (byte) command, 0, 4, 0, 1, 0, 12, 0, 0, 0, 1, 0, 0, 0, 1, 0, 10, 0};
    }

    @Test
    public void afterBindATouchDownIsSentAsRawTouchInput() throws Exception {
        MTVirtualDriver driver = new MTVirtualDriver();
        BlockingQueue<IMtVcTouchEventsCallback> ready = new ArrayBlockingQueue<>(1);
        driver.initializeMtVcChannel(ready::add);
        HostWire wire = HostWire.attach(driver);
        driver.driverStart();

        wire.consumeData(bind(MtVcConstants.CMD_BIND_REQUEST), 0, 20);
        driver.processCommand();
        // The bind response echoes the touch cap with the client's 10 contacts.
        byte[] response = wire.awaitSent(20);
        assertArrayEquals(new byte[] {20, 0, (byte) 0x80, 0, 4, 0, 1, 0, 12, 0, 0, 0, 1, 0, 0, 0, 1, 0, 10, 0},
                response);

        wire.consumeData(bind(MtVcConstants.CMD_BIND_COMMIT), 0, 20);
        driver.processCommand();
        IMtVcTouchEventsCallback touches = ready.poll(60, TimeUnit.SECONDS);
        assertNotNull("bind commit hands the touch callback to the session view", touches);

        wire.sent.reset();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0);
        touches.sendTouchData(MtVcTouchData.convertAndroidEventToTouchData(down, ViewportInfo.s_nullViewportInfo));
        byte[] touch = wire.awaitSent(30);
        assertEquals(30, touch.length);
        // header (30 bytes, 0x81), one element of 22 bytes, type 1: x 30, y 40, time 0, id 0, state down
        assertArrayEquals(new byte[] {30, 0, (byte) 0x81, 0, 4, 0, 1, 0, 22, 0, 0, 0, 1, 0, 0, 0, 30, 0, 40, 0, 0, 0, 0, 0, 0, 0,
                (byte) MtVcConstants.TOUCH_DOWN, 0, 0, 0}, touch);
    }

    @Test
    public void unknownCommandIsSkippedByItsByteCount() throws Exception {
        MTVirtualDriver driver = new MTVirtualDriver();
        VirtualStream stream = HostWire.attach(driver);
        stream.consumeData(new byte[] {10, 0, 0x7F, 0, 1, 2, 3, 4, 5, 6, 8, 0, 9, 0}, 0, 14);
        driver.processCommand();
        assertEquals(4, stream.available());
        assertEquals(8, stream.readInt2());
    }
}
