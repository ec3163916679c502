package com.pelvaro.client.module.vd.clipboard;

import platform.SystemClipboard;

/**
 * Holds the clipboard that an event concerns; the field is never assigned in this class, so
 * getClipboard returns null unless set elsewhere.
 */
class ClipboardEvent
{

	private SystemClipboard mClipboard;

	public SystemClipboard getClipboard()
	{
		return mClipboard;
	}

	/**
	 * Currently, just one event type for this event. ClipboardChanged event.
	 */
	public final static int CLIPBOARD_CHANGED = 1;
}
