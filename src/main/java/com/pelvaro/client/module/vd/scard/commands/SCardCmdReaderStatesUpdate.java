/*
 * Carries a vector of reader states as an internal command with no wire format: just a command
 * code and the vector, which is stored and returned by reference.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import java.util.Vector;

public class SCardCmdReaderStatesUpdate implements SCardCmdInternal
{
	
	public int getCmdCode()
	{
		return SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE;
	}

	private Vector<SCardReaderState> _readerStates;
	/**
	 * @return the{@link #_readerStates}
	 */
	public Vector<SCardReaderState> getReaderStates()
	{
		return _readerStates;
	}
	/**
	 * @param readerStates the {@link #_readerStates} to set
	 */
	public void setReaderStates(Vector<SCardReaderState> readerStates)
	{
		_readerStates = readerStates;
	}
	public SCardCmdReaderStatesUpdate()
	{
		
	}
	
	public SCardCmdReaderStatesUpdate(Vector<SCardReaderState> readerStates)
	{
		_readerStates = readerStates;
	}
}
