/*
 * Plain holder with every field of TwiNewWindowData plus a process id and a group string; each
 * string has a matching o-prefixed int field, and both TwiRects are made with each instance.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiNewWindowDataV2 {
	public long hostID;
	public long windowStyle;
	public long exWindowStyle;
	public TwiRect position = new TwiRect();
	public TwiRect clientRect = new TwiRect();
	public long hostOwner;
	public long processID;
	public int extraFlags;
	public int oWindowName;
	public int oWindowGroupID;
	public String windowName;
	public String windowGroup;
}
