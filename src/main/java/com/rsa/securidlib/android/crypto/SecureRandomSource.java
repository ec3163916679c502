/*
 * Supplies random bytes through one lazily created shared instance; each fillRandom call gets a
 * new SHA1PRNG SecureRandom and fills the caller's buffer in place.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.common.exceptions.RandomGenerationException;
import com.rsa.common.random.RandomSource;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureRandomSource implements RandomSource {
    private static SecureRandomSource instance;

    private SecureRandomSource(){}

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized SecureRandomSource getInstance(){
        if(instance==null){
            instance = new SecureRandomSource();
        }
        return instance;
    }

    @Override
    public void fillRandom(byte[] buf) throws RandomGenerationException {
        // A null or empty buffer is left as is, without error.
        if (buf != null && buf.length != 0) {
            try {
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                random.nextBytes(buf);
            } catch (NoSuchAlgorithmException nsae) {
                throw new RandomGenerationException();
            }
        }
    }
}
