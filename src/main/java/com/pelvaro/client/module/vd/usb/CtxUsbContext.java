/*
 * Holds process-wide USB state in static fields (the application context, the UsbManager, and one
 * CtxUsb implementation chosen for ChromeOS or plain Android) and offers static wrappers that
 * forward device, interface, transfer and URB calls to that implementation. initializeUSBImpl must
 * run before any forwarding method, because each of them dereferences usbImpl and passes
 * usbManager along. A permission request registers a one-shot broadcast receiver that reports the
 * user's answer to a CtxPermissionResponse and then unregisters itself. Feature gates read feature
 * flags, user info and shared preferences, and two nested helper classes cover UI (dialogs,
 * snackbars, dp conversion) and descriptor parsing and device naming.
 */
package com.pelvaro.client.module.vd.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvaro.client.module.vd.usb.USBDescriptor.CtxUsbDescriptorParser;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.impl.CtxImplRegistry;
import com.pelvaro.client.module.vd.usb.impl.CtxUsb;
import com.pelvaro.client.module.vd.usb.impl.CtxUsbTransferTypes;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission.CtxPermissionResponse;
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity;
import com.pelvaro.client.module.vd.usb.ui.CtxUsbDialogActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import userinfo.UserInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;
import app.featureflag.FeatureFlagManager;

public class CtxUsbContext {
    private static final String TAG = "CtxUsbContext";
    /**
     * Private broadcast action; the permission PendingIntent and the receiver's IntentFilter both
     * use it, so the system's reply reaches the receiver registered in requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.pelvaro.client.module.vd.usb.USB_PERMISSION";
    private static Context applicationContext = null;
    /**
     * Shared counter behind incrementDeviceId; starting at 27, the first id handed out is 28, then
     * 29, and so on for the life of the process.
     */
    private static volatile int deviceId = 27;

    private static final String SETTING_AUTO_USB = "autoUSB";
    private static final String SETTING_USAGE_STATS = "usageStats";

    /**
     * Set once by initializeUSBImpl and read by every forwarding method; volatile so a value
     * published under USB_IMPL_SYNC_OBJECT is seen by threads that read it without the lock.
     */
    private static volatile CtxUsb usbImpl = null;
    private static volatile UsbManager usbManager = null;

    /**
     * Lock that makes the check-then-create steps in initializeUSBImpl atomic, so concurrent
     * callers cannot build two implementations.
     */
    private static final Object USB_IMPL_SYNC_OBJECT = new Object();

    /**
     * Defaults to true; only this setter and getter touch it here.
     */
    private static boolean shouldLoadNativeLib = true;
    public static void setShouldLoadNativeLib(boolean shouldLoadNativeLibParam) {
        shouldLoadNativeLib = shouldLoadNativeLibParam;
    }
    public static boolean isShouldLoadNativeLib() {
        return shouldLoadNativeLib;
    }
    public static boolean isChromeBook(Context context){
       // ChromeOS devices report this system feature, and getUsbImpl and initializeUSBImpl use the
       // answer to pick the "chrome" implementation over the "android" one.
       PackageManager packageManager = context.getPackageManager();
       return packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isAutoUsbRedirectionEnabled(Context context)
    {
       // Two gates in order: the remote feature flag must be on, and then the user's autoUSB
       // preference (false when never set) must be true.
       if(!isUsbFeatureEnabledInFeatureFlag(context))
       {
          return false;
       }
       boolean autoConnectUsbDevice = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(SETTING_AUTO_USB,false);
       if(autoConnectUsbDevice)
       {
          Logger2.info("CtxUsb","Auto USB Redirection is Enabled");
          return true;
       }
       return false;
    }

    public static boolean isUsbFeatureEnabledInFeatureFlag(Context context) {
        // The flag key comes from a string resource, so the passed context must be able to load
        // resources; the result is logged on every call.
        boolean isUsbRedirectionFeatureEnabled = FeatureFlagManager.getInstance().isFeatureEnabled(context.getResources().getString(R.string.feature_flag_usb_redirection), true);
        Logger2.info("CtxUsb", "USB Redirection Feature Flag Status is " + isUsbRedirectionFeatureEnabled);
        return isUsbRedirectionFeatureEnabled;
    }

    public static boolean isTestDeviceRoboElectric() {
        // PRODUCT is consulted only when DEVICE is null; a non-null DEVICE decides the answer
        // alone.
        if (Build.DEVICE != null) {
            return Build.DEVICE.equalsIgnoreCase("robolectric");
        }
        if (Build.PRODUCT != null) {
            return Build.PRODUCT.equalsIgnoreCase("robolectric");
        }
        return false;
    }

    public static boolean checkForPrivateChromeAPI() {
        // Reflection probe: a NoSuchMethodException, or any other exception such as one from a
        // null usbManager, is swallowed and the result stays false.
        boolean isAvailable = false;
        try {
            Method m = usbManager.getClass().getMethod("arcGetDeviceList");
            if (m != null) {
                isAvailable = true;
            }
        } catch (Exception e) {
        }
        return isAvailable;
    }

    /**
     * The user-info map overrides the feature-flag metadata when it has a non-null
     * "genericUsbRedirection" entry. Example: metadata "true" with user info "false" gives false;
     * with no user-info entry the metadata value decides, and a missing metadata value parses as
     * false.
     */
    static boolean isGenericUsbRedirectionEnabled(UserInfo userInfo, Context context) {
        boolean isGenericUsbRedirectionEnabled = false;
        Map<String, String> featureFlagMetaDataPingResponse;
        featureFlagMetaDataPingResponse = userInfo.getFeatureFlagMetaData();
        isGenericUsbRedirectionEnabled = Boolean.parseBoolean(featureFlagMetaDataPingResponse.get("genericUsbRedirection"));
        Map<String, String> userInfoMap = userInfo.getUserInfoMap();
        if (userInfoMap.keySet().contains("genericUsbRedirection")) {
            String isGenericUsbRedirectionEnabledJsonString = userInfoMap.get("genericUsbRedirection");
            if (isGenericUsbRedirectionEnabledJsonString != null) {
                return Boolean.parseBoolean(isGenericUsbRedirectionEnabledJsonString);
            }
            return isGenericUsbRedirectionEnabled;
        }
        return isGenericUsbRedirectionEnabled;
    }

    /**
     * Pre-increments the shared counter and returns the new value, so no id is returned twice in
     * sequence; reached from CtxUsbDeviceParser.generateDeviceId.
     */
    static int incrementDeviceId() {
        deviceId++;
        return deviceId;
    }

    public static void logCrashlyticsExceptionWithUsageStatsCheck(Throwable exception) {
        // Without a stored context the shared preferences can't be read, so the exception is only
        // logged.
        if (applicationContext != null) {
            boolean isUsageStatsEnabled = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(SETTING_USAGE_STATS, false);

            // Crashlytics gets the exception only when the user's usageStats preference is true;
            // it counts as false when unset.
            if (isUsageStatsEnabled) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            } else {
                Logger2.error("CtxUsb", "USAGE stats disabled logging exception in uncaught threads " + exception);
            }
            // Separately from the check above, logs an error whenever the usageStats key is absent
            // from the preferences, since getBoolean alone can't tell an unset key from a false
            // one.
            if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getAll().keySet().stream().
                    noneMatch(key -> key.equals(SETTING_USAGE_STATS))) {
                Logger2.error("CtxUsb", "logCrashlyticsExceptionWithUsageStatsCheck method Usage stats key is changed in Settings preferences but not in HDX");
            }
        } else {
            Logger2.error("CtxUsb", "Unable to log crashlytics exception app context is null");
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setUsbManager(UsbManager manager) {
        usbManager = manager;
    }

    /**
     * Splits source into consecutive copies of at most chunksize bytes, the last one holding the
     * remainder. Example: 10 bytes with chunksize 4 gives pieces of 4, 4 and 2 bytes; an empty
     * source gives an empty list. chunksize must be positive for start to advance.
     */
    public static List<byte[]> divideArray(byte[] source, int chunksize) {


        List<byte[]> result = new ArrayList<byte[]>();
        int start = 0;
        while (start < source.length) {
            int end = Math.min(source.length, start + chunksize);
            result.add(Arrays.copyOfRange(source, start, end));
            start += chunksize;
        }

        return result;
    }

    public static boolean hasPermission(UsbDevice usbDevice) {
        return usbImpl.hasPermission(usbManager, usbDevice);
    }

    /**
     * Any exception from the implementation becomes a logged error and a null return, so callers
     * must check for null before using the connection.
     */
    public static UsbDeviceConnection openDevice(UsbDevice usbDevice) {
        try {
            return usbImpl.openDevice(usbManager, usbDevice);
        } catch (Exception e) {
            Logger2.error("CtxUsb", "Unable to Open device Connection for device " + usbDevice + " and error is " + e.toString());
            return null;
        }
    }

    /**
     * Exceptions from close are logged and not rethrown, so cleanup code can call this without its
     * own try block.
     */
    public static void tryCloseConnection(UsbDeviceConnection connection) {
        try {
            connection.close();
        } catch (Exception e) {
            Logger2.error("CtxUsb", "CtxUsbContext :tryCloseConnection() " + e);
            Logger2.error("CtxUsb", "Unable to Close Usb Device Connection   ");
        }
    }

    public static HashMap<String, UsbDevice> getDeviceList() {
        return usbImpl.getDeviceList(usbManager);
    }

    private static void registerPermissionReceiver(BroadcastReceiver permissionReceiver, Context activity) {
        activity.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    /**
     * From API 31 a PendingIntent must declare its mutability; it is mutable here because the
     * system adds the device and grant extras when it fires. setPackage limits the broadcast to
     * this app.
     */
    private static PendingIntent buildPermissionIntent(Context context) {
        int flags = Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_MUTABLE
                : 0;
        return PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
    }

    /**
     * The passed Context is cast to CtxPermissionResponse, so it must implement that interface or
     * the cast throws before anything is registered.
     */
    public static void requestPermission(UsbDevice usbDevice, Context activity) {
        BroadcastReceiver permissionReceiver = getBroadCastReceiverForPermission((CtxPermissionResponse) activity);
        // The receiver is registered before the request is made so the system's reply can't arrive
        // with nothing listening.
        registerPermissionReceiver(permissionReceiver, activity);
        usbImpl.requestPermission(buildPermissionIntent(activity), usbDevice, usbManager);
    }

    /**
     * Same flow as the overload above, except the callback is given separately, so the Context
     * need not implement CtxPermissionResponse.
     */
    public static void requestPermission(UsbDevice usbDevice, Context activity, CtxPermissionResponse ctxPermissionResponse) {

        BroadcastReceiver permissionReceiver = getBroadCastReceiverForPermission(ctxPermissionResponse);
        registerPermissionReceiver(permissionReceiver, activity);
        usbImpl.requestPermission(buildPermissionIntent(activity), usbDevice, usbManager);
    }


    /**
     * Builds a one-shot receiver: it reads the device and grant flag from the intent, calls the
     * matching callback, and unregisters itself.
     */
    private static BroadcastReceiver getBroadCastReceiverForPermission(final CtxPermissionResponse ctxPermissionResponse) {
        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing grant extra defaults to false, so it is reported as a denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (ctxPermissionResponse != null) {
                                ctxPermissionResponse.onUsbDevicePermissionGranted(usbDevice);
                            }
                        } else {
                            if (ctxPermissionResponse != null) {
                                ctxPermissionResponse.onUsbDevicePermissionDenied(usbDevice);
                            }
                        }
                    }
                }
                // Runs for every broadcast received, so the receiver handles one reply and is
                // gone; calling unRegisterPermissionReceiver on it afterwards would hit an already
                // unregistered receiver.
                context.unregisterReceiver(this);
            }
        };
        return permissionReceiver;
    }

    public static void unRegisterPermissionReceiver(BroadcastReceiver broadCastReceiverForPermission, Context activity) {
        activity.unregisterReceiver(broadCastReceiverForPermission);
    }

    public static void sendAnalyticsEventForUsbRedirection(String eventCategory, String eventAction) {
        usbImpl.sendAnalyticsEventForUsbRedirection(eventCategory, eventAction);
    }

    public static void sendAnalyticsEventForDevices(List<CtxDeviceDetailForAnalytics> deviceDetailForAnalytics, String eventCategory) {
        usbImpl.sendAnalyticsEventForDevices(deviceDetailForAnalytics, eventCategory);
    }


    /**
     * This and the methods below return the implementation's int results unchanged and add no
     * checks of their own, so callers read success or error codes as CtxUsb defines them.
     */
    public static int claimInterface(int deviceId, int interfaceNumber) {
        return usbImpl.claimInterface(deviceId, interfaceNumber);
    }

    public static int releaseInterface(int deviceId, int interfaceNumber) {
        return usbImpl.releaseInterface(deviceId, interfaceNumber);
    }

    public static int setConfiguration(int deviceId, int configuration) {
        return usbImpl.setConfiguration(deviceId, configuration);
    }

    public static int setAltInterface(int deviceId, int interfaceNumber, int altSetting) {
        return usbImpl.setAltInterface(deviceId, interfaceNumber, altSetting);
    }

    public static int resetDevice(int deviceId) {
        return usbImpl.resetDevice(deviceId);
    }

    public static int clearHalt(int deviceId, int endpointAddress) {
        return usbImpl.clearHalt(deviceId, endpointAddress);
    }

    public static int resetEndpoint(int deviceId, int endPointAddress) {
        return usbImpl.resetEndpoint(deviceId, endPointAddress);
    }

    public static int disconnectFromKernel(int busNumber, int deviceAddress) {
        return usbImpl.disconnectFromKernel(busNumber, deviceAddress);
    }

    public static int controlTransfer(int deviceId, int control_transfer_parms_requestType,
                                      int control_transfer_parms_request, int control_transfer_parms_value,
                                      int control_transfer_parms_index, int control_transfer_parms_dataLength,
                                      byte[] control_transfer_parms_data) {
        return usbImpl.controlTransfer(deviceId, control_transfer_parms_requestType, control_transfer_parms_request,
                control_transfer_parms_value,
                control_transfer_parms_index,
                control_transfer_parms_dataLength, control_transfer_parms_data);
    }

    public static void queueTransfer(CtxUsbTransferTypes ctxUsbTransferTypes,
                                     CtxUsbMonitorClient ctxUsbMonitorClient,
                                     int deviceId,
                                     int endPointAddress,
                                     int transferSize,
                                     int bmAttributes,
                                     int interval,
                                     byte[] data,
                                     UsbEndpoint usbEndpoint,
                                     UsbDeviceConnection usbDeviceConnection) {
        usbImpl.queueTransfer(ctxUsbTransferTypes, ctxUsbMonitorClient, deviceId, endPointAddress, transferSize, bmAttributes, interval, data, usbEndpoint, usbDeviceConnection);
    }

    public static byte[] reapUrb(int deviceId, long[] ptOutBuffer) {
        return usbImpl.reapUrb(deviceId, ptOutBuffer);
    }

    public static void initializeUsbReaperForTransfers(int deviceId, CtxUsbMonitorClient ctxUsbMonitorClient) {
        usbImpl.initializeUsbReaperForTransfers(deviceId, ctxUsbMonitorClient);
    }

    public static long buildUrbForTransferType(CtxUsbTransferTypes ctxUsbTransferTypes,
                                               int deviceAddress,
                                               int endPointAddress,
                                               byte[] dataBufferToWrite,
                                               int flags,
                                               int quadletCount,
                                               int packetLength,
                                               int interval,
                                               boolean skipUsbCompleteFromReaper) {

        return usbImpl.buildUrbForTransferType(ctxUsbTransferTypes, deviceAddress, endPointAddress, dataBufferToWrite, flags, quadletCount, packetLength, interval, skipUsbCompleteFromReaper);
    }

    public static void buildAndSubmitUrbForTransferType(CtxUsbTransferTypes ctxUsbTransferTypes,
                                                        int deviceAddress,
                                                        int endPointAddress,
                                                        byte[] dataBufferToWrite,
                                                        int flags,
                                                        int quadletCount,
                                                        int packetLength,
                                                        int interval,
                                                        boolean skipUsbCompleteFromReaper,
                                                        int applicationProvidedTimeout,
                                                        long[] outputPointer) {

        usbImpl.buildAndSubmitUrbForTransferType(ctxUsbTransferTypes, deviceAddress, endPointAddress, dataBufferToWrite, flags, quadletCount, packetLength, interval, skipUsbCompleteFromReaper, applicationProvidedTimeout, outputPointer);
    }


    public static long submitUrb(int deviceId, long nativeBufferAddress, int[] outputPointer) {
        return usbImpl.submitUrb(deviceId, nativeBufferAddress, outputPointer);
    }

    public static byte[] getBufferDataFromUrb(long nativeBufferAddress) {
        return usbImpl.getBufferDataFromUrb(nativeBufferAddress);
    }

    public static void freeMemoryForURB(long nativeBufferAddress, boolean skipUsbCompleteFromReaper) {
        usbImpl.freeMemoryForURB(nativeBufferAddress, skipUsbCompleteFromReaper);
    }

    public static void freeUrb(long nativeBufferAddress) {
        usbImpl.freeUrb(nativeBufferAddress);
    }

    public static int discardUrb(int deviceId, long nativeBufferAddress) {
        return usbImpl.discardUrb(deviceId, nativeBufferAddress);
    }

    /**
     * Passes the arrays straight through to CtxUsb.freeMemoryBulk; the name differs from the
     * implementation method.
     */
    public static void freeMemoryInBulk(long[] nativeBufferAddressPointers, boolean[] skipUsbCompleteFromReaper, long quadletCount) {
        usbImpl.freeMemoryBulk(nativeBufferAddressPointers, skipUsbCompleteFromReaper, quadletCount);
    }

    public static void cleanUpUrbsOnDeviceRemovalForDeviceId(int deviceId) {
        usbImpl.cleanUpUrbsOnDeviceRemovalForDeviceId(deviceId);
    }

    public static int getAndroidPlatformVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Releases every hold the current thread has on the lock. The count is read once before the
     * loop because getHoldCount falls with each unlock; with a hold count of 3 the loop unlocks 3
     * times and the lock is free, while a count of 0 runs no iterations.
     */
    public static void resetReentrantLocks(ReentrantLock lockToBeReset) {
        int lockCount = lockToBeReset.getHoldCount();
        for (int count = 1; count <= lockCount; count++) {
            lockToBeReset.unlock();
        }
    }


    /**
     * Static UI helpers; showAlertDialogSynchronized needs setApplicationContext or
     * initializeUSBImpl to have stored a context first.
     */
    public static class CitrixUsbUIFacade {

        static float toDp(float pixel) {
            // Converts pixels to dp using the system display density, where 160 dpi is the
            // baseline. Example: 1080 px at 480 dpi is 1080 / 3 = 360 dp.
            return (pixel / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
        }

        public static float getScreenWidthInDp(CtxManageUsbDevicesActivity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            return toDp(metrics.widthPixels);
        }


        public static void showAlertDialogSynchronized(String dialogText, String heading, String sessionId) {
            Intent usbDialogIntent = new Intent(getApplicationContext(), CtxUsbDialogActivity.class);
            usbDialogIntent.putExtra("Title", dialogText);
            usbDialogIntent.putExtra("Message", heading);
            usbDialogIntent.putExtra("ClientMonitorSessionId", sessionId);
            // Required because the activity is started from the application context rather than
            // from an Activity.
            usbDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(usbDialogIntent);
        }

        public static Snackbar showSnackBar(final CoordinatorLayout snackbarCoordinatorLayout, final String text, int duration) {
            Snackbar snackbar = Snackbar.make(snackbarCoordinatorLayout, text, duration);
            snackbar.show();
            return snackbar;
        }


        public static Snackbar showSnackBarWithCustomLayout(final CoordinatorLayout snackbarCoordinatorLayout, int duration, View snackbarLayout) {
            // Created with empty text because the default content is removed below and replaced by
            // the caller's layout, with padding cleared so the custom view fills the bar.
            Snackbar snackbar = Snackbar.make(snackbarCoordinatorLayout, "", duration);
            ViewGroup snackbarView = (ViewGroup) snackbar.getView();
            snackbarView.setPadding(0, 0, 0, 0);
            snackbarView.removeAllViews();
            snackbarView.addView(snackbarLayout);
            snackbar.show();
            return snackbar;
        }

    }

    public static class CtxUsbDeviceParser {

        /**
         * Returns the given parser after it has filled itself from the device's raw descriptors
         * and then loaded string descriptors over the connection. A null connection, empty raw
         * descriptors or any exception from the parser is logged and gives null, so callers must
         * check for null.
         */
        public static CtxUsbDescriptorParser parseAndGetDeviceDescriptors(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, CtxUsbDescriptorParser ctxUsbDescriptorParser) {

            try {

                if (usbDeviceConnection == null) {
                    String msg = "Usb Connection is null while parsing the Descriptors!";
                    Logger2.error("CtxUsb", msg);
                    throw new RuntimeException(msg);
                }
                byte[] rawDescriptors = usbDeviceConnection.getRawDescriptors();
                if (rawDescriptors != null && rawDescriptors.length > 0) {
                    ctxUsbDescriptorParser.parseDescriptors(rawDescriptors);
                    ctxUsbDescriptorParser.buildStringDescriptors(usbDeviceConnection);
                } else {
                    String msg = "getRawDescriptors is null or empty while parsing the Descriptors!";
                    Logger2.error("CtxUsb", msg);
                    throw new RuntimeException(msg);
                }
            } catch (Exception e) {
                Logger2.error("CtxUsb", e.toString());
                // Clearing the reference is how the failure reaches the null return below without
                // rethrowing.
                ctxUsbDescriptorParser = null;
            }
            if (ctxUsbDescriptorParser != null) {
                return ctxUsbDescriptorParser;
            }
            Logger2.error("CtxUsb", "Parsing Descriptors Failed for some reason coming out silently");
            return null;
        }

        public static CtxUsbDescriptorParser getCtxUsbDescriptorParserInstance() {
            return new CtxUsbDescriptorParser();
        }

        @TargetApi(Build.VERSION_CODES.M)
        public static int generateDeviceId() {
            return CtxUsbContext.incrementDeviceId();
        }

        /**
         * Builds a display name by preference: "manufacturer product" when both are present, else
         * whichever one exists, else the system device name. Example: manufacturer M and product P
         * give "M P"; only P gives "P".
         */
        @TargetApi(Build.VERSION_CODES.M)
        public static String getUsbDeviceName(UsbDevice usbDevice) {
            StringBuilder name = new StringBuilder();
            if (usbDevice.getManufacturerName() != null && usbDevice.getProductName() != null) {
                name.append(usbDevice.getManufacturerName());
                name.append(" ");
                name.append(usbDevice.getProductName());
            } else if (usbDevice.getManufacturerName() != null) {
                name.append(usbDevice.getManufacturerName());
            } else if (usbDevice.getProductName() != null) {
                name.append(usbDevice.getProductName());
            } else {
                name.append(usbDevice.getDeviceName());
            }

            return name.toString();
        }
    }

    /**
     * Creates a fresh implementation instance on each call and leaves the cached usbImpl
     * untouched; any failure is logged and yields null.
     */
    public static CtxUsb getUsbImpl() {
        try {
            if (isChromeBook(applicationContext)) {
                return (CtxUsb) CtxImplRegistry.tryResolveUsbImplInstance("chrome").newInstance();
            } else {
                return (CtxUsb) CtxImplRegistry.tryResolveUsbImplInstance("android").newInstance();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error message : " + Logger2.getStackTraceString(e));
        }
        return null;
    }

    public static CtxUsb getCtxUsbImpl() {
        return usbImpl;
    }

    /**
     * Each of the three steps runs only when its field is still null, so repeated calls are
     * harmless and only the first caller's context is kept. The application context is stored
     * instead of the given one, so the static field never holds an Activity.
     */
    public static void initializeUSBImpl(Context context) {
        synchronized (USB_IMPL_SYNC_OBJECT) {
            try {
                if (applicationContext == null) {
                    applicationContext = context.getApplicationContext();
                }

                if (usbManager == null) {
                    usbManager = (UsbManager) applicationContext.getSystemService(Context.USB_SERVICE);
                }
                if (usbImpl == null) {
                    // The registry is initialized before resolving, so the "chrome" or "android"
                    // key can map to an implementation class.
                    CtxImplRegistry.initializeRegistry();
                    Class clsUsbImpl;
                    if (isChromeBook(applicationContext)) {
                        clsUsbImpl = CtxImplRegistry.tryResolveUsbImplInstance("chrome");

                    } else {
                        clsUsbImpl = CtxImplRegistry.tryResolveUsbImplInstance("android");
                    }
                    // Assigned last, so if resolving or instantiating throws, usbImpl stays null
                    // and the failure is only logged; forwarding methods then fail on null.
                    usbImpl = (CtxUsb) clsUsbImpl.newInstance();
                }
            } catch (Exception e) {
                Logger2.error("CtxUsb", "In initializeUSBImpl() " + e.toString());
                Logger2.error("CtxUsb", " Unable to initialize the USB Implementation ");
            }
        }
    }
}
