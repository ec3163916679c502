package com.pelvaro.sdk.core.api;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.core.events.EventManager;
import com.pelvaro.sdk.core.exception.InitializationException;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.logging.helper.LoggingConstants;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * Provides access to Core SDK services
 */
public class CoreSdk {
    /**
     * Tag shared by the class logger and the native CtxLog calls in this class.
     */
    private static final String TAG = "CoreSdk";
    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards.
     */
    private static CoreSdk instance;
    private static final Logger logger = Logger.getLogger(TAG);
    /**
     * Guards initialize so the native libraries are loaded and logging is set up at most once per
     * process.
     */
    private static boolean initialized = false;
    /**
     * Holds the application context, not an Activity context, so it can live as long as the
     * process. It stays null until initialize has run.
     */
    private static Context appContext;
    /**
     * Static, so listeners outlive any CoreSdk instance. Only testApiResetEventManager replaces
     * it, which drops every registered listener.
     */
    private static EventManager eventManager = new EventManager();

    /**
     * Event listener used by the SDK to report core sdk events.
     */
    public interface SdkEventListener extends EventListener {
        public static final String AUTHORITY_AUTH = "auth";
        public static final String AUTHORITY_FEATURES = "features";
        public static final String AUTHORITY_PROPERTIES = "properties";
        public static final String AUTHORITY_POLICIES = "policies";
        public static final String AUTHORITY_RESOURCES = "resources";
        public static final String SCHEME = "event";
        public static final String PATH_CHANGED = "/changed/";
        public static final String PATH_ADDED = "/added/";
        public static final String PATH_INITIAL = "/initial/";
        public static final String PATH_REMOVED = "/removed/";
        public static final String PATH_DELETED = "/deleted/";
        /**
         * Used as the path when a listener filters by authority only.
         */
        public static final String MATCH_ANY_PATH = "*/*";
        public static final String KEY_NAME = "name";
        // key names for any oldValue/newValue
        public static final String KEY_OLD_VALUE = "oldValue";
        public static final String KEY_NEW_VALUE = "newValue";

        /**
         * Provides the event callback to handle the event data received.
         *
         * @param uri  Uri event triggered by event manager
         * @param bundle {@link Bundle} Payload of data to specify event
         */
        void onEvent(Uri uri, Bundle bundle);
    }

    /**
     * Logging target enumeration
     *
     */
    public static enum LoggingTarget {
        /**
         * Do not log
         */
        NONE,
        /**
         * Log to file
         */
        FILE,
        /**
         * Log to console (or logcat)
         */
        CONSOLE
    }

    /**
     * Get instance given a Context, the CoreSdk.Initialize API will be invoked
     * if the sdk was not initialized before. This is recommended as a way to get
     * an instance of {@link CoreSdk}
     *
     * @param context App Context
     * @return {@link CoreSdk}
     */
    public synchronized static CoreSdk getInstance(Context context) {
        // The instance is created before initialize runs. If initialize throws, instance stays
        // set, and later calls return it without retrying initialization.
        if (instance == null) {
            instance = new CoreSdk();
            initialize(context);
            // initialize also logs the version on its first run, so the very first call logs it
            // twice. Calls where initialize already ran log it once here.
            logVersionInfo();
        }
        return instance;
    }

    /**
     * Get the core sdk version
     *
     */
    public static String getVersionInfo() {
        return "Release_21.11.0-1 (release)";
    }

    /**
     * Initializes the native libraries and the logging that the Core SDK needs.
     *
     * @param context App Context
     */
    public synchronized static void initialize(Context context) {
        // Set before the work below so a re-entrant or repeated call returns at once. A failed
        // attempt is never retried.
        if (!initialized) {
            initialized = true;
            // Converted first, because the context is kept for the whole process and is passed to
            // native logging.
            appContext = toApplicationContext(context);
            // The native library and logging failures are caught inside loadNativeLibs.
            // Initialization therefore still counts as done, and Logger is told to run without
            // native support.
            loadNativeLibs(appContext);
            // Flushed only after native logging is configured, so messages cached before that
            // point reach the configured targets.
            Logger.flushCache();
            logger.info("Core SDK initialized");
            logVersionInfo();
        }
    }

    /**
     * Logs the CoreSdk Version
     * <p>Example:</p>
     * <pre>
     * CoreSDK: Release_x.y.z-b (release)
     * </pre>
     */
    public static void logVersionInfo() {
        logger.info("CoreSDK: " + getVersionInfo());
    }

    /**
     * Use this API To report events to the Core SDK from an app.
     *
     * @param event {@link String} event ID
     * @param data  {@link Bundle} event data to associate with the report
     */
    public static void notifyEvent(String event, Bundle data) {
        // Every notifyEvent overload delegates to the current static event manager. Events sent
        // while a test reset swaps it go to whichever manager is installed at that moment.
        eventManager.publish(event, data);
    }

    /**
     * Use this API To report events to the Core SDK from an app.
     *
     * @param event {@link String} Event key id
     * @param value {@link String} Value to associate with the event key
     */
    public static void notifyEvent(String event, String value) {
        eventManager.publishEvent(event, value);
    }

    /**
     * Use this API To report events to the Core SDK from an app.
     *
     * @param event {@link String} event id
     * @param keys  {@link List} of keys to associate with the report
     */
    public static void notifyEvent(String event, List<String> keys) {
        eventManager.publishKeys(event, keys);
    }

    /**
     * Use this API To report events to the Core SDK from an app.
     *
     * @param event {@link String} event id
     * @param data  {@link Map} of values to associate with the report
     */
    public static void notifyEvent(String event, Map<String, String> data) {
        eventManager.publishData(event, data);
    }

    /**
     * Applications may subscribe to events reported by the Core SDK via this
     * API. This callback is generic and will be triggered on all events.
     *
     * @param listener {@link com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener} to be registered
     * @return true if successful
     */
    public static boolean startEventCallback(SdkEventListener listener) {
        // Registers a listener that receives every event, with no authority or path filter.
        return eventManager.addListener(listener);
    }

    /**
     * Applications may subscribe to events reported by the Core SDK via this
     * API, filtered by authority, matching any path.
     *
     * @param listener  {@link com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener} to be registered
     * @param authority {@link String} matching authority for filtering
     * @return true if successful
     */
    public static boolean startEventCallback(String authority, SdkEventListener listener) {
        // Same as the three-argument form, with MATCH_ANY_PATH as the path filter.
        return eventManager.addUriListener(authority, SdkEventListener.MATCH_ANY_PATH, listener);
    }

    /**
     * Applications may subscribe to events reported by the Core SDK via this
     * API, filtered by authority and path.
     *
     * @param listener  {@link com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener} to be registered
     * @param authority {@link String} matching authority for filtering
     * @param prefix    {@link String} matching path for filtering
     * @return true if successful
     */
    public static boolean startEventCallback(String authority, String prefix, SdkEventListener listener) {
        return eventManager.addUriListener(authority, prefix, listener);
    }

    /**
     * Applications may unsubscribe from events reported by the Core SDK via
     * this API.
     *
     * @param listener {@link com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener} to be unregistered
     * @return true if successful
     */
    public static boolean stopEventCallback(SdkEventListener listener) {
        return eventManager.removeListener(listener);
    }

    /**
     * Applications may unsubscribe from events reported by the Core SDK via
     * this API.
     *
     * @param listener  {@link com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener} to be unregistered
     * @param authority {@link String} matching authority for filtering
     * @return true if successful
     */
    public static boolean stopEventCallback(String authority, SdkEventListener listener) {
        // Removal must use the same authority and MATCH_ANY_PATH that registration used, or the
        // listener stays registered.
        return eventManager.removeUriListener(authority, SdkEventListener.MATCH_ANY_PATH, listener);
    }

    /**
     * Applications may unsubscribe from events reported by the Core SDK via
     * this API.
     *
     * @param listener  {@link com.pelvaro.sdk.core.api.CoreSdk.SdkEventListener} to be unregistered
     * @param authority {@link String} matching authority for filtering
     * @param prefix    {@link String} matching path for filtering
     * @return true if successful
     */
    public static boolean stopEventCallback(String authority, String prefix, SdkEventListener listener) {
        // The authority and prefix must match the values used in startEventCallback for removal to
        // take effect.
        return eventManager.removeUriListener(authority, prefix, listener);
    }

    /**
     * Replaces the event manager with a fresh one (used by tests).
     */
    public static void testApiResetEventManager() {
        eventManager = new EventManager();
    }

    /**
    * @return {@link ConfigAPI} instance
    */
    public ConfigAPI getConfigAPI() {
        return ConfigAPI.getInstance();
    }

    /**
     * Secure Storage API, used for storing, retrieving or deleting encrypted key values
     * @return {@link SecureStorageAPI} instance
     */
    public SecureStorageAPI getSecureStorageAPI() {
        return SecureStorageAPI.getInstance();
    }

    /**
     * Factory method to get a specific sub-class of {@link CryptoAPI} instance
     * @param type The type of implementation to be returned
     * @return {@link CryptoAPI} instance, of the specified type
     */
    public CryptoAPI getCryptoAPI(CryptoAPI.CryptoType type) {
        // Uses the static appContext. It is null if initialize has not run, which is possible when
        // this instance was reached only through getInstance and initialize failed early.
        return CryptoAPI.getInstance(appContext, type);
    }

    /**
     * @param module A unique name for the module
     * @return the logger for an CoreSdk module
     */
    public Logger getLogger(final String module) {
        return Logger.getLogger(module);
    }

    /**
     *
     * @return true if Logging is enabled
     */
    public boolean loggingGetIsEnabled() {
        return CtxLog.isEnabled();
    }

    /**
     *
     * @return current logger level
     */
    public Logger.LoggerLevel loggingGetLevel() {
        // Converts the native integer level back to the Java LoggerLevel. Callers such as
        // DiagContentProvider handle a null result.
        return Logger.getLoggerLevel(CtxLog.getLevel());
    }

    /**
     *
     * @return the maxFileCount
     */
    public int loggingGetMaxFileCount() {
        return CtxLog.getMaxFileCount();
    }

    /**
     *
     * @return the maxFileSize
     */
    public int loggingGetMaxFileSize() {
        return CtxLog.getMaxFileSize();
    }

    /**
     * Returns a file that contains the Zip file of the logging files
     *
     * @return the compressed file or null if error occurs
     */
    public File loggingGetSupportBundleZip() {
        return CtxLog.zipLogFiles();
    }

    /**
     *
     * @return the current targets
     */
    public int loggingGetTargets() {
        return CtxLog.getTargets();
    }

    /**
     * Adds an external file to the support bundle.
     *
     * @param file A File to be included in the support bundle
     */
    public void loggingAddToSupportBundle(File file) {
        CtxLog.addToSupportBundle(file);
    }

    /**
     * This method allows to add binary content to support bundle.
     *
     * @param contentIdent identifier of the content in the support bundle
     * @param content binary content to be included in the support bundle
     */
    public void loggingAddToSupportBundle(String contentIdent, byte[] content) {
        CtxLog.addToSupportBundle(contentIdent, content);
    }

    /**
     * Clear all existing log files
     */
    public void loggingClearLogs() {
        CtxLog.clearLogs();
    }

    /**
     * Reset logging settings to defaults
     * - set default log level
     * - set default max size of log file
     * - set default max log files count
     * - set default targets
     */
    public void loggingResetSettings() {
      // Sets the Java-side level first, then loggingSetLevel applies the same default to both Java
      // and native loggers.
      CtxLog.Detail(TAG, "Citrix Logger native set to default");
      Logger.setLoggerLevel(LoggingConstants.DEFAULT_LOG_LEVEL);

        loggingSetLevel(LoggingConstants.DEFAULT_LOG_LEVEL);
        // Defaults: 2 files, each with a max size of 2 in CtxLog's units.
        loggingSetMaxFileCount(2);
        loggingSetMaxFileSize(2);
        // 3 is the bit combination FILE (1) | CONSOLE (2), matching the ordinal bits used by
        // loggingSetTargets(LoggingTarget...).
        loggingSetTargets(3);
    }

    /**
     * Set enabled flag in Logging framework
     *
     * @param enabled set to true to enable logging
     */
    public void loggingSetEnabled(boolean enabled) {
        CtxLog.enable(enabled);
    }

    /**
     * Set an attribute on Logging framework
     *
     * @param name name of attribute to set
     * @param value value of attribute to set
     */
  public void loggingSetAttribute(String name, String value) {
      CtxLog.setAttribute(name, value);
  }

    /**
     * Set or modify logging level
     *
     * @param level log level to set
     */
    public void loggingSetLevel(int level) {
      // The Java Logger and native CtxLog hold separate levels. Both are set so they stay in step.
      Logger.setLoggerLevel(level);
        CtxLog.setLevel(level);
    }

    /**
     * Set or modify logging level
     *
     * @param level logging level to set
     */
    public void loggingSetLevel(Logger.LoggerLevel level) {
        // The enum ordinal is the integer level passed to both loggers, so the LoggerLevel
        // declaration order must match the native level numbering.
        Logger.setLoggerLevel(level.ordinal());
        CtxLog.setLevel(level.ordinal());
    }

    /**
     * Set or modify maximum log file count
     *
     * @param maxFiles max number of log files to create
     */
    public void loggingSetMaxFileCount(int maxFiles) {
        CtxLog.setMaxFileCount(maxFiles);
    }

    /**
     * Set or modify maximum log file size
     *
     * @param maxSize max log file size
     */
    public void loggingSetMaxFileSize(int maxSize) {
        CtxLog.setMaxFileSize(maxSize);
    }

    /**
     * Set or modify logging targets
     *
     * @param targets No restrictions on using this with the CoreSdk.LoggingTarget enum.
     */
    public void loggingSetTargets(int targets) {
        CtxLog.setTargets(targets);
    }

    /**
     * Set or modify logging targets
     *
     * @param targets CoreSdk.LoggingTarget[] can define one or more targets
     */
    public void loggingSetTargets(LoggingTarget... targets) {
        // Stays 0, which is NONE, when targets is null or empty.
        int nativeTargets = 0;

        if (targets != null) {
            for (LoggingTarget target : targets) {
                // Ordinals act as bits: NONE=0, FILE=1, CONSOLE=2. For example, FILE and CONSOLE
                // give 1|2 = 3, and adding NONE changes nothing. Reordering the enum or adding a
                // value would break this mapping.
                nativeTargets |= target.ordinal();
            }
        }
        CtxLog.setTargets(nativeTargets);
    }

    /**
     * Persist the logging settings used by Citrix Logging Framework
     *
     * @param appContext context of called SDK
     */
    public boolean loggingPersistSettings(Context appContext) {

        // Snapshots the live native settings, not any earlier LoggingParams, so the stored values
        // reflect what is in effect now.
        LoggingParams loggingParams = new LoggingParams();
        loggingParams.setLevel(CtxLog.getLevel());
        loggingParams.setMaxFiles(CtxLog.getMaxFileCount());
        loggingParams.setMaxFileSize(CtxLog.getMaxFileSize());
        loggingParams.setMode(CtxLog.getTargets());

        SecureStorageAPI ssAPI = SecureStorageAPI.getInstance();
        // Stored under the key "LoggingParams" and read back through LoggingParams.getInstance at
        // the next initialization.
        return ssAPI.putJsonObject(appContext, "LoggingParams", loggingParams, 0);
    }

    private static Context toApplicationContext(Context context) {
        Context applicationContext = context;
        // An Application is already the application context. Any other Context is reduced to its
        // application context so no Activity is retained.
        if (!(context instanceof Application)) {
            applicationContext = context.getApplicationContext();
        }
        // getApplicationContext() may return null; fall back to the given context
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * Runs only after log4cpp and ctxlog are loaded. Any failure is rethrown as
     * InitializationException, which loadNativeLibs catches as an Exception.
     */
    private static void initLogging(Context context) {
        try {
            // initialize Ctx logging native libs
            CtxLog.initialize(context, false);
            // Always enables logging at startup. The persisted settings control only the level,
            // targets and file limits.
            CtxLog.enable(true);

            // load persisted values of LoggingParams
            LoggingParams loggingParams = LoggingParams.getInstance(context);

            // Apply CtxLog settings based on persisted values of LoggingParams (or DefaultValue, if needed)
            CtxLog.setLevel(loggingParams.getLevel());
            // Persisted values, or defaults when nothing has been saved, are applied to native
            // logging before the Java level is matched to them.
            CtxLog.setTargets(loggingParams.getMode());
            CtxLog.setMaxFileSize(loggingParams.getMaxFileSize());
            CtxLog.setMaxFileCount(loggingParams.getMaxFiles());
            CtxLog.setAttribute("PackageName", context.getPackageName());

          // The Java Logger level is matched to the native level just applied.
          Logger.setLoggerLevel(loggingParams.getLevel());

          CtxLog.Info(TAG, "Citrix Logging initialized: " + loggingParams.toString());

        } catch (UnsatisfiedLinkError linkErr) {
            // the log4cpp and ctxlog native libraries could not be linked
            throw new InitializationException("Failed to initialize Citrix Logging native libs", linkErr);
        } catch (Exception err) {
            // Wraps any other failure, such as reading persisted settings, so the caller sees a
            // single exception type.
            throw new InitializationException("Failed to initialize Citrix Logging Framework: ", err);
        }
    }

    /**
     * Returns true only when both libraries loaded and logging initialized. The result is also
     * passed to Logger so it can avoid native calls after a failure.
     */
    private static boolean loadNativeLibs(Context context) {
        boolean nativeLibFailure = false;
        try {
            // log4cpp is loaded before ctxlog, which comes after it here and is expected to link
            // against it.
            System.loadLibrary("log4cpp");
            System.loadLibrary("ctxlog");
            initLogging(context);
        }
        catch (UnsatisfiedLinkError ulErr) {
            // Uses android.util.Log directly, because the SDK Logger may rely on the native
            // library that just failed.
            Log.wtf(TAG, "Unsatisfied Link Error caught", ulErr);
            nativeLibFailure = true;
        }
        catch (Exception ex) {
            Log.wtf(TAG, "LoggingSDK native libs loading failed", ex);
            nativeLibFailure = true;
        }
        // Always called, on success or failure, so Logger's flag matches the outcome of this
        // attempt.
        Logger.setNativeLibFailure(nativeLibFailure);
        return !nativeLibFailure;
    }

    /**
     * Private: obtain the object through getInstance only.
     */
    private CoreSdk() {
    }
}
