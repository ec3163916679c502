package com.pelvaro.shield.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The Shield crypto start as the application runs it, where no Android key store exists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtxShieldCryptoTest {

    @Test
    public void startsWithItsConfigAndStaysShutWithoutAKeyStore() throws Exception {
        CtxShieldCrypto.Companion.initializeShieldCrypto(RuntimeEnvironment.getApplication(),
                new CtxCryptoConfig("device-1", "SHA-512", "SHA256withRSA", 256));

        assertFalse(CtxShieldCrypto.isKeyStoreInitialized());
        assertEquals("device-1", CtxShieldCrypto.getCwaEndpointDeviceId());
        byte[] data = "lease".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(data), CtxAndroidCryptoKt.generateMessageDigest(data));
        // Lease key files are never written in the clear: without a key there is no ciphertext.
        assertEquals("", CtxShieldCrypto.ClSyncHelpers.INSTANCE.performEncryptionFor(data));

        int first = CtxShieldCrypto.getNewCryptoHandle();
        int second = CtxShieldCrypto.getNewCryptoHandle();
        assertNotEquals(first, second);
        assertNotNull(CtxShieldCrypto.getCryptoHandleMap().get(second));
    }
}
