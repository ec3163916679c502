/*
 * Keeps a rolling launch counter in multi-process preferences. The first launch initialises the
 * count, the window start time and the version. A version change restarts the window and
 * re-enables counting. Otherwise, while counting is enabled, each launch inside a seven-day window
 * increments the count, and a launch seven or more whole days after the window start restarts the
 * count at 1.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.hdx.client.LogHelper.Logger;

public class NpsLaunchTracker {
    private static void enableNps(MultiprocessPreferences multiprocessPreferences) {
        multiprocessPreferences.putBoolean("NPSEnable", true);
    }

    public static void trackLaunch(MultiprocessPreferences multiprocessPreferences, String receiverVersion, Logger logger2, long time) {
        logger2.log("Receiver version:"+receiverVersion);
        // A count of 0, whether stored or absent, is taken to mean that no data has been created
        // yet.
        final int npsLaunchCount = multiprocessPreferences.getInt("NPSCount", 0);
        if(npsLaunchCount == 0) {
            logger2.log("NPS data not created. Init data.");
            initNpsData(multiprocessPreferences, receiverVersion, time);
        } else {
            logger2.log("NPS data exist.");
            long windowStartTime = multiprocessPreferences.getLong("NPSLastTime", 0L);
            String cachedVersion = multiprocessPreferences.getString("NPSReceiverVersion","");
            if(!cachedVersion.equals(receiverVersion)) {
                logger2.log("version not match. Update version. Reset data. Enable nps counting.");
                saveReceiverVersion(multiprocessPreferences, receiverVersion);
                // On a version change the window restarts and counting is enabled, even if
                // NPSEnable was false before.
                resetWindow(multiprocessPreferences, time);
                enableNps(multiprocessPreferences);
                return;
            }

            logger2.log("Version equal.");
            boolean enabled = multiprocessPreferences.getBoolean("NPSEnable", false);
            if(!enabled) {
                logger2.log("NPS counting disabled.");
                return;
            }

            logger2.log("NPS enabled.");
            // Elapsed milliseconds divided by 86,400,000 truncates to whole days. A launch 6 days
            // 23 hours after the window start gives 6 and increments the count; a launch at
            // exactly 7 days gives 7 and resets the count to 1.
            if((time-windowStartTime)/(24*60*60*1000) >= 7) {
                logger2.log("More than 1 week from first launch.");
                resetWindow(multiprocessPreferences, time);
            } else {
                logger2.log("increase count");
                incrementCount(multiprocessPreferences);
                // The count is read back after the write, so the log shows the stored value.
                logger2.log("launch count = " + Integer.toString(multiprocessPreferences.getInt("NPSCount", 0)));
            }

        }
    }

    private static void incrementCount(MultiprocessPreferences multiprocessPreferences) {
        multiprocessPreferences.putInt("NPSCount", multiprocessPreferences.getInt("NPSCount", 0)+1);
    }

    private static void initNpsData(MultiprocessPreferences multiprocessPreferences, String receiverVersion, long now) {
        multiprocessPreferences.putInt("NPSCount", 1);
        multiprocessPreferences.putLong("NPSLastTime", now);
        multiprocessPreferences.putString("NPSReceiverVersion", receiverVersion);
        // a stored false value is left as it is
        if (multiprocessPreferences.getBoolean("NPSEnable", true)) {
            // Reached when the key is absent, because the read defaults to true, or when it is
            // already true; a first run therefore starts with counting enabled.
            multiprocessPreferences.putBoolean("NPSEnable", true);
        }
    }

    private static void resetWindow(MultiprocessPreferences multiprocessPreferences, long now) {
        multiprocessPreferences.putInt("NPSCount", 1);
        multiprocessPreferences.putLong("NPSLastTime", now);
    }

    private static void saveReceiverVersion(MultiprocessPreferences multiprocessPreferences, String receiverVersion) {
        multiprocessPreferences.putString("NPSReceiverVersion",receiverVersion);
    }

}
