/*
 * Static helpers that answer device and environment questions for the rest of the app: locale and
 * region, screen size class, network and lock-task state, storage access, and the
 * device-management setup state. Screen checks convert real pixel sizes to density-independent
 * units and fall back to a physical diagonal. The region check tries network country, SIM country,
 * locale country and finally the default time zone. Device-management state flows from
 * getEffectiveProfileMode through resolveMdmState to the suffix methods, which map it to a label.
 * The only mutable state is versionName, which stays at its default until initVersionString
 * succeeds.
 */
package com.pelvaro.client.Receiver.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.dialogs.ActionDialog;
import com.pelvaro.client.Receiver.mdm.MdmLogger;
import com.pelvaro.client.baidu.BaiduHelper;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;
import com.pelvaro.mdm.api.models.AndroidEnterpriseProfile;
import localization.LocaleHelper;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, and versionName is the only field that can change after class loading.
 */
public class AndroidUtil {

    /**
     * Returns the value set by initVersionString, or "1.0" if that method has not run or could not
     * find the package.
     */
    public static String getVersionName() {
        return versionName;
    }

    /**
     * Computed once at class load from the running SDK level; isApi30Device and
     * hasStorageManagerAccess both read it.
     */
    public static final boolean isApi30OrLater =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    
    static String versionName = "1.0";
    
    /**
     * Synchronized on the class, as is getWebCacheDir, so concurrent callers do not race between
     * the existence check and directory creation; the folder lives under the app's private files
     * directory.
     */
    public static synchronized File getAjaxCacheDir() {
        File ajaxDir = new File(CitrixApplication.getApplication().getFilesDir(), "ajax");
        if(!ajaxDir.exists()){
            ajaxDir.mkdirs();
        }
        return ajaxDir;
    }

    public static synchronized File getWebCacheDir() {
        File webCacheDir = new File(CitrixApplication.getApplication().getFilesDir(), "web_cache");
        if(!webCacheDir.exists()){
            webCacheDir.mkdirs();
        }
        return webCacheDir;
    }

    /**
     * Looks up the fixed package name "com.pelvaro.Receiver", not this app's own package;
     * getAppVersionName uses the running package instead.
     */
    public static void initVersionString(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.pelvaro.Receiver", 0);
            // Reached only when the lookup succeeds; on NameNotFoundException versionName keeps
            // its earlier value.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("AndroidUtil", "NameNotFoundException initVersionString ");
        }
    }
    
    public static boolean isApi30Device() {
        return isApi30OrLater;
    }
    
    public static boolean isChinese() {
        Locale locale = getLocale();
        if (locale != null) {
            // Only the language part is compared, so the locale's country does not affect the
            // result.
            return (locale.getLanguage().equals(LocaleHelper.getLanguage(Locale.CHINESE)));
        }
        return false;
    }

    public static boolean isChromeOsDevice(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isJapanese() {
        Locale locale = getLocale();
        if (locale != null) {
            // Uses exact Locale equality: ja and ja_JP match, but a Japanese locale with another
            // country or a variant does not.
            return (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE));
        }
        return false;
    }

    public static boolean isInLockTaskMode() {
        ActivityManager activityManager = (ActivityManager) CitrixApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int lockTaskModeState = activityManager.getLockTaskModeState();
        // Both full lock task and screen pinning count as locked; LOCK_TASK_MODE_NONE gives false.
        return lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
                || lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED;
    }
    public static boolean isKorean() {
        Locale locale = getLocale();
        if (locale != null) {
            // Same exact-equality rule as isJapanese, applied to ko and ko_KR.
            return (locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN));
        }
        return false;
    }

    public static boolean isLowDensityScreen() {
        Context context = CitrixApplication.getApplication();
        int dpi = context.getResources().getDisplayMetrics().densityDpi;

        // The bound is inclusive: a 160 dpi screen counts as low density, while a 240 dpi one does
        // not.
        return dpi <= 160;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) CitrixApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Checks only the active network and also counts a connection that is still being set up;
        // PlatformHelper.isNetworkAvailable instead scans every network and needs a completed
        // connection.
        return (info != null) ? info.isConnectedOrConnecting() : false;
    }

    public static boolean hasStorageManagerAccess() {
        if (isApi30OrLater) {
            // Before API 30 there is no all-files-access check, so older releases report true.
            return Environment.isExternalStorageManager();
        }
        return true;
    }

    // Treated as a tablet when both sides are at least 600dp or the diagonal exceeds 7.75 inches
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        int width = size.x;
        int height = size.y;

        int minDimension = TABLET_MIN_DIMENSION;
        // The factor is density times the stable density over densityDpi. With density 2.0,
        // densityDpi 320 and a stable density of 320 it is 2.0, so a 1200x1920 pixel screen
        // becomes 600x960 dp and passes the 600 check.
        float scaleFactor = dm.density * AndroidUtil.getStableDensity()/ dm.densityDpi;
        // Clamped at 1 so a screen below the baseline density is never scaled up into larger dp
        // values.
        scaleFactor = (scaleFactor < 1) ?  1 : scaleFactor;
        int x = (int) (width / scaleFactor);
        int y = (int) (height / scaleFactor);
        if (x >= minDimension && y >= minDimension) {
            return true;
        }

        // Fallback: pixels divided by the horizontal and vertical dots per inch give physical
        // inches, which are combined by Pythagoras into the diagonal.
        double screenDiagonal = Math.sqrt(
                Math.pow((double) (width / dm.xdpi), 2) + Math.pow((double) (height / dm.ydpi), 2));

        return screenDiagonal >7.75 ;
    }

    public static boolean isLargeTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        int width = size.x;
        int height = size.y;
        // Unlike isTablet, this uses plain density without the stable-density correction.
        float density = dm.density ;
        density = (density < 1) ?  1 : density;
        int x = (int) (width / density);
        int y = (int) (height / density);
        // One side must reach 1024dp and the other 600dp, in either orientation; a 2560x1600 pixel
        // screen at density 2.0 gives 1280x800 dp and qualifies.
        if ( ( (x  >= LARGETABLET_MIN_DIMENSION) && ( y >= TABLET_MIN_DIMENSION))
                || ( (y  >= LARGETABLET_MIN_DIMENSION) && ( x >= TABLET_MIN_DIMENSION))) {
            return true;
        }

        double screenDiagonal = Math.sqrt(
                Math.pow((double) (width / dm.xdpi), 2) + Math.pow((double) (height / dm.ydpi), 2));

        // Same 7.75-inch diagonal fallback as isTablet, so any screen that large also counts as a
        // large tablet.
        return screenDiagonal >7.75 ;
    }

    public static boolean isEuropeanUnionRegion() {
        TelephonyManager m = (TelephonyManager) CitrixApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String[] euCountryCodes = {
                "BE", "EL", "LT", "PT",
                "BG", "ES", "LU", "RO",
                "CZ", "FR", "HU", "SI",
                "DK", "HR", "MT", "SK",
                "DE", "IT", "NL", "FI",
                "EE", "CY", "AT", "SE",
                "IE", "LV", "PL", "UK",
                "CH", "NO", "IS", "LI",
                "GR","GB"
        };

        // The sources are tried in order (network country, SIM country, locale country, default
        // time zone) and evaluation stops at the first match. Each code is upper-cased first so
        // lowercase ISO values match, and null codes never match the list.
        return (Arrays.asList(euCountryCodes).contains(AndroidUtil.toUpperCaseOrNull(AndroidUtil.getNetworkCountry(m)))
                || Arrays.asList(euCountryCodes).contains(AndroidUtil.toUpperCaseOrNull(AndroidUtil.getSimCountry(m)))
                || Arrays.asList(euCountryCodes).contains(AndroidUtil.toUpperCaseOrNull(getCountryCodeExceptGb()))
                || isEuropeanTimeZone());
    }

    public static boolean isValidUrl(String urlString) {
        boolean isHttp = false;
        // Null and empty input give false without any parsing.
        if (!TextUtils.isEmpty(urlString)) {
            urlString = urlString.trim();
            String urlLC = urlString.toLowerCase();
            isHttp = urlLC.startsWith("http://") || urlLC.startsWith("https://");
            if (isHttp) {
                try {
                    // Parsed only to catch malformed input; the URL object is discarded.
                    new URL(urlString);
                } catch (MalformedURLException e) {
                    isHttp = false;
                }
            }
        }
        return isHttp;
    }

    public static boolean isIcaSridParam(String paramName) {
        return paramName.equals("ica_srid");
    }

    /**
     * Null passes through unchanged so the region check can feed it missing country codes.
     */
    public static String toUpperCaseOrNull(String value) {
        if (value == null) {
            return null;
        }
        return value.toUpperCase();
    }

    // Falls back to https:// when the address has no http(s) scheme
    public static URL toUrl(String urlString) {
        URL url;
        try {
            String urlLC = urlString.toLowerCase(Locale.ROOT);
            if (!urlLC.startsWith("http://") && !urlLC.startsWith("https://")) {
                url = new URL("https://" + urlString);
            } else {
                url = new URL(urlString);
            }
        } catch (MalformedURLException e) {
            AppLog.error("AndroidUtil", e.getLocalizedMessage());
            // Returns null for a malformed address, so callers must check the result.
            url = null;
        }
        return url;
    }

    public static boolean isBaiduChannel() {
        return BaiduHelper.isInternalNormal64Flavor();
    }
    
    public static void exitApp(Activity activity) {
        // Finishes this activity and those beneath it in its task with the same affinity, then
        // ends the process.
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    
    public static String getSdkVersionString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Gates the java.time branch of getCurrentTimestamp, since those java.time classes are part of
     * the platform from API 26.
     */
    static boolean isOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }
    
    protected static boolean isEuropeanTimeZone() {
        final String[] euTimezoneCodes = {
                "Europe/Amsterdam",
                "Europe/Andorra",
                "Europe/Athens",
                "Europe/Belfast",
                "Europe/Berlin",
                "Europe/Bratislava",
                "Europe/Brussels",
                "Europe/Bucharest",
                "Europe/Budapest",
                "Europe/Busingen",
                "Europe/Copenhagen",
                "Europe/Dublin",
                "Europe/Gibraltar",
                "Europe/Helsinki",
                "Europe/Isle_of_Man",
                "Europe/Istanbul",
                "Europe/Jersey",
                "Europe/Lisbon",
                "Europe/Ljubljana",
                "Europe/London",
                "Europe/Luxembourg",
                "Europe/Madrid",
                "Europe/Malta",
                "Europe/Mariehamn",
                "Europe/Monaco",
                "Europe/Oslo",
                "Europe/Paris",
                "Europe/Prague",
                "Europe/Riga",
                "Europe/Rome",
                "Europe/Sofia",
                "Europe/Stockholm",
                "Europe/Tallinn",
                "Europe/Vaduz",
                "Europe/Vatican",
                "Europe/Vienna",
                "Europe/Vilnius",
                "Europe/Warsaw",
                "Europe/Zagreb",
                "Europe/Zurich"
        };
        // Matches the exact ID of the default zone, so an equivalent zone under another ID, such
        // as an Etc/GMT offset, is not recognized.
        TimeZone tz = TimeZone.getDefault();
        return Arrays.asList(euTimezoneCodes).contains(tz.getID());

    }

    public  static boolean isSupportedPlatform() {
        return true;
    }
    
    public static boolean isTestBuild() {
        return false;
    }
    
    public static boolean isCustomBuild() {
        return false;
    }

    public static AndroidEnterpriseProfileMode getEffectiveProfileMode(MdmUtils mdmUtil) {
        AndroidEnterpriseProfile profile = mdmUtil.getCurrentExecutionProfile();
        AndroidEnterpriseProfileMode mode = profile.getMode();

        // A device-admin profile is downgraded to PERSONAL unless mdmUtil.isSecureHubPackageName
        // accepts its admin package, so only packages passing that check yield
        // LEGACY_DEVICE_ADMIN; every other mode passes through unchanged.
        if (mode == AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN &&
                !mdmUtil.isSecureHubPackageName(profile.getAdminPackageName())) {
            AppLog.debug("AndroidUtil", "SH is not DA, changing mode to Personal profile. DA is " + profile.getAdminPackageName());
            mode = AndroidEnterpriseProfileMode.PERSONAL;
        }
        return mode;
    }

    public static int getStableDensity() {
        // DENSITY_DEVICE_STABLE stays fixed when the user changes the display size setting, which
        // keeps isTablet's result steady across that setting.
        return DisplayMetrics.DENSITY_DEVICE_STABLE;
    }

    public static int getMdmSetupState()
    {
        // Builds a fresh MdmUtils on each call and reads the shared SecurePrefs instance, then
        // defers to resolveMdmState, which takes both as parameters so it can also run with other
        // instances.
        MdmSdkFactory mdmSdkFactory = new MdmSdkFactory();
        MdmUtils mdmUtil = mdmSdkFactory.createMdmUtils(CitrixApplication.getApplication(), MdmLogger.INSTANCE);
        SecurePrefs prefs = SecurePrefs.getInstance();
        return resolveMdmState(mdmUtil, prefs);
    }

    // 0: device admin or personal profile, 1: work profile setup not launched yet, 2: work profile set up
    static int resolveMdmState(MdmUtils mdmUtil, SecurePrefs mdmPrefs) {

        // Stays 0 for LEGACY_DEVICE_ADMIN and PERSONAL, including device-admin profiles downgraded
        // by getEffectiveProfileMode.
        int state = 0;
        AndroidEnterpriseProfileMode mode = AndroidUtil.getEffectiveProfileMode(mdmUtil);
        AppLog.debug("AndroidUtil", "Current Mode: " + mode.name());
        if (mode != AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN &&
                mode != AndroidEnterpriseProfileMode.PERSONAL) {
            AppLog.error("AndroidUtil", "mdmUtil.isMamSetupApp() " + mdmUtil.isMamSetupApp());
            // For any other mode: with workprofile_setup_launched unset or false and isMamSetupApp
            // false the state is 1; if either is true it is 2.
            if (!mdmPrefs.getBoolean("workprofile_setup_launched",false) && !mdmUtil.isMamSetupApp()) {
                state = 1;
            }else{
                state = 2;
            }

        }
        return state;
    }

    public static ScreenSize getScreenSize(){
        Context context = CitrixApplication.getApplication();
        // Unlike isTablet, this takes getSize rather than getRealSize and divides by plain density
        // to give dp, for example 1080x2340 pixels at density 3.0 becomes 360x780.
        float density = context.getResources().getDisplayMetrics().density;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = (int) (size.x / density);
        int screenHeight = (int) (size.y / density);
        return new ScreenSize(screenWidth, screenHeight);
    }

    public static int nextRandomInt() {
        // The bound is exclusive, so results lie from 0 to Integer.MAX_VALUE - 1.
        return nextRandomBounded(Integer.MAX_VALUE);
    }

    /**
     * max must be positive, or nextInt throws IllegalArgumentException. A zero draw is retried
     * once with a new generator, and a second zero is returned as is.
     */
    public static int nextRandomBounded(int max) {
        SecureRandom randomObject = new SecureRandom();
        int res = randomObject.nextInt(max);
        if (res == 0) {
            randomObject =  new SecureRandom();
            res = randomObject.nextInt(max);
        }
        return res;
    }

    static Locale getLocale() {
        return LocaleHelper.getLocale();
    }

    protected static String getCountryCodeExceptGb() {
        // GB is turned into null, so a GB locale alone does not count toward
        // isEuropeanUnionRegion; network, SIM and time zone are still checked.
        Locale locale = Locale.getDefault();
        if (locale.getCountry().equals("GB"))
            return null;
        return locale.getCountry();
    }

    protected static String getSimCountry(TelephonyManager m) {
        if (null != m) {
            // An empty value is turned into null so callers handle only one missing-value case.
            String s = m.getSimCountryIso();
            if (!TextUtils.isEmpty(s))
                return s;
        }

        return null;
    }

    protected static String getNetworkCountry(TelephonyManager m) {
        // Only GSM-type phones consult the network country; any other phone type, or a null
        // manager, gives null.
        if (null != m && m.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            String s = m.getNetworkCountryIso();
            if (!TextUtils.isEmpty(s))
                return s;
        }

        return null;
    }
    /**
     * Sizes in dp for isTablet and isLargeTablet; isLargeTablet needs 1024 on one side and 600 on
     * the other.
     */
    private static final int TABLET_MIN_DIMENSION = 600;
    private static final int LARGETABLET_MIN_DIMENSION = 1024;

    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        // Any zh locale, whatever its country, maps to zh_CN; other languages return the bare
        // code, for example "de".
        if (language.equalsIgnoreCase("zh")){
            language = "zh_CN";
        }
        return language;
    }

    public static int getLargeMemoryClass(ActivityManager ac) {
        return ac.getLargeMemoryClass();
    }

    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()&& inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn("AndroidUtil", e.toString());
        }
        return "127.0.0.1";
    }

    public static void setSecureFlag(Window window, boolean hide) {
        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays;
        // passing false clears it.
        if (hide)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void startUninstallIntent(Context mContext) {
        Intent packageURI = new Intent(Intent.ACTION_DELETE);
        // The package: URI names this app's own package, so the system offers to uninstall this
        // app.
        packageURI.setData(Uri.parse("package:" + mContext.getPackageName()));
        // NEW_TASK is needed because uninstallAndFinish passes an application context, which
        // cannot start an activity without a new task.
        packageURI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(packageURI);
    }

    private static void uninstallAndFinish(Activity activity){
        startUninstallIntent(activity.getApplicationContext());
        // Finishes right after launching the uninstall screen, so the activity does not stay
        // behind it.
        activity.finish();
    }

    public static ActionDialog createUninstallDialog(SecurePrefs securePrefs, final Activity activity) {
        ActionDialog dialog = null;
        // Returns null and shows nothing when disableCWAOnPersonalProfile is unset or false, so
        // callers must allow for that. Confirming launches the uninstall and finishes the
        // activity; cancelling only finishes it.
        if (securePrefs.getBoolean("disableCWAOnPersonalProfile", false)) {
            dialog = new ActionDialog(activity, activity.getLayoutInflater());
            dialog.showDialog(R.string.uninstall_dialog_title,
                    R.string.uninstall_msg,
                    R.string.uninstall,
                    R.string.cancel,
                    () -> uninstallAndFinish(activity),() -> activity.finish());
        }
        return dialog;
    }

    public static String getCurrentTimestamp(){
        String currentDateTime;
        // Both branches give ISO-8601 UTC with the three millisecond digits that the stored-event
        // check (PayloadFormationHelper.isValidTimeStamp) parses.
        if (isOreoOrLater()) {
            Instant currentInstant = Instant.now();
            currentDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(currentInstant);
        } else {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            // A new SimpleDateFormat is built per call, so no formatter instance is shared between
            // threads.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(timeZone);
            currentDateTime = dateFormat.format(new Date());
        }

        return currentDateTime;

    }

    public static String getMdmSuffix(){
        // Each call recomputes the state, building a new MdmUtils through getMdmSetupState.
        int mdmState = getMdmSetupState();
        return getMdmSuffixForMode(mdmState);
    }
    static String getSuffixForFlag(boolean isMdmEnabled) {
        if (isMdmEnabled) {
            return " AndroidManagement";

        } else {
            return " NoCem";
        }
    }

    public static String getMdmSuffixForMode(int mdmState){
        boolean isMdmEnabled = false;
        // State 2 maps to " AndroidManagement", 1 to " NoCem", and 0 or any other value to an
        // empty string.
        if (mdmState == 2) {
            isMdmEnabled = true;
            return getSuffixForFlag(isMdmEnabled);
        } else if (mdmState == 1){
            isMdmEnabled = false;
            return getSuffixForFlag(isMdmEnabled);
        }
        return "";
    }
    public static String getAppVersionName(){
        String versionName = "";
        try {
            Context context = CitrixApplication.getApplication();
            PackageManager manager = context.getPackageManager();
            // Unlike initVersionString, this asks about the running package, and it returns an
            // empty string if the lookup fails.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("AndroidUtil", "Name not found");
        }
        return versionName;
    }
}
