/*
 * Growable byte array: data holds the bytes, size counts the valid ones, and clear only resets
 * size and keeps the array.
 */
package com.pelvaro.client.module;

/**
 *
 * A simple replacement for other byte arrays.
 */
class SimpleBuffer
{

	SimpleBuffer()
	{
		data = new byte[10 * 1024];
	}

	void append(byte val)
	{
		// Doubles the array only when it is full.
		if (size == data.length) {
			byte[] newData = new byte[size * 2];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}

		data[size] = val;
		size++;
	}

	void appendBytes(byte[] bytes, int from, int len)
	{
		if (size + len > data.length) {
			// Grows to double the length, or to exactly size + len if that is larger; with a full
			// 10 KiB, appending 30 KiB gives 40 KiB rather than 20 KiB.
			int newSize = data.length * 2;
			if (size + len > newSize)
				newSize = size + len;
			byte[] newData = new byte[newSize];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}

		System.arraycopy(bytes, from, data, size, len);
		size += len;
	}

	public void clear() {
		size = 0;
	}

	byte[] data;
	int size;
}
