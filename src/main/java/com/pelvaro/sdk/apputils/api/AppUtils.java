package com.pelvaro.sdk.apputils.api;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Utility class to determine things about the current application.
 * 
 * These functions may be unit tested by subclassing this class and calling {@link AppUtils#setInstance}.
 * Use {@link #getInstance} as needed.
 */
public class AppUtils {

    private static Logger log = Logger.getLogger(AppUtils.class.getSimpleName());

    private static Context appContext; // Application context.
    private static boolean sharedStorageProvided; // True if this app is providing the cross-app shared SecureStorage.
    private static boolean wrapped = false;                     // Only valid once 'wrappedChecked' is true
    private static boolean wrappedChecked = false;              // Set to true once an attempt to check for "wrapped" is done.
    private final Object statusLock = new Object();             // Lock for cwaStatus.
    private CwaStatus cwaStatus = CwaStatus.NOT_FOUND;          // Status of CWA provider.

    private static boolean isCitrixApp;                         // True if this app's signature is a known signature.

    /**
     * Currently active instance.
     * This is NOT final in order to allow for unit testing.
     */
    private static AppUtils instance = new AppUtils();

    private static byte[] keyMaterial = null;                   // Cached key material, created on first request.
    private final Object keyLock = new Object();                // Lock for key material and the device GUID.

    /**
     * Status of the CWA's package signature.
     */
    public enum CwaStatus {NOT_FOUND, FOUND, THIS_APP}

    //##################################################################################################################
    //Normal code follows

    /**
     * Get a string representation of Secure Hub's authentication {@link android.app.Activity}
     * class name.
     *
     * @return a string representation of Secure Hub's authentication {@link android.app.Activity}
     * class name.
     */
    public static String getSHAuthActivityClassName() {
        return getInstance()._getSHAuthActivityClassName();
    }

    /**
     * Get a string representation of Secure Hub's MAMProvider authority.
     *
     * @return a string representation of Secure Hub's MAMProvider authority.
     */
    public static String getSHMAMProviderAuthority() {
        return getInstance()._getSHMAMProviderAuthority();
    }

    /**
     * Get a string representation of Secure Hub's MDXProvider authority.
     *
     * @return a string representation of Secure Hub's MDXProvider authority.
     */
    public static String getSHMDXProviderAuthority() {
        return getInstance()._getSHMDXProviderAuthority();
    }

    /**
     * Get a string representation of Secure Hub's package name.
     *
     * @return a string representation of Secure Hub's package name.
     */
    public static String getSHPackageName() {
        return getInstance()._getSHPackageName();
    }

    /**
     * Gets a string representation of the shared SecureStorage authority.
     *
     * @param context {@link Context} passed to the instance implementation.
     * @return a string representation of the shared SecureStorage authority.
     */
    public static String getSharedSecureStorageProviderAuthority(Context context) {
        return getInstance()._getSharedSecureStorageProviderAuthority(context);
    }

    /**
     * Gets a string representation of this application's SecureStorage authority.
     *
     * @param context {@link Context} used to initialize if that has not been done yet.
     * @return the shared SecureStorage authority if this app provides it, otherwise the local one.
     */
    public static String getThisSecureStorageProviderAuthority(Context context) {
        return getInstance()._getThisSecureStorageProviderAuthority(context);
    }

    /**
     * Returns <code>TRUE</code> if SecureHub is installed on the device.
     * This is done by looking for the SecureHub package and verifying that it has a valid certificate
     * to ensure that it is an official, signed SecureHub APK.
     * NOTE: This call is expensive as it verifies that the signature is correct.
     *
     * @param context {@link Context} to get the {@link PackageManager}.
     * @return boolean <code>TRUE</code> if SecureHub is installed and has the correct signature.
     */
    public static boolean isSHInstalled(Context context) {
        return getInstance()._isSHInstalled(context);
    }

    /**
     * Checks whether this application is wrapped, that is whether the CtxManagedApplication class
     * can be loaded. The result of the first check is cached.
     *
     * @param context {@link Context} to get the ClassLoader from.
     * @return <code>true</code> if the CtxManagedApplication class could be loaded.
     */
    public static boolean isWrapped(Context context) {
        return getInstance()._isWrapped(context);
    }

    /**
     * Returns true if the current App is in the foreground.
     *
     * @return <code>true</code> if the current App is in the foreground.
     */
    public static boolean isAppInForeground() {
        return getInstance()._isAppInForeground();
    }

    //#######################################################
    // Key material, calling package and published apps.

    /**
     * Get the key material for SecureStorage, creating it if needed.
     *
     * @param context {@link Context} to use to get package name and {@link PackageManager} if needed.
     * @return the key material, or <code>null</code> if it could not be created.
     */
    public static byte[] getKeyMaterial(Context context) {
        return getInstance()._getKeyMaterial(context);
    }

    /**
     * Returns the package name of the calling UID.
     *
     * @param context {@link Context} to use to get the {@link PackageManager}.
     * @return String representation of the calling package name or <code>null</code>.
     */
    public static String getCallingPackage(Context context) {
        return getInstance()._getCallingPackage(context);
    }

    /**
     * Returns this application's device GUID.  Generates and stores one if required.
     *
     * @param context {@link Context} to use.
     * @return String representation of this app's GUID.
     */
    public static String getOrCreateDeviceGuid(Context context) {
        return getInstance()._getOrCreateDeviceGuid(context);
    }

    /**
     * Determines if the given package is a published app.
     *
     * @param context     {@link Context} to use to compare signatures of this package to the query..
     * @param packageName the name of the package to authenticate.
     * @param resources   a list of resources to determine if it is in the list of published apps.
     * @return <code>TRUE</code> if the package is in the resources and its signature matches.
     */
    public static boolean isPublishedApp(Context context, String packageName, List<Resource> resources) {
        return getInstance()._isPublishedApp(context, packageName, resources);
    }

    /**
     * Determines if this application is a published app.
     *
     * @param context   {@link Context} to use to compare signatures of this package to the query..
     * @param resources a list of resources to determine if it is in the list of published apps.
     * @return <code>TRUE</code> if this package is in the resources and its signature matches.
     */
    public static boolean isThisAppPublished(Context context, List<Resource> resources) {
        return isPublishedApp(context, context.getPackageName(), resources);
    }


    //#######################################################
    // Citrix Worx App Container

    /**
     * Determines if the ContentProvider for Citrix Worx App Container is installed.
     * <p>
     * NOTE: after calling this for the first time, will always return the current CWA
     * availability status.
     *
     * @param context {@link Context} to get ContentResolver with which to access CWA API.
     * @return <code>TRUE</code> iff the CWA API is available.
     */
    public static boolean isCWAAvailable(Context context) {
        return getInstance()._checkIfCWAIsInstalled(context) != CwaStatus.NOT_FOUND;
    }

    /**
     * Determines if this app is the currently installed Citrix Worx App Container.
     * NOTE: after calling this for the first time, will always return the current CWA
     * availability status.
     *
     * @param context {@link Context} to get ContentResolver with which to access CWA API.
     * @return <code>TRUE</code> iff this app is the CWA API.
     */
    public static boolean isThisAppCWA(Context context) {
        return getInstance()._checkIfCWAIsInstalled(context) == CwaStatus.THIS_APP;
    }

    //#######################################################
    // Instance management and implementation methods.

    /**
     * Access to the current instance.
     *
     * @return the current instance of this class.
     */
    public static synchronized AppUtils getInstance() {
        return instance;
    }

    /**
     * In order to test this class, we need to have the instance available.  This replaces the
     * current instance with a new instance, so that all methods that act as entry points for public
     * functions are forced to use the test methods.
     *
     * @param newTestInstance the new instance to inject.
     * @return instance the instance prior to this call, so it can be restored.
     */
    public static synchronized AppUtils setInstance(AppUtils newTestInstance) {
        AppUtils instanceRef = instance;
        instance = newTestInstance;
        log.setTag("TEST-" + log.getTag());
        return instanceRef;
    }

    /**
     * Initializes the application's {@link Context} and checks this package's providers.
     *
     * @param context The context to set.
     */
    protected static void init(Context context) {
        if (!(context instanceof Application)) {
            context = context.getApplicationContext();
        }

        // Allow for null during unit tests.
        appContext = context;

        String pkgName = context.getPackageName();
        if (pkgName != null) {
            // Allow testing to suppress "failed to initialize".
            PackageManager pkgMgr = context.getApplicationContext().getPackageManager();
            if (pkgMgr != null) {
                try {
                    initForPackage(context, pkgName, pkgMgr);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    log.critical("Failed to initialize for " + context.getPackageName(), nnfe);
                }
            } else {
                log.critical("Context did not return a PackageManager, is this a UnitTest?");
            }
        }
    }

    //################################
    /* Queries the shared SecureStorage provider for the CWA status; the status is kept once this app is CWA. */
    /* Note that the appContext is not used, so tests not bothering passing it in. */
    public CwaStatus _checkIfCWAIsInstalled(Context context) {
        synchronized (statusLock) {
            if (cwaStatus != CwaStatus.THIS_APP) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("content");
                builder.authority(getSharedSecureStorageProviderAuthority(context));
                builder.path("pn");

                //Do a query for the key, this will check if CWA and signature is correct.
                Cursor keyCursor = context.getContentResolver().query(builder.build(), null, null, null, null);
                cwaStatus = cwaStatusFromCursor(context, keyCursor);
            }
        }
        return cwaStatus;
    }

    public byte[] _getKeyMaterial(Context context) {
        synchronized (keyLock) {
            if (keyMaterial == null) {
                createKeyMaterial(context);
            }
        }
        return keyMaterial;
    }

    /* Constant return of the SH AuthActivity class name. */
    public String _getSHAuthActivityClassName() {
        return "com.pelvaro.work.MAM.AuthenticateToStore";
    }

    /* Constant return for the SH MAMProvider authority name. */
    public String _getSHMAMProviderAuthority() {
        return "com.pelvaro.work.MAMProvider";
    }

    /* Constant return for the SH MDXProvider authority name. */
    public String _getSHMDXProviderAuthority() {
        return "com.pelvaro.work.MDXProvider";
    }

    /* Constant return of the Secure Hub package name. */
    public String _getSHPackageName() {
        return "com.zenprise";
    }

    /* Constant return for the Shared SecureStorage authority. */
    public String _getSharedSecureStorageProviderAuthority(Context context) {
        return "com.pelvaro.sdk.shared.SecureStorageProvider";
    }

    /* Depends on init has been called, otherwise have to pass in Context for initialization */
    public String _getThisSecureStorageProviderAuthority(Context context) {
        //Initialize on first use if init has not been called yet.
        synchronized (statusLock) {
            if (appContext == null) {
                init(context);
            }
        }

        //This app exports the shared SecureStorage provider.
        if (sharedStorageProvided) {
            return "com.pelvaro.sdk.shared.SecureStorageProvider";
        } else //Otherwise return the default local authority.
        {
            return context.getPackageName() + ".SecureStorageProvider";
        }
    }

    /* Is this application wrapped or not, returns true once checked and found to be wrapped. */
    public boolean _isWrapped(Context context) {
        synchronized (statusLock) {
            if (!wrappedChecked) {
                try {
                    context.getClassLoader().loadClass("com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication");
                    wrapped = true;
                } catch (Exception CNFE) {
                    wrapped = false;
                }
                wrappedChecked = true;
            }
        }
        return wrapped;
    }

    /* Is app in the foreground or not. This is used for tests to isolate android.app.ActivityManager */
    public boolean _isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /* Does Secure Hub exist on this device and is signed correctly? True if both. */
    public boolean _isSHInstalled(Context context) {
        return SignatureUtils.verifySignatureMatches(context, "com.zenprise", 0);
    }

    /**
     * Gets the calling package name.
     */
    public String _getCallingPackage(Context context) {
        //Get the calling UID
        int currentUid = Binder.getCallingUid();
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getNameForUid(currentUid);
    }

    /**
     * Get device GUID from shared preferences or generate new GUID and store it
     */
    public String _getOrCreateDeviceGuid(Context context) {
        String deviceGuid = "DeviceGuidForNoSharedPrefs";
        synchronized (keyLock) {
            SharedPreferences sp = context.getSharedPreferences("com.pelvaro.sdk.deviceguid", Context.MODE_PRIVATE);

            if (sp != null) {
                deviceGuid = sp.getString("deviceGuid", null);
                if (deviceGuid == null) {
                    deviceGuid = UUID.randomUUID().toString();
                    // The GUID is part of the key material, so its value is not logged.
                    log.warning("Generated new Device GUID");
                    SharedPreferences.Editor editor = sp.edit();
                    if (editor != null) {
                        editor.putString("deviceGuid", deviceGuid);
                        editor.apply();
                    }
                }
            }
        }
        return deviceGuid;
    }

    /**
     * This verifies the signature of the passed in package name, matches a signature of a specified resource
     *
     * @param packageName Name of the package to be checked
     * @param resources   Resources used to check for the package and its public key hash
     * @return true if package found, false otherwise!
     */
    public boolean _isPublishedApp(Context context, String packageName, List<Resource> resources) {
        boolean foundPackage = false;
        if (resources != null) {
            for (Resource resource : resources) {
                if (packageName.equals(resource.properties.get("MamBundleID"))) {
                    foundPackage = verifyResourceSignature(context, packageName, resource);
                    if (foundPackage) {
                        log.debug1("Found matching published app = " + packageName +
                                ", r.id=" + resource.properties.get("MamAppID"));
                        break;
                    } else {
                        log.warning("Published app matched pkgname (" + packageName +
                                "), but failed cert check, r.id=" + resource.properties.get("MamAppID"));
                    }
                }
            }
        }
        return foundPackage;
    }

    //################################
    /**
     * Builds the key material from the device GUID, the package name and the signature hash codes.
     */
    private static void createKeyMaterial(Context context) {
        // Get the DeviceGUID here and add to the keyMaterial blob
        String deviceGUID = getOrCreateDeviceGuid(context);

        // Get signature strings and their hashcodes and add them to the keyMaterial blob
        Signature[] signatures = SignatureUtils.getSignaturesForPackage(context, context.getPackageName());
        int signatureHashCodes = 0;
        if (signatures != null) {
            for (Signature sig : signatures) {
                signatureHashCodes += Objects.hash(sig);
            }
        }

        try (ByteArrayOutputStream keyMaterialOutputStream = new ByteArrayOutputStream()) {
            keyMaterialOutputStream.write(deviceGUID.getBytes());
            keyMaterialOutputStream.write(context.getPackageName().getBytes());
            keyMaterialOutputStream.write(String.valueOf(signatureHashCodes).getBytes());

            keyMaterial = keyMaterialOutputStream.toByteArray();
        } catch (IOException | NullPointerException ioe) {
            log.critical("IOException creating keyMaterial", ioe);
        }
    }

    /**
     * Check to see if the CWA Cursor has non-null data for the signature.
     */
    private static CwaStatus cwaStatusFromCursor(Context context, Cursor keyCursor) {
        CwaStatus status = CwaStatus.NOT_FOUND;

        if (keyCursor != null) {
            if (keyCursor.moveToFirst()) {
                String publicKey = keyCursor.getString(0);
                if (publicKey != null) {
                    if (SignatureUtils.verifySignatureMatches(context, publicKey, 0)) {
                        status = publicKey.equals(context.getPackageName()) ? CwaStatus.THIS_APP : CwaStatus.FOUND;
                    }
                }
            }

            keyCursor.close();
        }
        return status;
    }

    /**
     * Checks the package's providers for a local SecureStorage authority or the shared one,
     * and sets sharedStorageProvided if the shared one is exported.
     */
    private static void checkProviders(Context context, String appPackage, PackageInfo packageInfo) {
        String localProviderAuthority = appPackage + ".SecureStorageProvider";
        String sharedProviderAuthority = getInstance()._getSharedSecureStorageProviderAuthority(context);

        //Look for SecureStorageProvider authorities that match that of this application, or SharedSecureStorageProvider authorities.
        for (ProviderInfo pi : packageInfo.providers) {
            //This app has a local SecureStorageProvider.
            if (localProviderAuthority.equals(pi.authority)) {
                log.info(appPackage + " has local SecureStorage");
                break;
            }
            //This app has an exported SharedSecureStorageProvider
            else if (sharedProviderAuthority.equals(pi.authority)) {
                if (pi.exported) {
                    log.info(appPackage + " is providing shared SecureStorage (is" + (isCitrixApp ? " " : " not ") + " a Citrix product)");
                    sharedStorageProvided = true;
                }
                //The app with a provider for SharedSecureStorage is not exported!
                else {
                    log.critical(appPackage + " has shared SecureStorage authority, but is not exported!");
                }
                break;
            }

        }
    }

    private static synchronized void initForPackage(final Context context, String packageName, PackageManager packageManager) throws PackageManager.NameNotFoundException {
        //Get the package info, and check the providers exported attributes.
        isCitrixApp = SignatureUtils.verifySignatureMatches(appContext, packageName, 0);
        PackageInfo appPackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
        if ((appPackageInfo != null) && (appPackageInfo.providers != null)) {
            checkProviders(context, packageName, appPackageInfo);
        } else {
            log.critical("This app does not have any providers?");
        }
    }

    private static boolean verifyResourceSignature(Context context, String packageName, Resource resource) {
        boolean foundPackage = false;
        int hashToCheck = SignatureUtils.getSignatureHashFromResource(resource);
        if (hashToCheck != -1) {
            foundPackage = SignatureUtils.verifySignatureMatches(context, packageName, hashToCheck);
        } else {
            log.error("Failed to get resource public key hash");
        }
        return foundPackage;
    }


}
