/*
 * Each reply part reports its byte size and writes itself at an offset.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

public interface TwiReplyCmdInterface {
	int size();
	int write(byte[] b, int offset);
}
