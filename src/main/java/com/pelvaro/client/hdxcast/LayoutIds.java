/*
 * Holds one layout resource id from the app's generated R class as a constant.
 */
package com.pelvaro.client.hdxcast;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * Resource ids
 */
public final class LayoutIds {
	public final static int layoutResId = R.layout.derived_float_text;
}
