package com.pelvaro.client.Receiver.util;

import android.os.Build;

import com.pelvaro.Receiver_Classic.BuildConfig;

/**
 * The User-Agent that the app sends to stores, gateways and its web views. When the store's MDM
 * enrolment profile enforces the Workspace app (applyEnforcement), the agent says so, for the
 * server to tell the enforced app from other clients.
 */
public final class EnforcementUtils {

    private static volatile boolean workspaceAppEnforced;

    private EnforcementUtils() {
    }

    /** Called with the enrolment profile's enforceWorkspaceApp value once it is fetched. */
    public static void applyEnforcement(boolean enforceWorkspaceApp) {
        workspaceAppEnforced = enforceWorkspaceApp;
    }

    /** The app's own part, added after a web view's default agent: "CitrixReceiver/&lt;version&gt;". */
    public static String getUserAgentSuffix() {
        return "CitrixReceiver/" + BuildConfig.VERSION_NAME + (workspaceAppEnforced ? " WorkspaceAppEnforced" : "");
    }

    /** Shape: "CitrixReceiver/8.5.0 Android/13 " followed by the build display string. */
    public static String getUserAgent() {
        return getUserAgentSuffix() + " Android/" + Build.VERSION.RELEASE + " " + Build.DISPLAY;
    }

    public static String getUserAgentString() {
        return getUserAgent();
    }
}
