/*
 * Parses a host request that sets the supported orientations. initialise() stores the header and
 * reads one 2-byte value that the getter returns.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDisplayOrientationSupportedSetRequest implements MRVCHost2ClientCommand
	{
	private VdCommandHeader		m_commandHeader;
	
	private int 				m_supportedOrientations;
	
	/**
	 * Returns 0 before initialise() runs.
	 */
	public int getSupportedOrientations()
		{
		return m_supportedOrientations;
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
		// Exactly 2 bytes are consumed. A stream that ends early surfaces through the declared
		// EOFException.
		m_supportedOrientations = vStream.readInt2();
		}

	}
