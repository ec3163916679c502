/*
 * Carries the receiver controls capability as one two-byte flag mask. The class has no setter, so
 * only createFromStream sets the mask, and serialize writes it back after a
 * CAPID_RECEIVER_CONTROLS header.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapReceiverControls extends WireCap {
	/**
	 * Header plus one two-byte field: 4 + 2 = 6.
	 */
	private static final int CAP_SIZE = 6;
	private int m_receiverControlsFlags;

	public static MRVCCapReceiverControls createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapReceiverControls controls = new MRVCCapReceiverControls();
		controls.m_receiverControlsFlags = stream.readInt2();
		return controls;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_RECEIVER_CONTROLS, CAP_SIZE);
		i = ArrayWriter.writeInt2(buffer, i, this.m_receiverControlsFlags);
		return i;
	}

	/**
	 * Names only bit 0x1, so a mask of 0x3 prints the same text as 0x1.
	 */
	public String toString() {
		String str = "CAPID_RECEIVER_CONTROLS Receiver controls flags = ";
		if ((this.m_receiverControlsFlags & 0x1) != 0) {
			str = str + "CONTROLS_ENABLE_DISABLE ";
		}
		return str;
	}
}
