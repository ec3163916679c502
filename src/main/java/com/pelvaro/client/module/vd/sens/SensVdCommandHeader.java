/*
 * Represents the 4-byte header that comes before each sensor channel command: a two-byte byte
 * count followed by a two-byte command id. The header is read from a VirtualStream in that order
 * and written in that order by both serialize overloads, which return the offset just after the
 * header.
 */
package com.pelvaro.client.module.vd.sens;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVdCommandHeader {
    public static final int HEADER_SIZE = 4;
    private int m_byteCount;
    private int m_commandId;

    private SensVdCommandHeader(int byteCount, int commandId) {
        this.m_byteCount = byteCount;
        this.m_commandId = commandId;
    }

    public static SensVdCommandHeader createFromStream(VirtualStream virtualStream) throws EOFException {
        return new SensVdCommandHeader(virtualStream.readInt2(), virtualStream.readInt2());
    }

    public int getByteCount() {
        return this.m_byteCount;
    }

    public int getCommandId() {
        return this.m_commandId;
    }

    /**
     * Writes the byte count first and uses the returned offset for the command id. Starting at
     * offset 10, it returns 14.
     */
    public int serialize(byte[] bArr, int i) {
        return ArrayWriter.writeInt2(bArr, ArrayWriter.writeInt2(bArr, i, this.m_byteCount), this.m_commandId);
    }

    /**
     * Writes a header from raw values without creating an instance, in the same field order as the
     * instance method.
     */
    public static int serialize(byte[] bArr, int i, int byteCount, int commandId) {
        return ArrayWriter.writeInt2(bArr, ArrayWriter.writeInt2(bArr, i, byteCount), commandId);
    }
}
