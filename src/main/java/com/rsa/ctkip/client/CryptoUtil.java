/*
 * Derives CT-KIP session values with a counter-mode pseudo-random function built from AES and the
 * Omac class. Each 16-byte output block is the Omac tag over a big-endian block counter placed in
 * front of the message. deriveKey, computeMac and computeMacWithKey each put a fixed ASCII label
 * in front of their inputs with join, then call prf. The token key that deriveKey returns is the
 * key that computeMac takes. No state is kept between calls.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.crypto.BlockCipher;
import com.rsa.ctkip.crypto.CtKipConstants;
import com.rsa.ctkip.crypto.Omac;
import com.rsa.ctkip.exceptions.CTKIPException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CT-KIP pseudo-random function over AES (OMAC1 of a 4-byte block counter followed by the
 * message, blocks concatenated) and the key and MAC values that a session derives with it.
 */
final class CryptoUtil {
    private CryptoUtil() {
    }

    static byte[] prf(byte[] key, byte[] message, int length, String algorithm) throws CTKIPException {
        // Only the configured MAC algorithm and a 16-byte key are accepted, because the cipher
        // below is AES-128. Anything else fails with CTKIPException.
        if (!CtKipConstants.macAlgorithm.equals(algorithm) || key == null || key.length != 16) {
            throw new CTKIPException();
        }
        final Cipher aes;
        try {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new CTKIPException();
        }
        // Wraps single-block AES encryption in the BlockCipher interface that Omac takes. A cipher
        // failure inside it comes out as IllegalStateException, not CTKIPException.
        BlockCipher block = new BlockCipher() {
            @Override
            public int getBlockSize() {
                return 16;
            }

            @Override
            public void encryptBlock(byte[] in, byte[] out) {
                try {
                    aes.doFinal(in, 0, 16, out, 0);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        byte[] out = new byte[length];
        // The counter starts at 1, and each pass fills up to 16 bytes. For length 20, i=1 fills
        // bytes 0 to 15 and i=2 fills bytes 16 to 19 from the first 4 bytes of its tag. Length 0
        // returns an empty array.
        for (int i = 1, done = 0; done < length; i++, done += 16) {
            byte[] input = new byte[4 + message.length];
            input[0] = (byte) (i >>> 24);
            input[1] = (byte) (i >>> 16);
            input[2] = (byte) (i >>> 8);
            input[3] = (byte) i;
            System.arraycopy(message, 0, input, 4, message.length);
            // A new Omac for each block keeps each tag independent of the inputs of earlier
            // counters.
            Omac omac = new Omac(block);
            omac.initialize();
            omac.update(input, input.length);
            System.arraycopy(omac.getTag(), 0, out, done, Math.min(16, length - done));
        }
        return out;
    }

    /**
     * The label is sized by its char count, so every char must encode to one byte in the default
     * charset. The ASCII labels used here meet that.
     */
    private static byte[] join(String label, byte[]... parts) {
        int n = label.length();
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        System.arraycopy(label.getBytes(), 0, out, 0, label.length());
        int at = label.length();
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    /** The token key: PRF(client nonce, "Key generation" || server modulus || server nonce). */
    static byte[] deriveKey(byte[] clientNonce, byte[] serverNonce, byte[] modulus, int length, String algorithm)
            throws CTKIPException {
        return prf(clientNonce, join("Key generation", modulus, serverNonce), length, algorithm);
    }

    /** The ServerFinished MAC: PRF(token key, "MAC 2 computation" || client nonce). */
    static byte[] computeMac(byte[] clientNonce, byte[] key, int length, String algorithm) throws CTKIPException {
        return prf(key, join("MAC 2 computation", clientNonce), length, algorithm);
    }

    /** The ServerHello MAC: PRF(key, "MAC 1 computation" || client nonce || server nonce). */
    static byte[] computeMacWithKey(byte[] clientNonce, byte[] serverNonce, byte[] key, int length, String algorithm)
            throws CTKIPException {
        return prf(key, join("MAC 1 computation", clientNonce, serverNonce), length, algorithm);
    }
}
