/*
 * Gives the client one shared entry point to the hub app and its XMHL library, mostly by handing
 * calls to the static DeviceInfo methods and by starting Android activities with
 * FLAG_ACTIVITY_NEW_TASK. Methods without a Context take the application context from
 * CitrixApplication, so that application must be set up before they run. Several status checks
 * read the same DeviceInfo.getAppStatus result, and isInstallAllowed combines two of them.
 * Install-related methods return int codes, some of which are the ordinals of InstallAppResult.
 */
package com.pelvaro.client.Receiver.XMHelper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.xmhl.DeviceInfo;
import com.pelvaro.xmhl.SecureStorage;
import com.pelvaro.xmhl.XmhlInfo;

import java.util.List;

public class XMAdapter {

    private static final String TAG = "XMAdapter";

    /**
     * Being protected, this allows subclasses, but getInstance always returns the one base-class
     * instance.
     */
    protected XMAdapter()
    {

    }

    /**
     * Deferred initialization of the Lazy loaded static singleton Instance holder class instance
     *
     * @return InstanceHolder.INSTANCE holder
     */
    static public XMAdapter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Lazy loaded static singleton registry instance holder class
     *
     */
    private static class InstanceHolder {
        /**
         * Java initializes this holder class only on the first getInstance call, so the instance
         * is created lazily, and class initialization guarantees it is created just once even
         * across threads.
         */
        static final XMAdapter INSTANCE = new XMAdapter();
    }

    public void initXmhl(){
        DeviceInfo.init(CitrixApplication.getApplication().getContext());
    }

    public void launchSecureHub() {
        Context context = CitrixApplication.getApplication().getContext();

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.zenprise");
        launchIntent.putExtra("flipToWorkspace", true);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    public long getXmhlVersion(Context context) {
        return DeviceInfo.getVersion(context);
    }

    public List<String> getEnrolledPackages(Context context)
    {
        return DeviceInfo.getEnrolledPackages(context);
    }

    public List<String> getPackageList(Context context)
    {
        return DeviceInfo.getPackageList(context);
    }

    public String getXmhlValue()
    {
        return DeviceInfo.getXmhlValue(CitrixApplication.getApplication().getContext());
    }

    public void goToPlayStore(final Context context, final String packageName) throws ActivityNotFoundException {

        // A null context only logs and returns, so the caller gets no exception and no sign that
        // nothing opened.
        if(context == null) {
            AppLog.debug(TAG, "Received null context for goToPlayStore()");
            return;
        }

        AppLog.info(TAG, "goToPlayStore: " + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        AppLog.info(TAG,"Play store url:http://play.google.com/store/apps/details?id="+ packageName);
        // The store link is the fixed details URL with the package appended, e.g. packageName
        // "a.b" gives ".../details?id=a.b".
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id="+ packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public int installApp(String packageName, String appName, Context context)
    {
        AppLog.info(TAG,"Install App request for App: " + packageName
                + " App Name: " + appName);
        return DeviceInfo.installApp(context, packageName, appName);
    }

    /**
     * Installs the app from its store link through the hub; -2 when the hub holds no shared sign-in
     * and an online sign-in is needed first.
     */
    public int installAppFromLink(String mobileAppLinkUrl, String appId, Context context)
    {
        AppLog.info(TAG,"Install App request from link: " + mobileAppLinkUrl + " App: " + appId);
        return DeviceInfo.installAppFromLink(context, mobileAppLinkUrl, appId);
    }

    /** Opens the hub for an online sign-in; an error when the hub can't be opened. */
    public int signInOnline(Context context)
    {
        // Returns null when the hub package has no launchable activity, which is turned into an
        // error code instead of a crash.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.zenprise");
        if (launchIntent == null) {
            // Result codes are enum ordinals (RESULT_SUCCESS 0, RESULT_ERROR 1, USER_CANCELLED 2),
            // so reordering InstallAppResult changes what callers receive.
            return InstallAppResult.RESULT_ERROR.ordinal();
        }
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
        return InstallAppResult.RESULT_SUCCESS.ordinal();
    }

    /** Installs go through the hub: it must be installed and speak this client's XMHL version. */
    public boolean isInstallAllowed(Context context)
    {
        // Both checks call DeviceInfo.getAppStatus separately; a null status makes the hub count
        // as not installed, so installs are refused.
        return isSecureHubInstalled(context) && !isSecureHubUpdateRequired(context);
    }

    /** Remembers the app as one this client asked the hub for. */
    public void setAppId(Context context, String appId)
    {
        DeviceInfo.setAppId(context, appId);
    }

    /** The app is installed: it is no longer waited for. */
    public void markInstalled(String appId)
    {
        DeviceInfo.markInstalled(appId);
    }

    public void resetXmhl(Context context)
    {
        try {
            // Only ActivityNotFoundException is caught and logged here; any other exception from
            // the reset reaches the caller.
            DeviceInfo.reset(context);
        } catch (ActivityNotFoundException e){
            AppLog.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 asks for basic package info only; the lookup matters just for whether it
            // throws NameNotFoundException.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSecureHubEnrolled(Context context){
        XmhlInfo.AppStatus status = DeviceInfo.getAppStatus(context);
        if(null != status) {
            // Returns false both when the status is missing and when the hub reports it is not
            // enrolled, so callers cannot tell the two apart.
            AppLog.info(TAG, "isSHEnrolled" + status.isEnrolled);
            return status.isEnrolled;
        }
        return false;
    }

    public boolean isSecureHubInstalled(Context context) {
        XmhlInfo.AppStatus status = DeviceInfo.getAppStatus(context);
        if(null != status) {
            AppLog.info(TAG, "isInstalled" + status.isInstalled);
            return status.isInstalled;
        }
        return false;
    }

    public boolean isSecureHubUpdateRequired(Context context){
        boolean update = false;
        XmhlInfo.AppStatus status = DeviceInfo.getAppStatus(context);

        if(null != status) {
            int shXmhlversion = status.xmhlVersion;
            AppLog.debug(TAG,"SecureHub's XMHL version: " + shXmhlversion);
            // A hub version of -1 is skipped, so no update is reported for it; otherwise an update
            // is needed only when the client's version is strictly higher, e.g. client 3 and hub 2
            // gives true, while equal versions give false.
            if(-1 != shXmhlversion){
                int clientVersion = DeviceInfo.getCurrentVersion();
                if(clientVersion > shXmhlversion){
                    update = true;
                }
            }
        }
        return update;
    }

    public void launchApplication(String packageName) {
        try {
            Context context = CitrixApplication.getApplication().getContext();
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            // A package without a launch intent is silently ignored; any exception while starting
            // it is logged, not thrown.
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "Failed to launch application : Activity could not be started", e);
        }
    }

    public void storeAuthData(String userName, String password, String domain) {
        SecureStorage.AuthInfo authData = DeviceInfo.getAuthInfo(CitrixApplication.getApplication().getContext());

        // Credentials are stored only when none exist yet; once auth data is present, new user
        // name, password and domain are ignored rather than overwriting it.
        if (authData != null)
        {
            AppLog.debug(TAG, "AuthData Exists");
        }
        else {
            DeviceInfo.storeAuthInfo(CitrixApplication.getApplication().getContext(),
                    new SecureStorage.AuthInfo(userName, password, domain));
        }
    }

    public int getXmhlStatus(Context context)
    {
        return DeviceInfo.getXmhlStatus(context);
    }

    /**
     * Only RESULT_SUCCESS and RESULT_ERROR are returned in this class, both as ordinals from
     * signInOnline.
     */
    public enum InstallAppResult {
        /** Successfully installed the app **/
        RESULT_SUCCESS,
        /** Generic error while trying to install **/
        RESULT_ERROR,
        /** Cancelled the installation **/
        USER_CANCELLED
    }
}
