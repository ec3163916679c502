/*
 * Serves as the read stream of the command being processed. consumeData points it at that
 * command's payload inside the dispatcher's buffer, readers take bytes and little-endian integers
 * from pos toward limit, and resetWrite drops the payload. Every read checks the bytes left first
 * and throws EOFException instead of reading past the payload.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ReadStream;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

/**
 * The winstation driver's read side: holds the payload of the command being processed, handed in
 * by the WDDispatcher, and reads it little endian. Reading past the payload throws EOFException.
 */
public class WDStream implements DataConsumer, ReadStream {
    /**
     * The payload is data from start up to limit; pos is the next byte to read.
     */
    private byte[] data = new byte[0];
    private int start;
    private int pos;
    private int limit;

    @Override
    public void consumeData(byte[] buf, int off, int sz) {
        // Keeps a reference to the caller's buffer, not a copy, so reads hold only while that
        // buffer still has this payload.
        data = buf;
        start = off;
        pos = off;
        limit = off + sz;
    }

    @Override
    public void endConsuming(int error, Throwable cause) {
        resetWrite();
    }

    @Override
    public void warn(Throwable cause) {
    }

    /** Goes back to the start of the current command's payload. */
    public void resetRead() {
        pos = start;
    }

    /** Drops the current payload once its command is processed. */
    public void resetWrite() {
        data = new byte[0];
        start = pos = limit = 0;
    }

    private void need(int count) throws EOFException {
        // A negative count is rejected too, so readBytes and skipBytes cannot move pos backward.
        if (count < 0 || limit - pos < count) {
            throw new EOFException("Command payload has " + (limit - pos) + " bytes, " + count + " needed");
        }
    }

    @Override
    public int available() {
        return limit - pos;
    }

    @Override
    public byte readByte() throws EOFException {
        need(1);
        return data[pos++];
    }

    @Override
    public void readBytes(byte[] buffer, int offset, int length) throws EOFException {
        need(length);
        System.arraycopy(data, pos, buffer, offset, length);
        pos += length;
    }

    @Override
    public int readInt2() throws EOFException {
        // The short cast sign-extends: bytes FE FF give 0xFFFE, read as -2.
        return (short) readUInt2();
    }

    @Override
    public int readInt3() throws EOFException {
        int r = readUInt3();
        // Bit 23 is the sign: 0x800000 becomes 0xFF800000, that is -8388608.
        return (r & 0x00800000) != 0 ? r | 0xFF000000 : r;
    }

    @Override
    public int readInt4() throws EOFException {
        need(4);
        // The top byte is left unmasked because, shifted by 24, its sign lands in bit 31 as a
        // signed result needs.
        int r = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
        pos += 4;
        return r;
    }

    /** unitCode 1 reads UTF-16LE, any other ASCII; count is in bytes. */
    @Override
    public String readString(int unitCode, int count) throws EOFException {
        // count is in bytes, so 4 bytes of UTF-16LE give two characters.
        need(count);
        String s = new String(data, pos, count,
                unitCode == 1 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
        pos += count;
        return s;
    }

    @Override
    public int readUInt1() throws EOFException {
        return readByte() & 0xff;
    }

    @Override
    public int readUInt2() throws EOFException {
        need(2);
        int r = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        return r;
    }

    @Override
    public int readUInt3() throws EOFException {
        need(3);
        int r = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
        pos += 3;
        return r;
    }

    @Override
    public void skipBytes(int count) throws EOFException {
        need(count);
        pos += count;
    }
}
