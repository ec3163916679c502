/*
 * Wraps an SCardCmd as an FsmEvent whose id is the command's code; a null command makes getId
 * throw NullPointerException.
 */
package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.vd.scard.commands.SCardCmd;

public class SCardFsmEvent implements FsmEvent {
	private SCardCmd _cmd = null;
	public SCardFsmEvent(SCardCmd cmd) {
		_cmd = cmd;
	}
	public SCardCmd getCmd() { return _cmd; }
	@Override
	public int getId() {
		return _cmd.getCmdCode();
	}

}
