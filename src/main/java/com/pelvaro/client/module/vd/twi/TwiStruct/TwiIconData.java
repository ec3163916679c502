package com.pelvaro.client.module.vd.twi.TwiStruct;

/** An icon being put together from its fragments. */
public class TwiIconData {
	public long iconBufferSize;
	public byte[] buffer;
	public int currentOffset;
	public boolean bDefragCompleted;
	public boolean bCacheIcon;
}
