/*
 * Checks that the storage helper works relative to the app's files directory. createFolder gives 1
 * for a nested path made there and -1 for a path starting with "..". deleteLocal leaves alone a
 * file reached through "..". Deleting a folder also takes its contents.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceStorageHolderTest {

    /** The lease sync's folders are made, counted and deleted under the app's files; names that leave them are refused. */
    @Test
    public void leaseFoldersStayUnderAppFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceStorageHolder.DeviceStorage storage = DeviceStorageHolder.DeviceStorage;

        assertEquals(1, storage.createFolder(ctx, "ConnectionLeases/store1/leases"));
        assertTrue(new File(ctx.getFilesDir(), "ConnectionLeases/store1/leases/a.lease").createNewFile());
        assertEquals(1, storage.countFiles(ctx, "ConnectionLeases/store1/leases"));

        assertEquals(-1, storage.createFolder(ctx, "../escape"));
        File outside = new File(ctx.getFilesDir().getParentFile(), "keep.txt");
        assertTrue(outside.createNewFile());
        // The target is one level above the files directory, reachable only through "..", and it
        // must survive.
        storage.deleteLocal(ctx, "../keep.txt");
        assertTrue(outside.exists());

        storage.deleteLocal(ctx, "ConnectionLeases/store1");
        // Counting a folder that no longer exists gives 0 rather than failing.
        assertEquals(0, storage.countFiles(ctx, "ConnectionLeases/store1/leases"));
    }
}
