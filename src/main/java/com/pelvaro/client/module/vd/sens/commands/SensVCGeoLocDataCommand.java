package com.pelvaro.client.module.vd.sens.commands;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import app.logging2.Logger2;

/**
 * Geo-location data command (type 9): a 29-byte fixed part of length/offset pairs and a source
 * byte, then the UTF-8 strings packed back to back.
 */
public class SensVCGeoLocDataCommand {
	private static final String TAG = "SensVCGeoLocDataCommand";
	private final String UTF8_CHARSET = DeviceUtils.getCharsetName("UTF8");
	private VirtualStream m_vStream;

	/**
	 * Header plus six 16-bit length/offset pairs (24 bytes) plus one data-source byte.
	 */
	private final int SIZE_OF_GEOLOC_DATA_STRUCTURE = 29;

	// The length, in bytes, of the first line of address information
	private int m_address1Length = 0;
	// The offset within the packet of the first line of address information
	private int m_address1Offset = 0;
	// The length, in bytes, of the second line of address information
	private int m_address2Length = 0;
	// The offset within the packet of the second line of address information
	private int m_address2Offset = 0;
	// The length, in bytes, of the city information
	private int m_cityLength = 0;
	// The offset within the packet of the city information
	private int m_cityOffset = 0;
	// The length, in bytes, of the country information
	private int m_countryLength = 0;
	// The offset within the packet of the country information
	private int m_countryOffset = 0;
	// The length, in bytes, of the post code information
	private int m_postalCodeLength = 0;
	// The offset within the packet of the post code information
	private int m_postalCodeOffset = 0;
	// The length, in bytes, of the province information
	private int m_provinceLength = 0;
	// The offset within the packet of the province information
	private int m_provinceOffset = 0;
	// The data source: 1 for any location provider, 4 for GPS, 0 if there is none
	private int m_dataSource = 0;

	private byte[] m_address1Data;
	private byte[] m_address2Data;
	private byte[] m_cityData;
	private byte[] m_countryData;
	private byte[] m_postalCodeData;
	private byte[] m_provinceData;

	public SensVCGeoLocDataCommand(VirtualStream vstream, Context context, Location location) {
		this.m_vStream = vstream;

		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> addressList =
			        geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
			                1);
			// With no address every length and offset stays 0, so send() emits only the 29-byte
			// fixed part.
			if (addressList == null || addressList.isEmpty()) {
				return;
			}

			Address address = addressList.get(0);

			String address1 = address.getAddressLine(0);
			if (address1 != null) {
				m_address1Data = address1.getBytes(UTF8_CHARSET);
				m_address1Length = m_address1Data.length;
			}
			// Offsets are chained, so each one is set even when its string is null; a missing
			// field then has length 0 at the running offset.
			m_address1Offset = SIZE_OF_GEOLOC_DATA_STRUCTURE;

			String address2 = address.getAddressLine(1);
			if (address2 != null) {
				m_address2Data = address2.getBytes(UTF8_CHARSET);
				m_address2Length = m_address2Data.length;
			}
			// Example: a 20-byte first line puts the second line at 29 + 20 = 49.
			m_address2Offset = m_address1Offset + m_address1Length;

			String cityName = address.getLocality();
			if (cityName != null) {
				m_cityData = cityName.getBytes(UTF8_CHARSET);
				m_cityLength = m_cityData.length;
			}
			m_cityOffset = m_address2Offset + m_address2Length;

			String countryName = address.getCountryName();
			if (countryName != null) {
				m_countryData = countryName.getBytes(UTF8_CHARSET);
				m_countryLength = m_countryData.length;
			}
			m_countryOffset = m_cityOffset + m_cityLength;

			String postalCode = address.getPostalCode();
			if (postalCode != null) {
				m_postalCodeData = postalCode.getBytes(UTF8_CHARSET);
				m_postalCodeLength = m_postalCodeData.length;
			}
			m_postalCodeOffset = m_countryOffset + m_countryLength;

			String province = address.getAdminArea();
			if (province != null) {
				m_provinceData = province.getBytes(UTF8_CHARSET);
				m_provinceLength = m_provinceData.length;
			}
			m_provinceOffset = m_postalCodeOffset + m_postalCodeLength;

			// A GPS provider is reported as 4, any other provider as 1
			String provider = location.getProvider();
			// A null provider leaves the source as 0.
			if (provider != null) {
				m_dataSource = 1;
				if (LocationManager.GPS_PROVIDER.equals(provider)) {
					m_dataSource = 4;
				}
			}

		} catch (UnsupportedEncodingException e2) {
			Logger2.error(TAG, "Error message : " + Logger2.throwableToString(e2));
		} catch (IOException e) {
			Logger2.error(TAG, "Error message : " + Logger2.throwableToString(e));
		}
	}

	/**
	 * Must equal the largest offset plus its length, since the strings are copied at their offsets
	 * into a buffer of this size.
	 */
	private int getSize() {
		return m_address1Length + SIZE_OF_GEOLOC_DATA_STRUCTURE + m_address2Length + m_cityLength + m_countryLength
		        + m_postalCodeLength + m_provinceLength;
	}

	/**
	 * Sends the geo location data command.
	 */
	public void send() {
		int totalSize = getSize();
		byte[] dst = new byte[totalSize];
		int pos = 0;

		pos = SensVdCommandHeader.serialize(dst, pos, totalSize, SensVcConstants.CMD_SENSVC_GEOLOC_DATA);
		// Lengths and offsets go out as 16 bits, so values past 65535 would be cut off.
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_address1Length);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_address1Offset);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_address2Length);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_address2Offset);

		pos = LittleEndianCodec.writeInt16At(dst, pos, m_cityLength);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_cityOffset);

		pos = LittleEndianCodec.writeInt16At(dst, pos, m_countryLength);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_countryOffset);

		pos = LittleEndianCodec.writeInt16At(dst, pos, m_postalCodeLength);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_postalCodeOffset);

		pos = LittleEndianCodec.writeInt16At(dst, pos, m_provinceLength);
		pos = LittleEndianCodec.writeInt16At(dst, pos, m_provinceOffset);

		// The source byte ends the fixed part at offset 28; the strings start at offset 29.
		ArrayWriter.writeByte(dst, pos, m_dataSource);

		// Length checks guard the copies, because a null string leaves its data array null.
		if (m_address1Length > 0) {
			System.arraycopy(m_address1Data, 0, dst, m_address1Offset, m_address1Length);
		}

		if (m_address2Length > 0) {
			System.arraycopy(m_address2Data, 0, dst, m_address2Offset, m_address2Length);
		}

		if (m_cityLength > 0) {
			System.arraycopy(m_cityData, 0, dst, m_cityOffset, m_cityLength);
		}

		if (m_countryLength > 0) {
			System.arraycopy(m_countryData, 0, dst, m_countryOffset, m_countryLength);
		}

		if (m_postalCodeLength > 0) {
			System.arraycopy(m_postalCodeData, 0, dst, m_postalCodeOffset, m_postalCodeLength);
		}

		if (m_provinceLength > 0) {
			System.arraycopy(m_provinceData, 0, dst, m_provinceOffset, m_provinceLength);
		}

		if (m_vStream != null) {
			m_vStream.writeBytes(dst, 0, totalSize);
		}
	}
}
