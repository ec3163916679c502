/*
 * Carries the orientation capability as one two-byte feature mask. createFromStream reads it and
 * the setter and getter expose it. serialize writes a CAPID_ORIENTATION header followed by the
 * mask, and toString lists the names of the set bits.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Orientation
 */
public class MRVCCapOrientation extends WireCap {
	/**
	 * Header plus the two-byte mask: 4 + 2 = 6.
	 */
	private static final int CAP_SIZE = 6;
	private int m_orientationFeatures;

	public static MRVCCapOrientation createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapOrientation orientation = new MRVCCapOrientation();
		orientation.m_orientationFeatures = stream.readInt2();
		return orientation;
	}

	public int getOrientationFeatures() {
		return this.m_orientationFeatures;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	/**
	 * Returns the offset just past the mask, which a caller can use to place the next capability
	 * in the same buffer.
	 */
	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_ORIENTATION, CAP_SIZE);
		i = ArrayWriter.writeInt2(buffer, i, this.m_orientationFeatures);
		return i;
	}

	public void setOrientationFeatures(int orientationFeatures) {
		this.m_orientationFeatures = orientationFeatures;
	}

	/**
	 * Tests ten single bits from 0x1 to 0x200 in ascending order, so bits above 0x200 are not
	 * named. For example, 0x14 gives ORIENTATION_PORTRAIT_UP_SUPPORT then
	 * ORIENTATION_LANDSCAPE_LEFT_SUPPORT.
	 */
	public String toString() {
		String str = "CAPID_ORIENTATION Orientation features = ";
		if ((this.m_orientationFeatures & 0x1) != 0) {
			str = str + "ORIENTATION_DEVICE_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x2) != 0) {
			str = str + "ORIENTATION_APPLICATION_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x4) != 0) {
			str = str + "ORIENTATION_PORTRAIT_UP_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x8) != 0) {
			str = str + "ORIENTATION_PORTRAIT_DOWN_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x10) != 0) {
			str = str + "ORIENTATION_LANDSCAPE_LEFT_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x20) != 0) {
			str = str + "ORIENTATION_LANDSCAPE_RIGHT_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x40) != 0) {
			str = str + "ORIENTATION_FACE_UP_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x80) != 0) {
			str = str + "ORIENTATION_FACE_DOWN_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x100) != 0) {
			str = str + "ORIENTATION_LOCK_UNLOCK_SUPPORT ";
		}
		if ((this.m_orientationFeatures & 0x200) != 0) {
			str = str + "ORIENTATION_FOLLOW_SENSOR_SUPPORT ";
		}
		return str;
	}
}
