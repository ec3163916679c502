/*
 * Represents the SMS capability, which carries no data: createFromStream ignores the stream and
 * serialize writes only a CAPID_SMS header of CAP_SIZE, 4 bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCapSms extends WireCap {
	private static final int CAP_SIZE = 4;

	public static MRVCCapSms createFromStream(VirtualStream stream) {
		return new MRVCCapSms();
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int serialize(byte[] buffer, int offset) {
		return VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_SMS, CAP_SIZE);
	}

	public String toString() {
		return "CAPID_SMS";
	}
}
