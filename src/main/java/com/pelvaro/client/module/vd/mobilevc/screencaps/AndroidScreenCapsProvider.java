/*
 * Builds a display capability record from the Android DisplayMetrics inside MrVcDisplayInfo. If
 * either the info or its metrics is null, it returns a new record with none of its fields set.
 */
package com.pelvaro.client.module.vd.mobilevc.screencaps;

import android.util.DisplayMetrics;

import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDisplayInfo;

public class AndroidScreenCapsProvider implements DisplayInfoCapsProvider {

	@Override
	public MRVCCapDisplayInfo getDisplayInfoCap(MrVcDisplayInfo mrvcDisplayInfo) {
		MRVCCapDisplayInfo capDisplayInfo = new MRVCCapDisplayInfo();
		if (mrvcDisplayInfo != null) {
			DisplayMetrics displayMetrics = mrvcDisplayInfo.getDisplayMetrics();
			if (displayMetrics != null) {
				// The length and flag values are fixed and do not depend on the metrics.
				capDisplayInfo.setM_length(36);
				// all metric flags set
				capDisplayInfo.setM_metricFlags(63);
				capDisplayInfo.setM_deviceOrientation(mrvcDisplayInfo.getOrientation());
				capDisplayInfo.setM_widthInPixels(displayMetrics.widthPixels);
				capDisplayInfo.setM_heightInPixels(displayMetrics.heightPixels);
				capDisplayInfo.setM_colourDepth(ANDROID_COLOR_DEPTH_32);

				// Physical size is pixels divided by dots per inch, computed in float. For
				// example, 1080 pixels at an xdpi of 420.0 gives about 2.571 inches, and the int
				// cast below truncates that to 2571 milli-inches. A dpi of 0 gives infinity, which
				// the cast turns into Integer.MAX_VALUE.
				double widthInInches  =  displayMetrics.widthPixels / displayMetrics.xdpi;
				double heightInInches =  displayMetrics.heightPixels / displayMetrics.ydpi;
				capDisplayInfo.setM_widthInMilliInches((int) (widthInInches * 1000.0 ));
				capDisplayInfo.setM_heightInMilliInches((int) (heightInInches * 1000.0 ));
				
				// densityDpi is Android's generalized density. The separate horizontal and
				// vertical values come from the measured xdpi and ydpi, truncated to int.
				capDisplayInfo.setM_ppi(displayMetrics.densityDpi);
				capDisplayInfo.setM_horizontalPPI((int) displayMetrics.xdpi);
				capDisplayInfo.setM_verticalPPI((int) displayMetrics.ydpi);
			}
		}
		return capDisplayInfo;
	}
}
