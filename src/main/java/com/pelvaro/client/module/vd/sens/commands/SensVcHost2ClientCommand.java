/*
 * Contract for commands received from the host: the caller reads the header, then initialise
 * consumes the rest of the command from the stream.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.IOException;

public interface SensVcHost2ClientCommand {

	public SensVdCommandHeader getVdCommandHeader();
	
	public void initialise(SensVdCommandHeader commandHeader, VirtualStream vStream) throws EOFException, IOException;
	
}
