/*
 * Parses an orientation-change request from the host. initialise() keeps the header, then reads
 * two 2-byte values into a new OrientationInformation, which the getter exposes.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDisplayOrientationSetRequest implements MRVCHost2ClientCommand
	{
	private VdCommandHeader		m_commandHeader;
	private OrientationInformation	m_orientationInformation;
	
	/**
	 * Returns null until initialise() has run.
	 */
	public OrientationInformation getOrientationInformation()
		{
		return m_orientationInformation;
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
		
		// Reads orientation before flags, 2 bytes each. Swapping the two reads would swap their
		// meanings.
		m_orientationInformation = new OrientationInformation();
		m_orientationInformation.setOrientation(vStream.readInt2());
		m_orientationInformation.setOrientationFlags(vStream.readInt2());
		}
	}
