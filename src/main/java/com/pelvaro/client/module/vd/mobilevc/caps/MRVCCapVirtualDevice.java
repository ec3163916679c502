/*
 * Describes a virtual-device capability: createFromStream rebuilds it by reading one two-byte
 * flags value, and serialize writes a capability head followed by those flags. getSize reports the
 * fixed total that callers use to size their buffers.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapVirtualDevice extends WireCap
{

    /**
     * Wire size in bytes of this capability, returned by getSize; it must change together with the
     * layout written by serialize.
     */
    private static final int CAP_SIZE = 6;

    private int m_vdoFlags;

    public MRVCCapVirtualDevice() {
    }

    public int getM_vdoFlags()
    {
        return m_vdoFlags;
    }

    public int getSize()
    {
        return CAP_SIZE;
    }

    public int serialize(byte[] byteArray, int byteArrayIndex)
    {
        // The head is given CAP_SIZE as the capability length, so the 6 bytes cover the head as
        // well as the two-byte flags written next.
        byteArrayIndex = VDCapHead.serialize(byteArray,byteArrayIndex, MrVcConstants.CAPID_VIRTUAL_DEVICE, CAP_SIZE);
        byteArrayIndex = ArrayWriter.writeInt2(byteArray,byteArrayIndex,m_vdoFlags);
        return byteArrayIndex;
    }

    public void setM_vdoFlags(int vdoFlags)
    {
        m_vdoFlags = vdoFlags;
    }

    public String toString()
    {
        StringBuilder capString = new StringBuilder();
        capString.append("CAPID_VIRTUAL_DEVICE VDO Flags = ");
        // Only bit 0 is decoded; when it is clear the string ends after the label.
        if ((m_vdoFlags & 1) != 0) {
            capString.append("CMP_VIRTUAL_DEVICE_SUPPORT");
        }
        return capString.toString();
    }

    public static MRVCCapVirtualDevice createFromStream(VirtualStream vStream)
    throws EOFException
    {
        // Reads just the flags; an EOFException from readInt2 reaches the caller.
        MRVCCapVirtualDevice cap = new MRVCCapVirtualDevice();
        cap.setM_vdoFlags(vStream.readInt2());
        return cap;

    }

}
