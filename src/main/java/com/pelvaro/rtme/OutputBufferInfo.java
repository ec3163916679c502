/*
 * Carries one dequeueOutputBuffer result: slot index, payload, key-frame flag and presentation
 * time. Index -1 with a null buffer means there was no output.
 */
package com.pelvaro.rtme;

import java.nio.ByteBuffer;

/*
    tuple to return from dequeueOutputBuffer
 */
public class OutputBufferInfo {
	public int index;
	public ByteBuffer buffer;
	public boolean isIFrame;
	public long timeStamp;

	public OutputBufferInfo(int aIndex, ByteBuffer aBuffer, boolean aIsIFrame, long aTimeStamp) {
		index = aIndex;
		buffer = aBuffer;
		isIFrame = aIsIFrame;
		timeStamp = aTimeStamp;
	}
}
