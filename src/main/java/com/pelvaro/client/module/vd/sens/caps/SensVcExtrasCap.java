/*
 * Holds a location-extras capability whose payload is one 16-bit mask. createFromStream fills the
 * mask from the stream, and serialize writes a header tagged SENSVC_CAPID_LOCEXTRAS followed by
 * the mask, returning the position after it.
 */
package com.pelvaro.client.module.vd.sens.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.EOFException;

public class SensVcExtrasCap extends WireCap {
	/**
	 * Covers the capability header plus the two-byte mask, and is given both to the header and to
	 * getSize so that callers who sum sizes allocate enough bytes.
	 */
	private static final int CAP_SIZE = 6;

	private int m_extrasSupported;

	public static SensVcExtrasCap createFromStream(VirtualStream vstream) throws EOFException {
		SensVcExtrasCap extrasCap = null;

		extrasCap = new SensVcExtrasCap();
		extrasCap.setM_extrasSupported(vstream.readUInt2());

		return extrasCap;
	}

	public int getM_extrasSupported() {
		return m_extrasSupported;
	}

	@Override
	public int getSize() {
		return CAP_SIZE;
	}

	@Override
	public int serialize(byte[] dst, int pos) {
		int cursor = pos;

		cursor = VDCapHead.serialize(dst, cursor, SensVcConstants.SENSVC_CAPID_LOCEXTRAS, CAP_SIZE);

		return LittleEndianCodec.writeInt16At(dst, cursor, m_extrasSupported);
	}

	public void setM_extrasSupported(int extrasSupported) {
		m_extrasSupported = extrasSupported;
	}

	@Override
	public String toString() {
		String extrasString = "SENSVC_CAPID_LOCEXTRAS. Location extras supported = ";

		// Only bit 1 is decoded; with a mask of 0 the text ends right after the equals sign.
		if ((m_extrasSupported & 1) != 0) {
			extrasString += "SENSVC_EXTRAS_LOCATION ";
		}
		return extrasString;
	}
}
