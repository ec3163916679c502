package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MtVdCommandHeader
{
    /**
     * Constants
     */
    public final static int HEADER_SIZE = 4;   // Size is calculated as sizeof(int2) + sizeof(int2)
    
    /**
     * Data Members
     */
    private final int m_byteCount;
    private final int m_commandId;
    
    /**
     * Constructor
     * @param rawByteCount
     * @param rawCommandId
     */
    private MtVdCommandHeader(final int rawByteCount, final int rawCommandId)
    {
        m_byteCount = rawByteCount;
        m_commandId = rawCommandId;
    }
    
    /**
     * Create the instance of MtVdCommandHeader from a VirtualStream
     * @param vstrm
     * @return
     * @throws EOFException 
     */
    public static MtVdCommandHeader createFromStream(VirtualStream vstrm) throws EOFException
    {
        // Wire order is byte count first, then command id, each 2 bytes.
        int byteCount = vstrm.readInt2();
        int commandId = vstrm.readInt2();
        return new MtVdCommandHeader(byteCount, commandId);
    }
    
    // Header field accessors:
    public int getByteCount() { return m_byteCount; }
    public int getCommandId() { return m_commandId; }
   
    public int serialize(byte[] data, int offset)
    {
        return serialize(data, offset, m_byteCount, m_commandId);
        
    }
        /**
         * Serializes header when sending virtual stream
         * 
         * @param  data
         * @param  offset
         * @param  byteCn
         * @param  elemntType
         * @return int
         */
    public static int serialize(byte[] data, int offset, final int byteCn, final int elemntType) {
        
         // Written in the same order createFromStream reads them, so a serialized header can be
         // read back unchanged.
         offset = ArrayWriter.writeInt2(data, offset, byteCn);        
         offset = ArrayWriter.writeInt2(data, offset, elemntType);
         return offset;
    }

}
