/*
 * Plain holder for an operation code, a host id, the cRectangle and oRectangle values and an array
 * of TwiRect.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiWindowRegion {
	public int operation;
	public long hostID;
	public long cRectangle;
	public long oRectangle;
	public TwiRect[] rectArr;
}
