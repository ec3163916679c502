/*
 * Groups the host info, the system info, the client config and two code page values into one
 * holder, so session-wide state can be passed around as a single object.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiContextInfo
{
	/**
	 * All three objects start as new instances, so their getters return non-null values unless a
	 * setter is given null.
	 */
	private TwiHostInfo hostInfo = new TwiHostInfo();
	private TwiSysInfoData sysInfo = new TwiSysInfoData();
	private ClientConfig clientConfig = new ClientConfig();
	
	private int g_dwClientCP;
	private int g_dwHostCP;

	public ClientConfig getClientConfig()
	{
		return clientConfig;
	}

	public int getG_dwClientCP()
	{
		return g_dwClientCP;
	}

	public int getG_dwHostCP()
	{
		return g_dwHostCP;
	}

	public TwiHostInfo getHostInfo()
	{
		return hostInfo;
	}

	public TwiSysInfoData getSysInfo()
	{
		return sysInfo;
	}

	public void setClientConfig(ClientConfig clientConfig)
	{
		this.clientConfig = clientConfig;
	}

	public void setG_dwClientCP(int clientCP)
	{
		g_dwClientCP = clientCP;
	}

	public void setG_dwHostCP(int hostCP)
	{
		g_dwHostCP = hostCP;
	}

	public void setHostInfo(TwiHostInfo hostInfo)
	{
		this.hostInfo = hostInfo;
	}

	public void setSysInfo(TwiSysInfoData sysInfo)
	{
		this.sysInfo = sysInfo;
	}
}
