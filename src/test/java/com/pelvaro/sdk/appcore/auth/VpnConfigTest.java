package com.pelvaro.sdk.appcore.auth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnConfigTest {

    // A config that lists an app ID parses into settings.
    @Test
    public void configWithAppIdParses() {
        ByteBuffer header = ByteBuffer.allocate(51).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort(0, (short) 1);
        header.putShort(39, (short) 5);
        assertNotNull(new VpnConfig(header.array()).parseConfig());
    }

    // A header that counts more app tables than the config holds is rejected, as a bad count in
    // the sections before it is.
    @Test
    public void configWithMissingAppTablesIsRejected() {
        ByteBuffer header = ByteBuffer.allocate(51).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort(0, (short) 1);
        header.putShort(30, (short) 3);
        header.putShort(39, (short) 5);
        assertNull(new VpnConfig(header.array()).parseConfig());
    }
}
