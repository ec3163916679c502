package com.rsa.ctkip.crypto;

/**
 * This class implements the OMAC (CMAC) message authentication procedure
 * on top of a block cipher.
 */
public final class Omac {
	private BlockCipher cipher;
	private int blockSize;
	private byte[] subkey;
	private byte[] chainValue;
	private int remaining;
	private int rbConstant;

	/*
	 * state values:
	 *    -1 : initialization needed
	 *     0 : updates can be done
	 *     1 : internal block ready, finishBlock is done
	 */
	private int state;

	/**
	 * This constructor creates an object ready to perform OMAC operations
	 * using a given cipher.
	 *
	 * @param blockCipher An instance of a block cipher
	 *
	 * @throws RuntimeException if the block size of the provided cipher is
	 * neither 16 nor 8 bytes
	 *
	 * @see BlockCipher
	 */
	public Omac(BlockCipher blockCipher) {
		this.cipher = blockCipher;
		this.blockSize = blockCipher.getBlockSize();
		this.remaining = blockSize;
		if (blockSize != 16 && blockSize != 8) {
			throw new RuntimeException("Block size not supported");
		}

		this.rbConstant = (blockSize == 16) ? 135 : 27;

		this.subkey = new byte[blockSize];
		fill(subkey, (byte)0);

		this.chainValue = new byte[blockSize];
		fill(chainValue, (byte)0);

		state = -1;
	}

	/**
	 * Fills a byte array with a constant value.
	 *
	 * @param array The array to fill
	 *
	 * @param value The value to use to fill the array
	 */
	private void fill(byte[] array, byte value) {
		int lengthArray = array.length;

		for (int i=0; i<lengthArray; ++i) {
			array[i] = value;
		}
	}

	/**
	 * Completes the OMAC processing.
	 */
	public void finishBlock() {
		if (state != 0) {
			throw new RuntimeException("OMAC computation not initialized");
		}
		if (remaining > 0) {
			int msb = subkey[0] & 0x80;
			for (int i=0; i<blockSize-1; ++i) {
				subkey[i] = (byte)((subkey[i] << 1) | ((subkey[i+1] & 0xFF) >>> 7));
			}
			subkey[blockSize-1] = (byte)((subkey[blockSize-1] << 1) ^ (msb != 0 ? rbConstant : 0));

			// padding
			int index = blockSize-remaining;
			chainValue[index] ^= (byte)0x80;

			remaining = 0;
		}

		for (int i=0; i<blockSize; ++i) {
			chainValue[i] ^= subkey[i];
		}
		cipher.encryptBlock(chainValue, chainValue);
		state = 1;
	}

	/**
	 * Starts the OMAC processing.
	 */
	public void initialize() {
		// subkey = E_K(0)
		fill(subkey,(byte)0);
		cipher.encryptBlock(subkey, subkey);

		int msb = subkey[0] & 0x80;
		for (int i=0; i<blockSize-1; ++i) {
			subkey[i] = (byte)((subkey[i] << 1) | ((subkey[i+1] & 0xFF) >>> 7));
		}
		subkey[blockSize-1] = (byte)((subkey[blockSize-1] << 1) ^ (msb != 0 ? rbConstant : 0));

		fill(chainValue, (byte)0);
		remaining = blockSize;
		state = 0;
	}

	/**
	 * Performs OMAC over a range of bytes.
	 *
	 * @param input The input data over which to compute the MAC
	 *
	 * @param inputLength The number of bytes to be included in the MAC
	 */
	public void update(byte[] input, int inputLength) {
		if (state != 0) {
			throw new RuntimeException("OMAC computation not initialized");
		}
		// a block is encrypted only when more input follows, so the last block is left for finishBlock

		int offset = blockSize-remaining;
		int i;
		int bytes = 0;
		while (inputLength > remaining) {
			for (i = 0; i < remaining; ++i) {
				chainValue[offset + i] ^= input[bytes + i];
			}
			cipher.encryptBlock(chainValue, chainValue);

			inputLength -= remaining;
			bytes+=remaining;
			remaining = blockSize;
			offset = 0;
		}

		for (i=0; i<inputLength; ++i) {
			chainValue[offset + i] ^= input[bytes + i];
		}
		remaining -= inputLength;
	}

	/**
	 * This method returns the tag of the OMAC operation, finishing it
	 * first if needed.
	 *
	 * @return A byte array containing the value of the tag.
	 */
	public byte[] getTag() {
		if (state == 0) {
			finishBlock();
		} else if (state != 1) {
			throw new RuntimeException("OMAC computation not initialized");
		}
		return chainValue;
	}
}
