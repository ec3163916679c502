package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.crypto.engine.CryptoMarker;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * The block cipher that token files are protected with: single-block ciphers for CBC-MACs and
 * CBC ciphers (no padding) for key derivation and seed decryption.
 */
public interface CryptoSuite extends CryptoMarker {
    int getBlockSize();

    int getKeySize();

    /** Encrypts single blocks with the key. */
    KeyedCipher createCipher(byte[] key) throws EncryptFailException, InvalidParameterException;

    KeyedCipher createEncryptCipher(byte[] key, byte[] iv) throws EncryptFailException, InvalidParameterException;

    KeyedCipher createDecryptCipher(byte[] key, byte[] iv) throws EncryptFailException, InvalidParameterException;
}
