/*
 * Represents a host query for the viewport origin; it has no payload.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDisplayViewportOriginGetRequest implements MRVCHost2ClientCommand
	{
	private VdCommandHeader		m_commandHeader;
	
	@Override
	public VdCommandHeader getVdCommandHeader()
		{
		return m_commandHeader;
		}

	@Override
	public void initialise(VdCommandHeader header, VirtualStream vStream) throws EOFException
		{
		// Leaves vStream untouched, since the request is header-only.
		m_commandHeader = header;
		}

	}
