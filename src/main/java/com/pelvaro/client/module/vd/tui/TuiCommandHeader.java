/*
 * Reads and writes the 4-byte command header: a 2-byte byte count, a 1-byte command id and one
 * reserved byte.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class TuiCommandHeader {
    public static final int HEADER_SIZE = 4;

    private int m_byteCount;
    private int m_commandId;
    private int m_reserved;

    /**
     * Used for outgoing headers; the reserved byte is written as 0.
     */
    public TuiCommandHeader(int byteCount, int commandId) {
        this.m_byteCount = byteCount;
        this.m_commandId = commandId;
        this.m_reserved = 0;
    }

    public static TuiCommandHeader createFromStream(VirtualStream stream) throws EOFException {
        // Java evaluates the arguments left to right, so the fields are read in wire order.
        return new TuiCommandHeader(stream.readInt2(), stream.readByte(), stream.readByte());
    }

    public int getByteCount() {
        return m_byteCount;
    }

    public int getCommandId() {
        return m_commandId;
    }

    /**
     * Writes the four header bytes at offset and returns the offset ArrayWriter gives after the
     * last one, where the caller writes the body.
     */
    public int serialize(byte[] buf, int offset) {
        offset = ArrayWriter.writeInt2(buf, offset, m_byteCount);
        offset = ArrayWriter.writeByte(buf, offset, m_commandId);
        offset = ArrayWriter.writeByte(buf, offset, m_reserved);
        return offset;

    }

    private TuiCommandHeader(int byteCount, int commandId, int reserved) {
        this.m_byteCount = byteCount;
        this.m_commandId = commandId;
        this.m_reserved = reserved;
    }
}
