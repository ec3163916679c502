package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.StoreJobTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import storehost.StoreHost;

/** The account list's store edit panel, and a service-record file handed to the app. */
@RunWith(RobolectricTestRunner.class)
public class StoreEditAndImportTest {
    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void theSecureFlagTurnedInAStoresEditPanelIsSaved() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest").start();
        try {
            StoreFrontStore store = StoreJobTest.addStore(host.baseUrl());
            StoreListActivity accounts = Robolectric.buildActivity(StoreListActivity.class).setup().get();
            ListView list = accounts.findViewById(R.id.store_list);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
            CheckBox secure = panel.findViewById(R.id.store_edit_secure);
            boolean shown = secure.isChecked();
            secure.performClick();
            // Read back from the database once the repository's cache is dropped, as after a restart.
            StoreRepositoryImpl.getInstance().setLogoutState(IStoreRepository.LogoutState.dontlogOutAML);
            assertEquals(!shown, StoreRepositoryImpl.getInstance().getStoreInput(store.getTitle()).getStore().isSecure());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aServiceRecordHandedToTheAppAddsItsStoresAndListsThem() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        File record = new File(RuntimeEnvironment.getApplication().getCacheDir(), "work.xml");
        Files.write(record.toPath(), ("<Services><Service type=\"store\"><Address>http://127.0.0.1:9/Citrix/Guest/discovery"
                + "</Address><Name>Guest</Name><SRID>Guest</SRID></Service></Services>").getBytes());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(record), "text/xml");
        // The handler the system picks for the file, as the manifest names it.
        String handler = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name;
        assertEquals(ServiceRecordHandler.class.getName(), handler);
        ServiceRecordHandler screen = Robolectric.buildActivity(ServiceRecordHandler.class, view).setup().get();
        Intent started = shadowOf(screen).getNextStartedActivity();
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(started);
        StoreListActivity accounts = Robolectric.buildActivity(StoreListActivity.class, started).setup().get();
        assertEquals(1, ((ListView) accounts.findViewById(R.id.store_list)).getCount());
    }
}
