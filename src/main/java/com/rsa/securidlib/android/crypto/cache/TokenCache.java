package com.rsa.securidlib.android.crypto.cache;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.KeyedCipher;
import com.rsa.securidlib.sdtid.CryptoSuite;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 crypto suite for token files: 16-byte blocks and keys, no padding.
 */
public class TokenCache implements CryptoSuite {

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public int getKeySize() {
        return 16;
    }

    @Override
    public KeyedCipher createCipher(byte[] key) throws EncryptFailException, InvalidParameterException {
        return new AesKeyedCipher("AES/ECB/NoPadding", key, null);
    }

    @Override
    public KeyedCipher createEncryptCipher(byte[] key, byte[] iv) throws EncryptFailException, InvalidParameterException {
        return new AesKeyedCipher("AES/CBC/NoPadding", key, iv);
    }

    @Override
    public KeyedCipher createDecryptCipher(byte[] key, byte[] iv) throws EncryptFailException, InvalidParameterException {
        return new AesKeyedCipher("AES/CBC/NoPadding", key, iv);
    }

    private static final class AesKeyedCipher implements KeyedCipher {
        private final String transformation;
        private final SecretKeySpec key;
        private final IvParameterSpec iv;

        AesKeyedCipher(String transformation, byte[] key, byte[] iv) throws InvalidParameterException {
            if (key == null || key.length != 16 || (iv != null && iv.length != 16)) {
                throw new InvalidParameterException();
            }
            this.transformation = transformation;
            this.key = new SecretKeySpec(key, "AES");
            this.iv = iv == null ? null : new IvParameterSpec(iv);
        }

        private byte[] run(int mode, byte[] input) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance(transformation);
            if (iv == null) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, iv);
            }
            return cipher.doFinal(input);
        }

        @Override
        public byte[] decrypt(byte[] cipherText) throws DecryptFailException, InvalidParameterException {
            if (cipherText == null) {
                throw new InvalidParameterException();
            }
            try {
                return run(Cipher.DECRYPT_MODE, cipherText);
            } catch (GeneralSecurityException e) {
                throw new DecryptFailException();
            }
        }

        @Override
        public byte[] encrypt(byte[] msg) throws EncryptFailException, InvalidParameterException {
            if (msg == null) {
                throw new InvalidParameterException();
            }
            try {
                return run(Cipher.ENCRYPT_MODE, msg);
            } catch (GeneralSecurityException e) {
                throw new EncryptFailException();
            }
        }
    }
}
