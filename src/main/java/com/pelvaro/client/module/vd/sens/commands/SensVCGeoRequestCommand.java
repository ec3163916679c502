/*
 * Represents a host request for geo-location data. Only the header carries information, and
 * initialise reads nothing more from the stream.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCGeoRequestCommand implements SensVcHost2ClientCommand {
	private SensVdCommandHeader m_commandHeader;

	@Override
	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	@Override
	public void initialise(SensVdCommandHeader header, VirtualStream vstream) throws EOFException {
		m_commandHeader = header;
	}
}
