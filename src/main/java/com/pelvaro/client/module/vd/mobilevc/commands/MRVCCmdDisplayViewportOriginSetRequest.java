/*
 * Parses a request that sets the viewport origin. ViewportOriginInfo.createFromStream consumes the
 * body, and toString() reports x, y and the packed int value for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDisplayViewportOriginSetRequest  implements MRVCHost2ClientCommand
	{
	private VdCommandHeader			m_commandHeader;

	private	ViewportOriginInfo		m_viewportOriginInfo;

	@Override
	public VdCommandHeader getVdCommandHeader()
		{
		return m_commandHeader;
		}
	
	public ViewportOriginInfo getViewportOriginInfo()
		{
		// Returns null until initialise() has run.
		return m_viewportOriginInfo;
		}

	@Override
	public void initialise(VdCommandHeader header, VirtualStream vStream) throws EOFException
		{
		m_commandHeader = header;
		
		// The body layout is entirely up to createFromStream. This class reads no bytes itself.
		m_viewportOriginInfo = ViewportOriginInfo.createFromStream(vStream);			
		}

	@Override
	public String toString()
		{
		// Call only after initialise(): m_viewportOriginInfo is null before then and would be
		// dereferenced below.
		StringBuilder sb = new StringBuilder("CMD_DISPLAY_VIEWPORT_ORIGIN_SET_REQUEST");

		sb.append(" x = ").append(m_viewportOriginInfo.getX());
		sb.append(" y = ").append(m_viewportOriginInfo.getY());		
		sb.append(" resetScale = ").append(m_viewportOriginInfo.getAsInt());

		return sb.toString();
		}
	}
