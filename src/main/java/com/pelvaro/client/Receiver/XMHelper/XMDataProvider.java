/*
 * A content provider that answers two read-only queries from other apps. The queries give the
 * logon status of a store named by its srid and this client's current XMHL version. onCreate
 * registers both paths under the authority declared for this provider in the static uriMatcher.
 * query answers only callers that ContentProviderUtil.isValidClientStatic accepts, and dispatches
 * on that matcher. Logon data is filled on a single worker thread while the calling thread waits.
 * insert, update, delete and getType change nothing and return null or 0.
 */
package com.pelvaro.client.Receiver.XMHelper;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.xmhl.ContentProviderUtil;
import com.pelvaro.xmhl.DeviceInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class XMDataProvider extends ContentProvider {

    // Set up MATCHER constants for choosing the right URI for the content it's supposed to match
    private static final int XMHL_DATA_LOGON = 1;
    private static final int XMHL_DATA_VERSION = 2;


    private final static String TAG = "XMDataProvider";

    // Projection columns
    private  static String[] projectionColumns = {"srid", "logonValue"};

    /**
     * The matcher is static, so it is shared by every instance. Its root is NO_MATCH, so any
     * unregistered path goes to the default branch of query and yields a null cursor.
     */
    private static UriMatcher uriMatcher = new UriMatcher (UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        try
        {
            // The provider looks up its own manifest entry by package and class name to read its
            // authority, so the paths follow whatever authority the manifest declares. Any failure
            // makes onCreate return false.
            ComponentName componentName = new ComponentName(context.getPackageName(), getClass()
                    .getCanonicalName());

            ProviderInfo providerInfo = packageManager.getProviderInfo( componentName, PackageManager.GET_META_DATA);
            uriMatcher.addURI(providerInfo.authority, "LOGON_DATA", XMHL_DATA_LOGON);
            uriMatcher.addURI(providerInfo.authority, "xmhlVersionForR", XMHL_DATA_VERSION);
            AppLog.debug(TAG, "Created provider for authority: " + providerInfo.authority);
            return true;
        }
        catch (Exception exception)
        {
            AppLog.error(TAG, "Failed to create SecureProvider, exception: " + exception);
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are not supported: insert returns null, and update and delete report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        try
        {
            // Any caller that fails the check gets a null cursor. getCallingPackage can throw
            // SecurityException, which the catch below also turns into null.
            if(ContentProviderUtil.isValidClientStatic(getContext(), uri, getCallingPackage())) {
                switch (uriMatcher.match(uri)) {
                    case XMHL_DATA_LOGON:
                        // When selectionArgs is null, the cursor stays null and "Query failed" is
                        // logged. Only the first argument is read as the srid.
                        if (selectionArgs != null) {
                            // This is a LogonData content resolver query. So, selectionArgs[0] should be the STORE id.
                            cursor = queryLogonData(selectionArgs[0]);
                        }
                        if (cursor != null) {
                            AppLog.debug(TAG, "Query succeeded for " + uri);
                        } else {
                            AppLog.error(TAG, "Query failed for " + uri);
                        }
                        break;
                    case XMHL_DATA_VERSION:
                        // The version path ignores projection and selection and always returns one
                        // row.
                        cursor = createVersionCursor();
                        break;
                    default:
                        AppLog.error(TAG, "Query not supported for " + uri);
                        break;
                }
            }
            else
            {
                AppLog.error(TAG, "Not a valid client");
            }
        }
        catch(SecurityException e)
        {
            AppLog.error(TAG, "SecurityException thrown while fetching the Package name of the calling app. Returning null cursor." + e.getLocalizedMessage());
            cursor = null;
        }
        return cursor;
    }

    private MatrixCursor createVersionCursor() {
        // The cursor has a single column, RXMHLVersion, holding DeviceInfo.getCurrentVersion().
        MatrixCursor cursor = new MatrixCursor(new String[] {
               "RXMHLVersion"
        });

        cursor.addRow(new Object[] {
              DeviceInfo.getCurrentVersion()
        });

        return cursor;
    }

    private MatrixCursor queryLogonData(final String srid)
    {
        final MatrixCursor cursor = new MatrixCursor (projectionColumns);
        final AuthManService authRepository = ServiceLocator.getAuthRepository();
        // Query for the Logon Status and fill the cursor.
        ExecutorService singleThreadedExecutor = Executors.newFixedThreadPool(1);
        singleThreadedExecutor.submit(() -> {
            XMDataProvider.addLogonStatusRow(srid, authRepository, cursor);
        });

        singleThreadedExecutor.shutdown();

        try {
            singleThreadedExecutor.awaitTermination(300, TimeUnit.SECONDS);
        }
        catch(InterruptedException e)
        {
            AppLog.error(TAG, AppLog.getStackTrace(e));
            return null;
        }

        return cursor;
    }

    private static void addLogonStatusRow(String srid, AuthManService authRepository, MatrixCursor cursor)
    {
        // Retrieve the store url for a srid.
        String storeUrl = DependencyFactory.createStoreRepository().getStoreToken(srid);
        // A per-store status of LoggedOff is checked again with getLogonStatus, and that answer is
        // reported instead.
        AuthMan.LogonStatus logonStatusForStore = authRepository.getLogonStatusForStore(storeUrl);
        if(logonStatusForStore == AuthMan.LogonStatus.LoggedOff)
        {
            logonStatusForStore = authRepository.getLogonStatus(storeUrl);
        }

        // The row follows projectionColumns: srid first, then the status enum's name as a string,
        // for example "LoggedOff".
        Object [] cols = new Object[projectionColumns.length];
        cols[0] = srid;
        cols[1] = String.valueOf(logonStatusForStore);
        AppLog.info(TAG, "SRID: " + srid  + "LogonStatus: " + logonStatusForStore);
        cursor.addRow(cols);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
