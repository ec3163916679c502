package com.pelvaro.client.module.vd.twi.TwiStruct;

/** What the host agent tells about itself, plus the client's state about it. */
public class TwiHostInfo {
	public int hostType;
	public int hostVersionMajor;
	public int hostVersionMinor;
	public int hostAgentVersion;
	public int tWIVersion;
	public int tWIVersionLow;
	public int hostBuild;
	public int xRes;
	public int yRes;
	public int hostAgentState;
	public int hostAgentFlags;
	public boolean hostPausedFlag;
	public boolean g_fWaitingForLogin;
	public long lastFocused;
	public long lastHostFocusedApp;
}
