/*
 * Serializes the second client information layout: the basic reply's work area, border multiplier
 * and three metrics blocks, followed by a 4-byte client code page and no taskbar block.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

public class TwiC2HClientInfoDataV2 implements TwiReplyCmdInterface{
	private TwiRect workArea;
	int borderMultiplier;
	private int dwClientCP;
	TwiNonClientMetrics nonClientMetrics;
	TwiMinimizedMetrics minimizedMetrics;
	TwiIconMetrics iconMetrics;

	public TwiC2HClientInfoDataV2()
	{
		workArea = new TwiRect();
		nonClientMetrics = new TwiNonClientMetrics();
		minimizedMetrics = new TwiMinimizedMetrics();
		iconMetrics = new TwiIconMetrics();
	}

	public TwiRect getWorkArea()
	{
		return workArea;
	}

	public void setDwClientCP(int dwClientCP) {
		this.dwClientCP = dwClientCP;
	}

	public int size() {
		// The trailing 4 counts the code page, so with the shown nested sizes this is the
		// rectangle size plus 444.
		return workArea.size() + 4 + nonClientMetrics.size() + minimizedMetrics.size() + iconMetrics.size() + 4;
	}

	public int write(byte[] messageBytes, int offset) {
		offset = workArea.write(messageBytes,  offset);
		offset = ArrayWriter.writeInt4(messageBytes, offset, borderMultiplier);
		offset = nonClientMetrics.write(messageBytes, offset);
		offset = minimizedMetrics.write(messageBytes, offset);
		offset = iconMetrics.write(messageBytes, offset);
		// The code page stays 0 unless setDwClientCP runs before write.
		offset = ArrayWriter.writeInt4(messageBytes, offset, dwClientCP);
		return offset;
	}
}
