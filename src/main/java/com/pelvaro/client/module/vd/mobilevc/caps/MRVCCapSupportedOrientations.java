/*
 * Carries the supported orientations capability as one two-byte mask. createFromStream reads it,
 * the accessors set and read it, and serialize writes it after a CAPID_SUPPORTED_ORIENTATIONS
 * header.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapSupportedOrientations extends WireCap {
	/**
	 * Header plus one two-byte mask: 4 + 2 = 6.
	 */
	private static final int CAP_SIZE = 6;
	private int m_supportedOrientationsFeatures;

	public static MRVCCapSupportedOrientations createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapSupportedOrientations orientations = new MRVCCapSupportedOrientations();
		orientations.m_supportedOrientationsFeatures = stream.readInt2();
		return orientations;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int getSupportedOrientationsFeatures() {
		return this.m_supportedOrientationsFeatures;
	}

	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_SUPPORTED_ORIENTATIONS, CAP_SIZE);
		i = ArrayWriter.writeInt2(buffer, i, this.m_supportedOrientationsFeatures);
		return i;
	}

	public void setSupportedOrientationsFeatures(int supportedOrientationsFeatures) {
		this.m_supportedOrientationsFeatures = supportedOrientationsFeatures;
	}

	/**
	 * Decodes only the low four bits: landscape left (0x1), landscape right (0x2), portrait up
	 * (0x4) and portrait down (0x8). This layout is not the one MRVCCapOrientation uses, where
	 * 0x10 is landscape left. A mask of 0x5 gives landscape left then portrait up.
	 */
	public String toString() {
		String str = "CAPID_SUPPORTED_ORIENTATIONS Orientation features = ";
		if ((this.m_supportedOrientationsFeatures & 0x1) != 0) {
			str = str + "CMP_SUPPORTED_ORIENTATIONS_LANDSCAPE_LEFT ";
		}
		if ((this.m_supportedOrientationsFeatures & 0x2) != 0) {
			str = str + "CMP_SUPPORTED_ORIENTATIONS_LANDSCAPE_RIGHT ";
		}
		if ((this.m_supportedOrientationsFeatures & 0x4) != 0) {
			str = str + "CMP_SUPPORTED_ORIENTATIONS_PORTRAIT_UP ";
		}
		if ((this.m_supportedOrientationsFeatures & 0x8) != 0) {
			str = str + "CMP_SUPPORTED_ORIENTATIONS_PORTRAIT_DOWN ";
		}
		return str;
	}
}
