/*
 * Builds a fixed user-agent string once, at class load, from the device's Android release, and
 * hands that same string to every caller.
 */
package com.pelvaro.sdk.appcore.gateway;

import android.os.Build;

public class UserAgent {

    private static String USER_AGENT = buildUserAgent();

    private static String buildUserAgent() {
        return "CitrixReceiver/CitrixVPN" + " Android/" + Build.VERSION.RELEASE + " VpnCapable NSmVPN/1.0";
    }

    public static String getUserAgent() {
        return USER_AGENT;
    }

}
