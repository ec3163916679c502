/*
 * Contract for command classes: each gives its header, reads its body after a given header through
 * initialize, and writes itself to a stream through send.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

interface SCardCmdExternal extends SCardCmd {	
	SCardVdHeader getHeader();
	void initialize(SCardVdHeader header, VirtualStream is) throws IOException;
	void send(VirtualStream os) throws IOException ;		
}
