/*
 * Abstract capability record that reports its encoded size and serializes itself into a buffer at
 * an offset.
 */
package com.pelvaro.client.module.vd;

public abstract class WireCap
{
	public abstract int getSize();

	public abstract int serialize(byte[] buffer, int offset);
}
