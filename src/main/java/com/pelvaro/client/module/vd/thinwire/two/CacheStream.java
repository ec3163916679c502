/*
 * Reads little-endian integers, strings and byte runs from a window of a byte array set by reset,
 * which must run before any read. One cursor advances through the window. Seek and getPos count
 * from the window start, while readString, readBytes and available measure against the window end.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

public class CacheStream extends TwTwoReadStream {

    private char[] unicodeBuffer = new char[0];

    /**
     * Decodes byte pairs, low byte first, into chars, reusing a buffer that only grows; an odd
     * final byte is skipped, so length 5 yields 2 chars and advances the cursor by 5.
     */
    private String readUnicode(int length) throws IOException {
        int charLen = length >> 1;
        
        if(charLen > unicodeBuffer.length) {
            unicodeBuffer = new char[charLen];
        }

        int outLength = 0;
        while(length > 1) {
            unicodeBuffer[outLength++] = 
                (char)((inputData[inputOffset] & 0xFF) | inputData[inputOffset+1] << 8);
            
            inputOffset += 2;
            length -= 2;
        }
        
        if(length == 1)
            ++inputOffset;
    
        return new String(unicodeBuffer, 0, outLength);
    }

    private byte inputData[];
	private int inputOffset;
    // seek positions are relative to baseOffset
    private int baseOffset;
    // inputOffset must be bounded by objectEnd
    private int objectEnd;

    public void reset(byte[] data, int offset, int length) {
        inputData = data;
        inputOffset = offset;
        baseOffset = offset;
        objectEnd = offset + length;
        clearLastCoordinate();		
    }

    /**
     * Positions count from the reset offset: after reset(d, 100, 50), seek(10) puts the cursor at
     * index 110.
     */
    public void seek(int pos) {
        inputOffset = baseOffset + pos;		
    }

    // Thinwire Inherited Methods 

    @Override
    public String readString(int encoding, int len) throws IOException {
        if (inputOffset + len > objectEnd) {
            throw new IOException("readBytes - bad read");
        }

        String str;
        if(encoding != 1) {
            // Any encoding other than 1 decodes the bytes with the platform default charset.
            str = new String(inputData, inputOffset, len);
            inputOffset += len;
        } else {
            str = readUnicode(len);
        }

        return str;

    }

    @Override
    public byte readByte() throws IOException {
        return inputData[inputOffset++];
    }

    @Override
    public int readUInt1() throws IOException {
        return inputData[inputOffset++] & 0xFF;
    }

    @Override
    public int readUInt2() throws IOException {
        return inputData[inputOffset++] & 0xFF | (inputData[inputOffset++] & 0xFF) << 8;
    }

    @Override
    public int readUInt3() throws IOException {
        return inputData[inputOffset++] & 0xFF | (inputData[inputOffset++] & 0xFF) << 8 |
        (inputData[inputOffset++] & 0xFF) << 16;
    }

    @Override
    public int readInt2() throws IOException {
        // Unlike readUInt2, the top byte is left unmasked so its sign spreads: bytes FF FF give -1
        // here but 65535 there.
        return inputData[inputOffset++] & 0xFF | inputData[inputOffset++] << 8;
    }	
    @Override
    public int readInt3() throws IOException {
        return inputData[inputOffset++] & 0xFF | (inputData[inputOffset++] & 0xFF) << 8 |
        inputData[inputOffset++] << 16;
    }

    @Override
    public int readInt4() throws IOException {
        return inputData[inputOffset++] & 0xFF | (inputData[inputOffset++] & 0xFF) << 8 |
        (inputData[inputOffset++] & 0xFF) << 16 | inputData[inputOffset++] << 24;
    }

    @Override
    public int available() {
        return objectEnd - inputOffset;
    }

    @Override
    public void readBytes(byte[] pv, int offset, int len) throws IOException {
        // Rejects negative lengths and any read past objectEnd before copying, so a failed call
        // leaves the cursor unchanged.
        if (len < 0 || inputOffset + len > objectEnd) {
            throw new IOException("readBytes - bad read");
        }
        System.arraycopy(inputData, inputOffset, pv, offset, len);
        inputOffset += len;
    }

    @Override
    public void skipBytes(int len) {
        inputOffset += len;
    }

    public byte[] getData() {
        return inputData;
    }

    public int getCurrentOffset() {
        return inputOffset;
    }

    public byte[] getInputData() {
        return inputData;
    }

    /**
     * Together with getInputData and getObjectEnd, lets BitmapDecoder.decompressJpeg hand the
     * unread rest of the window to the decoders without copying it.
     */
    int getInputOffset() {
        return inputOffset;
    }

    public int getPos() {
        return inputOffset - baseOffset;
    }

    int getObjectEnd() {
        return objectEnd;
    }
}
