/*
 * Holds the client's settings as plain mutable fields, each with its own getter and setter. The
 * defaults are client version 3, protocol version 2 and seamless mode off, with preview and all
 * three icon flags on.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class ClientConfig
{
	/**
	 * Every new instance starts from these defaults until a setter replaces them, and the setters
	 * accept any value without checking it.
	 */
	private byte clientversion = 3;
	private byte protocolversion = 2;
	private boolean seamlessMode = false;
	private boolean previewEnabled = true;
	private boolean useiconV2 = true;
	private boolean extraIconV2 = true;
	private boolean cacheIcon = true;
	
	public byte getClientversion()
	{
		return clientversion;
	}
	public byte getProtocolversion()
	{
		return protocolversion;
	}
	public boolean isCacheIcon()
	{
		return cacheIcon;
	}
	public boolean isExtraIconV2()
	{
		return extraIconV2;
	}
	public boolean isPreviewEnabled()
	{
		return previewEnabled;
	}
	public boolean isSeamlessMode()
	{
		return seamlessMode;
	}
	public boolean isUseiconV2()
	{
		return useiconV2;
	}
	public void setCacheIcon(boolean cacheIcon)
	{
		this.cacheIcon = cacheIcon;
	}
	public void setClientversion(byte clientversion)
	{
		this.clientversion = clientversion;
	}
	public void setExtraIconV2(boolean extraIconV2)
	{
		this.extraIconV2 = extraIconV2;
	}
	public void setPreviewEnabled(boolean previewEnabled)
	{
		this.previewEnabled = previewEnabled;
	}
	public void setProtocolversion(byte protocolversion)
	{
		this.protocolversion = protocolversion;
	}
	public void setSeamlessMode(boolean seamlessMode)
	{
		this.seamlessMode = seamlessMode;
	}
	public void setUseiconV2(boolean useiconV2)
	{
		this.useiconV2 = useiconV2;
	}
}
