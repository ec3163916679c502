/*
 * Reads and writes a bind request. After the header come a 2-byte offset to the capability blocks,
 * a 1-byte block count and a pad byte, then the blocks. SCardCmdCaps parses, counts, sizes and
 * serializes the capabilities, while this class handles the fixed fields. _oCapBlocks and
 * _capBlocksCount record what was parsed and are used only by toString.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.IOException;

public class SCardCmdBindRequest extends SCardCmdCaps implements SCardCmdExternal
{
    /**
     * Header plus the 2-byte offset, 1-byte count and 1 pad byte.
     */
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4;

    public int getCmdCode()
    {
        return SCardConstants.CMD_BIND_REQUEST;
    }

    private SCardVdHeader _header;
    private short _oCapBlocks;
    private byte _capBlocksCount;

    public SCardVdHeader getHeader()
    {
        return _header;
    }

    public SCardCmdBindRequest(SCardVdHeader header, VirtualStream stream) throws EOFException, IOException
    {
        initialize(header, stream);
    }

    public void initialize(SCardVdHeader header, VirtualStream stream) throws EOFException, IOException
    {
        _header = header;
        _oCapBlocks = (short)stream.readUInt2();
        _capBlocksCount = (byte)stream.readUInt1();
        stream.skipBytes(1);
        // The offset is measured from the message start, so any gap between the fixed fields and
        // the first block is skipped. For example, an offset of CMD_BASE_SIZE + 4 skips 4 bytes.
        if (_capBlocksCount > 0)
        {
            if (_oCapBlocks < CMD_BASE_SIZE)
                throw new IOException("SCard VC ProtocolError: (_capBlocksCount > 0) && (_oCapBlocks < CMD_BASE_SIZE)");
            stream.skipBytes((short)(_oCapBlocks - CMD_BASE_SIZE));
        }
        super.readCaps(_capBlocksCount, stream);
    }

    public void send(VirtualStream stream) throws IOException
    {
        final int cmdLimit = CMD_BASE_SIZE + getCapsSize();
        byte[] buf = new byte[cmdLimit];
        int pos = 0;

        pos = new SCardVdHeader((short)(cmdLimit), (byte)getCmdCode(), (byte)(0x00)).serialize(buf, pos);

        // Caps are written right after the fixed fields, so the offset is CMD_BASE_SIZE. The
        // buffer, sized from getCapsSize, is exactly filled only if serializeCaps writes that many
        // bytes.
        final int OCapBlocks = CMD_BASE_SIZE;
        pos = ArrayWriter.writeInt2(buf, pos, (short)(OCapBlocks));
        pos = ArrayWriter.writeByte(buf, pos, (byte)(countCaps()));
        pos = ArrayWriter.writeByte(buf, pos, (byte)(0x00));
        pos = serializeCaps(buf, pos);
        stream.writeBytes(buf, 0, buf.length);
    }

    public String toString()
    {
        String ret = "";
        ret += "SCardCmdBindRequest: ";
        ret += ("oCapBlocks: " + _oCapBlocks + " ");
        ret += ("CapBlocksCount: " + _capBlocksCount + " ");
        ret += super.toString();
        return ret;
    }
}
