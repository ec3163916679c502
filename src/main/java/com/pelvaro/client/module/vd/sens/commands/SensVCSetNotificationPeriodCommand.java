/*
 * Holds a parsed set-notification-period command. initialise keeps the header that was already
 * read, then reads a one-byte notification type followed by a four-byte period, and the getters
 * expose both. Before initialise, the getters return zero and null.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCSetNotificationPeriodCommand implements SensVcHost2ClientCommand {

	//fields
	private SensVdCommandHeader m_commandHeader;  //command header
	private int m_notificationType;      //notification type
	private int m_notificationPeriod;        //notification period
	

	public int getNotificationPeriod() {
		return m_notificationPeriod;
	}
	
	public int getNotificationType() {
		return m_notificationType;
	}

	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	public void initialise(SensVdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		
		m_commandHeader = commandHeader;
		
		m_notificationType = vStream.readByte();
		
		// The period is a wider field than the type, so these reads must keep this order and size
		// for the stream to stay aligned.
		m_notificationPeriod = vStream.readInt4();

	}

}
