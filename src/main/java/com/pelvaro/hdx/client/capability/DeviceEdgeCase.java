/*
 * Builds a string of colon-wrapped workaround flags for the running device from SDK level,
 * manufacturer, model, brand and board, and stores it once in EDGE_CASES. Also provides checks for
 * Samsung DeX desktop mode, Zebra hardware and Zebra docking. Matching lowercases a ": a : b :"
 * string and tests it with String.matches, so each pattern is a regular expression that must match
 * the whole string. Logging is suppressed when a JUnit class was on the stack during class
 * initialisation.
 */
package com.pelvaro.hdx.client.capability;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;

import display.DeviceUtils;

import java.util.Arrays;

import app.logging2.Logger2;

public final class DeviceEdgeCase {
    public static final String BLOCKCOREAVC = ":BlockCoreAVC:";
    public static final String FIXRIGHTCLICK = ":FixRightClick:";
    private static final String TAG = "DeviceEdgeCase";
    public static final String USEMEDIACODEC = ":UseMediaCodec:";
    private static final String ZEBRA_DEVICE = "zebra";
    /**
     * Must stay declared above EDGE_CASES, because static fields initialise in textual order. get
     * calls customLog, which reads this flag, and moving it lower would let the log run under
     * tests.
     */
    private static boolean mRunningUnderJUnit = updateFlagIndicatingRunningUnderJUnit();
    /**
     * Computed once when the class initialises, from the build constants of the running device.
     */
    public static final String EDGE_CASES = get(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.BOARD);

    private DeviceEdgeCase() {
    }

    private static void customLog(String tag, String message) {
        if (!mRunningUnderJUnit) {
            Logger2.info(tag, message);
        }
    }

    /**
     * Jio devices skip the BlockCoreAVC flag below SDK 24. Example: version 23 gives
     * ":FixRightClick::UseMediaCodec:", and version 30 prepends ":BlockCoreAVC:". All other
     * devices get BlockCoreAVC followed by the model flags, so a Samsung SM-P600 yields
     * ":BlockCoreAVC::FixRightClick::UseMediaCodec:".
     */
    public static String get(int version, String manufacturer, String modelName, String brandName, String boardName) {
        String blockCoreAVC;
        if (isRelianceJioDevice(brandName, boardName)) {
            if (version < 24) {
                blockCoreAVC = "";
            } else {
                blockCoreAVC = BLOCKCOREAVC;
            }
            blockCoreAVC = blockCoreAVC + FIXRIGHTCLICK + USEMEDIACODEC;
        } else {
            blockCoreAVC = BLOCKCOREAVC + get(manufacturer, modelName);
        }
        customLog(TAG, ":Values Passed -> Version: " + String.valueOf(version) + ", Manufacturer: " + manufacturer + ", model : " + modelName + ", valueReturned: " + blockCoreAVC);
        return blockCoreAVC;
    }

    public static boolean isOnDeXScreenAndInDualMode(Context context) {
        // True only when a desktop display is present and the current configuration also reports
        // Samsung desktop mode.
        return DeviceUtils.hasDesktopDisplay((DisplayManager) context.getSystemService("display")) && DeviceUtils.isSamsungDesktopMode(context.getResources().getConfiguration());
    }

    public static boolean isRelianceJioDevice(String brand, String board) {
        // Example: brand "Jio" with board "JioSTB" becomes ": jio : jiostb :", which matches. A
        // null argument is concatenated as the text "null" and so matches neither pattern.
        String brandInfo = (( ": " + brand) + " : " + board) + " :";
        String brandName = brandInfo.toLowerCase();
        if (brandName.matches(": jio : jiostb :")) {
            return true;
        }
        if (brandName.matches(": jio : jiobook :")) {
            return true;
        }
        return false;
    }

    public static boolean isZebraDevice() {
        return Build.MANUFACTURER.toLowerCase().contains(ZEBRA_DEVICE);
    }

    public static boolean isZebraWorkstation(Context context) {
        // Registering with a null receiver just returns the current sticky dock intent. No intent
        // counts as state 0, meaning undocked. An intent without the extra gives -1, which is
        // non-zero and therefore counts as docked.
        Intent dockIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"));
        return Build.MANUFACTURER.toLowerCase().contains(ZEBRA_DEVICE) && (dockIntent == null ? 0 : dockIntent.getIntExtra("android.intent.extra.DOCK_STATE", -1)) != 0;
    }

    private static boolean updateFlagIndicatingRunningUnderJUnit() {
        // Only the stack of the thread running class initialisation is inspected.
        for (StackTraceElement e : Arrays.asList(Thread.currentThread().getStackTrace())) {
            if (e.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    // Maps a manufacturer/model pair to the device-specific workaround flags.
    public static String get(final String manufacturer, final String deviceNumber) {
        // Example: "Samsung" and "SM-P600" become ": samsung : sm-p600 :". Order matters: exact
        // models are checked before the manufacturer wildcards, so moving a wildcard up would hide
        // the entries below it.
        String deviceInfo = (( ": " + manufacturer) + " : " + deviceNumber) + " :";
        deviceInfo = deviceInfo.toLowerCase();
        if (deviceInfo.matches(": htc : nexus 9 :")) {
            return "";
        } else if (deviceInfo.matches(": lenovo : lenovo yt3-x90f :")) {
            return "";
        } else if (deviceInfo.matches(": google : pixel c :")) {
            return "";
        } else if (deviceInfo.matches(": samsung : sm-p600 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : sm-p900 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : sm-g925f :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : sm-t700 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : sm-t810 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : gt-p5210 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : sm-g935f :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : gt-i9506 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : sm-n950f :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": lge : lg-v935 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": sdmc : pd_dv_8535 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": xiaomi : mi pad :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": xiaomi : mi 5 :")) {
            return FIXRIGHTCLICK + USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : nexus 10 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : galaxy nexus :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": lge : nexus 5 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": gigabyte : vsd231 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": gigabyte : ui2d :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": gigabyte : sd-a245 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": viewsonic : vsd241 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": asus : nexus 7 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": asus : asus_z00ad :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": asus : nexus player :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": motorola : xt1580 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": motorola : nexus 6 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": motorola : mz604 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": htc : htc one_m8 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": lenovo : lenovo n308 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": dasannetworks : bds-s100 :")) {
            return USEMEDIACODEC;
        } else if (deviceInfo.matches(": samsung : .* :")) {
            return FIXRIGHTCLICK;
        } else if (deviceInfo.matches(": lge : .* :")) {
            return FIXRIGHTCLICK;
        } else if (deviceInfo.matches(": huawei : .* :")) {
            return FIXRIGHTCLICK;
        } else if (deviceInfo.matches(": xiaomi : .* :")) {
            return FIXRIGHTCLICK;
        } else if (deviceInfo.matches(": rockchip : .* :")) {
            return FIXRIGHTCLICK;
        } else {
            // Manufacturers and models matched by no pattern get no flags.
            return "";
        }
    }
}
