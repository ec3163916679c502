/*
 * Holds the lat/long capability, a 16-bit mask of position features, read by createFromStream and
 * written by serialize as a header tagged SENSVC_CAPID_LATLONG plus the mask. The lat/long data
 * command reads this same mask to decide which position fields it fills.
 */
package com.pelvaro.client.module.vd.sens.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.EOFException;

public class SensVcLatLongCap extends WireCap {
	/**
	 * Header plus the two-byte mask, used both as the advertised length and as getSize.
	 */
	private static final int CAP_SIZE = 6;

	private int m_latLongFeatures;

	public static SensVcLatLongCap createFromStream(VirtualStream vstream) throws EOFException {
		SensVcLatLongCap latLong = null;

		latLong = new SensVcLatLongCap();
		latLong.setM_latLongFeatures(vstream.readUInt2());

		return latLong;
	}

	public int getM_latLongFeatures() {
		return m_latLongFeatures;
	}

	@Override
	public int getSize() {
		return CAP_SIZE;
	}

	@Override
	public int serialize(byte[] dst, int pos) {
		int cursor = pos;

		cursor = VDCapHead.serialize(dst, cursor, SensVcConstants.SENSVC_CAPID_LATLONG, CAP_SIZE);
		return LittleEndianCodec.writeInt16At(dst, cursor, m_latLongFeatures);
	}

	public void setM_latLongFeatures(int latLongFeatures) {
		m_latLongFeatures = latLongFeatures;
	}

	@Override
	public String toString() {
		String latLongString = "SENSVC_CAPID_LATLONG. LatLong features = ";

		// Bits 1, 2, 4, 8 and 0x10 are named in that order; a mask of 5 gives
		// "SENSVC_LATLONG_LATLONG SENSVC_LATLONG_ERROR_RADIUS ".
		if ((m_latLongFeatures & 1) != 0) {
			latLongString += "SENSVC_LATLONG_LATLONG ";
		}

		if ((m_latLongFeatures & 2) != 0) {
			latLongString += "SENSVC_LATLONG_ALTITUDE ";
		}

		if ((m_latLongFeatures & 4) != 0) {
			latLongString += "SENSVC_LATLONG_ERROR_RADIUS ";
		}

		if ((m_latLongFeatures & 8) != 0) {
			latLongString += "SENSVC_LATLONG_ALTITUDE_ERROR ";
		}

		if ((m_latLongFeatures & 0x10) != 0) {
			latLongString += "SENSVC_LATLONG_NOTIFICATIONS ";
		}

		return latLongString;
	}
}
