/*
 * Feeds hand-built UI messages into TuiVirtualDriver through a HostWire and records what reaches
 * the logon dialog. Each callback adds one entry to a shared list, so a test can compare the whole
 * sequence of start, update and stop calls in order. The first test queues a full message, starts
 * the driver and processes one command. The second queues a packet whose block is shorter than the
 * minimum and expects EOFException.
 */
package com.pelvaro.client.module.vd.tui;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.vd.HostWire;

import logon.LogonDialogCallback;

import org.junit.Test;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/** Logon progress: the host's UI message reaches the logon dialog as app name, status text and progress. */
public class LogonProgressTest {
    /**
     * The list is fresh for each test, since JUnit makes a new instance for every test method.
     */
    private final List<String> shown = new ArrayList<>();

    private TuiVirtualDriver driver() {
        TuiVirtualDriver driver = new TuiVirtualDriver();
        driver.setLogonDialogCallback(new LogonDialogCallback() {
            @Override
            public void start() {
                shown.add("start");
            }

            @Override
            public void update(String appName, String status, int progress) {
                // Joining with '|' lets one string such as "Word|Starting|40" check all three
                // values at once.
                shown.add(appName + "|" + status + "|" + progress);
            }

            @Override
            public void stop() {
                shown.add("stop");
            }
        });
        return driver;
    }

    @Test
    public void uiMessageUpdatesTheLogonDialog() throws Exception {
        TuiVirtualDriver driver = driver();
        HostWire wire = HostWire.attach(driver);
        // 56 equals 24 + 20 + 12, the sizes of the three blocks that follow the four header bytes,
        // giving 60 bytes in all.
        byte[] packet = {56, 0, 2, 0,
                // message block: 20 bytes + app name, request id 1, no options, first element block size 0
                24, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'W', 'o', 'r', 'd',
                // body text element (20 bytes)
                20, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'S', 't', 'a', 'r', 't', 'i', 'n', 'g',
                // progress bar element: min 0, max 100, step 1, at 40
                12, 0, 2, 0, 0, 0, 0, 0, 0, 100, 1, 40};
        wire.consumeData(packet, 0, packet.length);
        // The expected list holds one "start" before the update and no "stop".
        driver.driverStart();
        driver.processCommand();
        assertEquals(List.of("start", "Word|Starting|40"), shown);
        // Nothing left on the wire means all 60 bytes were consumed by one command.
        assertEquals(0, wire.available());
    }

    @Test(expected = EOFException.class)
    public void uiMessageShorterThanTheMinimumEndsTheChannel() throws Exception {
        TuiVirtualDriver driver = driver();
        HostWire wire = HostWire.attach(driver);
        // Here 10 is followed by exactly 10 bytes after the four-byte header, 14 in all, which is
        // less than the 20-byte message block alone.
        wire.consumeData(new byte[] {10, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 14);
        driver.processCommand();
    }
}
