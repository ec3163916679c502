package com.pelvaro.client.module.vd.twi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvaro.client.module.vd.HostWire;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Seamless windows: the host's create-window packet adds the window to the window list, and its delete removes it;
 * its system-info packet names the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SeamlessWindowListTest {
    @Test
    public void createdWindowIsListedWithItsNameAndPositionUntilDeleted() throws Exception {
        TWIVirtualDriver driver = new TWIVirtualDriver();
        driver.setLoadNativeLib(false);
        driver.initialize(null);
        HostWire wire = HostWire.attach(driver);
        // create window (10), 55 bytes: host id 0x77, flags, styles, position (10,20)-(310,220),
        // client rect, owner, then the name
        byte[] create = {10, 55, 0, 0x77, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                10, 0, 0, 0, 20, 0, 0, 0, 54, 1, 0, 0, (byte) 220, 0, 0, 0,
                10, 0, 0, 0, 20, 0, 0, 0, 54, 1, 0, 0, (byte) 220, 0, 0, 0,
                0, 0, 0, 0, 'N', 'o', 't', 'e', 's'};
        wire.consumeData(create, 0, create.length);
        driver.processCommand();

        TwiWindowInfo window = TwiWindowManager.getWindowStore().get(0x77L);
        assertEquals("Notes", window.getWindowName());
        TwiRect position = window.getPosition();
        assertEquals(10, position.getLeft());
        assertEquals(220, position.getBottom());

        byte[] delete = {11, 4, 0, 0x77, 0, 0, 0};
        wire.consumeData(delete, 0, delete.length);
        driver.processCommand();
        assertFalse(TwiWindowManager.getWindowStore().containsKey(0x77L));
    }

    @Test
    public void systemInfoNamesAreReadAtTheirOffsets() throws Exception {
        TWIVirtualDriver driver = new TWIVirtualDriver();
        driver.setLoadNativeLib(false);
        driver.initialize(null);
        HostWire wire = HostWire.attach(driver);
        // system info (13), 66 bytes: 48 bytes of window and frame sizes, the names' offsets from the
        // struct's start (54, 58, 62), then the names
        byte[] info = new byte[3 + 66];
        info[0] = 13;
        info[1] = 66;
        info[3 + 48] = 54;
        info[3 + 50] = 58;
        info[3 + 52] = 62;
        System.arraycopy("SRV\0bob\0DOM\0".getBytes("UTF-8"), 0, info, 3 + 54, 12);
        wire.consumeData(info, 0, info.length);
        driver.processCommand();

        assertEquals("SRV", driver.getProcessor().getContextInfo().getSysInfo().serverName);
        assertEquals("bob", driver.getProcessor().getContextInfo().getSysInfo().userName);
    }
}
