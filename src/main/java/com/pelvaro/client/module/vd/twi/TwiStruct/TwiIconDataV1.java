/*
 * Plain holder for a host id, an icon type and icon bytes, with no behaviour.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiIconDataV1 {
	public long hostID;
	public long iconType;
	public byte[] iconInfo;
}
