/*
 * Checks the provider's JCE entries. An RSA key pair and a SHA256withRSA signature taken from the
 * provider sign and verify. Its PBEWithSHA1AndDESede cipher encrypts data that the platform's
 * default provider decrypts with the same password, salt and count.
 */
package com.pelvaro.cck.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The crypto kit's provider entries, handed on to the platform's JCE. */
public class CitrixJCETest {
    private final CitrixJCE provider = new CitrixJCE(false);
    /**
     * A fixed UTF-8 plaintext shared by both tests.
     */
    private final byte[] data = "launch ticket".getBytes(StandardCharsets.UTF_8);

    @Test
    public void signsAndVerifiesWithAKeyPairOfTheKit() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The modulus is exactly the 1024 bits requested.
        assertEquals(1024, ((java.security.interfaces.RSAKey) pair.getPublic()).getModulus().bitLength());

        Signature signer = Signature.getInstance("SHA256withRSA", provider);
        // Confirms the instance came from this provider and not from another installed one.
        assertEquals(provider, signer.getProvider());
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA256withRSA", provider);
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        // Re-initialising resets the verifier for a new message.
        verifier.initVerify(pair.getPublic());
        verifier.update("other ticket".getBytes(StandardCharsets.UTF_8));
        // Different data must fail against the same signature.
        assertFalse(verifier.verify(signature));
    }

    @Test
    public void pbeCipherIsThePkcs12SchemeOfThePlatform() throws Exception {
        // An 8-byte salt and 1000 iterations, shared by the encrypting and decrypting sides.
        PBEParameterSpec params = new PBEParameterSpec("saltsalt".getBytes(StandardCharsets.US_ASCII), 1000);
        Cipher kit = Cipher.getInstance("PBEWithSHA1AndDESede", provider);
        // The kit is given the password as raw ASCII bytes in a SecretKeySpec.
        kit.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("secret".getBytes(StandardCharsets.US_ASCII), "PBE"), params);
        byte[] encrypted = kit.doFinal(data);

        // No provider is named, so the highest-priority installed provider offering the algorithm
        // is used.
        Cipher platform = Cipher.getInstance("PBEWithSHA1AndDESede");
        // Here the key comes from the same password as chars, through the factory; the matching
        // round trip shows that both keys agree.
        platform.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec("secret".toCharArray())), params);
        assertArrayEquals(data, platform.doFinal(encrypted));
    }
}
