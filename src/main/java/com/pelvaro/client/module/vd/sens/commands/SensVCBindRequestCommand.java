/*
 * Parses a bind-request message. It stores the header and builds a capability table from the
 * remaining stream bytes through SensVcUtil.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.SensVcUtil;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Hashtable;

public class SensVCBindRequestCommand implements SensVcHost2ClientCommand {
	private SensVdCommandHeader m_commandHeader;
	private Hashtable<Integer, WireCap> m_caps;

	/**
	 * Returns null before initialise. Afterwards it holds whatever generateCapsFromWire returned.
	 */
	public Hashtable<Integer, WireCap> getCaps() {
		return m_caps;
	}

	@Override
	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	@Override
	public void initialise(SensVdCommandHeader header, VirtualStream vstream) throws EOFException {
		m_commandHeader = header;
		SensVcUtil deviceUtil = new SensVcUtil();
		// Reads from the stream's current position, so the header must already have been consumed
		// by the caller.
		m_caps = deviceUtil.generateCapsFromWire(vstream);
	}
}
