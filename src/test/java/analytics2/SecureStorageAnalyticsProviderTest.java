package analytics2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Analytics records go to the shared secure storage provider only where a trusted app serves it. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageAnalyticsProviderTest {

    public static class RecordingProvider extends ContentProvider {
        final List<ContentValues> records = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { records.add(values); return uri; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Registers a recording provider of the given package under the authority, sends one user property. */
    private static int recordsReceived(String packageName, String authority) {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = packageName;
        info.name = RecordingProvider.class.getName();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        RecordingProvider provider = Robolectric.buildContentProvider(RecordingProvider.class).create(info).get();
        new SecureStorageAnalyticsProvider(context).sendUserProperty("theme", "dark");
        return provider.records.size();
    }

    @Test
    public void anotherAppsProviderUnderTheSharedAuthorityGetsNothing() {
        assertEquals(0, recordsReceived("other.app", "com.pelvaro.sdk.shared.SecureStorageProvider"));
    }

    @Test
    public void thisAppsOwnProviderGetsTheRecord() {
        assertEquals(1, recordsReceived(RuntimeEnvironment.getApplication().getPackageName(), "test.com.citrix.sdk.shared.SecureStorageProvider"));
    }
}
