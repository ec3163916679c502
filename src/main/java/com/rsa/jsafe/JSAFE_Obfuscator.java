/*
 * Overwrites sensitive arrays with output from one shared SecureRandom, which is held in the
 * static Generator. Every Generator method is synchronized on that single instance, so concurrent
 * callers draw from it one at a time.
 */
package com.rsa.jsafe;

import java.security.SecureRandom;

/**
 * Keeps sensitive arrays masked in memory: the shared random generator that draws the masks, and
 * overwriting of arrays that are no longer needed.
 */
final class JSAFE_Obfuscator {
    static final Generator random = new Generator();

    private JSAFE_Obfuscator() {
    }

    /** Overwrites a byte, short, int or long array with random values. */
    static void overwrite(Object data) {
        if (data instanceof byte[]) {
            random.generateRandomBytes((byte[]) data, 0, ((byte[]) data).length);
        } else if (data instanceof short[]) {
            short[] a = (short[]) data;
            for (int i = 0; i < a.length; i++) {
                a[i] = random.nextShort();
            }
        } else if (data instanceof int[]) {
            int[] a = (int[]) data;
            for (int i = 0; i < a.length; i++) {
                a[i] = random.nextInt();
            }
        } else if (data instanceof long[]) {
            long[] a = (long[]) data;
            for (int i = 0; i < a.length; i++) {
                a[i] = random.nextLong();
            }
        }
    }

    static final class Generator {
        private final SecureRandom source = new SecureRandom();

        /**
         * SecureRandom.setSeed adds to the existing seed rather than replacing it.
         */
        synchronized void seed(byte[] bytes) {
            source.setSeed(bytes);
        }

        synchronized byte[] generateRandomBytes(int length) {
            byte[] out = new byte[length];
            source.nextBytes(out);
            return out;
        }

        synchronized void generateRandomBytes(byte[] out, int offset, int length) {
            // Draws into a temporary array and then copies it. offset plus length must fit inside
            // out, or arraycopy throws.
            byte[] b = generateRandomBytes(length);
            System.arraycopy(b, 0, out, offset, length);
        }

        synchronized short nextShort() {
            // Keeps only the low 16 bits of a random int.
            return (short) source.nextInt();
        }

        synchronized int nextInt() {
            return source.nextInt();
        }

        synchronized long nextLong() {
            return source.nextLong();
        }
    }
}
