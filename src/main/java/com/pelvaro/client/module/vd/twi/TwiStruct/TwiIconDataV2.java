/*
 * Plain holder of icon fields: a host id, a process id, an icon type, flags, oIconInfo and a byte
 * count beside the icon bytes, and a TwiExtData made with each instance.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiIconDataV2 {
	public long hostID;
	public long processID;
	public long iconType;
	public int extraFlags;
	public int oIconInfo;
	public int iconInfoByteCount;
	public byte[] iconInfo;
	public TwiExtData pExtendedData = new TwiExtData();
}
