/*
 * Carries the scroll mode capability as two two-byte values: a mask of supported scroll modes and
 * a default scroll mode. createFromStream reads them in that order. serialize writes them in the
 * same order after a CAPID_SCROLL_MODES header, and toString names the supported modes.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapScrollModes extends WireCap {
	/**
	 * Header plus two two-byte fields: 4 + 2 × 2 = 8.
	 */
	private static final int CAP_SIZE = 8;
	private int m_defaultScrollMode;
	private int m_scrollModes;

	public static MRVCCapScrollModes createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapScrollModes modes = new MRVCCapScrollModes();
		modes.m_scrollModes = stream.readInt2();
		modes.m_defaultScrollMode = stream.readInt2();
		return modes;
	}

	public int getM_scrollModes() {
		return this.m_scrollModes;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_SCROLL_MODES, CAP_SIZE);
		int j = ArrayWriter.writeInt2(buffer, i, this.m_scrollModes);
		j = ArrayWriter.writeInt2(buffer, j, this.m_defaultScrollMode);
		return j;
	}

	public void setM_defaultScrollMode(int defaultScrollMode) {
		this.m_defaultScrollMode = defaultScrollMode;
	}

	public void setM_scrollModes(int scrollModes) {
		this.m_scrollModes = scrollModes;
	}

	/**
	 * Decodes only the mode mask into names, for bits 0x1 to 0x4; the default mode is printed as a
	 * raw number. For example, scrollModes 0x3 with default 2 gives the mouse wheel and drag names
	 * followed by 2.
	 */
	public String toString() {
		String str = "MRVC_CAPID_SCROLL_MODE ScrollModes = ";
		if ((this.m_scrollModes & 0x1) != 0) {
			str = str + "SCROLLMODE_MOUSEWHEEL_SUPPORT ";
		}
		if ((this.m_scrollModes & 0x2) != 0) {
			str = str + "SCROLLMODE_DRAG_SUPPORT ";
		}
		if ((this.m_scrollModes & 0x4) != 0) {
			str = str + "SCROLLMODE_PAN_SUPPORT ";
		}
		str = str + " Default scroll mode = " + this.m_defaultScrollMode;
		return str;
	}
}
