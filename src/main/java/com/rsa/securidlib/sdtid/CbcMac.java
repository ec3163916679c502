package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * A class encapsulating a message authentication code computed with Cipher Block Chaining. This
 * implementation uses a block cipher with the value provided to <CODE>init</CODE> as the key.
 *
 * <p>For each block of message data, the previous block's ciphertext (starting with the IV) is EXCLUSIVE-ed
 * with successive message data before encryption occurs. The final, possibly partial, block is
 * zero padded. The MAC is the ciphertext from the final block after finish() is invoked.</p>
 */
public final class CbcMac {
    private KeyedCipher cipher;
    private byte[] keyBlock = null;
    private byte[] block = null;
   private byte[] lastOutput = null;
   private int pendingCount;
   private boolean initialized = false;
   private CryptoSuite cryptoSuite;

    /**
     * Construct a CbcMac object with a specific encryption scheme.
     *
     * @param  cryptoSuite the encryption scheme used for the MAC; cannot be null.
     * @exception InvalidParameterException if the encryption suite is null.
     */
    public CbcMac(CryptoSuite cryptoSuite) throws InvalidParameterException {
        int size;

        if (cryptoSuite == null) {
                throw new InvalidParameterException();
        }

        size = cryptoSuite.getBlockSize();
        this.keyBlock = new byte[size];
        this.block = new byte[size];
        this.lastOutput = new byte[size];
        this.cryptoSuite = cryptoSuite;
    }

    // Copy a maximum of count characters src to dest, starting at the specific offset.
    // If src is not as long as count, it is used in its entirety and the shortfall
    // is zero-padded. Any of the offsets can be 0.
    private void copyBlock(byte[] dest, int dstOffset, byte[] src, int srcOffset, int count)
    {
        int	len = dest.length;
        int	slen = src.length;
        int	mlen = len - dstOffset;
        int	mslen = slen - srcOffset;
        int	ncopy = (mlen > mslen) ? mslen : mlen;
        int	i;

        if (ncopy > count)
            ncopy = count;

        // Zero-pad the rest of the block.
        if (count > mslen) {
            if (count > mlen) {
                    count = mlen;
            }
            for (i = 0; i < count; i++) {
                    dest[i + dstOffset] = 0;
            }
        }

        // Copy the input 1-1.
        for (i = 0; i < ncopy; i++) {
                dest[i + dstOffset] = src[i + srcOffset];
        }
    }

    // Perform an exclusive-or on count characters of the two bytes, modifying dest in place.
    //
    // NOTE: This function is used in situations where src and dest lengths are guaranteed of at least size count,
    // hence the omission of length checking for src and dest.
    private void xorInto(byte[] dest, byte[] src, int count)
    {
        for (int i = 0; i < count; i++) {
            dest[i] ^= src[i];
        }
    }

    /**
     * Clears the chaining value, the pending block and the last output.
     */
    public void reset() {
        int size = cryptoSuite.getBlockSize();

        for (int i = size - 1; i >= 0; i--) {
                keyBlock[i] = 0;
                block[i] = 0;
                lastOutput[i] = 0;
        }

        pendingCount = 0;
    }

    /**
     * Accumulates a portion of a message into the MAC.
     *
     * <p>It has to handle any integral number of 8-bit bytes of data and may be called any number of
     * times before finish(), in between init() calls.</p>
     *
     * @param input        A buffer of data to accumulate into the MAC; must have length at least
     *                        amount
     * @param amount    The number of bytes to use from the input buffer.
     * @exception EncryptFailException
     *                        if init() has not been called before this method, or amount is negative.
     * @exception InvalidParameterException
     *                        if the input parameters are invalid.
     */
    public void update(byte[] input, int amount) throws EncryptFailException, InvalidParameterException
    {
        int    inull, isiz, ncopy;
        int ioff = 0;

        if (input == null) {
            throw new InvalidParameterException();
        }
        if (!initialized || amount < 0) {
                throw new EncryptFailException();
        }

        isiz = cryptoSuite.getBlockSize();
        inull = amount + pendingCount;

        // Chain every block while more than one block of data is available.
        while (inull > isiz) {
                ncopy = isiz - pendingCount;
                copyBlock(block, pendingCount, input, ioff, ncopy);
                xorInto(block, keyBlock, isiz);
                lastOutput = cipher.encrypt(block);
                System.arraycopy(lastOutput, 0, block, 0, isiz);
                ioff += ncopy;
                pendingCount = 0;
                inull -= isiz;
                System.arraycopy(block, 0, keyBlock, 0, isiz);
        }

        // Keep the remaining bytes pending, after any already pending, until more input arrives or
        // finish() is called.
        if (inull > 0) {
                copyBlock(block, pendingCount, input, ioff, inull - pendingCount);
                pendingCount = inull;
        }
    }

    /**
     * Initialize or re-initialize the MAC computation with the symmetric key to be used to encrypt
     * and the starting value of the chaining variable.
     *
     * @param mKey
     *            the array used to construct the key for the encryption; must be non-null.
     * @param vec
     *            the array used as the initialization vector (IV); must be non-null.
     * @exception EncryptFailException
     *            if the key cannot be initialized.
     * @exception InvalidParameterException
     *            if either of key or vec is null or not one block long.
     */
    public void init(byte[] mKey, byte[] vec) throws EncryptFailException, InvalidParameterException {
        if ((mKey == null) || (vec == null)) {
                throw new InvalidParameterException();
        }

        int ksiz = cryptoSuite.getBlockSize();
        int vsiz = cryptoSuite.getBlockSize();

        if (mKey.length != ksiz || vec.length != vsiz) {
                throw new InvalidParameterException();
        }

        pendingCount = 0;
        System.arraycopy(vec, 0, keyBlock, 0, ksiz);
        cipher = cryptoSuite.createCipher(mKey);
        initialized = true;
    }

    /**
     * Returns a MAC value from the data thus far accumulated when there is no more data to include.
     * If the full block size is not yet available from the accumulated input, the remainder is 0
     * padded.
     *
     * @return block array of bytes containing the computed MAC block.
     * @exception EncryptFailException
     *            if init() has not been called, or the encryption fails.
     * @exception InvalidParameterException
     *            if the cipher rejects the block.
     */
    public byte[] finish() throws EncryptFailException, InvalidParameterException
    {
            int i, blockSize;

            if (!initialized)
                    throw new EncryptFailException();

            blockSize = cryptoSuite.getBlockSize();

            // First, pad with zeroes if we have less than a full-sized block.
            if (pendingCount > 0) {
                    for (i = pendingCount; i < blockSize; i++) {
                            block[i] = 0;
                    }
                    xorInto(block, keyBlock, blockSize);
                    lastOutput = cipher.encrypt(block);
                    System.arraycopy(lastOutput, 0, block, 0, blockSize);
            }
            return block;
    }
}
