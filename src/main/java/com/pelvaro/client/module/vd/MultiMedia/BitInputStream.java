/*
 * Reads bit fields from a byte array, most significant bit first, optionally limited to a window
 * given by an offset and a length. readBits assembles up to 32 bits by calling readBit once per
 * bit. readBit tracks the byte index, the bit position within that byte and a count of bits still
 * allowed.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import java.io.IOException;

class BitInputStream
{
    private byte[] mBuffer = null;
    private int    mCurrentByte = 0;
    private byte   mNextBit = 0;
    private int    mBitsLeft = 0;
    
    public BitInputStream(byte[] buffer)
    {
        mBuffer = buffer;
        mCurrentByte = 0;
        mBitsLeft = mBuffer.length * 8;
    }
    
    public BitInputStream(byte[] buffer, int offset, int length) throws IOException
    {
        mBuffer = buffer;
        mCurrentByte = offset;
        mBitsLeft = length * 8;
        
        if ((offset+length) > buffer.length)
            throw new IOException("byte buffer is not long enough");
    }

    private synchronized byte readBit()
    {
        // The byte index advances lazily, at the start of the read that follows the eighth bit of
        // a byte, so a position of 8 means the current byte is used up.
        if (mNextBit == 8)
        {
            mCurrentByte++;
            mNextBit=0;
        }
        
        if (mBitsLeft < 1)
        {
            return -1;
        }
        
        byte result = 0;
        // Position 0 is the byte's highest bit: the mask is 1<<(7-mNextBit), so position 0 tests
        // 0x80 and position 7 tests 0x01.
        if ((mBuffer[mCurrentByte] & (1 << (7-mNextBit))) > 0)
            result = 1;
        else
            result = 0;
        
        mNextBit++;
        //Decrement remaining bit count
        mBitsLeft--;
        return result;
    }
    
    public synchronized int readBits(int n) throws IOException
    {
        if (n > mBitsLeft)
        {
            throw new IOException("not enough bits left to read");
        }
        
        if (n > 32)
        {
            throw new IOException("can't read that many bits ahead");
        }
        
        int result = 0;
        for (int i=0; i<n; i++)
        {
            int bit = readBit();
            // Bits are placed from the top down: for n=3 and bits 1,0,1 the shifts are 2,1,0,
            // giving 0b101 = 5. The n > mBitsLeft check above keeps readBit from returning -1
            // inside this loop.
            result |= (bit << ((n-i)-1)); 
        }
        
        return result;
    }
}
