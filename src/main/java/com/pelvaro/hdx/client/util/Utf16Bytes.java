package com.pelvaro.hdx.client.util;

public class Utf16Bytes {
    /**
     * Calculate the number of bytes needed to write a string as 16-bit chars
     *
     * @param _sLC2 string to find length of
     * @param extraPad number of extra chars to pad output with
     * @return number of bytes to write (2*(length plus pad))
     */
    public static final int byteSize(final String _sLC2, final int extraPad) {
        // For example, "abc" with a pad of 1 needs (3 + 1) * 2 = 8 bytes.
        return (_sLC2.length() + extraPad) * 2;
    }

    /**
     * Write a String, little endian, 16 bits per char.
     *
     * @param buf The buffer object to write the chars into
     * @param bufOffset buffer write position offset.
     * @param _sLC2 The string to write to the buffer.
     * @return bufOffset + 2 * length of the string
     */
    public static final int writeString(final byte[] buf, final int bufOffset, final String _sLC2) {
        return writeChars(buf, bufOffset, _sLC2, _sLC2.length());
    }

    /**
     * Write a String, little endian, 16 bits per char.
     *
     * @param bufOffset offset to start writing to in buf
     * @param sStringIn The incoming string, to be written to the buffer as byte chars.
     * @param nLength Maximum number of characters from the string to write. If the string is longer, only the first
     *                nLength characters are written.
     * @return bufOffset + 2 * (number of characters written)
     */
    public static final int writeChars(final byte[] buf, final int bufOffset, final String sStringIn, final int nLength) {
        // buf needs 2 * min(length, nLength) bytes free from bufOffset; no null terminator is
        // written.
        int lengthInput;
        lengthInput= sStringIn.length();
        if (lengthInput > nLength)
            lengthInput= nLength;
        int iOut = bufOffset;
        for (int iIn= 0; iIn < lengthInput; ++iIn) {
            final int cAscii= sStringIn.charAt(iIn);
            buf[iOut]= (byte)cAscii;
            // Each char is written whole, so surrogate pairs pass through as two units.
            buf[iOut + 1]= (byte)(cAscii >>> 8);
            iOut += 2;
        }
        return bufOffset + lengthInput * 2;
    }
}
