package com.pelvaro.client.module.vd.euem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the experience-monitoring channel reports about the session's start: the application and
 * how it was launched, the start and end times of the launch and the durations measured on the way.
 * Shared by the launch code, the control channel, the winstation driver and the EUEM driver.
 */
public final class EuemInfo {
	public static String appName = "";
	public static String launchMechanismLen = "";
	public static int versionClientEuem;
	public static int startupFlag;
	public static long startScdTime;
	public static long scdEndTime;
	public static boolean isSharedSession;
	public static int AUTO_RECONNECT_COUNT;
	public static final List<FrameMetricsIcaResult.duration> durationarrayStartupTime = new ArrayList<>();

	private EuemInfo() {
	}
}
