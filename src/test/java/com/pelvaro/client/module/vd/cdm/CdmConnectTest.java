package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.module.vd.HostWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ProtocolException;

/** Client drive mapping: a connect request too short to hold the host's version and flags is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CdmConnectTest {
    @Test(expected = ProtocolException.class)
    public void connectRequestWithoutVersionAndFlagsIsRefused() throws Exception {
        CDMVirtualDriver driver = new CDMVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        // connect (0x17), major version 1, length 8: only 4 bytes after the header
        wire.consumeData(new byte[] {0x17, 1, 8, 0, 1, 0, 4, 0}, 0, 8);
        driver.processCommand();
    }
}
