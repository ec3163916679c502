/*
 * Holds a boolean that setValue writes and getAsBoolean reads back, false until first set.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.util.BoolSupplier;

public class BooleanFlag implements BoolSupplier {
    private boolean value;

	public void setValue(boolean value) {
		this.value = value;
	}

	@Override
	public boolean getAsBoolean() {
		return value;
	}

}
