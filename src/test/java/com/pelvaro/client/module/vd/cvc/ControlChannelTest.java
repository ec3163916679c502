package com.pelvaro.client.module.vd.cvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.module.vd.HostWire;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.gui.MediaStorageMonitor;
import com.pelvaro.hdx.client.session.SessionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launch.LaunchConfig;

/** Control channel: after the host's bind request an app launch goes to the host, and its launch response reaches the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ControlChannelTest {
    // bind request: first cap at offset 4, 1 cap; version cap (type 1, 8 bytes) version 1
    private static final byte[] BIND_REQUEST = {12, 0, 0, 0, 4, 0, 1, 0, 1, 0, 8, 0, 1, 0, 0, 0};

    private static void feed(CTLVirtualDriver driver, HostWire wire, byte[] packet) throws Exception {
        wire.consumeData(packet, 0, packet.length);
        driver.processCommand();
    }

    @Test
    public void launchRequestAndResponseAfterBind() throws Exception {
        CTLVirtualDriver driver = new CTLVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        assertFalse("no launch before the host binds", driver.launchApp("#calc", null, status -> { }, false));

        feed(driver, wire, BIND_REQUEST);
        // bind response: caps at offset 4, 1 cap, our version cap
        assertArrayEquals(new byte[] {12, 0, 1, 0, 4, 0, 1, 0, 1, 0, 8, 0, 1, 0, 0, 0}, wire.sent.toByteArray());

        wire.sent.reset();
        List<Integer> statuses = new ArrayList<>();
        driver.launchApp("#calc", null, statuses::add, false);
        byte[] launch = wire.sent.toByteArray();
        // length 30, launch request (3), file at 12, command line at 28, no names, no flags, then "#"calc"" and an empty line
        assertArrayEquals(new byte[] {30, 0, 3, 0, 12, 0, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(launch, 16));
        assertEquals("#\"calc\"\0\0", new String(launch, 16, 18, StandardCharsets.UTF_16LE));

        feed(driver, wire, new byte[] {4, 0, 4, 0, 0, 0, 0, 0});
        assertEquals(List.of(0), statuses);
    }

    @Test(expected = ProtocolException.class)
    public void launchResponseShorterThanItsStatusIsRefused() throws Exception {
        CTLVirtualDriver driver = new CTLVirtualDriver();
        feed(driver, HostWire.attach(driver), new byte[] {2, 0, 4, 0, 0, 0});
    }

    @Test
    public void unknownOpcodeIsRefusedAfterItsBodyIsConsumed() throws Exception {
        CTLVirtualDriver driver = new CTLVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        try {
            feed(driver, wire, new byte[] {2, 0, 0x33, 0, 9, 9});
        } catch (ProtocolException expected) {
            assertEquals(0, wire.available());
            return;
        }
        throw new AssertionError("unknown opcode accepted");
    }

    @Test
    public void shutDownDriverLeavesTheStorageMonitor() throws Exception {
        CTLVirtualDriver driver = new CTLVirtualDriver();
        SessionConfig config = new SessionConfig();
        config.setLaunchConfig(new LaunchConfig(RuntimeEnvironment.getApplication()));
        driver.setSessionInfo(config);
        Field dcdm = HdxUtil.class.getDeclaredField("dcdmFeatureEnabled");
        dcdm.setAccessible(true);
        Object was = dcdm.get(null);
        dcdm.set(null, true);
        try {
            driver.initialize(name -> null);
        } finally {
            dcdm.set(null, was);
        }
        Field listeners = MediaStorageMonitor.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<?> registered = (List<?>) listeners.get(MediaStorageMonitor.getInstance());
        assertTrue(registered.contains(driver));

        driver.driverShutdown();
        assertFalse("a shut down driver gets no storage events", registered.contains(driver));
    }
}
