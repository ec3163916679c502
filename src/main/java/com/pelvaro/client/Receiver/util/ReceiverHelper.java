/*
 * Mixed helpers for stores, feature flags, encrypted preferences and platform services. A
 * single-thread background executor runs the config-store load and the USB-redirection analytics
 * event one at a time in submission order, logging any uncaught exception. The store helpers read
 * a store input's type and pick which store fields to expose, and encryptAndSavePref writes
 * keystore-encrypted Base64 text into default shared preferences. PlatformHelper keeps one
 * progress dialog and the latest error dialog in static fields, and pairs network registration
 * with unregistration through the callback stored on the listener.
 */
package com.pelvaro.client.Receiver.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.webkit.CookieManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.keystore.Encryption;
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.ui.dialogs.WelcomeProgressDialog;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettingsKt;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import analytics.AnalyticsTracker;
import app.featureflag.FeatureFlags;
import network.NetworkCallback;
import network.NetworkChangeListener;
import storeinfo.StoreInfo;

public class ReceiverHelper {
    /**
     * One worker thread, created by the executor when first needed, so queued tasks never overlap;
     * each thread gets a handler that logs uncaught exceptions together with its id.
     */
    private static ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private ThreadFactory defaultFactory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = defaultFactory.newThread(r);
            thread.setUncaughtExceptionHandler((t, e) -> {
                logUncaughtException(t, e);
            });

            return thread;
        }

        private static void logUncaughtException(Thread t, Throwable e) {
            AppLog.error("ReceiverContext", "Exception in configServiceRefreshExecutor for thread " + t.getId() + " Exception = " + e);
        }
    });

    @SuppressLint("ApplySharedPref")
    public static void encryptAndSavePref(String key, String intendedValue) {
        try {
            Encryption crypto = KeyStoreCipher.getEncryption();
            // getBytes uses the platform default charset, and the result is Base64-encoded without
            // line breaks.
            byte[] encrypedBytes = crypto.encrypt(intendedValue.getBytes());
            String encrypted = Base64.encodeToString(encrypedBytes, Base64.NO_WRAP);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
            // commit writes synchronously, so the value is persisted when the method returns; the
            // lint warning about commit is suppressed for this reason.
            sharedPreferences.edit().putString(key, encrypted).commit();
        } catch (Exception e) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
            // If encryption or saving throws, the key holds the plain text "false" instead of an
            // encrypted value, so readers must expect that string.
            sharedPreferences.edit().putString(key, "false").commit();
            AppLog.errorWithThrowable("ReceiverContext", "Encryption Failed in encryptAndSaveInDefaultPref ", e);
        }
    }

    public static StoreInfo buildStoreInfo(IStoreRepository.StoreInput storeInput) {
        // Starts with an empty name and description; a store type other than the three checked
        // below keeps both empty.
        StoreInfo info = new StoreInfo("", "");
        // The first branch fills both fields from the discovery and session names, the second sets
        // only the display name, and the third uses a fixed label.
        if (storeInput.getStore().getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
            info.setName(storeInput.getStore().getDiscoveryName());
            info.setDescription(storeInput.getStore().getSessionName());

        } else if (storeInput.getStore().getStoreType().equals(Store.StoreType.CITRIX_PNA)){
            info.setName(storeInput.getStore().getDisplayName());
        } else if (storeInput.getStore().getStoreType().equals(Store.StoreType.CITRIX_WI_STORE)) {
            info.setName("Web Interface");
        }
        return info;
    }

    /**
     * The name and URL under which an account is shown in the settings: the store's display name
     * (empty when it has none) and the address the user added it with.
     */
    public static StoreAccountDetail getStoreAccountDetail(IStoreRepository.StoreInput storeInput) {
        String name = storeInput.getStore().getDisplayName();
        return new StoreAccountDetail(name == null ? "" : name, storeInput.getUserInput());
    }

    public static class StoreAccountDetail {
        private final String storeName;
        private final String storeUrl;

        public StoreAccountDetail(String storeName, String storeUrl) {
            this.storeName = storeName;
            this.storeUrl = storeUrl;
        }

        public String getStoreName() {
            return storeName;
        }

        public String getStoreUrl() {
            return storeUrl;
        }
    }

    public static String getStoreRefUrl(IStoreRepository.StoreInput storeInput) {
        Store store = storeInput.getStore();
        // Only the first store type has a reference URL, read as an encrypted string keyed by the
        // store title; SecurePrefs returns null if that value cannot be decrypted. Every other
        // type gives an empty string.
        if (store.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
            return SecurePrefs.getInstance().getSecureString(store.getTitle());
        } else if (store.getStoreType().equals(Store.StoreType.CITRIX_PNA)) {
            return "";
        } else if (store.getStoreType().equals(Store.StoreType.CITRIX_WI_STORE)) {
            return "";
        }
        return "";
    }

    public static boolean isAutoUsbEnabled(Context context, String storeUrl) {
        if(isUsbRedirectionEnabled(context, storeUrl)) {
            AppLog.info("CtxUsb", "Auto USB Feature Flag Status is true");
            return true;
        }

        return false;
    }

    public static boolean isUsbRedirectionEnabled(Context context, String storeUrl) {
        // The flag is checked per store URL, so different stores can get different answers.
        boolean usbRedirectionEnabled = FeatureFlags.getInstance().isFeatureEnabled(R.string.usbredirection_ga_featureflag,storeUrl);
        AppLog.info("CtxUsb", "USB Redirection Feature Flag Status is " + usbRedirectionEnabled);
        return usbRedirectionEnabled;
    }

    public static void initialize(){}
    public static boolean isUsbRedirectionDisabled(){return  false;}
    /**
     * Runs on backgroundExecutor through loadConfigStoreInBackground, which keeps the settings
     * load off the caller's thread.
     */
    private static void loadConfigStoreSettings() {
        WorkspaceNonUISettingsKt.isConfigStorePresent();

        WorkspaceNonUISettingsKt.loadNonUISettingsForConfigStore();
    }

    public static class PlatformHelper {
        /**
         * Static fields shared by every caller: progressDialog holds the single progress dialog,
         * and errorDialog holds the most recently shown error dialog.
         */
        private static ProgressDialog progressDialog;
        private static ErrorDialog errorDialog;
        public static boolean isNetworkAvailable(Context context) {
            boolean isNetworkAvailable = false;
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any network with a completed connection counts, not only the default one; the loop
            // stops at the first such network.
            Network[] allNetworks = cm.getAllNetworks();
            if(allNetworks != null){
                for(Network network : allNetworks){
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if(networkInfo != null && networkInfo.isConnected()){
                        isNetworkAvailable = true;
                        break;
                    }
                }
            }
            return isNetworkAvailable;
        }

        public static String getOsVersionString() {
            return "Android " + Build.VERSION.RELEASE;
        }

        public static int getColorCompat(Context context, int colorId){
            // A null theme resolves the color without theme attributes.
            return context.getResources().getColor(colorId, null);
        }

        public static int[] getColorArray(Context context, int arrayId) {
            // Each entry of the typed array is read as a color resource id, and recycle returns
            // the array to the resource system once the colors are copied.
            TypedArray colors = context.getResources().obtainTypedArray(arrayId);
            int[] colorArray = new int[colors.length()];
            for (int i = 0; i < colors.length(); i++) {
                colorArray[i] =  context.getResources().getColor(colors.getResourceId(i, 0), null);
            }
            colors.recycle();
            return colorArray;
        }

        public static String getPackageName() {
            return CitrixApplication.getApplication().getPackageName();
        }

        public static void dismissProgress(Context context) {
            // Does nothing if showProgress has never been called, because progressDialog is still null.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        public static void initVersionInfo(){
            AndroidUtil.initVersionString(CitrixApplication.getApplication());
        }

        public static void registerNetworkListener(Context context, NetworkChangeListener ctxNetworkChangeEvent) {
            if (ctxNetworkChangeEvent == null){
                AppLog.info("PlatformHelper", "CtxNetworkChangeEvent is passed null unable to register networkEvents!!!");
                return;
            }
            // The callback is stored on the listener before it is registered with the system, so
            // unregisterNetworkListener can later find it through getCallback. A null listener is
            // logged and nothing is registered.
            NetworkCallback networkCallback = new NetworkCallback();
            networkCallback.setListener(ctxNetworkChangeEvent);
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            ctxNetworkChangeEvent.registerCallback(networkCallback);
            // Follows whichever network is the system default at the time, rather than one
            // specific network.
            cm.registerDefaultNetworkCallback(networkCallback);
        }

        public static void clearSessionCookies(){
                // The removal result is delivered through the calling thread's Looper, so a thread
                // without one passes no callback; with a Looper the result goes to
                // onCookieRemoved, which ignores it.
                if(Looper.myLooper() == null) CookieManager.getInstance().removeSessionCookies(null);
                else {
                    CookieManager.getInstance().removeSessionCookies(value -> onCookieRemoved(value));
                }
            }

        private static void onCookieRemoved(Boolean value) {
        }

        public static void showProgress(Context context) {
            // A dialog that is still showing from an earlier call is kept; otherwise a new one is
            // built and shown.
            if (progressDialog != null && progressDialog.isShowing())
                return;
            progressDialog = new WelcomeProgressDialog (context);
            progressDialog.show();
        }

        public static void showError(Context context, LayoutInflater inflater, ErrorType errorType) {
            // Each call builds a new dialog; errorDialog is replaced, and earlier dialogs are not
            // dismissed here.
            errorDialog = new ErrorDialog(context, inflater);
            errorDialog.showError(errorType);
        }

        /**
         * A null listener is ignored; otherwise the ConnectivityManager from the given context
         * unregisters the callback saved by registerNetworkListener.
         */
        public static void unregisterNetworkListener(NetworkChangeListener ctxNetworkChangeEvent, Context context) {
            if (ctxNetworkChangeEvent != null){
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (ctxNetworkChangeEvent.getCallback() != null) {
                    cm.unregisterNetworkCallback(ctxNetworkChangeEvent.getCallback());
                    ctxNetworkChangeEvent.clearCallback();
                } else {
                    // Unregistering happens only when a callback exists; in both cases the
                    // listener's callback state is cleared.
                    ctxNetworkChangeEvent.clearCallback();
                }
            }
        }
    }

    public static URI toHttpsAuthority(String url) {
        // Null or empty input yields an empty URI rather than an exception.
        if (url == null || url.isEmpty()) {
            return URI.create("");
        }
        URI uri = URI.create(url);
        String httpsAuthority = "https://" + uri.getHost() + ":443";
        return URI.create(httpsAuthority);
    }

    public static void loadConfigStoreInBackground() {
        // Queued on the single background thread, so repeated calls run one after another.
        backgroundExecutor.execute(() -> loadConfigStoreSettings());
    }

    public static void checkGenericUsbRedirectionAsync() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
        // The analytics event is queued only while genericUsbRedirection is absent from default
        // shared preferences.
        if (!sharedPreferences.contains("genericUsbRedirection")) {
            backgroundExecutor.execute(() -> {
                ReceiverHelper.trackUsbRedirectionUsage();
            });
        }
    }

    private static void trackUsbRedirectionUsage(){
        AnalyticsTracker.getInstance().trackEvent("Usb_Redirection","Usage_of_Usb_Redirection_Feature","UsbThroughConfigService");
    }
}
