/*
 * Carries the picker control capability as one two-byte flag mask. createFromStream reads it, the
 * getter and setter expose it, and serialize writes it after a CAPID_PICKER_CONTROL header.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Picker control
 */
public class MRVCCapPickerControl extends WireCap {
	private static final int CAP_SIZE = 6;
	private int m_picketSupportFlags;

	public static MRVCCapPickerControl createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapPickerControl control = new MRVCCapPickerControl();
		control.m_picketSupportFlags = stream.readInt2();
		return control;
	}

	public int getM_picketSupportFlags() {
		return this.m_picketSupportFlags;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	/**
	 * Returns writeInt2's result directly, which is the offset just past the mask.
	 */
	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_PICKER_CONTROL, CAP_SIZE);
		return ArrayWriter.writeInt2(buffer, i, this.m_picketSupportFlags);
	}

	public void setM_picketSupportFlags(int picketSupportFlags) {
		this.m_picketSupportFlags = picketSupportFlags;
	}

	/**
	 * Prints the mask as a decimal number instead of naming bits, so 0x3 shows as 3.
	 */
	public String toString() {
		return "CAPID_PICKER_CONTROL, picketSupportFlags = " + this.m_picketSupportFlags;
	}
}
