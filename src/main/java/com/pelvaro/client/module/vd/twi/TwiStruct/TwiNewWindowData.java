/*
 * Plain holder for a window's host id, flags, two style values, two TwiRects made with each
 * instance, an owner id and a name.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiNewWindowData {
	public long hostID;
	public int extraFlags;
	public long windowStyle;
	public long exWindowStyle;
	public TwiRect position = new TwiRect();
	public TwiRect clientRect = new TwiRect();
	public long hostOwner;
	public String windowName;
}
