/*
 * Static helpers for the session view, with no shared state: a heap-based bound on session
 * resolution, sorting an angle into a sector code, a fatal error dialog that exits on OK, a
 * fine-location permission request, and small view and display helpers. The resolution helper
 * works from estimateMemoryNeeded, and the permission helpers chain from checkLocationPermission
 * to a main-thread post to an explanatory dialog.
 */
package com.pelvaro.hdx.client.gui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvaro.hdx.client.CoverageTracker;
import com.pelvaro.hdx.client.LogHelper;

import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import display.DeviceUtils;

import geometry.DimSize;

import java.util.ArrayList;

public class ViewUtil {

    /**
     * Bounds the session resolution by an estimate of the memory it needs,
     * compared with the given heap size in MiB.
     */
    public static void adjustResolutionForHeap(int heapMiB, DimSize resolution) {
        LogHelper.logInfo(32768L, "adjustSessionResolutionBasedOnHeapSize: Input resolution: " + resolution.getWidth() +  "x" + resolution.getHeight());
        LogHelper.logInfo(32768L, "adjustSessionResolutionBasedOnHeapSize: Heap size: " + heapMiB + " MB");

        DimSize maxRes;
        // Heaps of 32 MiB or less get fixed bounds by tier; larger heaps use the memory estimate
        // below.
        if (heapMiB <= 16)
            maxRes = new DimSize(1024, 768);
        else if (heapMiB <= 24)
            maxRes = new DimSize(1536, 1152);
        else if (heapMiB <= 32)
            maxRes = new DimSize(2048, 1536);
        else {
            // The shift is done in long so heaps of 2048 MiB or more do not overflow int.
            final long heapBytes = (long) heapMiB << 20;
            // estimateMemoryNeeded(3072, 2304) is 166,199,296 bytes, so heaps from 33 to 158 MiB
            // all get the fixed 3072x2304 bound.
            final long minRes = estimateMemoryNeeded(3072, 2304);
            if (heapBytes <= minRes) {
                maxRes = new DimSize(3072, 2304);
            } else {
                // Memory grows with area, so the scale is the square root of heap over estimate.
                // Example: a 256 MiB heap (268,435,456 bytes) with 1920x1080 (estimate 56,104,960)
                // gives sf of about 2.187 and a bound of 4200x2362. A 0x0 resolution still has the
                // 10 MiB base, so the division never divides by zero.
                double sf = Math.sqrt((double) heapBytes / estimateMemoryNeeded(resolution.getWidth(), resolution.getHeight()));
                maxRes = new DimSize((int) Math.round((resolution.getWidth() * sf)), (int) Math.round((resolution.getHeight() * sf)));
                // Round down to even width and height.
                maxRes.setWidth(maxRes.getWidth() - (maxRes.getWidth() & 1));
                maxRes.setHeight(maxRes.getHeight() - (maxRes.getHeight() & 1));
            }
        }
        LogHelper.logInfo(32768L, "adjustSessionResolutionBasedOnHeapSize: Bounding resolution based on heap size: " + maxRes.getWidth() +  "x" + maxRes.getHeight());
        resolution.clampTo(maxRes);
        LogHelper.logInfo(32768L, "adjustSessionResolutionBasedOnHeapSize: Output resolution: " + resolution.getWidth() +  "x" + resolution.getHeight());
    }

    /**
     * Counts 11 bytes per pixel for each of two screen buffers, plus a fixed 10 << 20 = 10,485,760
     * bytes. For example, 1920x1080 gives 2 * 22,809,600 + 10,485,760 = 56,104,960.
     */
    private static long estimateMemoryNeeded(long horizontalResolution, long verticalResolution) {
        final long screenBufferMemUsage = horizontalResolution * verticalResolution * 11;
        return 2 * screenBufferMemUsage + (10 << 20);
    }

    /**
     * The angle is tested against bands of plus or minus sectorSize around 0/360, 180, 90 and 270,
     * in that order, so where bands overlap the earlier test wins, and an angle outside every band
     * returns 0. Within a band, range > halfAngle picks the other code. Example: sectorSize 45 and
     * angle 10 fall in the 0 band and give 3 if range exceeds halfAngle, else 1.
     */
    public static int getAngleSector(int halfAngle, int range, int angleWithDiffSign, int sectorSize) {
        int sector = 0;
        if ((angleWithDiffSign > (360 - sectorSize) && angleWithDiffSign <= 360) || (angleWithDiffSign >= 0 && angleWithDiffSign < (0 + (sectorSize)))) {
            if (range > halfAngle)
                sector = 3;
            else
                sector = 1;
        } else if (((angleWithDiffSign > (180 - sectorSize) && angleWithDiffSign < (180 + (sectorSize))))) {
            if (range > halfAngle)
                sector = 4;
            else
                sector = 2;
        } else if (((angleWithDiffSign > (90 - sectorSize) && angleWithDiffSign < (90 + (sectorSize))))) {
            if (range > halfAngle)
                sector = 1;
            else
                sector = 4;
        } else if (((angleWithDiffSign > (270 - sectorSize) && angleWithDiffSign < (270 + (sectorSize))))) {
            if (range > halfAngle)
                sector = 2;
            else
                sector = 3;
        }
        return sector;
    }

    /**
     * The signature matches DialogInterface.OnClickListener, so showFatalError can pass it as a
     * method reference.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        CoverageTracker.exitWithCoverage(0);
    }

    /**
     * Does not block: the process exits only when the user presses OK on the queued error alert.
     */
    public static void showFatalError(DialogManager dialogManager, Throwable exception) {
            dialogManager.showErrorDialog(exception, ViewUtil::exitApp);
    }

    /**
     * Shows an explanatory dialog first; only Yes asks the system for the listed permissions with
     * the given request code, and No just closes it.
     */
    private static void requestLocationPermission(Activity activity, ArrayList permissions, int code) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.locationPermissionTitle)
            .setMessage(R.string.locationPermissionMessage)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!permissions.isEmpty())
                        activity.requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), code);
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    /**
     * Posting to the main looper lets callers on any thread trigger the dialog, which has to be
     * built on the UI thread.
     */
    private static void requestPermissionsOnMain(Activity activity, ArrayList permissions, int code) {
        new Handler(Looper.getMainLooper()).post(
            () -> ViewUtil.requestLocationPermission(activity, permissions, code)
        );
    }

    /**
     * The list holds at most fine location, so nothing is shown when that permission is already
     * granted.
     */
    public static void checkLocationPermission(Activity activity, int code) {
        Logger2.debug("ReceiverViewActivity", "checking location permission");
        ArrayList permissions = new ArrayList();

        boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!permissions.isEmpty()) {
            requestPermissionsOnMain(activity, permissions, code);
        }
    }

    public static void setActionBarIcon(Activity activity, int resourceId) {
        ActionBar actionBar = activity.getActionBar();
        // getActionBar() returns null for activities without an action bar, and then the icon is
        // left as it is.
        if (actionBar != null) {
            actionBar.setIcon(resourceId);
        }
    }

    public static void setAlpha(ImageView matrixButton, int alpha) {
        matrixButton.setImageAlpha(alpha);
    }

    public static boolean isMouseButtonDown(MotionEvent motionEvent) {
        int state = motionEvent.getButtonState();
        // Compares the whole button state, so it is true only when exactly the primary or exactly
        // the secondary button is down; both at once, or any other button, gives false.
        return state == MotionEvent.BUTTON_PRIMARY || state == MotionEvent.BUTTON_SECONDARY;
    }

    public static void setLowProfile(View decorView) {
        // setSystemUiVisibility replaces all visibility flags, so any other flags set earlier are
        // cleared.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Maps the display rotation and its width-versus-height shape to a code. Example: ROTATION_0
     * returns 1 on a 1080x1920 display and 3 on 1920x1080. A square display returns 1, 3, 2 and 4
     * for rotations 0, 90, 180 and 270, because each case uses a different strict or non-strict
     * comparison. An unknown rotation returns 0.
     */
    public static int getOrientation(Context context ) {
        Display disp =
                ((WindowManager) context
                                .getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        int rotation = disp.getRotation();
        Point size = DeviceUtils.getDisplaySize(disp);
        switch (rotation) {
            case Surface.ROTATION_0:
                if (size.x <= size.y) {
                    return 1;
                }
                return 3;
            case Surface.ROTATION_90:
                if (size.y > size.x) {
                    return 1;
                }
                return 3;
            case Surface.ROTATION_180:
                if (size.x > size.y) {
                    return 4;
                }
                return 2;
            case Surface.ROTATION_270:
                if (size.y <= size.x) {
                    return 4;
                }
                return 2;
            default :
                return 0;

        }
    }
}
