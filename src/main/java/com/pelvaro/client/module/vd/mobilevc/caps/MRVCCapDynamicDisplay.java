package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Dynamic display capability instance
 */
public class MRVCCapDynamicDisplay extends WireCap {

    /**
     * The capability has no body and consists of the 4-byte header alone.
     */
    private static final int CAP_SIZE = 4;

    /** Creates an instance of this class
     *
     * @param stream input stream
     * @return created instance
     */
    public static MRVCCapDynamicDisplay createFromStream(VirtualStream stream) {
        return new MRVCCapDynamicDisplay();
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
        // Writes only the header, with id 9, and returns offset + 4.
        return VDCapHead.serialize(dest, offset, MrVcConstants.CAPID_DYNAMIC_DISPLAY, CAP_SIZE);
    }

    /**
     * {@inheritDoc}
     */
    @Override public String toString() {
        return "CAPID_DYNAMIC_DISPLAY";
    }

}
