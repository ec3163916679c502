/*
 * Exposes two generated layout resource IDs as plain integer constants.
 */
package com.pelvaro.udtlibrary;

public final class LayoutIds {
	public static final int mainLayoutId = R.layout.activity_unit_test;
	public static final int secondaryLayoutId = R.layout.secondary_layout;
};
