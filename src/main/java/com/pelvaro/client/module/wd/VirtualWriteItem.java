/*
 * One outgoing virtual-channel write queued for sending, created with ackRequired cleared and
 * tagged with its channel number.
 */
package com.pelvaro.client.module.wd;

public class VirtualWriteItem extends WriteItem {
	private int channel;

	public VirtualWriteItem(int channel, byte[] batch, int start, int length) {
		super(batch, start, length);
		this.ackRequired = false;
		this.channel = channel;
	}

	public int getChannel() {
		return channel;
	}
}
