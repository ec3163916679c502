/*
 * Holds a window-change record that TwiWire fills from the stream. The bits of changeMask decide
 * which of the other fields are read, so fields whose bit is clear keep whatever they held before.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

public class TwiChangeWindowData {
	/**
	 * Bit 1 selects the window name, 2 the style, 4 the extended style, 8 the position, 0x10 the
	 * client rect, 0x20 the host owner and 0x40 hwndAboveMe.
	 */
	private long changeMask;
	private long exWindowStyle;
	private int extraFlags;
	private long hostID;
	private long hostOwner;
	private int hwndAboveMe;
	private String windowName;
	private long windowStyle;
	/**
	 * Both rectangles are created up front because the reader fills them in place through
	 * getPosition() and getClientRect(), and those getters return this same instance.
	 */
	private TwiRect position = new TwiRect();
	private TwiRect clientRect = new TwiRect();

	public long getChangeMask()
	{
		return changeMask;
	}

	public TwiRect getClientRect()
	{
		return clientRect;
	}

	public long getExWindowStyle()
	{
		return exWindowStyle;
	}

	public int getExtraFlags()
	{
		return extraFlags;
	}

	public long getHostID() {
		return hostID;
	}

	public long getHostOwner() {
		return hostOwner;
	}

	public int getHwndAboveMe() {
		return hwndAboveMe;
	}

	public TwiRect getPosition()
	{
		return position;
	}

	public String getWindowName()
	{
		return windowName;
	}

	public long getWindowStyle() {
		return windowStyle;
	}

	public void setChangeMask(long changeMask)
	{
		this.changeMask = changeMask;
	}

	public void setExWindowStyle(long exWindowStyle)
	{
		this.exWindowStyle = exWindowStyle;
	}

	public void setExtraFlags(int extraFlags)
	{
		this.extraFlags = extraFlags;
	}

	public void setHostID(long hostID) {
		this.hostID = hostID;
	}

	public void setHostOwner(long hostOwner) {
		this.hostOwner = hostOwner;
	}

	public void setHwndAboveMe(int hwndAboveMe) {
		this.hwndAboveMe = hwndAboveMe;
	}

	public void setWindowName(String windowName) {
		this.windowName = windowName;
	}

	public void setWindowStyle(long windowStyle)
	{
		this.windowStyle = windowStyle;
	}

}
