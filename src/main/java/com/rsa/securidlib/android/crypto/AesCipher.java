package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES cipher with a configurable block mode and padding scheme. CBC and CTR modes use a fixed,
 * built-in initialization vector.
 */
public class AesCipher {

    /**
     * One fixed IV is shared by every instance and every key in CBC and CTR modes, so equal
     * plaintexts under the same key give equal ciphertexts.
     */
    private static final byte[] iv =
        new byte[]{40, -9, -98, -88, 127, 90, 87, -79, -125, 49, -52, -45, -32, -87, 7, 52};

    private String mode;
    private String padding;
    private AlgorithmParameterSpec ivSpec;
    private boolean usesIv;

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Initializes the AesCipher for a specific block mode and padding scheme.
     * 
     * @param mode The mode of the block operation (see cipher mode constants)
     * @param padding The padding scheme for the cipher (see padding mode constants)
     * @throws InvalidParameterException if either cipher mode or padding is null, or the transformation is
     *             unsupported
     */
    public AesCipher(CipherMode mode, PaddingMode padding) throws InvalidParameterException {
        // Just in case there's an NPE triggered from using enum.toString()
        if (mode == null || padding == null) {
            throw new InvalidParameterException();
        }
        this.mode = mode.toString();
        this.padding = padding.toString();
        // Reference comparison of strings works here only because enum toString returns the
        // constant's name, which is an interned literal. ECB leaves usesIv false and ivSpec null.
        if ((this.mode == CipherMode.CBC.toString()) ||
            (this.mode == CipherMode.CTR.toString())) {
            ivSpec = new IvParameterSpec(iv);
            usesIv = true;
        }

        String transformation = "AES" + "/" + this.mode + "/" + this.padding;
        try {
            // Separate encrypt and decrypt ciphers keep one direction's state from disturbing the
            // other.
            encryptCipher = Cipher.getInstance(transformation);
            decryptCipher = Cipher.getInstance(transformation);
        } catch (javax.crypto.NoSuchPaddingException e) {
            throw new InvalidParameterException();
        } catch (NoSuchAlgorithmException n_a_e) {
            throw new InvalidParameterException();
        }
    }

    /**
     * Initialize the cipher with the specified key. If an IV is required, it is already
     * bound to the cipher.
     * 
     * @param key The secret key to perform encryption/decryption with.
     * @throws NoSuchAlgorithmException if the cipher is not supported
     * @throws NoSuchPaddingException if the padding is unsupported
     * @throws InvalidKeyException if the key is invalid
     * @throws InvalidAlgorithmParameterException if the IV parameter is invalid
     */
    private void initCiphers(SecretKeySpec key)
        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
        InvalidAlgorithmParameterException {
        // Both ciphers are reinitialized on every call, so one instance can be reused with
        // different keys but is not safe for concurrent use.
        if (usesIv) {
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } else {
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            decryptCipher.init(Cipher.DECRYPT_MODE, key);
        }
    }

    /**
     * Decrypt a block of bytes with the specified key using AES.
     * <p>
     * This method only uses the first 16 bytes of the key. The remainder are ignored (no error thrown)
     * 
     * @param ciphertext The data to be decrypted
     * @param key The key material
     * @return The decrypted data
     * @throws DecryptFailException if the decryption fails for any reason.
     * @throws InvalidParameterException if ciphertext or key are null or empty
     */
    public byte[] decrypt(byte[] ciphertext, byte[] key)
        throws DecryptFailException, InvalidParameterException {
        if (ciphertext == null || key == null || ciphertext.length == 0 || key.length == 0) {
            throw new InvalidParameterException();
        }
        // Only the first 16 bytes are taken, giving AES-128. Key material shorter than 16 bytes
        // makes arraycopy throw IndexOutOfBoundsException, which is not caught here.
        byte[] aesKey = new byte[16]; // AES keys are 16 bytes
        System.arraycopy(key, 0, aesKey, 0, 16);
        try {
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
            initCiphers(keySpec);
            // This buffer is replaced by doFinal's result; the size query has no effect on the
            // output.
            byte[] output = new byte[decryptCipher.getOutputSize(ciphertext.length)];
            output = decryptCipher.doFinal(ciphertext);
            return output;
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }

    /**
     * Encrypts a block of bytes with the specified key using AES.
     * <p>
     * This method only uses the first 16 bytes of the key.
     * 
     * @param plaintext The data to be encrypted
     * @param keyMaterial The key material
     * @return The encrypted data
     * @throws EncryptFailException if any exception is thrown during the encryption process
     * @throws InvalidParameterException if plaintext or keyMaterial are null, or keyMaterial's size is 0
     */
    public byte[] encrypt(byte[] plaintext, byte[] keyMaterial)
        throws EncryptFailException, InvalidParameterException {

        // Unlike decrypt, an empty plaintext is accepted; with PKCS5Padding it encrypts to one
        // full 16-byte block.
        if (plaintext == null || keyMaterial == null || keyMaterial.length == 0) {
            throw new InvalidParameterException();
        }
        byte[] aesKey = new byte[16]; // AES keys are 16 bytes
        // Same rule as decrypt: the first 16 bytes are used and shorter material throws
        // IndexOutOfBoundsException.
        System.arraycopy(keyMaterial, 0, aesKey, 0, 16);
        try {
            SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
            initCiphers(keySpec);
            byte[] output = new byte[encryptCipher.getOutputSize(plaintext.length)];
            output = encryptCipher.doFinal(plaintext);
            return output;
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }
}
