package com.pelvaro.sdk.mamservices.implementation.services;

import android.os.Build;

import com.pelvaro.sdk.mamservices.AppVersion;

/**
 * The User-Agent sent to the management server.
 */
public final class UserAgentFactory {

    private UserAgentFactory() {
    }

    /**
     * @param withDevice also names the device model
     */
    public static String buildUserAgent(boolean withDevice) {
        StringBuilder sb = new StringBuilder("CitrixReceiver/").append(AppVersion.getVersionName())
                .append(" Android/").append(Build.VERSION.RELEASE).append(" MAMServices");
        if (withDevice) {
            sb.append(" (").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(')');
        }
        return sb.toString();
    }
}
