/*
 * Holds the geo-location capability, a 16-bit mask of address features. createFromStream reads the
 * mask with readUInt2, serialize writes a header tagged SENSVC_CAPID_GEOLOC followed by the mask
 * in little-endian order and returns the position after it, and toString names each set bit.
 */
package com.pelvaro.client.module.vd.sens.caps;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.EOFException;

public class SensVcGeoLocCap extends WireCap {
	/**
	 * Header plus the two-byte mask; it is also passed into the header so the advertised length
	 * matches getSize.
	 */
	private static final int CAP_SIZE = 6;

	private int m_geoLocFeatures;

	public static SensVcGeoLocCap createFromStream(VirtualStream vstream) throws EOFException {
		SensVcGeoLocCap geoLoc = null;

		geoLoc = new SensVcGeoLocCap();
		geoLoc.setM_geoLocFeatures(vstream.readUInt2());

		return geoLoc;
	}

	public int getM_geoLocFeatures() {
		return m_geoLocFeatures;
	}

	@Override
	public int getSize() {
		return CAP_SIZE;
	}

	@Override
	public int serialize(byte[] dst, int pos) {
		int cursor = pos;

		cursor = VDCapHead.serialize(dst, cursor, SensVcConstants.SENSVC_CAPID_GEOLOC, CAP_SIZE);

		return LittleEndianCodec.writeInt16At(dst, cursor, m_geoLocFeatures);
	}

	public void setM_geoLocFeatures(int geoLocFeatures) {
		m_geoLocFeatures = geoLocFeatures;
	}

	@Override
	public String toString() {
		String geoLocString = "SENSVC_CAPID_GEOLOC. Geo location features = ";

		// Bits 1 through 0x20 are checked in turn, so a mask of 3 yields "SENSVC_GEOLOC_ADDRESS
		// SENSVC_GEOLOC_CITY " and any bit above 0x20 is not shown.
		if ((m_geoLocFeatures & 1) != 0) {
			geoLocString += "SENSVC_GEOLOC_ADDRESS ";
		}

		if ((m_geoLocFeatures & 2) != 0) {
			geoLocString += "SENSVC_GEOLOC_CITY ";
		}

		if ((m_geoLocFeatures & 4) != 0) {
			geoLocString += "SENSVC_GEOLOC_COUNTRY ";
		}

		if ((m_geoLocFeatures & 8) != 0) {
			geoLocString += "SENSVC_GEOLOC_POSTCODE ";
		}

		if ((m_geoLocFeatures & 0x10) != 0) {
			geoLocString += "SENSVC_GEOLOC_PROVINCE ";
		}

		if ((m_geoLocFeatures & 0x20) != 0) {
			geoLocString += "SENSVC_GEOLOC_NOTIFICATIONS ";
		}

		return geoLocString;
	}
}
