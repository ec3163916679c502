/*
 * Masks a primitive array in place by XORing it with a random mask of the same element type. The
 * type code picks the array kind: 0 bytes, 1 shorts, 2 ints, 3 longs, and 4 after destroy. The
 * mask is built on the first performXOR call and kept, so a second call with the same array
 * restores the original values. Before the mask is built, up to 56 bytes of the data are copied
 * big-endian into a buffer by makeByteArray and passed to the shared random source's seed method.
 */
package com.rsa.jsafe;

import java.io.Serializable;

/* package */ final class ObfuscatorItemFunction implements Serializable {
    /**
     * Type code that selects which array cast every switch uses for both the data and the mask.
     */
    private int dataType;
    /**
     * Mask array of the same runtime type as the data; it stays null until the first performXOR
     * call.
     */
    private Object xor;

    /* package */ ObfuscatorItemFunction(int type) {
        dataType = type;
    }

    /**
     * Sizes the mask to the data's length and fills each element from the shared random source. A
     * type code outside 0 to 3 leaves xor null.
     */
    private void createXOR(Object data) {
        int arrayLength;
        switch (dataType) {
            case 0: // bytes
                xor = JSAFE_Obfuscator.random.generateRandomBytes(((byte[]) data).length);
                break;
                
            case 3: // longs
                arrayLength = (((long[]) data).length);
                long[] longXor = new long[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    longXor[i] = JSAFE_Obfuscator.random.nextLong();
                }
                xor = longXor;
                break;
                   
            case 2: // ints
                arrayLength = (((int[]) data).length);
                int[] intXor = new int[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    intXor[i] = JSAFE_Obfuscator.random.nextInt();
                }
                xor = intXor;
                break;
                   
            case 1: // shorts
                arrayLength = (((short[]) data).length);
                short[] shortXor = new short[arrayLength];
                for (int i = 0; i < arrayLength; i++) {
                    shortXor[i] = JSAFE_Obfuscator.random.nextShort();
                }
                xor = shortXor;
                break;
        }
    }

    /**
     * Overwrites the mask and sets type 4. Later performXOR calls then skip mask creation and
     * match no case, so they leave data unchanged.
     */
    protected void destroy() {
        if (xor != null) {
            JSAFE_Obfuscator.overwrite(xor);
        }
        // no data type any more
        dataType = 4;
        xor = null;
    }

    /* package */ void performXOR(Object data) {
        // The mask is created only once, so every later call reuses it and cancels the previous
        // XOR.
        if (xor == null && dataType != 4) {
            byte[] bytes = makeByteArray(data, dataType);
            JSAFE_Obfuscator.random.seed(bytes);
            // After seeding, the buffer holding copied data values is passed back to
            // generateRandomBytes over its full length.
            JSAFE_Obfuscator.random.generateRandomBytes(bytes, 0, bytes.length);
            createXOR(data);
        }
      
        int i = 0;
        // Each loop runs to the data's length, so the data must be no longer than the array that
        // sized the mask.
        switch (dataType) {
            case 0: // bytes
                byte[] xorByteArray = (byte[]) xor;
                byte[] dataByteArray = (byte[]) data;
                for (i = 0; i < dataByteArray.length; i++) {
                    dataByteArray[i] ^= xorByteArray[i];
                }
                break;
                
            case 3: // longs
                long[] xorLongArray = (long[]) xor;
                long[] dataLongArray = (long[]) data;
                for (i = 0; i < dataLongArray.length; i++) {
                    dataLongArray[i] ^= xorLongArray[i];
                }
                break;
                
            case 2: // ints
                int[] xorIntArray = (int[]) xor;
                int[] dataIntArray = (int[]) data;
                for (i = 0; i < dataIntArray.length; i++) {
                    dataIntArray[i] ^= xorIntArray[i];
                }
                break;

            case 1: // shorts
                short[] xorShortArray = (short[]) xor;
                short[] dataShortArray = (short[]) data;
                for (i = 0; i < dataShortArray.length; i++) {
                    dataShortArray[i] ^= xorShortArray[i];
                }
                break;
        }
    }

    /**
     * Serializes at most 56 bytes of the data, most significant byte first, into a fixed 56-byte
     * buffer.
     */
    private static byte[] makeByteArray(Object data, int oldDataType) {
        int corrLength;
        int i;
        int iter = 0;
        byte[] bytes = new byte[56];
        
        switch (oldDataType) {
            case 0: // bytes
                // Copies min(length, 56) bytes. For example, 10 bytes fill positions 0 to 9, and
                // 100 bytes fill all 56 positions.
                int thisLength = ((((byte[]) data).length) < 56) ?
                    (((byte[]) data).length) : 56;
                System.arraycopy(data, 0, bytes, 0, thisLength);
                break;
                
            case 3: // longs
                // 7 longs times 8 bytes fills all 56 bytes; a shorter array leaves the tail zero.
                corrLength = 56;
                i = 0;
                if ((((long[]) data).length) < 7) {
                    corrLength = (((long[]) data).length) * 8;
                }
                // bytes are written at iter
                for (i = 0; iter < corrLength; iter += 8, i++) {
                    // The long 0x0102030405060708L is written as the bytes 01 through 08 at iter
                    // to iter+7.
                    bytes[iter] = (byte) (((long[]) data)[i] >>> 56);
                    bytes[iter+1] = (byte) (((long[]) data)[i] >>> 48);
                    bytes[iter+2] = (byte) (((long[]) data)[i] >>> 40);
                    bytes[iter+3] = (byte) (((long[]) data)[i] >>> 32);
                    bytes[iter+4] = (byte) (((long[]) data)[i] >>> 24);
                    bytes[iter+5] = (byte) (((long[]) data)[i] >>> 16);
                    bytes[iter+6] = (byte) (((long[]) data)[i] >>> 8);
                    bytes[iter+7] = (byte) ((long[]) data)[i];
                }
                break;
                
            case 2: // ints
                corrLength = 56;
                i = 0;
                // Fourteen ints of 4 bytes fill 56 bytes. Three ints give corrLength 12, so the
                // loop fills positions 0 to 11.
                if ((((int[]) data).length) < 14) {
                    corrLength = (((int[]) data).length) * 4;
                }
                for (i = 0; iter < corrLength; iter += 4, i++) {
                    bytes[iter] = (byte) (((int[]) data)[i] >>> 24);
                    bytes[iter+1] = (byte) (((int[]) data)[i] >>> 16);
                    bytes[iter+2] = (byte) (((int[]) data)[i] >>> 8);
                    bytes[iter+3] = (byte) ((int[]) data)[i];
                }
                break;
                   
            case 1: // shorts
                corrLength = 56;
                i = 0;
                // Twenty-eight shorts of 2 bytes fill 56 bytes. Fewer shorts use length times 2.
                if ((((short[]) data).length) < 28) {
                    corrLength = (((short[]) data).length) * 2;
                }
                for (i = 0; iter < corrLength; iter += 2, i++) {
                    bytes[iter] = (byte) (((short[]) data)[i] >>> 8);
                    bytes[iter+1] = (byte) ((short[]) data)[i];
                }
                break;
                  
            default:
                // An unrecognized type code yields null instead of a buffer.
                bytes = null;
        }

        return bytes;
    }
}
