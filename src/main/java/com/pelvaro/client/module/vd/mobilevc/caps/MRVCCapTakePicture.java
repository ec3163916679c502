/*
 * Carries the take picture capability as one two-byte image mask. createFromStream reads it, the
 * getter and setter expose it, and serialize writes it after a CAPID_TAKE_PICTURE header.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapTakePicture extends WireCap {
	private static final int CAP_SIZE = 6;
	private int m_imageMask;

	public static MRVCCapTakePicture createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapTakePicture picture = new MRVCCapTakePicture();
		picture.m_imageMask = stream.readInt2();
		return picture;
	}

	public int getM_imageMask() {
		return this.m_imageMask;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	/**
	 * Returns the offset just past the mask.
	 */
	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_TAKE_PICTURE, CAP_SIZE);
		return ArrayWriter.writeInt2(buffer, i, this.m_imageMask);
	}

	public void setM_imageMask(int imageMask) {
		this.m_imageMask = imageMask;
	}

	/**
	 * Shows the mask as a decimal number with no bit names, so 0x6 prints as 6.
	 */
	public String toString() {
		return "CAPID_TAKE_PICTURE, image mask = " + this.m_imageMask;
	}
}
