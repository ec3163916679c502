package com.pelvaro.client.Receiver.repository.android.webview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AndroidUtil;

/**
 * Builds a text report of the device's build fields, memory class, multi-touch features and the
 * app version, with each label taken from a string resource. One instance is kept for the whole
 * process, and the context given on the first getInstance call is used for every report after
 * that. buildDeviceInfo builds the report in stages and keeps the latest result in deviceInfo.
 */
public class DeviceInfoProvider {
    /**
     * Created lazily on the first getInstance call.
     */
    private static DeviceInfoProvider instance;
    /**
     * Null until buildDeviceInfo is first called, then overwritten at each stage of every call.
     */
    protected String deviceInfo;
    Context context;

    private DeviceInfoProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns the string for enId when buildEnglishDeviceInfo is true, and for appStringId
     * otherwise. Both are read from the same context.
     */
    static public String resolveString(Context context, boolean buildEnglishDeviceInfo, int appStringId, int enId) {
        if (buildEnglishDeviceInfo) {
            return context.getString(enId);
        }
        else {
            return context.getString(appStringId);
        }
    }

    /**
     * Later calls return the existing instance and ignore the context they pass in.
     */
    public static DeviceInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoProvider(context);
        }
        return instance;
    }

    /**
     * The result is a prefix, then the memory-class label and value, the large-memory-requested
     * label followed by the infoValueTrue text, and the large-memory-class label and value. For
     * example, classes of 256 and 512 give "...256...true...512". getMemoryClass reports
     * megabytes.
     */
    private static String buildMemoryInfo(Context context, boolean buildEnglishDeviceInfo) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int currentMemory = am.getMemoryClass();
        int largeMemory = AndroidUtil.getLargeMemoryClass(am);

        StringBuilder builder = new StringBuilder();
        builder.append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceMemoryInformationPrefix, R.string.deviceMemoryInformationPrefix))
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoMemoryClass, R.string.deviceInfoMemoryClass))
                .append(currentMemory)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoLargeMemoryRequested, R.string.deviceInfoLargeMemoryRequested))
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.infoValueTrue, R.string.infoValueTrue))
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoLargeMemoryClass, R.string.deviceInfoLargeMemoryClass))
                .append(largeMemory);
        return builder.toString();
    }


    public String buildDeviceInfo(boolean buildEnglishDeviceInfo) {
        // Must run before AndroidUtil.getVersionName() is appended at the end.
        AndroidUtil.initVersionString(context.getApplicationContext());

        StringBuilder builder = new StringBuilder();
        // The only explicit separator is the newline after the prefix. Each label is joined
        // directly to its value, so any spacing or line breaks between entries must come from the
        // label strings.
        builder.append(resolveString(context, buildEnglishDeviceInfo, R.string.aboutMyDevicePrefix, R.string.aboutMyDevicePrefix)).append("\n")
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildBoard, R.string.deviceInfoBuildBoard)).append(Build.BOARD)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildBrand, R.string.deviceInfoBuildBrand)).append(Build.BRAND)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildCPUABI, R.string.deviceInfoBuildCPUABI)).append(Build.CPU_ABI)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildCPUABI2, R.string.deviceInfoBuildCPUABI2)).append(Build.CPU_ABI2)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildDevice, R.string.deviceInfoBuildDevice)).append(Build.DEVICE)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildDisplay, R.string.deviceInfoBuildDisplay)).append(Build.DISPLAY)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildFingerPrint, R.string.deviceInfoBuildFingerPrint)).append(Build.FINGERPRINT)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildHardware, R.string.deviceInfoBuildHardware)).append(Build.HARDWARE)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildID, R.string.deviceInfoBuildID)).append(Build.ID)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildManufacturer, R.string.deviceInfoBuildManufacturer)).append(Build.MANUFACTURER)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildModel, R.string.deviceInfoBuildModel)).append(Build.MODEL)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildProduct, R.string.deviceInfoBuildProduct)).append(Build.PRODUCT)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoBuildType, R.string.deviceInfoBuildType)).append(Build.TYPE)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.androidVersionPrefix, R.string.androidVersionPrefix))
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoVersionIncremental, R.string.deviceInfoVersionIncremental)).append(Build.VERSION.INCREMENTAL)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoVersionRelease, R.string.deviceInfoVersionRelease)).append(Build.VERSION.RELEASE)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoVersionSDK, R.string.deviceInfoVersionSDK)).append(Build.VERSION.SDK_INT);

        // Memory details follow the build and version fields.
        builder.append(buildMemoryInfo(context, buildEnglishDeviceInfo));
        deviceInfo = builder.toString();
        PackageManager packageManager = context.getPackageManager();
        // Appends the multi-touch label followed by the true or false text, depending on whether
        // the system feature is present.
        boolean multiTouch = packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch");
        StringBuilder builderTouch = new StringBuilder(deviceInfo)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.otherFeaturePrefix, R.string.otherFeaturePrefix))
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoMultiTouch, R.string.deviceInfoMultiTouch));
        if (multiTouch)
            builderTouch.append(resolveString(context, buildEnglishDeviceInfo, R.string.infoValueTrue, R.string.infoValueTrue));
        else
            builderTouch.append(resolveString(context, buildEnglishDeviceInfo, R.string.infoValueFalse, R.string.infoValueFalse));
        deviceInfo = builderTouch.toString();
        // The same variable is reused for the distinct multi-touch feature.
        multiTouch = packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");
        StringBuilder builderMulti =  new StringBuilder(deviceInfo)
                .append(resolveString(context, buildEnglishDeviceInfo, R.string.deviceInfoMultiTouchDistinct, R.string.deviceInfoMultiTouchDistinct));
        if (multiTouch)
            builderMulti.append(resolveString(context, buildEnglishDeviceInfo, R.string.infoValueTrue, R.string.infoValueTrue));
        else
            builderMulti.append(resolveString(context, buildEnglishDeviceInfo, R.string.infoValueFalse, R.string.infoValueFalse));
        // The app version comes last and depends on initVersionString having run above.
        builderMulti.append(resolveString(context, buildEnglishDeviceInfo, R.string.citrixReceiverVersionPrefix, R.string.citrixReceiverVersionPrefix)).append(AndroidUtil.getVersionName());
        deviceInfo = builderMulti.toString();
        // The returned text is also kept in deviceInfo.
        return deviceInfo;
    }
}
