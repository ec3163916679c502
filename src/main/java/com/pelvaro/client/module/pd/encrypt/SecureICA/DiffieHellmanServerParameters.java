/*
 * Parses a server's key exchange packet. It reads four little-endian 16-bit fields at packet
 * offsets 22 to 29: prime offset, prime size, public key offset and public key size. It checks
 * each offset/size pair against the packet length, then copies the prime and the public key into
 * their own arrays for the getters.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

class DiffieHellmanServerParameters {
    private byte[] publicKeyBytes;
    private byte[] prime;
    
    DiffieHellmanServerParameters(byte[] data, int offset, int length) {
        this.publicKeyBytes = null;
        this.prime = null;
        // The minimum length of 30 is the 22 bytes before the header fields plus the four 2-byte
        // fields read after them.
        if (data == null || offset < 0 || length < 30 || offset > data.length - length) {
            throw new IllegalArgumentException("Invalid key exchange packet");
        }
        int index = offset + 22;
        short primeOffset = LittleEndianCodec.readInt16At(data, index);
        index += 2;
        short primeSize = LittleEndianCodec.readInt16At(data, index);
        index += 2;
        short publicKeyBytesOffset = LittleEndianCodec.readInt16At(data, index);
        index += 2;
        short publicKeyBytesSize = LittleEndianCodec.readInt16At(data, index);
        // Field offsets are relative to the packet start, not to the array. A short with its high
        // bit set reads as negative and is rejected here. For example, offset 30 and size 128 need
        // a length of at least 158.
        checkRange(publicKeyBytesOffset, publicKeyBytesSize, length);
        checkRange(primeOffset, primeSize, length);
        this.publicKeyBytes = new byte[publicKeyBytesSize];
        System.arraycopy(data, offset + publicKeyBytesOffset, this.publicKeyBytes, 0, this.publicKeyBytes.length);
        this.prime = new byte[primeSize];
        System.arraycopy(data, offset + primeOffset, this.prime, 0, this.prime.length);
    }
    
    private static void checkRange(int start, int size, int length) {
        if (start < 0 || size < 0 || start > length - size) {
            throw new IllegalArgumentException("Invalid key exchange packet");
        }
    }
    
    byte[] getPublicKey() {
        return this.publicKeyBytes;
    }
    
    byte[] getPrime() {
        return this.prime;
    }
}
