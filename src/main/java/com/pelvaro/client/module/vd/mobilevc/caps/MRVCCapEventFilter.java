package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/** Capability of event filtering for MRVC*/
public class MRVCCapEventFilter extends WireCap {
    /**
     * A 2-byte flags field plus the 4-byte header gives 6.
     */
    private static final int CAP_SIZE = 6;

    private int m_eventFilterFlags;

    /** Creates an instance of this class
     *
     * @param stream input stream
     * @return created instance
     * @throws EOFException on wrong eof
     */
    public static MRVCCapEventFilter createFromStream(VirtualStream stream) throws EOFException {
        MRVCCapEventFilter mrvcCapEventFilter = new MRVCCapEventFilter();
        mrvcCapEventFilter.m_eventFilterFlags = stream.readInt2();
        return mrvcCapEventFilter;
    }

    /**
     * Returns EventFilterFlags
     *
     * @return m_eventFilterFlags
     */
    public int getEventFilterFlags() {
        return m_eventFilterFlags;
    }

    /**
     * Returns the size of this capability in bytes.
     *
     * @return size
     */
    @Override public int getSize() {
        return CAP_SIZE;
    }

    /**
     * Serializes this object.
     *
     * @param dest   Reference to the array to write the object's contents into.
     * @param offset Offset from which to write to.
     * @return The resulting offset.
     */
    @Override public int serialize(byte[] dest, int offset) {
        int localOffset = offset;
        // The header with id 17 is written first, then the flags. The result is offset + 6.
        localOffset = VDCapHead.serialize(dest, localOffset, MrVcConstants.CAPID_EVENT_FILTER, CAP_SIZE);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_eventFilterFlags);
        return localOffset;
    }


    /**
     * Sets EventFilterFlags
     *
     * @param eventFilterFlags
     */
    public void setEventFilterFlags(int eventFilterFlags) {
        m_eventFilterFlags = eventFilterFlags;
    }

    /**
     * {@inheritDoc}
     */
    @Override public String toString() {
        StringBuilder strRep = new StringBuilder();
        strRep.append("CAPID_EVENT_FILTER ");
        strRep.append("Event filter flags = ");

        // Only bit 1 is decoded. Other set bits do not appear in the text.
        if ((m_eventFilterFlags & 1) == 1)
            strRep.append("CMP_EVENT_FILTER_SUPPORT ");
        return strRep.toString();
    }

}
