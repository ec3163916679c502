package com.pelvaro.client.Receiver.repository.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.client.Receiver.repository.android.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PinnedAppsTableTest {

    @Test
    public void readingPinnedAppsLeavesTheSharedDatabaseOpen() {
        AppContextHolder.Companion.init(RuntimeEnvironment.getApplication());
        StoreDatabaseHelper helper = StoreDatabaseHelper.getInstance();
        PinnedAppsTable table = new PinnedAppsTable(helper);
        table.addPinnedApps("PinStore", "file:///app.ica", "Notepad", "<resource/>");
        // Another user of the helper's database, e.g. a write in progress.
        SQLiteDatabase db = helper.getWritableDatabase();

        assertEquals(Collections.singletonList("Notepad"), table.getPinnedAppResIds("PinStore"));
        assertTrue(db.isOpen());
    }
}
