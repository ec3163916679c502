/*
 * Parses a request that sets the viewport. ViewportInfo.createFromStream reads the body, and
 * toString() shows its packed int and zoom factor.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDisplayViewportSetRequest implements MRVCHost2ClientCommand
	{
	private VdCommandHeader	m_commandHeader;
	
	private	ViewportInfo	m_viewportInfo;
	
	
	@Override
	public VdCommandHeader getVdCommandHeader()
		{
		return m_commandHeader;
		}

	public ViewportInfo getViewportInfo()
		{
		return m_viewportInfo;
		}

	@Override
	public void initialise(VdCommandHeader header, VirtualStream vStream) throws EOFException
		{
		m_commandHeader = header;

		// The entire body is delegated to createFromStream; nothing else is read here.
		m_viewportInfo = ViewportInfo.createFromStream(vStream);			
		}

	@Override
	public String toString()
		{
		// Requires initialise() first, because m_viewportInfo starts as null.
		StringBuilder sb = new StringBuilder("CMD_DISPLAY_VIEWPORT_SET_REQUEST");

		sb.append(" field flags = ").append(m_viewportInfo.getAsInt());
		sb.append(" zoom factor = ").append(m_viewportInfo.getZoomFactor());
		
		return sb.toString();
		}

	}
