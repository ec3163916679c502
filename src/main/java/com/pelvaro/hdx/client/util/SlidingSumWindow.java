package com.pelvaro.hdx.client.util;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Computes a sum of values in a (sliding) window.
 * 
 */
public class SlidingSumWindow extends EventRate {

	/**
	 * Sample values on a window.
	 */
	private Deque<Long> _samples = new LinkedList<Long>();

	/**
	 * Current value of the window sum.
	 */
	private long _sum;

	public SlidingSumWindow(int windowInMilliseconds) {
		super(windowInMilliseconds);
	}

	@Override
	protected long getCount() {
		return _sum;
	}

	public void addSample(long sample) {
		// The new sample is queued before evicting, so evict() sees it and the count it returns
		// refers to the oldest queued samples.
		_samples.addLast(sample);
		long nEvict = record();
		_sum += sample;

		// Evicted samples leave the sum oldest first, matching the order they were queued.
		for (int i = 0; i < nEvict; i++) {
			_sum -= _samples.removeFirst();
		}
	}
}
