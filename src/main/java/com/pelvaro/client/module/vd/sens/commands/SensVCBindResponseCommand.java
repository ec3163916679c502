/*
 * Builds and sends the bind response. The constructor derives the client's capabilities from the
 * server's through SensVcUtil. send then lays out a command header, a capability list sized by the
 * cap count, and each capability in turn into one buffer, whose length getBindResponsePacketSize
 * sums beforehand.
 */
package com.pelvaro.client.module.vd.sens.commands;

import android.content.Context;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.SensVcUtil;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.util.Hashtable;

import app.logging2.Logger2;

public class SensVCBindResponseCommand {
	private static final String TAG = "SensVCBindResponseCommand";

	private VirtualStream m_vStream;
	private Hashtable<Integer, WireCap> m_caps;

	public SensVCBindResponseCommand(VirtualStream vstream, Hashtable<Integer, WireCap> serverCaps,
	        LocationManager locManager, boolean isHLOSGeoClientSupported, Context context) {
		m_vStream = vstream;

		SensVcUtil deviceUtil = new SensVcUtil();
		m_caps = deviceUtil.generateClientCaps(serverCaps, locManager, isHLOSGeoClientSupported, context);
	}

	/**
	 * Sums 8 fixed bytes with each cap's getSize; three 6-byte caps give 8 + 18 = 26 bytes.
	 */
	private int getBindResponsePacketSize(Hashtable<Integer, WireCap> caps) {
		int size = 8;// fixed header bytes before the caps
		for (WireCap cap : caps.values()) {
			size += cap.getSize();
		}
		return size;
	}

	public void send() {
		VDCapList capSet = new VDCapList(m_caps.size());
		int packetSize = getBindResponsePacketSize(m_caps);
		byte[] dst = new byte[packetSize];
		int pos = 0;
		pos = SensVdCommandHeader.serialize(dst, pos, packetSize, SensVcConstants.CMD_SENSVC_BIND_RESPONSE);
		pos = capSet.serialize(dst, pos);
		// Walks the same unmodified table as the size pass, so the bytes written match the size
		// computed.
		for (WireCap cap : m_caps.values()) {
			pos = cap.serialize(dst, pos);
			Logger2.debug(TAG, "sendBindResponse(): " + cap.toString());
		}

		// With no stream the packet is still built and logged but not sent.
		if (m_vStream != null)
			m_vStream.writeBytes(dst, 0, packetSize);

	}
}
