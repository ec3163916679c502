package com.pelvaro.sdk.ssl.androidnative;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CitrixSSLSocketFactoryTest {

    /** The native TLS library is not here: the factory's own start reports it, and sockets are refused. */
    @Test
    public void missingNativeLibraryIsReported() {
        try {
            CitrixSSLSocketFactory.getSocketFactory();
            fail("the native kit started without its library");
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof UnsatisfiedLinkError)) cause = cause.getCause();
            assertTrue("not reported as a missing native library: " + e, cause != null);
        }
        assertFalse(CitrixSSLSocketFactory.isInitialized());
    }
}
