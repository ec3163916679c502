/*
 * Parses a scroll-mode change request: initialise() stores the header and reads one 2-byte mode,
 * and toString() renders that mode by name for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDisplayScrollModeSetRequest implements MRVCHost2ClientCommand
	{
	private VdCommandHeader		m_commandHeader;
	
	private int					m_scrollMode;
	
	
	public int getScrollMode()
		{
		return m_scrollMode;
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

		// The mode is stored without validation. Only toString() distinguishes known values.
		m_scrollMode = vStream.readInt2();
		}

	@Override
	public String toString()
		{
		// 1, 2 and 3 map to mouse-wheel, drag and pan. Any other value, including 0 before
		// initialise(), prints as invalid followed by the number.
		switch(m_scrollMode)
			{
		case 1:
			return "CMD_DISPLAY_SCROLL_MODE_SET_REQUEST scroll mode = " + "SCROLLMODE_MOUSEWHEEL";
		case 2:
			return "CMD_DISPLAY_SCROLL_MODE_SET_REQUEST scroll mode = " + "SCROLLMODE_DRAG";
		case 3:
			return "CMD_DISPLAY_SCROLL_MODE_SET_REQUEST scroll mode = " + "SCROLLMODE_PAN";
			default:
				return "CMD_DISPLAY_SCROLL_MODE_SET_REQUEST scroll mode = *****INVALID***** " + m_scrollMode;
			}
		
		}

	}
