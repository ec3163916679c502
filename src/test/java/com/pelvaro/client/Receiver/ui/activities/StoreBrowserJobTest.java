package com.pelvaro.client.Receiver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.StoreJobTest;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import storehost.StoreHost;

/** The store's screen against the store stand-in: its apps and desktops with their icons, a favourite that stays after refresh, log off. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowserJobTest {
    private StoreHost host;

    @Before
    public void start() throws Exception {
        host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                .withSetting("store.Guest.resources", "Notepad,Desktop").start();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void theStoreScreenShowsItsResourcesWithIconsAndKeepsAFavouriteAfterRefreshAndLogsOff() throws Exception {
        StoreFrontStore store = StoreJobTest.addStore(host.baseUrl());
        StoreBrowserActivity screen = Robolectric.buildActivity(StoreBrowserActivity.class,
                new Intent().putExtra("storeID", store.getTitle())).setup().get();
        RecyclerView list = screen.findViewById(R.id.browser_list);
        // The list shows before the store holds its resources (null until then) and their icons.
        waitFor(() -> list.getChildCount() == 2 && store.getResources() != null && store.getResources().stream().allMatch(r -> r.getBitmap() != null));
        View notepad = list.getChildAt(0);
        assertEquals("Notepad", ((TextView) notepad.findViewById(R.id.res_tv_title)).getText().toString());
        assertEquals("Office Desktop", ((TextView) list.getChildAt(1).findViewById(R.id.res_tv_title)).getText().toString());
        // The icon is the stand-in's, in Notepad's colour of its data.
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) notepad.findViewById(R.id.res_img)).getDrawable();
        assertEquals(0xff2e6fd8, icon.getBitmap().getPixel(0, 0));

        // Its details: the summary of the stand-in's data.
        notepad.findViewById(R.id.res_info_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Plain text editor", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.res_summary_text)).getText().toString());

        notepad.findViewById(R.id.res_fav_button).performClick();
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.res_fav_button).isSelected());
        shadowOf(screen).clickMenuItem(R.id.browser_refresh);
        waitFor(() -> store.hasResourceDocument() && store.getResources() != null && screen.findViewById(R.id.browser_progress).getVisibility() == View.GONE);
        Resource first = store.getResources().stream().filter(r -> r.getTitle().equals("Notepad")).findFirst().get();
        assertTrue(first.isPinned());
        assertTrue(list.getChildAt(0).findViewById(R.id.res_fav_button).isSelected());

        shadowOf(screen).clickMenuItem(R.id.browser_logoff);
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void aClearedSearchBringsTheListBackAndFavouritesShowsTheMarkedOnes() throws Exception {
        StoreFrontStore store = StoreJobTest.addStore(host.baseUrl());
        StoreBrowserActivity screen = Robolectric.buildActivity(StoreBrowserActivity.class,
                new Intent().putExtra("storeID", store.getTitle())).setup().get();
        RecyclerView list = screen.findViewById(R.id.browser_list);
        // The screen's refresh shows the whole list again when it ends: the search comes after it.
        waitFor(() -> list.getChildCount() == 2 && screen.findViewById(R.id.browser_progress).getVisibility() == View.GONE);
        TextView search = screen.findViewById(R.id.browser_search);
        search.setText("note");
        waitFor(() -> list.getChildCount() == 1);
        search.setText("");
        waitFor(() -> list.getChildCount() == 2);

        list.getChildAt(1).findViewById(R.id.res_fav_button).performClick();
        waitFor(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.res_fav_button).isSelected());
        screen.findViewById(R.id.browser_favourites).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Office Desktop", ((TextView) list.getChildAt(0).findViewById(R.id.res_tv_title)).getText().toString());
    }

    /** Log off stops the screen's work; a refresh afterwards still runs to its end and takes the progress indicator away. */
    @Test
    public void aRefreshAfterALogOffRunsToItsEnd() throws Exception {
        StoreFrontStore store = StoreJobTest.addStore(host.baseUrl());
        StoreBrowserActivity screen = Robolectric.buildActivity(StoreBrowserActivity.class,
                new Intent().putExtra("storeID", store.getTitle())).setup().get();
        RecyclerView list = screen.findViewById(R.id.browser_list);
        View progress = screen.findViewById(R.id.browser_progress);
        waitFor(() -> list.getChildCount() == 2 && progress.getVisibility() == View.GONE);
        shadowOf(screen).clickMenuItem(R.id.browser_logoff);
        waitFor(() -> list.getChildCount() == 0 && progress.getVisibility() == View.GONE);

        shadowOf(screen).clickMenuItem(R.id.browser_refresh);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) { // a minute at most
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
