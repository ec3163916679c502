/*
 * Serializes non-client metrics: six 4-byte ints, then fonts mixed in with their width and height
 * pairs, ending with the menu, status and message fonts. Every font is a 60-byte TwiLogFont block
 * created with the object. Each write continues at the offset returned by the one before.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiNonClientMetrics implements TwiReplyCmdInterface {
	int cbSize = 0;
	int borderWidth = 0;
	int scrollWidth = 0;
	int scrollHeight = 0;
	int captionWidth = 0;
	int captionHeight = 0;
	int smCaptionWidth = 0;
	int smCaptionHeight = 0;
	int menuWidth = 0;
	int menuHeight = 0;
	TwiLogFont captionFont = new TwiLogFont();
	TwiLogFont smCaptionFont = new TwiLogFont();
	TwiLogFont menuFont = new TwiLogFont();
	TwiLogFont statusFont = new TwiLogFont();
	TwiLogFont messageFont = new TwiLogFont();

	public int size() {
		// The six ints give 6 × 4 = 24. The caption font adds 60, the small caption pair and font
		// add 8 + 60, and the menu pair adds 8. The last three fonts add 180, for a total of 340.
		return 4 + 4 + 4 + 4 + 4 + 4 + captionFont.size() + 4 + 4 +
			smCaptionFont.size() + 4 + 4 + menuFont.size() +
			statusFont.size() + messageFont.size() ;
	 }

	public int write(byte[] messageBytes, int offset) {

		offset = ArrayWriter.writeInt4(messageBytes, offset, cbSize);
		offset = ArrayWriter.writeInt4(messageBytes, offset, borderWidth);
		offset = ArrayWriter.writeInt4(messageBytes, offset, scrollWidth);
		offset = ArrayWriter.writeInt4(messageBytes, offset, scrollHeight);
		offset = ArrayWriter.writeInt4(messageBytes, offset, captionWidth);
		offset = ArrayWriter.writeInt4(messageBytes, offset, captionHeight);

		// The caption font follows the caption height directly, before the small caption sizes,
		// and size() adds the parts in this same order.
		offset = captionFont.write(messageBytes, offset);
		offset = ArrayWriter.writeInt4(messageBytes, offset, smCaptionWidth);
		offset = ArrayWriter.writeInt4(messageBytes, offset, smCaptionHeight);
		offset = smCaptionFont.write(messageBytes, offset);
		offset = ArrayWriter.writeInt4(messageBytes, offset, menuWidth);
		offset = ArrayWriter.writeInt4(messageBytes, offset, menuHeight);
		offset = menuFont.write(messageBytes, offset);
		offset = statusFont.write(messageBytes, offset);
		offset = messageFont.write(messageBytes, offset);
		return offset;
	}

}
