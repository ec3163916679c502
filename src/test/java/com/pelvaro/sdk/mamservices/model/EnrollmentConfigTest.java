package com.pelvaro.sdk.mamservices.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The enrollment config as it is written to and read back from secure storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EnrollmentConfigTest {

    @Test
    public void savedConfigKeepsTheRegistrationUrl() throws Exception {
        EnrollmentConfig config = new EnrollmentConfig();
        config.setDeviceRegistrationUrl(new URL("https://server.test/Devices/Register"));

        byte[] stored = config.toJSONObject().toString().getBytes(StandardCharsets.UTF_8);
        EnrollmentConfig loaded = EnrollmentConfig.CREATOR.create(stored);

        assertEquals("https://server.test/Devices/Register", String.valueOf(loaded.getDeviceRegistrationUrl()));
    }

    @Test
    public void savedConfigKeepsAnEndpointWithoutUrl() throws Exception {
        EnrollmentConfig config = new EnrollmentConfig();
        config.getEndpoints().put("MdmServiceV1", null);

        byte[] stored = config.toJSONObject().toString().getBytes(StandardCharsets.UTF_8);

        assertTrue(EnrollmentConfig.CREATOR.create(stored).getEndpoints().containsKey("MdmServiceV1"));
    }
}
