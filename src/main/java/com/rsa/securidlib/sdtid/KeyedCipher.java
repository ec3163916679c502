package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * A block cipher bound to its key material that decrypts and encrypts blocks of bytes.
 */
public interface KeyedCipher {
	/**
	 * Decrypt a block of bytes using the implementation's algorithm and key material.
	 *
	 * @param cipherText
	 *            A non-null byte array (encrypted content) to be decrypted.
	 * @throws DecryptFailException
	 *             If the decryption fails.
	 * @throws InvalidParameterException
	 *             If the input parameter is null.
	 * @return The decrypted contents of the input.
	 */
	public byte [] decrypt(byte[] cipherText) throws DecryptFailException, InvalidParameterException;

	/**
	 * Encrypt a block of bytes using the implementation's algorithm and key material.
	 *
	 * @param msg
	 *            The block of bytes to be encrypted.
	 * @throws EncryptFailException If the encryption fails.
	 * @throws InvalidParameterException
	 *             If the input parameter is null.
	 * @return The encrypted contents of the input.
	 */
	public byte [] encrypt(byte[] msg) throws EncryptFailException, InvalidParameterException;
}
