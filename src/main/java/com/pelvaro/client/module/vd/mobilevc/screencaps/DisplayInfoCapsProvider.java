/*
 * Defines how a display capability record is built from MrVcDisplayInfo.
 */
package com.pelvaro.client.module.vd.mobilevc.screencaps;

import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDisplayInfo;

public interface DisplayInfoCapsProvider {
	/**
	 * AndroidScreenCapsProvider reports this value as the colour depth.
	 */
	public static final int ANDROID_COLOR_DEPTH_32 = 32;

	public MRVCCapDisplayInfo getDisplayInfoCap(MrVcDisplayInfo mrvcDisplayInfo);
}
