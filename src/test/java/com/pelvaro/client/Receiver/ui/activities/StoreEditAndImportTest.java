package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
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

    private StoreListActivity accounts;

    /** The account list with the stand-in store added. */
    private RecyclerView accountList(StoreHost host) throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreJobTest.addStore(host.baseUrl());
        accounts = Robolectric.buildActivity(StoreListActivity.class).setup().get();
        return accounts.findViewById(R.id.store_list);
    }

    /** The edit panel of the listed store, opened by its row's edit control. */
    private static AlertDialog editPanel(RecyclerView list) {
        list.getChildAt(0).findViewById(R.id.store_edit).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theSecureFlagTurnedInAStoresEditPanelIsSaved() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest").start();
        try {
            CheckBox secure = editPanel(accountList(host)).findViewById(R.id.store_edit_secure);
            boolean shown = secure.isChecked();
            secure.performClick();
            // Read back from the database once the repository's cache is dropped, as after a restart.
            StoreRepositoryImpl.getInstance().setLogoutState(IStoreRepository.LogoutState.dontlogOutAML);
            assertEquals(!shown, StoreRepositoryImpl.getInstance().getAllStoreInputs().get(0).getStore().isSecure());
        } finally {
            host.stop();
        }
    }

    /** A store opened in this session and then removed from its edit panel: the stores are logged off, it is dropped and leaves the list. */
    @Test
    public void aStoreRemovedFromItsEditPanelLeavesTheList() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest").start();
        try {
            RecyclerView list = accountList(host);
            list.getChildAt(0).performClick();
            for (int i = 0; i < 3000 && shadowOf(accounts).getNextStartedActivity() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            editPanel(list).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            for (int i = 0; i < 3000 && list.getAdapter().getItemCount() > 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, list.getAdapter().getItemCount());
            StoreRepositoryImpl.getInstance().setLogoutState(IStoreRepository.LogoutState.dontlogOutAML);
            assertEquals(0, StoreRepositoryImpl.getInstance().getAllStoreInputs().size());
        } finally {
            host.stop();
        }
    }

    /** The delete control on a store's row removes the store (the account list presenter's deselectStore). */
    @Test
    public void aStoreRemovedWithItsRowsDeleteControlLeavesTheList() throws Exception {
        StoreHost host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest").start();
        try {
            RecyclerView list = accountList(host);
            list.getChildAt(0).findViewById(R.id.store_delete).performClick();
            assertEquals(0, list.getAdapter().getItemCount());
            StoreRepositoryImpl.getInstance().setLogoutState(IStoreRepository.LogoutState.dontlogOutAML);
            assertEquals(0, StoreRepositoryImpl.getInstance().getAllStoreInputs().size());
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
        for (int i = 0; i < 3000 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(started);
        StoreListActivity accounts = Robolectric.buildActivity(StoreListActivity.class, started).setup().get();
        assertEquals(1, ((RecyclerView) accounts.findViewById(R.id.store_list)).getAdapter().getItemCount());
    }
}
