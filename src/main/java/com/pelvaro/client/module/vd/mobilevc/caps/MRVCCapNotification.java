/*
 * Carries the notification capability as a single two-byte flag mask. createFromStream reads it,
 * setNotificationFlags sets it, serialize writes it after a CAPID_NOTIFICATION header and toString
 * names its bits.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapNotification extends WireCap {
	/**
	 * Header plus one two-byte field: 4 + 2 = 6.
	 */
	private static final int CAP_SIZE = 6;
	private int m_notificationFlags;

	public static MRVCCapNotification createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapNotification notification = new MRVCCapNotification();
		notification.m_notificationFlags = stream.readInt2();
		return notification;
	}

	public int getSize() {
		return CAP_SIZE;
	}

	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_NOTIFICATION, CAP_SIZE);
		i = ArrayWriter.writeInt2(buffer, i, this.m_notificationFlags);
		return i;
	}

	public void setNotificationFlags(int notificationFlags) {
		this.m_notificationFlags = notificationFlags;
	}

	/**
	 * Names only bits 0x1 to 0x8, so any higher bit is left out of the text. A mask of 0 leaves
	 * just the label.
	 */
	public String toString() {
		String str = "CAPID_NOTIFICATION. Notification flags = ";
		if ((this.m_notificationFlags & 0x1) != 0) {
			str = str + "NOTIFICATION_LIGHT ";
		}
		if ((this.m_notificationFlags & 0x2) != 0) {
			str = str + "NOTIFICATION_VIBRATE ";
		}
		if ((this.m_notificationFlags & 0x4) != 0) {
			str = str + "NOTIFICATION_AUDIO ";
		}
		if ((this.m_notificationFlags & 0x8) != 0) {
			str = str + "NOTIFICATION_TEXT ";
		}
		return str;
	}
}
