package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * This class implements the functionality to Create and Send multitouch MT many element array header
 * 
 */
public final class MtVcElementArrayHeader {
    /**
     * Two 2-byte fields: byte count, then element count.
     */
    public final static int HEADER_SIZE = 4;

    /**
     * Read from the wire without any bounds check; callers loop this many times.
     */
    public final int m_ElementsCount;

    /**
     * Constructor
     * @param byteCnt
     * @param count
     */
    private MtVcElementArrayHeader(final int byteCnt, final int count){
        // Initialize the fields
        m_ElementsCount = count;
    }

    /**
     * Create the instance of MtVcElementArrayHeader from a VS stream
     * @param vStream VirtualStream stream
     * @return
     */
    public static MtVcElementArrayHeader createFromStream(VirtualStream vStream) throws EOFException {
        // The array's declared byte count is read only to advance the stream; the value is not
        // kept.
        int rez = vStream.readInt2();
		return new MtVcElementArrayHeader(rez, vStream.readInt2());
    }

    /**
     * Serializes the received header in order to send through virtual stream
     * 
     * @param data
     * @param offset
     * @param byteCnt
     * @param elemntCnt
     * @return int offeset
     */
    private static int serialize(byte[] data, int offset, int byteCnt, final int elemntCnt)
    {
        offset = ArrayWriter.writeInt2(data, offset, byteCnt);
        offset = ArrayWriter.writeInt2(data, offset, elemntCnt);
        return offset;
    }

    /**
     * Serializes header when sending virtual stream.
     * 
     * @param data
     * @param offset
     * @param elemntCnt
     * @return int offset
     */
    public static int serialize(byte[] data, int offset, final int elemntCnt)
    {
         // The byte count written is the header size alone, 4, not the size of the elements that
         // follow.
         return serialize(data, offset, HEADER_SIZE, elemntCnt);
    }
}
