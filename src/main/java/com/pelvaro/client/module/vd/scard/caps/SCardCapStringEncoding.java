/*
 * Handles a 12-byte capability. It holds a one-byte encoding-type bit mask, three reserved bytes,
 * and a 4-byte encoding data value. createFromStream reads these fields in the same order that
 * serialize writes them after the capability head. Reserved bytes read from the stream are echoed
 * back, and they are zero when the object is built through a constructor.
 */
package com.pelvaro.client.module.vd.scard.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SCardCapStringEncoding extends WireCap
{
    /**
     * Total length handed to VDCapHead, covering the head plus 8 payload bytes.
     */
    private static final int CAP_SIZE = 12;
    private byte _encodingTypeBitMask = 0;
    private int _encodingData = 0;
    private byte _reserved1, _reserved2, _reserved3;

    public SCardCapStringEncoding() {
    }

    /**
     * The reserved bytes stay zero.
     */
    public SCardCapStringEncoding(byte encodingTypeBitMask, int encodingData) {
        this._encodingTypeBitMask = encodingTypeBitMask;
        this._encodingData = encodingData;
    }
    /**
     * Reads the mask and the three reserved bytes before the 4-byte value, because that is their
     * order on the wire.
     */
    public static SCardCapStringEncoding createFromStream(VirtualStream stream) throws EOFException {
        SCardCapStringEncoding cap = new SCardCapStringEncoding();
        cap._encodingTypeBitMask = stream.readByte();
        cap._reserved1 = stream.readByte();
        cap._reserved2 = stream.readByte();
        cap._reserved3 = stream.readByte();
        cap._encodingData = stream.readInt4();

        return cap;
    }

    @Override
    public int getSize() {
        return CAP_SIZE;
    }

    public byte getEncodingTypeBitMask() {
        return _encodingTypeBitMask;
    }

    public void setEncodingTypeBitMask( byte encodingTypeBitMask) {
        this._encodingTypeBitMask = encodingTypeBitMask;
    }

    public int getEncodingData() {
        return _encodingData;
    }

    public void setEncodingData( int encodingData) {
        this._encodingData = encodingData;
    }
    /**
     * Returns the index just past the last byte written, so the caller can append the next
     * capability.
     */
    @Override
    public int serialize(byte[] buf, int idx) {
        // capability type 2: string encoding
        idx = VDCapHead.serialize(buf, idx, SCardConstants.CAP_TYPE_STRING_ENCODING, CAP_SIZE);
        idx = ArrayWriter.writeByte(buf, idx, _encodingTypeBitMask);
        idx = ArrayWriter.writeByte(buf, idx, _reserved1);
        idx = ArrayWriter.writeByte(buf, idx, _reserved2);
        idx = ArrayWriter.writeByte(buf, idx, _reserved3);
        idx = ArrayWriter.writeInt4(buf, idx, _encodingData);
        return idx;
    }

    @Override
    public String toString() {
        // Integer.toHexString sign-extends the byte mask. A mask with the top bit set, such as
        // 0x80 (read as -128), prints as ffffff80.
        return ("SCARDVD_CAP_TYPE_STRING_ENCODING: EncodingTypeBitMask: 0x" + Integer.toHexString(_encodingTypeBitMask)
                + "EncodingData: " + this._encodingData);
    }
}
