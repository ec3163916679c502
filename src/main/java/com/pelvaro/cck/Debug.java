package com.pelvaro.cck;

import java.util.Locale;

/**
 * The crypto kit's trace helpers: the log and byte-dump methods of the SSL SDK's Debug, plus the
 * traces that the JCE classes write tagged with their instance number.
 */
public class Debug extends com.pelvaro.sdk.ssl.androidnative.Debug {

    public static void youCalled(int instance, String format, Object... args) {
        logd("#%d %s", instance, args.length == 0 ? format : String.format(Locale.US, format, args));
    }

    public static void logw(int instance, String s) {
        logw("#%d %s", instance, s);
    }
}
