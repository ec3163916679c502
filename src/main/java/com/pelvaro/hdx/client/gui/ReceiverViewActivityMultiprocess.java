/*
 * Subclass of the session activity that adds no behaviour of its own.
 */
package com.pelvaro.hdx.client.gui;

public class ReceiverViewActivityMultiprocess extends ReceiverViewActivity
{

	public ReceiverViewActivityMultiprocess() {
		super();
	}

}
