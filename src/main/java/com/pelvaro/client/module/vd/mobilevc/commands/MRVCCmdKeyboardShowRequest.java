/*
 * Parses a show-keyboard request. initialise() reads four 2-byte keyboard fields, then a 16-byte
 * edit-field rectangle, in that order; the rectangle and state flags are exposed through getters.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdKeyboardShowRequest  implements MRVCHost2ClientCommand
	{
	private VdCommandHeader		m_commandHeader;
	
	/*
	 * Fields
	 * 16   Keyboard type
	 * 16   Keyboard state flags
	 * 16   Keyboard cap style
	 * 16   Keyboard return key type
	 * 4*32 Rectangle (4 fields each 32 bits left,top,right,bottom)
	 */
	private int					m_keyboardType;
	private int					m_keyboardStateFlags;
	private int					m_keyboardCapitalization;
	private int					m_keyboardReturnKeyType;
	/**
	 * Null until initialise() creates it.
	 */
	private Rect				m_editFieldRectangle;

		
	public Rect getEditFieldRectangle()
		{
		return m_editFieldRectangle;
		}

	public int getKeyboardStateFlags()
		{
		return m_keyboardStateFlags;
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
		
		// The four 16-bit fields come first and must be read in this order.
		m_keyboardType = vStream.readInt2();
		m_keyboardStateFlags = vStream.readInt2();
		m_keyboardCapitalization = vStream.readInt2();
		m_keyboardReturnKeyType = vStream.readInt2();
		
		// A new Rect is filled from four 4-byte reads in the order left, top, right, bottom,
		// making 24 body bytes in total.
		m_editFieldRectangle = new Rect();
		m_editFieldRectangle.left = vStream.readInt4();
		m_editFieldRectangle.top = vStream.readInt4();
		m_editFieldRectangle.right = vStream.readInt4();
		m_editFieldRectangle.bottom = vStream.readInt4();
		}
	}
