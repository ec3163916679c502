/*
 * Serializes the extended client information reply: the same fields as the basic form, followed by
 * a 4-byte client code page and a taskbar block. The setters replace whole nested objects, so a
 * caller can fill each part before calling size and write. The caller must supply an array with at
 * least size() bytes free from the starting offset.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

public class TwiC2HClientInfoDataEx implements TwiReplyCmdInterface {
	private TwiRect workArea;
	private int borderMultiplier;
	private TwiNonClientMetrics nonClientMetrics;
	private TwiMinimizedMetrics minimizedMetrics;
	private TwiIconMetrics iconMetrics;
	private TwiTaskbarInfo taskbarInfo;
	private int dwClientCP;

	public TwiC2HClientInfoDataEx() {
		workArea = new TwiRect();
		nonClientMetrics = new TwiNonClientMetrics();
		minimizedMetrics = new TwiMinimizedMetrics();
		iconMetrics = new TwiIconMetrics();
		taskbarInfo = new TwiTaskbarInfo();
	}

	public TwiRect getWorkArea() {
		return workArea;
	}

	public void setBorderMultiplier(int borderMultiplier) {
		this.borderMultiplier = borderMultiplier;
	}

	public void setDwClientCP(int dwClientCP) {
		this.dwClientCP = dwClientCP;
	}

	public void setIconMetrics(TwiIconMetrics iconMetrics) {
		this.iconMetrics = iconMetrics;
	}

	public void setMinimizedMetrics(TwiMinimizedMetrics minimizedMetrics) {
		this.minimizedMetrics = minimizedMetrics;
	}

	public void setNonClientMetrics(TwiNonClientMetrics nonClientMetrics) {
		this.nonClientMetrics = nonClientMetrics;
	}

	public void setTaskbarInfo(TwiTaskbarInfo taskbarInfo) {
		this.taskbarInfo = taskbarInfo;
	}

	public void setWorkArea(TwiRect workArea) {
		this.workArea = workArea;
	}

	public int size() {
		// Two rectangles count here, one direct and one inside the taskbar block, so with the
		// shown nested sizes the total is twice the rectangle size plus 446.
		return workArea.size() + 4 + nonClientMetrics.size()
				+ minimizedMetrics.size() + iconMetrics.size() + 4
				+ taskbarInfo.size();
	}

	public int write(byte[] messageBytes, int offset) {
		offset = workArea.write(messageBytes, offset);
		offset = ArrayWriter.writeInt4(messageBytes, offset, borderMultiplier);
		offset = nonClientMetrics.write(messageBytes, offset);
		offset = minimizedMetrics.write(messageBytes, offset);
		offset = iconMetrics.write(messageBytes, offset);
		// The code page sits between the icon metrics and the taskbar block, and moving it would
		// shift every later field.
		offset = ArrayWriter.writeInt4(messageBytes, offset, dwClientCP);
		offset = taskbarInfo.write(messageBytes, offset);
		return offset;
	}

}
