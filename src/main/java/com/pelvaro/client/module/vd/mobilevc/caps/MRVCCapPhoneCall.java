/*
 * Represents the phone call capability, which has no payload: createFromStream reads nothing from
 * the stream, and serialize writes only a CAPID_PHONE_CALL header of CAP_SIZE, 4 bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCapPhoneCall extends WireCap {
	private static final int CAP_SIZE = 4;

	public static MRVCCapPhoneCall createFromStream(VirtualStream stream) {
		return new MRVCCapPhoneCall();
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int serialize(byte[] buffer, int offset) {
		return VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_PHONE_CALL, CAP_SIZE);
	}

	public String toString() {
		return "CAPID_PHONE_CALL";
	}
}
