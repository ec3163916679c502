package com.rsa.ctkip.crypto;

/**
 * Block cipher used by {@link Omac}.
 */
public abstract class BlockCipher {
	/**
	 * This method returns the block size, in octets (bytes), of the block
     * cipher.
	 *
	 * @return An integer containing the number of bytes in an encryption block
	 */
	abstract public int getBlockSize();

	/**
	 * This method encrypts a block of plaintext into a block of ciphertext.
	 *
	 * @param inputBlock Bytes to encrypt
	 *
	 * @param outputBlock Output ciphertext bytes
	 */
	abstract public void encryptBlock(byte[] inputBlock, byte[] outputBlock);
}
