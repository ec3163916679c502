/*
 * Holds a parsed status request from the host. initialise stores the header that was already read
 * and then reads one status type, which getStatusType returns.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCStatusRequestCommand implements SensVcHost2ClientCommand {

	//fields
	private SensVdCommandHeader m_commandHeader;  //command header
	private int m_statusType;      //status type value
	

	public int getStatusType() {
		return m_statusType;
	}
	

	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	public void initialise(SensVdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		
		m_commandHeader = commandHeader;
		
		// This status type is read as a two-byte value, unlike the single-byte type fields of the
		// other host commands.
		m_statusType = vStream.readInt2();

	}

}
