/*
 * Turns battery broadcasts into a level percentage and a state code and passes both to the
 * callback. onReceive only posts the work to the handler, so the computing, storing and sending
 * happen in that order on the handler's thread. The latest values stay in the package-visible
 * batteryLevel and batteryState fields even when no callback was given.
 */
package com.pelvaro.hdx.client.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import com.pelvaro.client.module.vd.mobilevc.IMrVcEventsCallback;

public class BatteryReceiver extends BroadcastReceiver {
    private final IMrVcEventsCallback callback;
    private Handler handler;

    /**
     * Last percentage computed, or -1 when the broadcast had no usable level data. Written only on
     * the handler's thread.
     */
    int batteryLevel;
    int batteryState;

    public BatteryReceiver(
            Handler handler,
            IMrVcEventsCallback mr) {
        this.handler = handler;
        this.callback = mr;
    }

    private int computeLevelPercent(Intent batteryStatus) {
        int batteryLevel = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_SCALE, -1);
        // A missing extra gives -1, and so do a level and scale that are both zero. Otherwise the
        // float ratio is truncated, so level 45 of scale 100 gives 45, and 2 of 3 gives 66.
        return batteryLevel > -1 && batteryScale > -1 &&
                !(batteryLevel == 0 && batteryScale == 0) ?
                (int) (((float) batteryLevel / (float) batteryScale) * 100) :
                -1;
    }

    /**
     * Translate the battery status reported by the Android platform to the
     * state codes sent to the Citrix Receiver virtual channel.
     *
     * @param batteryStatus Android platform battery status intent object.
     * @return the virtual channel battery state code.
     */
    private int mapBatteryStatus(Intent batteryStatus) {
        int batteryStatusCode =  batteryStatus.getIntExtra(
                BatteryManager.EXTRA_STATUS, -1);
        // Charging and full map to 2, discharging and not charging to 3, and unknown or a missing
        // extra (-1) to 1.
        switch (batteryStatusCode) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return 2;
            case BatteryManager.BATTERY_STATUS_FULL:
                // Ambiguous. Could be plugged in or discharging. Assume
                // plugged in.
                return 2;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return 3;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                // Fall through
            default:
                return 1;
        }
    }

    private void handleBatteryChanged(Intent batteryStatus) {
        batteryLevel = computeLevelPercent(batteryStatus);
        batteryState = mapBatteryStatus(batteryStatus);
        // Without a callback the values are still stored, but nothing is sent.
        if (callback != null) {
            callback.sendBatteryStateChangedEvent(batteryLevel, batteryState);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent batteryStatus) {
        // The lambda captures the intent, and the handler's thread deals with it later.
        handler.post(() -> handleBatteryChanged(batteryStatus));
    }

}
