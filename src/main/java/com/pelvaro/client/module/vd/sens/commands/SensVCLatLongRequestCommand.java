/*
 * Represents a host request for lat/long data. initialise keeps only the header and consumes no
 * payload bytes.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCLatLongRequestCommand implements SensVcHost2ClientCommand {
	private SensVdCommandHeader m_commandHeader;

	@Override
	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	@Override
	public void initialise(SensVdCommandHeader header, VirtualStream vstream) throws EOFException {
		// The stream is untouched, so any extra bytes after the header are left for the caller.
		m_commandHeader = header;
	}
}
