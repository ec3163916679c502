/*
 * Handles a capability whose payload is a single 32-bit command bit mask. createFromStream reads
 * only that mask, while serialize writes a capability head in front of it. CAP_SIZE is the total
 * length handed to VDCapHead, with the mask included.
 */
package com.pelvaro.client.module.vd.scard.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SCardCapExtendedCommandSupport extends WireCap
{
    private static final int CAP_SIZE = 8;;  // aligned on 4 Byte boundary
    private int _commandBitMask = 0;

    public SCardCapExtendedCommandSupport()
    {
    }

    public SCardCapExtendedCommandSupport(int commandBitMask)
    {
        _commandBitMask = commandBitMask;
    }

    public int getCommandBitMask() {
        return _commandBitMask;
    }


    public void setCommandBitMask( int commandBitMask) {
        this._commandBitMask = commandBitMask;
    }
    /**
     * Reads exactly 4 bytes and throws EOFException if the stream ends before that.
     */
    public static SCardCapExtendedCommandSupport createFromStream(VirtualStream stream) throws EOFException {
        SCardCapExtendedCommandSupport cap = new SCardCapExtendedCommandSupport();
        cap._commandBitMask = stream.readInt4();
        return cap;
    }

    @Override
    public int getSize() {
        return CAP_SIZE;
    }

    /**
     * Passes idx through the head writer and then the mask writer and returns the final index, so
     * callers can place several capabilities one after another in one buffer.
     */
    @Override
    public int serialize(byte[] buf, int idx) {
        // capability type 3: extended command support
        idx = VDCapHead.serialize(buf, idx, SCardConstants.CAP_TYPE_EXTENDED_COMMAND_SUPPORT, CAP_SIZE);
        idx = ArrayWriter.writeInt4(buf, idx, _commandBitMask);
        return idx;
    }

    @Override
    public String toString() {
        return ("SCARDVD_CAP_TYPE_EXTENDED_COMMAND_SUPPORT: CommandBitMask: 0x" + Integer.toHexString(this._commandBitMask));
    }
}
