package analytics2;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Writes analytics records as JSON rows to a shared content provider so another app can forward
 * them.
 */
public class SecureStorageAnalyticsProvider extends Analytics {

    private final static Logger logger = Logger.getLogger("SecureStorageAnalytics");

    private final Context context;

    private String providerAuthority = "com.pelvaro.sdk.shared.SecureStorageProvider";

    /**
     * Uses the provider authority "test.com.citrix.sdk.shared.SecureStorageProvider" when this
     * package registers it, otherwise "com.pelvaro.sdk.shared.SecureStorageProvider".
     *
     * @param context   Application Context
     */
    public SecureStorageAnalyticsProvider(Context context) {
        // The context is kept because every record opens a new provider client.
        this.context = context;

        // We are initialize the provider authority on the following order:
        // 1. We check whether test.com.citrix.sdk.shared.SecureStorageProvider is registered by PackageManager
        // 2. If no one already registered, then we will use com.pelvaro.sdk.shared.SecureStorageProvider

        try {
            // Check whether test.com.citrix.sdk.shared.SecureStorageProvider provider, can be resolved by PackageManager
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            // The test authority wins only when this package declares it; otherwise the default
            // set on the field is kept.
            if (packageInfo != null) {
                ProviderInfo[] providers = packageInfo.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if ("test.com.citrix.sdk.shared.SecureStorageProvider".equals(provider.authority)) {
                            providerAuthority = "test.com.citrix.sdk.shared.SecureStorageProvider";
                            break;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /******************************************************************************
     * Secure Storage Provider operations
     ******************************************************************************/

    private void insertRecord(String uri, String category, String name,
                              String propertyValue, Bundle params) {

        // Send Analytic data to Secure Storage Provider.


        // Only this app's provider, or one of an app signed as the SDK's own apps, takes the records.
        ProviderInfo providerInfo = context.getPackageManager().resolveContentProvider(providerAuthority, 0);
        if (providerInfo == null || !(context.getPackageName().equals(providerInfo.packageName)
                || SignatureUtils.verifyCallingPackageSignature(context, providerInfo.packageName))) {
            return;
        }

        final ContentResolver resolver = context.getContentResolver();
        // The path segment selects the record kind: "ap" for user properties and "ae" for events,
        // as used below.
        Uri ssUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(providerAuthority)
                .appendPath(uri)
                .build();

        // A null client means no provider answers this authority, and the record is dropped
        // without logging.
        ContentProviderClient providerClient = resolver.acquireContentProviderClient(ssUri);
        if (providerClient != null) {
            try {
                final String jsonPayload = buildJsonPayload(category, name, propertyValue, params);

                // A failed JSON build also drops the record without an insert.
                if (jsonPayload != null) {

                    final ContentValues cv = new ContentValues();

                    cv.put("json", jsonPayload);

                    try {
                        providerClient.insert(ssUri, cv);
                    } catch (RemoteException e) {
                        logger.warning("RemoteException thrown sending Analytic data via SecureStorage", e);
                    }
                }
            } finally {
                // Runs after a failed insert too, whatever the insert throws.
                providerClient.close();
            }
        }
    }

    @Override
    public void sendUserProperty(String attributeName, String attributeValue) {
        // The attribute name is sent as "name" and the value as "value", with no category or
        // shared params.
        insertRecord("ap", null, attributeName, attributeValue, null);
    }

    @Override
    public void sendEvent(String category, String name, Bundle params) {

        Bundle sharedBundle = withSharedParams(params);

        insertRecord("ae", category, name, null, sharedBundle);
    }
}
