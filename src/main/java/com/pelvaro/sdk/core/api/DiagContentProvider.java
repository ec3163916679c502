/*
 * Serves a zipped log bundle, reads and changes logging settings, and clears logs, but only for
 * this app itself or a package that passes SignatureUtils.verifyCallingPackageSignature. Each
 * public entry point checks the caller first, then clears the Binder calling identity for its work
 * and restores it in a finally block. onCreate maps four paths under the package-prefixed
 * authority to match codes. openFile spaces opens about seven seconds apart and streams the zip
 * through a pipe fed by writeDataToPipe. The last zip served is remembered in logFile so the next
 * open or a compressedLogs delete removes it. Setting changes are saved through LoggingParams and
 * then pushed into CoreSdk by configureLogging.
 */
package com.pelvaro.sdk.core.api;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * A content provider that serves the Citrix Logging zip file and the logging settings.
 *
 */
@SuppressLint("ExportedContentProvider")
public class DiagContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<InputStream> {
    /**
     * Only a suffix: onCreate prefixes the package name, so package "a.b" serves the authority
     * "a.b.com.pelvaro.managedApp.Diag".
     */
    final static String AUTHORITY = "com.pelvaro.managedApp.Diag";
    /**
     * Match codes returned by uriMatcher; any unmatched URI yields -1, which every method treats
     * as unknown.
     */
    private static final int COMPRESSED_LOGS = 1;
    private static final int LOG_FILES = 2;
    private static final int LOGGING_PARAMS = 3;
    private static final int LOG_TEST = 4;
    @SuppressWarnings({"OctalInteger", "MagicNumber"})
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Zip handed out by the latest openCompressedLogs; it is deleted either when a newer zip
     * replaces it or by delete on compressedLogs.
     */
    private File logFile;
    private Logger logger;
    /**
     * Obtained in onCreate; every read and write of live logging state goes through it.
     */
    private CoreSdk coreSdk;
    /**
     * Base time for the throttle in throttleRequests. It is set in onCreate and after each throttle.
     */
    private long lastOpenTime;

    /**
     * Applies any present values to persisted global logging values.
     * Note: Also amends currently used logging initialization values to whatever persisted settings are.
     *
     * @param values        set of logging args to be applied
     * @return number of arguments applied to current context.
     */
    private int applyLoggingValues(ContentValues values) {
        // Counts only recognised keys and ignores the rest. Values holding MaxLogFiles and
        // MaxLogFileSize give 2. Save and configureLogging still run when the count is 0.
        int ret = 0;

        LoggingParams loggingParams = LoggingParams.getInstance(getContext());
        if (values.containsKey("DefaultLoggerLevel")) {
            loggingParams.setLevel(values.getAsInteger("DefaultLoggerLevel"));
            ret++;
        }
        if (values.containsKey("DefaultLoggerOutput")) {
            loggingParams.setMode(values.getAsInteger("DefaultLoggerOutput"));
            ret++;
        }
        if (values.containsKey("MaxLogFiles")) {
            loggingParams.setMaxFiles(values.getAsInteger("MaxLogFiles"));
            ret++;
        }
        if (values.containsKey("MaxLogFileSize")) {
            loggingParams.setMaxFileSize(values.getAsInteger("MaxLogFileSize"));
            ret++;
        }

        // Persisting before configureLogging keeps the stored settings and the live ones in step.
        loggingParams.save(getContext());

        configureLogging(loggingParams); // update currently used values, to match settings.

        return ret;
    }

    /**
     * Builds a cursor with exactly one row, its columns in projection order; null means all five
     * known columns. Unknown column names keep a null value.
     */
    private Cursor buildLoggingCursor(String[] projection) {
        if(projection==null) {
            projection = new String[] {
                    "BlockLogs",
                    "DefaultLoggerLevel",
                    "DefaultLoggerOutput",
                    "MaxLogFiles",
                    "MaxLogFileSize"
            };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for(String k : projection){
            switch(k){
                case "MaxLogFiles":
                    values[cursor.getColumnIndex(k)] = coreSdk.loggingGetMaxFileCount();
                    break;
                case "MaxLogFileSize":
                    values[cursor.getColumnIndex(k)] = coreSdk.loggingGetMaxFileSize();
                    break;
                case "DefaultLoggerLevel":
                    Logger.LoggerLevel level  = coreSdk.loggingGetLevel();
                    // With no level set, the INFO ordinal is reported instead of null.
                    values[cursor.getColumnIndex(k)]=level==null?Logger.LoggerLevel.INFO.ordinal():level.ordinal();
                    break;
                case "DefaultLoggerOutput":
                    values[cursor.getColumnIndex(k)] = coreSdk.loggingGetTargets();
                    break;
                case "BlockLogs":
                    // BlockLogs is the inverse of the enabled flag: enabled gives 0, disabled
                    // gives 1.
                    values[cursor.getColumnIndex(k)] = coreSdk.loggingGetIsEnabled()?0:1;
                    break;
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Returns the read end of a pipe, and the framework calls writeDataToPipe on a background
     * thread to copy the zip into it. A null zip or any exception is logged and gives a null
     * descriptor.
     */
    private ParcelFileDescriptor openCompressedLogs(final Uri uri) {
        logger.enter("getCompressedLogFilePfd", uri);
        ParcelFileDescriptor fileDescriptor = null;
        try {
            File zipFile = coreSdk.loggingGetSupportBundleZip();
            if (zipFile == null) {
                logger.error("zipLogFiles returned null.");
            } else {
                logger.detail("Calling openPipeHelper");
                // The old zip must be deleted before logFile is overwritten, or its reference
                // would be lost and the file left behind.
                deleteOldLogFile();
                this.logFile = zipFile;
                fileDescriptor = openPipeHelper(uri, null, null, new FileInputStream(zipFile),
                        this);
            }
        } catch (FileNotFoundException fnfe) {
            logger.error("Logging zip file not found: " + fnfe);
        } catch (Exception e) {
            logger.error("error processing getCompressedLogFilePfd: " + e);
        }

        logger.exit("getCompressedLogFilePfd", fileDescriptor);
        return fileDescriptor;
    }

    private void throttleRequests() {
        // If logging requests are coming too much quicker than the minimum, pause
        // This method is not designed to be precise
        long nowTime = System.currentTimeMillis();
        // Example: last open at 0 ms, request at 3000 ms, so it sleeps 4000 ms; a request at 8000
        // ms does not wait. An interrupt cuts the wait short and re-sets the interrupt flag.
        if (nowTime - lastOpenTime < TimeUnit.SECONDS.toMillis(7L)) {
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(7L) - (nowTime - lastOpenTime));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Read after any sleep, so the next gap is measured from when this request actually
        // proceeds.
        lastOpenTime = System.currentTimeMillis();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Becomes the result 1 for success and 0 otherwise; a refused caller gets 0 and nothing
        // changes.
        Boolean deleteResult = false;
        logger.enter("delete", uri);
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");
        } else {
            // Inside this block calls run under the provider's own identity rather than the
            // caller's; finally restores it even if a branch throws.
            final long token = Binder.clearCallingIdentity();
            try {
                switch (uriMatcher.match(uri)) {
                    case COMPRESSED_LOGS:
                        // With no zip on record nothing is deleted and 0 is returned. The
                        // reference is cleared even when delete fails, so deleteOldLogFile will
                        // not retry it.
                        if (logFile != null) {
                            try {
                                if (logFile.delete()) {
                                    logger.detail("Deleted log file handle");
                                    deleteResult = true;
                                } else {
                                    deleteResult = false;
                                }
                            } catch (Exception e) {
                                deleteResult = false;
                                logger.warning("Failed to delete old log file handle");
                            }
                        }
                        this.logFile = null;
                        break;
                    // Clearing logs and resetting parameters report 1 without checking any
                    // outcome.
                    case LOG_FILES: {
                        logger.detail("calling clearLogs()");
                        coreSdk.loggingClearLogs();
                        deleteResult = true;
                        break;
                    }
                    case LOGGING_PARAMS: {
                        resetLoggingParams();
                        deleteResult = true;
                        break;
                    }
                    // logTest also lands here, so deleting it returns 0.
                    default:
                        logger.critical("Failed to query with unknown uri, " + uri);
                        deleteResult = false;
                        break;
                }
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        logger.exit("delete", deleteResult ? 1 : 0);
        return deleteResult ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        logger.enter("getType", uri);
        String type = null;
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");
        } else {
            final long token = Binder.clearCallingIdentity();
            try {
                // Only compressedLogs has a MIME type; every other URI gets null.
                if (uriMatcher.match(uri) == COMPRESSED_LOGS) {
                    type = "application/zip";
                } else {
                    logger.critical("Failed to get content type with unknown uri, " + uri);
                }
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        logger.exit("getType", type);
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.enter("insert", uri);
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");
        } else {
            final long token = Binder.clearCallingIdentity();
            try {
                // Insert has no effect for any URI and always returns null.
                logger.critical("Not implemented!");
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        logger.exit("insert", (Object) null);
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.enter("update", uri);
        int count = 0;
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");
        } else if (uriMatcher.match(uri) == LOGGING_PARAMS && values != null) {
            final long token = Binder.clearCallingIdentity();
            try {
                count = applyLoggingValues(values);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        logger.exit("update", count);
        return count;
    }

    @Override
    public boolean onCreate() {
        // Starts the throttle clock at creation, so an open within seven seconds of onCreate waits
        // for the remainder.
        lastOpenTime = System.currentTimeMillis();
        coreSdk = CoreSdk.getInstance(getContext());

        logger = Logger.getLogger("DiagContentProvider");

        logger.enter("onCreate");

        // Registered per app package, so each host app exposes its own authority.
        final String authority = getContext().getPackageName() + '.' + AUTHORITY;
        uriMatcher.addURI(authority, "compressedLogs", COMPRESSED_LOGS);
        uriMatcher.addURI(authority, "logFiles", LOG_FILES);
        uriMatcher.addURI(authority, "loggingParams", LOGGING_PARAMS);
        uriMatcher.addURI(authority, "logTest", LOG_TEST);

        logger.exit("onCreate");
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        logger.enter("openFile", uri, mode);
        ParcelFileDescriptor fileDescriptor = null;
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");
        } else {
            final long token = Binder.clearCallingIdentity();
            try {
                // Only allowed compressedLogs requests are throttled; mode is not examined.
                if (uriMatcher.match(uri) == COMPRESSED_LOGS) {
                    throttleRequests();

                    //noinspection NewApi
                    fileDescriptor = openCompressedLogs(uri);
                } else {
                    logger.critical("Failed to open file with unknown uri, " + uri);
                }
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }
        logger.exit("openFile", fileDescriptor);
        return fileDescriptor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        logger.enter("query", uri);
        Cursor cursor;
        // Unlike the other methods this returns at once, so no exit is logged for a refused
        // caller.
        if (!isCallerAllowed()) {
            logger.warning("Access not allowed for this App");
            return null;
        }

        final long token = Binder.clearCallingIdentity();
        try {
            switch (uriMatcher.match(uri)) {
                case COMPRESSED_LOGS: {
                    // The row is filled column by column in projection order. DISPLAY_NAME matches
                    // case-insensitively and gets the app-based zip name; SIZE and any other
                    // column get null.
                    if (projection == null) {
                        projection = new String[]{
                                OpenableColumns.DISPLAY_NAME,
                                OpenableColumns.SIZE
                        };
                    }
                    MatrixCursor logsCursor = new MatrixCursor(projection);
                    MatrixCursor.RowBuilder row = logsCursor.newRow();
                    for (String column : projection) {
                        if (column.equalsIgnoreCase(OpenableColumns.DISPLAY_NAME)) {
                            row.add(getZipFileName());
                        } else if (column.equalsIgnoreCase(OpenableColumns.SIZE)) {
                            row.add(null);
                        } else {
                            row.add(null);
                        }
                    }
                    cursor = logsCursor;
                    break;
                }
                case LOGGING_PARAMS:
                    cursor = buildLoggingCursor(projection);
                    break;
                // A fixed one-row "Done." result a caller can use to confirm its access works.
                case LOG_TEST: {
                    MatrixCursor testCursor = new MatrixCursor(new String[]{
                            "result"
                    });
                    testCursor.addRow(new Object[]{"Done."});
                    cursor = testCursor;
                    break;
                }
                // Unknown URIs return a null cursor rather than an empty one.
                default:
                    cursor = null;
                    logger.critical("Failed to query with unknown uri, " + uri);
                    break;
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        logger.exit("query", cursor);
        return cursor;
    }

    /**
     * Best effort: failures are only logged and logFile is left for the caller to replace.
     */
    private void deleteOldLogFile() {
        if (logFile != null) {
            try {
                if (!logFile.delete()) {
                    logger.warning("Failed to delete old log file handle");
                }
            } catch (Exception e) {
                logger.warning("Failed to delete old log file handle");
            }
        }
    }

    /**
     * Gets zip file name based on app name or package name
     *
     * @return zip file name
     */
    private String getZipFileName() {
        // labelRes is 0 when the app label is not a string resource; then the package name is
        // used, so package "a.b" gives "a.b.zip".
        int rStringId = getContext().getApplicationInfo().labelRes;

        final String packageName = getContext().getPackageName();
        String archiveFileName = rStringId != 0
                ? getContext().getString(rStringId)
                : packageName;

        archiveFileName += ".zip";

        return archiveFileName;
    }

    private boolean isCallerAllowed() {
        // Calls made from this app's own package pass at once; any other package is accepted only
        // if SignatureUtils accepts its signature.
        int callingUid = Binder.getCallingUid();
        String callingPkg = getContext().getPackageManager()
                .getNameForUid(callingUid);
        return getContext().getPackageName().equals(callingPkg)
                || SignatureUtils.verifyCallingPackageSignature(getContext(), callingPkg);
    }

    private void resetLoggingParams() {
        logger.info("Resetting LoggingParams");

        // Discarding first makes getInstance build default values rather than return the old ones.
        LoggingParams.discardInstance(getContext()); // wipe persisted values.
        LoggingParams loggingParams = LoggingParams.getInstance(getContext()); // generate default values (based on initial discard)

        configureLogging(loggingParams);
    }

    /**
     * Pushes every field of loggingParams into CoreSdk. Logging is always enabled here, whatever
     * BlockLogs reported. A reset, when flagged, runs first so the setters that follow apply on
     * top of it.
     */
    public void configureLogging(LoggingParams loggingParams) {
        logger.info("configure logging: " + loggingParams.toString() );
        if (loggingParams.isBReset()) {
             coreSdk.loggingResetSettings();
        }
        coreSdk.loggingSetEnabled(true);
        coreSdk.loggingSetLevel(loggingParams.getLevel());
        coreSdk.loggingSetTargets(loggingParams.getMode());
        coreSdk.loggingSetMaxFileSize(loggingParams.getMaxFileSize());
        coreSdk.loggingSetMaxFileCount(loggingParams.getMaxFiles());
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle bundle, InputStream inputStream) {
        logger.enter("writeDataToPipe", output, uri, mimeType, "...");
        // Copies in 4096-byte chunks until read returns -1. Try-with-resources closes the write
        // end, which tells the reader the data has ended. The input stream is closed in finally
        // even when a copy fails.
        byte[] buffer = new byte[4096];
        int n;
        try (FileOutputStream fos = new FileOutputStream(output.getFileDescriptor())) {
            while ((n = inputStream.read(buffer)) >= 0) {
                fos.write(buffer, 0, n);
            }
        } catch (IOException ioe) {
            logger.info("Failed transferring compressed log file", ioe);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
        logger.exit("writeDataToPipe");
    }
}
