/*
 * Sends one fixed 45-byte packet with the current position. send checks the feature mask of the
 * given lat/long capability and copies the raw IEEE bits of each enabled Location value into a
 * little-endian 8-byte field, then writes the provider code as the last byte. The capability and
 * the location must be non-null before send runs.
 */
package com.pelvaro.client.module.vd.sens.commands;

import android.location.Location;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.vd.sens.caps.SensVcLatLongCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

public class SensVCLatLongDataCommand {
	/**
	 * The five 8-byte fields plus the provider byte take 41 bytes; the rest holds the command
	 * header.
	 */
	private static final int COMMAND_SIZE = 45;
	private VirtualStream m_vStream;
	private SensVcLatLongCap m_finalLatLongCap;
	private Location m_location;

	public SensVCLatLongDataCommand(VirtualStream vstream, SensVcLatLongCap latLongCap, Location location) {
		this.m_vStream = vstream;
		this.m_finalLatLongCap = latLongCap;
		this.m_location = location;
	}

	/**
	 * Sends the lat/long data command.
	 */
	public void send() {
		long latitude = 0;
		long longitude = 0;
		long horizontalAccuracy = 0;
		long altitude = 0;
		int provider = 0;

		// Bit 1 enables latitude and longitude, bit 4 the accuracy and bit 2 the altitude; any
		// field whose bit is clear stays 0.
		if ((m_finalLatLongCap.getM_latLongFeatures() & 1) == 1) {
			latitude = Double.doubleToRawLongBits(m_location.getLatitude());
			longitude = Double.doubleToRawLongBits(m_location.getLongitude());
		}
		if ((m_finalLatLongCap.getM_latLongFeatures() & 4) == 4) {
			horizontalAccuracy = Double.doubleToRawLongBits(m_location.getAccuracy());
		}

		if ((m_finalLatLongCap.getM_latLongFeatures() & 2) == 2) {
			// Altitude also requires hasAltitude, so a set bit alone can still leave it 0.
			if (m_location.hasAltitude())
				altitude = Double.doubleToRawLongBits(m_location.getAltitude());
		}

		// A GPS provider is reported as 4, any other provider as 1
		String providerName = m_location.getProvider();
		if (providerName != null) {
			provider = 1;
			if (LocationManager.GPS_PROVIDER.equals(providerName)) {
				provider = 4;
			}
		}

		byte[] dst = new byte[COMMAND_SIZE];
		int pos = 0;

		// The wire order is latitude, longitude, altitude, accuracy, then an 8-byte slot that is
		// always written as zero.
		pos = SensVdCommandHeader.serialize(dst, pos, COMMAND_SIZE, SensVcConstants.CMD_SENSVC_LATLONG_DATA);
		pos = LittleEndianCodec.writeInt64At(dst, pos, latitude);
		pos = LittleEndianCodec.writeInt64At(dst, pos, longitude);
		pos = LittleEndianCodec.writeInt64At(dst, pos, altitude);
		pos = LittleEndianCodec.writeInt64At(dst, pos, horizontalAccuracy);
		pos = LittleEndianCodec.writeInt64At(dst, pos, 0L);
		ArrayWriter.writeByte(dst, pos, provider);

		if (m_vStream != null) {
			m_vStream.writeBytes(dst, 0, COMMAND_SIZE);
		}
	}
}
