/*
 * Represents a host request for location extras. Like the other request commands, it stores only
 * the supplied header and reads nothing further.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCLocExtraRequestCommand implements SensVcHost2ClientCommand {

	private SensVdCommandHeader m_commandHeader;

	@Override
	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	@Override
	public void initialise(SensVdCommandHeader header, VirtualStream vstream) throws EOFException {
		// Nothing is read from vstream, so this never throws EOFException despite declaring it.
		m_commandHeader = header;
	}

}
