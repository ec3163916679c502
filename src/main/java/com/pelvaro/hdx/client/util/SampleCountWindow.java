package com.pelvaro.hdx.client.util;

/**
 * Counts the number of samples in a window.
 * 
 */
public class SampleCountWindow extends EventRate {
	public SampleCountWindow(int windowInMilliseconds) {
		super(windowInMilliseconds);
	}

	@Override
	protected long getCount() {
		// One timestamp is left out of the count, so three timestamps give a count of 2.
		return timestamps.size() - 1;
	}

	public void prune() {
		record();
	}
}
