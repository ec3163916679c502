/*
 * Carries the viewport capability as one two-byte feature mask. createFromStream reads it, the
 * getter and setter hold it, and serialize writes it after a CAPID_VIEWPORT header.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapViewPort extends WireCap {
	private static final int CAP_SIZE = 6;
	private int m_viewportFeatureFlags;

	public static MRVCCapViewPort createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapViewPort port = new MRVCCapViewPort();
		port.m_viewportFeatureFlags = stream.readInt2();
		return port;
	}

	public int getM_viewportFeatureFlags() {
		return this.m_viewportFeatureFlags;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_VIEWPORT, CAP_SIZE);
		return ArrayWriter.writeInt2(buffer, i, this.m_viewportFeatureFlags);
	}

	public void setM_viewportFeatureFlags(int viewportFeatureFlags) {
		this.m_viewportFeatureFlags = viewportFeatureFlags;
	}

	/**
	 * Returns a fixed label with no flag value, and its text is not the CAPID_VIEWPORT name that
	 * serialize uses. Searches of logged output should look for CAPID_SET_VIEWPORT_ORIGIN.
	 */
	public String toString() {
		return "CAPID_SET_VIEWPORT_ORIGIN";
	}
}
