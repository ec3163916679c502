/*
 * Parses an event-filter request: initialise() stores the header, then reads an event id and
 * filter flags, 2 bytes each, which the getters return.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdEventFilterRequest implements MRVCHost2ClientCommand
	{
	private VdCommandHeader		m_commandHeader;
	private int					m_eventId;
	private int					m_filterFlags;
	
	
	public int getEventId()
		{
		return m_eventId;
		}

	public int getFilterFlags()
		{
		return m_filterFlags;
		}

	@Override
	public VdCommandHeader getVdCommandHeader()
		{
		return m_commandHeader;
		}

	@Override
	public void initialise(VdCommandHeader header, VirtualStream vStream) throws EOFException
		{
		m_commandHeader = header;

		// The event id is read before the flags. The getters return 0 until this has run.
		m_eventId = vStream.readInt2();
		m_filterFlags = vStream.readInt2();
		}
	}
