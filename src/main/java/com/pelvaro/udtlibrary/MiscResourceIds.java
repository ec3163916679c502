/*
 * Holds one hardcoded integer resource ID as a public constant.
 */
package com.pelvaro.udtlibrary;

public final class MiscResourceIds {
	public static final int miscResourceId = 0x7F0E0005;
};
