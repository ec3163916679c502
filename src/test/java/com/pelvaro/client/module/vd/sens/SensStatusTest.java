/*
 * Sets up LocationAndSensorVirtualDriver with a host whose callbacks do nothing, starts it, and
 * feeds bind-commit and status-request packets through a HostWire. Answers are awaited with
 * awaitSent. The second test checks that a request sent before the commit leaves no answer behind.
 */
package com.pelvaro.client.module.vd.sens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.pelvaro.client.module.vd.HostWire;
import com.pelvaro.hdx.client.session.SessionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Location and sensors: once the host commits the lat/long cap, its status requests are answered; before that they are dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensStatusTest {
    // bind commit: cap list (offset 4, 1 cap), lat/long cap (6 bytes, id 1) with features 1
    private static final byte[] BIND_COMMIT = {14, 0, 3, 0, 4, 0, 1, 0, 6, 0, 1, 0, 1, 0};

    private static byte[] statusRequest(int type) {
        // Six bytes: length 6, command 10, then the 2-byte request type.
        return new byte[] {6, 0, 10, 0, (byte) type, 0};
    }

    private LocationAndSensorVirtualDriver startedDriver() throws Exception {
        LocationAndSensorVirtualDriver driver = new LocationAndSensorVirtualDriver();
        driver.initialize(null);
        // Every host callback is a no-op, so permission prompts, settings alerts and the
        // callback-sink hand-over have no effect here.
        driver.initializeSensVirtualChannel(RuntimeEnvironment.getApplication(), new ISensVirtualChannelHost() {
            @Override
            public void alertUserForRequiredPermissions(int requestType, int permissionMask, SessionConfig config, Context context) {
            }

            @Override
            public void alertUserToEnableGpsSettings() {
            }

            @Override
            public void alertUserToEnableNetworks() {
            }

            @Override
            public void nonCSTFlow() {
            }

            @Override
            public void setSensVirtualChannelCallbackSink(ISensVirtualChannelCallbackSink callbackSink) {
            }
        });
        driver.driverStart();
        return driver;
    }

    private static void feed(LocationAndSensorVirtualDriver driver, HostWire wire, byte[] packet) throws Exception {
        wire.consumeData(packet, 0, packet.length);
        driver.processCommand();
    }

    @Test
    public void statusRequestAfterBindCommitIsAnswered() throws Exception {
        LocationAndSensorVirtualDriver driver = startedDriver();
        HostWire wire = HostWire.attach(driver);
        feed(driver, wire, BIND_COMMIT);
        feed(driver, wire, statusRequest(6));
        // status data (command 11): type 6, status 5
        assertArrayEquals(new byte[] {8, 0, 11, 0, 6, 0, 5, 0}, wire.awaitSent(8));
    }

    @Test
    public void statusRequestBeforeNegotiationIsDropped() throws Exception {
        LocationAndSensorVirtualDriver driver = startedDriver();
        HostWire wire = HostWire.attach(driver);
        // Fed before the commit, this request must be dropped without an answer rather than kept
        // for later.
        feed(driver, wire, statusRequest(6));
        feed(driver, wire, BIND_COMMIT);
        feed(driver, wire, statusRequest(3));
        // Waits up to 5 seconds for 8 bytes; the length check below then shows that only one
        // answer was written by that time, so the early type-6 request got none.
        byte[] sent = wire.awaitSent(8);
        // The single answer echoes type 3 from the request sent after the commit.
        assertArrayEquals(new byte[] {8, 0, 11, 0, 3, 0, 6, 0}, Arrays.copyOf(sent, 8));
        assertEquals(8, sent.length);
    }
}
