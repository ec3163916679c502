/*
 * Handles a capability made of a 2-byte supported-reader count and two reserved bytes.
 * createFromStream reads them in the same order that serialize writes them after the capability
 * head. Reserved bytes read from the stream are kept and written back unchanged. They are zero
 * when the object is built through a constructor.
 */
package com.pelvaro.client.module.vd.scard.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SCardCapNativeOsSCardSupport extends WireCap
{
    /**
     * Total length passed to VDCapHead, covering the head plus the four payload bytes.
     */
    private static final int CAP_SIZE = 8;;  // aligned on 4 Byte boundary
    private short _supportedReadersCount = 0;
    private byte _reserved1, _reserved2;

    public SCardCapNativeOsSCardSupport() {
    }

    public SCardCapNativeOsSCardSupport(short supportedReadersCount) {
        this._supportedReadersCount = supportedReadersCount;
    }

    public short getSupportedReadersCount() {
        return _supportedReadersCount;
    }

    public void setSupportedReadersCount(short supportedReadersCount) {
        this._supportedReadersCount = supportedReadersCount;
    }

    public static SCardCapNativeOsSCardSupport createFromStream(VirtualStream stream) throws EOFException {
        SCardCapNativeOsSCardSupport cap = new SCardCapNativeOsSCardSupport();
        // readUInt2 yields 0 to 65535, and the cast wraps values above 32767. For example, 40000
        // becomes -25536, which the getter and toString report as negative, while serialize writes
        // the same 16 bits back.
        cap._supportedReadersCount = (short) stream.readUInt2();
        cap._reserved1 = (byte) stream.readUInt1();
        cap._reserved2 = (byte) stream.readUInt1();

        return cap;
    }

    @Override
    public int getSize() {
        return CAP_SIZE;
    }

    /**
     * The writers run in the same order createFromStream reads, so a parse followed by serialize
     * reproduces the payload.
     */
    @Override
    public int serialize(byte[] buf, int idx) {
        // capability type 1: native OS smart card support
        idx = VDCapHead.serialize(buf, idx, SCardConstants.CAP_TYPE_NATIVE_OS_SCARD_SUPPORT, CAP_SIZE);
        idx = ArrayWriter.writeInt2(buf, idx, _supportedReadersCount);
        idx = ArrayWriter.writeByte(buf, idx, _reserved1);
        idx = ArrayWriter.writeByte(buf, idx, _reserved2);
        return idx;
    }

    @Override
    public String toString() {
        return ("SCARDVD_CAP_TYPE_NATIVE_OS_SCARD_SUPPORT: SupportedReaderCount: " + (int) this._supportedReadersCount);
    }
}
