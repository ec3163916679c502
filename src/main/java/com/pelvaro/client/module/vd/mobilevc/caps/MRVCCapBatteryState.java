/*
 * Battery-state capability with no payload: serialize writes only the capability header, with the
 * size 4 that getSize also returns.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Battery state capability.
 *
 */
public class MRVCCapBatteryState extends WireCap {

    private static final int CAP_SIZE = 0x0004;

    /**
     * The stream is not read, so no bytes after the capability header are consumed.
     */
    public static MRVCCapBatteryState createFromStream(VirtualStream stream) {
        return new MRVCCapBatteryState();
    }

    @Override
    public int serialize(byte[] dest, int offset) {
        return VDCapHead.serialize(dest, offset, MrVcConstants.CAPID_BATTERY_STATE, CAP_SIZE);
    }

    @Override
    public int getSize() {
        return CAP_SIZE;
    }
    
    @Override
    public String toString() {
    	return "CAPID_BATTERY_STATE";
    }
}
