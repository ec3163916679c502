package com.pelvaro.hdx.client.util;

import android.content.Context;

import hci.PreferenceAccess;

import app.logging2.Logger2;

public class SamsungHciHelper {

    /**
     * Create a PreferenceAccess object that can be used with SystemKeyBypass
     * @param context The context passed on to the PreferenceAccess object
     * @return the initialized object, or null if it could not be initialized
     */
    public static PreferenceAccess create(final Context context) {
        return initialize(context, new PreferenceAccess());
    }

    /**
     * Initialize PreferenceAccess object with the given Context.
     *
     * @param context the Context to connect with.
     * @param pa The PreferenceAccess object to initialize.
     * @return the initialized PreferenceAccess object, or null if the initialization raised an error
     */
    public static PreferenceAccess initialize(final Context context, final PreferenceAccess pa) {
        // A missing class or any exception during connect yields null instead of a half-connected
        // object.
        try {
            PreferenceAccess _pa= pa;
            _pa.connect(context);
        } catch (final NoClassDefFoundError ncdfe) {
            return null;
        } catch (final Exception e) {
            return null;
        }
        // If we get here without an exception, then we're good.
        return pa;
    }

    /**
     * Determine whether the samsung service supports a specific flag.
     *
     * @param pa The samsung preference access service
     * @param iOption The feature flag
     * @return True if the service supports the give flag, otherwise false (also covers the exception case)
     */
    static boolean isEnabled(final PreferenceAccess pa, final int iOption) {
        if (pa == null)
            return false;

        try {
            return pa.isSupported(iOption);
        } catch (final IllegalStateException ise) {
            Logger2.log("SamsungHCI", Logger2.stackTraceOf(ise));
        } catch (final IllegalArgumentException iae) {
            Logger2.log("SamsungHCI", Logger2.stackTraceOf(iae));
        }
        // Something went wrong, report the flag as unsupported
        return false;
    }
}
