/*
 * Puts a CSTSettingsFragment into a plain AppCompatActivity with one CSTStoreListData in its
 * arguments and reads the resulting preference entry. With editing allowed, clicking the entry
 * opens an access dialog. Confirming its full access button stores 1 in the store's getCdmAccess
 * value and updates the entry's summary. With editing off, the entry is disabled and its summary
 * reflects the access value the store was built with: 0 shows cst_access_none, 1 cst_access_full
 * and 2 cst_access_read.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The per-store device storage settings: each store shows its access, and the access dialog
 * changes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CSTSettingsFragmentTest {

    private CSTSettingsFragment open(CSTStoreListData store, boolean allowEdit) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The preference theme is applied to the activity before setup creates it.
        // PreferenceFragmentCompat takes its styling from the activity theme.
        controller.get().setTheme(R.style.ReceiverPreferences);
        AppCompatActivity activity = controller.setup().get();
        Bundle args = new Bundle();
        // storeList holds one store, so the screen has one entry at index 0. allowEdit decides
        // whether that entry can be clicked.
        args.putParcelableArray("storeList", new Parcelable[]{store});
        args.putBoolean("allowEdit", allowEdit);
        CSTSettingsFragment fragment = new CSTSettingsFragment();
        fragment.setArguments(args);
        // commitNow adds the fragment synchronously, so its preference screen exists when open
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void pickingFullAccessUpdatesTheStoreEntry() {
        // The second constructor argument is 0, which the entry shows as the no-access summary.
        CSTStoreListData store = new CSTStoreListData("https://store.example.com", 0, 0, 0, 0, false);
        CSTSettingsFragment fragment = open(store, true);
        Preference entry = fragment.getPreferenceScreen().getPreference(0);
        assertEquals("https://store.example.com", entry.getTitle().toString());
        assertEquals(fragment.getString(R.string.cst_access_none), entry.getSummary().toString());

        entry.performClick();
        // Clicking the entry shows the access dialog, fetched as the latest dialog and cast to the
        // AppCompat AlertDialog type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.btnFullAccess)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the positive click posted before the store and summary are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Full access is stored as 1 on the store object, and the summary follows the new value.
        assertEquals(1, store.getCdmAccess());
        assertEquals(fragment.getString(R.string.cst_access_full), entry.getSummary().toString());
    }

    @Test
    public void entriesAreReadOnlyWhenEditingIsNotAllowed() {
        CSTSettingsFragment fragment = open(new CSTStoreListData("https://store.example.com", 2, 0, 0, 0, false), false);
        Preference entry = fragment.getPreferenceScreen().getPreference(0);
        // With allowEdit false the entry is disabled. Its summary still shows the access, where 2
        // maps to the read-access text.
        assertFalse(entry.isEnabled());
        assertEquals(fragment.getString(R.string.cst_access_read), entry.getSummary().toString());
    }
}
