/*
 * Serializes a client information reply: a work-area rectangle, a 4-byte border multiplier, then
 * non-client, minimized and icon metrics blocks, each written by its own object at the offset the
 * previous write returned.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

public class TwiC2HClientInfoData implements TwiReplyCmdInterface{
	private TwiRect workArea = new TwiRect();;
	int borderMultiplier = 0;
	TwiNonClientMetrics nonClientMetrics;
	TwiMinimizedMetrics minimizedMetrics;
	TwiIconMetrics iconMetrics;

	public TwiC2HClientInfoData()
	{
		nonClientMetrics = new TwiNonClientMetrics();
		minimizedMetrics = new TwiMinimizedMetrics();
		iconMetrics = new TwiIconMetrics();
	}

	public TwiRect getWorkArea()
	{
		return workArea;
	}

	public int size() {
		// With the nested sizes shown, this is the rectangle's size plus 440, made of 4 + 340 + 20
		// + 76.
		return workArea.size() + 4 + nonClientMetrics.size() + minimizedMetrics.size() + iconMetrics.size();
	}

	public int write(byte[] messageBytes, int offset) {
		offset = workArea.write(messageBytes,  offset);
		offset = ArrayWriter.writeInt4(messageBytes, offset, borderMultiplier);
		offset = nonClientMetrics.write(messageBytes, offset);
		offset = minimizedMetrics.write(messageBytes, offset);
		offset = iconMetrics.write(messageBytes, offset);
		return offset;
	}
}
