/*
 * Holds the parsed body of a set-desired-accuracy command from the host. The header is read
 * elsewhere; initialise then reads a location type byte followed by an accuracy byte, and the
 * getters return them.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCSetDesiredAccuracyCommand implements SensVcHost2ClientCommand {

	//fields
	private SensVdCommandHeader m_commandHeader;  //command header
	private int m_locationType;      //desired location type
	private int m_desiredAccuracy;        //accuracy value
	

	public int getDesiredAccuracy() {
		return m_desiredAccuracy;
	}
	
	public int getLocationType() {
		return m_locationType;
	}

	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	public void initialise(SensVdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		
		m_commandHeader = commandHeader;
		
		// The read order follows the wire layout, so swapping these two lines would swap the two
		// values.
		m_locationType = vStream.readByte();
		
		m_desiredAccuracy = vStream.readByte();

	}

}
