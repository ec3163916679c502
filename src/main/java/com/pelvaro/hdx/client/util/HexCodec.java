package com.pelvaro.hdx.client.util;

/**
 * Utility for decoding scrambled hex strings.
 * The input is a 4-digit hex length followed by hex-encoded bytes, the first of which
 * is the key used to unscramble the rest.
 *
 *       This class assumes raw byte encoding only.  No UTF8 or UTF16.   
 */
public final class HexCodec {

    private static byte[] hexDigits= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    /**
     * Maps a lowercase hex digit character to its value; every other byte maps to 0.
     */
    private static byte[] nibbleTable = new byte[256];
    static {
        for (int i= 0; i < 256; ++i)
            nibbleTable[i] = 0;
        for (int i= 0; i < 16; ++i)
            nibbleTable[hexDigits[i]] = (byte)i;
    }
    
    /**
     * Convert a hex string (in a byte array) to the corresponding bytes. The first four hex digits
     * give the number of bytes that follow. Characters that are not hex digits count as zero.
     *
     * @param pText A byte buffer holding the hex text
     * @param pData Receives the decoded bytes
     * @return The number of decoded bytes, or 0 if the text is too short or the length is over 15
     *         or longer than the text
     */
    private static int parseHexInto(final byte[] pText, final byte[] pData) {
        if (pText.length < 4)
            return 0;

        // Bytes are signed, so a non-ASCII text byte gives a negative index and throws.
        int iLength= (nibbleTable[pText[0]] << 12) + (nibbleTable[pText[1]] << 8) +
                     (nibbleTable[pText[2]] << 4)  +  nibbleTable[pText[3]];
        // Limits output to 15 bytes; decodeBytes then writes a terminator at index 14 at most.
        if (iLength > 15)
            return 0;
        // Also rejects a length the text cannot hold, e.g. "0003" followed by only 4 hex digits.
        if (iLength > (pText.length-4)/2)
            return 0;
        int iTextRead= 4;

        for (int i= 0; i< iLength; ++i) {
            pData[i]= (byte)(nibbleTable[pText[iTextRead++]] << 4);
            pData[i] += nibbleTable[pText[iTextRead++]];
        }
        
        return iLength;
    }           
    
    /**
     * Convert a byte array that represents a C string into a String object.
     *
     * @param pData A byte array, read up to the first 0 byte
     * @return the resulting string
     */
    private static String toCString(final byte[] pData) {
        int i;
        // Stops at the first zero or at the end of the array.
        for ( i= 0; i < pData.length && pData[i] != 0; ++i)
            ;
        return new String(pData,0,i);
    }
    
    /**
     * Unscramble the passed byte array in place.
     *
     * @param key The unscramble key.
     * @param theBytes The bytes to be unscrambled.
     * @param iDataLength The number of bytes to unscramble.
     * @return theBytes
     */
    public static byte[] unscramble(final int key, final byte[] theBytes, final int iDataLength) {
        if (iDataLength == 0)
            return theBytes;

        // Runs from the end backwards so each step reads the still-scrambled byte before it.
        for (int i= iDataLength; i > 1; --i)
            theBytes[i - 1] ^= theBytes[i - 2] ^ key;
        if (iDataLength >= 1)
            theBytes[0] ^= (byte)((key | (byte)0x43));

        return theBytes;
    }
    public static byte[] decodeBytes(final byte[] pData) {
        final int MAXIMUM_BUFFER_SIZE= 41;
        byte bUnscramble;
        int iBinaryLength;
        byte[] pResult= new byte[MAXIMUM_BUFFER_SIZE];

        // A result of zero leaves pResult all zero, so decode returns an empty string.
        iBinaryLength= parseHexInto(pData, pResult);
        if (iBinaryLength != 0) {
            // Pull out unscrambler now
            bUnscramble= pResult[0];
            // and step down one byte (dropping the key byte from the front)
            for (int i= 0; i < iBinaryLength; ++i)
                pResult[i]= pResult[i + 1];
            --iBinaryLength;
            pResult= unscramble(bUnscramble, pResult, iBinaryLength);
        }
        // Zero terminate after the data
        pResult[iBinaryLength]= 0;
        return pResult;
    }

    private static byte[] getBytes(final String s) {
        // Uses the platform default charset; the hex text is expected to be ASCII.
        return s.getBytes();
    }

    public static String decode(final String pData) {
        if (pData == null)
            // Warning - do not pass a null to parseHexInto, it causes a null pointer exception
            return null;
        return toCString(decodeBytes(getBytes(pData)));
    }
}
