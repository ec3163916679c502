/*
 * Plain data with no methods: X/Y pairs for four frame kinds with matching CC pairs, stdCaptY and
 * tinyCaptY, the CB pairs, and three name strings each with a matching o-prefixed int field.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

/** The host's system metrics and names. */
public class TwiSysInfoData {
	public long mainWindow;
	public int stdFrameX, stdFrameY, dlgFrameX, dlgFrameY, thickFrameX, thickFrameY, thinFrameX, thinFrameY;
	public int stdFrameCCX, stdFrameCCY, dlgFrameCCX, dlgFrameCCY, thickFrameCCX, thickFrameCCY, thinFrameCCX,
			thinFrameCCY;
	public int stdCaptY, tinyCaptY, stdCBX, stdCBY, tinyCBX, tinyCBY;
	public int oServerName, oUserName, oUserDomainName;
	public String serverName;
	public String userName;
	public String userDomainName;
}
