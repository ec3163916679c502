package com.pelvaro.client.module.vd.mobilevc;

/**
 * The device orientation (one of MrVcConstants' ORIENTATION_ values) and its flags (1: the
 * orientation follows the device, 2: it is locked).
 */
public class OrientationInformation {
	private int orientation;
	private int orientationFlags;

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientationFlags() {
		return orientationFlags;
	}

	public void setOrientationFlags(int orientationFlags) {
		this.orientationFlags = orientationFlags;
	}
}
