package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * This class implements the functionality to Create and Send multitouch MT element header
 *
 */
public class MtVcElementHeader
{
    /**
     * Constants
     */
    public final static int HEADER_SIZE = 8;  // Size is calculated as sizeof(int4) + sizeof(int4)
    
    /* Data members */
    private int m_byteCount;
    /**
     * Selects how the payload after the header is read; MtVcUtil skips types it does not know.
     */
    private int m_elementType;

    /**
     * Constructor
     * @param byteCnt
     * @param elementType
     */
    private MtVcElementHeader(final int byteCnt, final int elementType){
        // Initialize the fields
        m_byteCount = byteCnt;
        m_elementType = elementType; 
    }

    // Note: The code here assumes that the stream is positioned at the start of the header. Also it doesn't support resetting of the pointer in case of an error.

    /**
     * Create the instance of MtVcElementHeader from a VirtualStream
     * @param vStream
     * @return
     */
    public static MtVcElementHeader createFromStream(VirtualStream vStream) throws EOFException
    {
        // Java evaluates arguments left to right, so the byte count is read before the element
        // type, matching the wire order.
        return new MtVcElementHeader(vStream.readInt4(), vStream.readInt4());
    }

    /**
     * Returns the Byte Count of this element.  This includes sizeof(MtVcElementHeader) + offset, where offset is the size of any
     * variable length data (running behind this message header).
     * @return integer byte count
     */
    public int getByteCount()
    {
        // Callers subtract HEADER_SIZE to find the payload length. A count below 8 gives no
        // payload and nothing is skipped.
        return this.m_byteCount;
    }

    /**
     * Returns the element type for the specific header
     * @return integer element type for specific header
     */
    public int getElementType()
    {
        return this.m_elementType;
    }

    /**
     * Adds the fields of this header to the byte array
     * @param data byte array to add fields to
     * @param offset index 
     * @return offset after the header
     */
    public int serialize(byte[] data, int offset)
    {
        // Same layout as the static serialize below: 4-byte count, then 4-byte type, for 8 bytes
        // in total.
        offset = ArrayWriter.writeInt4(data, offset, m_byteCount);
        offset = ArrayWriter.writeInt4(data, offset, m_elementType);

        return offset;
    }

    /**
     * Serializes header when sending virtual stream.
     * @param data byte array
     * @param offset index for byte[]
     * @param byteCnt byte count
     * @param elemntType element type
     * @return int index
     */
    public static int serialize(byte[] data, int offset, final int byteCnt, final int elemntType) {

        offset = ArrayWriter.writeInt4(data, offset, byteCnt);
        offset = ArrayWriter.writeInt4(data, offset, elemntType);

        return offset;
    }
}
