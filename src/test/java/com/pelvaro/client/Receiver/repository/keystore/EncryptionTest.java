/*
 * Round-trips a string through EncryptionHelper, encrypting with the cipher from getEncryption and
 * decrypting with getInstance, and expects the stored text to differ from the input. It also flips
 * one bit of a raw ciphertext and expects decryption to throw a GeneralSecurityException.
 */
package com.pelvaro.client.Receiver.repository.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.GeneralSecurityException;

// Secrets saved through the app's cipher come back as written; altered data is refused.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptionTest {

    @Test
    public void savedSecretReadsBack() {
        Encryption cipher = KeyStoreCipher.getEncryption();
        String stored = EncryptionHelper.encrypt(cipher, "dsauth-token");
        assertNotEquals("dsauth-token", stored);
        // Decryption goes through getInstance rather than the object used to encrypt, so both
        // accessors must reach the same key.
        assertEquals("dsauth-token", EncryptionHelper.decrypt(KeyStoreCipher.getInstance(), stored));
    }

    @Test
    public void alteredDataIsRefused() throws Exception {
        byte[] data = KeyStoreCipher.getInstance().encrypt("secret".getBytes());
        // XOR with 1 flips the lowest bit of the last byte, a one-bit change that decryption must
        // detect.
        data[data.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> KeyStoreCipher.getInstance().decrypt(data));
    }
}
