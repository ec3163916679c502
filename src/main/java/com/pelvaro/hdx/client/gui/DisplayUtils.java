package com.pelvaro.hdx.client.gui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import geometry.DimSize;

/**
 * Small display helpers of the session screens.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static void setActionBarIcon(Activity activity, int iconId) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setIcon(iconId);
        }
    }

    /** Dims the system bars while the session shows. */
    public static void setLowProfile(View view) {
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Shrinks the session size, keeping its aspect, so that its pixels fit the budget the heap
     * allows (maxPixels; 0 or less: no limit).
     */
    public static void adjustResolutionForHeap(long maxPixels, DimSize size) {
        long pixels = (long) size.getWidth() * size.getHeight();
        if (maxPixels <= 0 || pixels <= maxPixels) {
            return;
        }
        double scale = Math.sqrt((double) maxPixels / pixels);
        size.setSize((int) (size.getWidth() * scale), (int) (size.getHeight() * scale));
    }

    /** Shows the error and ends the session process once it is dismissed. */
    public static void showFatalError(DialogManager dialogManager, Throwable exception) {
        dialogManager.showError(exception);
    }

    public static void checkLocationPermission(Activity activity, int requestCode) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
        }
    }
}
