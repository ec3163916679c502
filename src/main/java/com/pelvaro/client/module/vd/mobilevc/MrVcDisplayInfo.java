package com.pelvaro.client.module.vd.mobilevc;

import android.util.DisplayMetrics;

/** The display's metrics and orientation, as the display-info capability and events report them. */
public class MrVcDisplayInfo {
	private final DisplayMetrics displayMetrics;
	private final int orientation;

	public MrVcDisplayInfo(DisplayMetrics displayMetrics, int orientation) {
		this.displayMetrics = displayMetrics;
		this.orientation = orientation;
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public int getOrientation() {
		return orientation;
	}

	/** Dots per inch of the display's density bucket. */
	public int getDensity() {
		return displayMetrics.densityDpi;
	}

	/** The display's scale factor (density / 160 dpi), rounded. */
	public int getScale() {
		return Math.round(displayMetrics.density);
	}
}
