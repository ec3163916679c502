/*
 * Edits a BeaconPreference in a dialog that holds a hub spinner, a hand-free switch and RSSI seek
 * bars. When the dialog is bound, the views are filled from the preference. The views are written
 * back only when OK is pressed, through saveSettings. onDialogClosed is empty, so Cancel or any
 * other dismissal discards the edits. Saving also passes the switch state to BeaconRanger's
 * auto-launch setting.
 */
package com.pelvaro.client.pasdk.beacon;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.List;

public class BeaconPreferenceDialog extends PreferenceDialogFragmentCompat {
    private Spinner hubSpinner;
    private Switch handFreeSwitch;
    private RssiSeekBars rssiSeekBars;

    public BeaconPreferenceDialog() {
    }

    /**
     * Stores the preference key under ARG_KEY so that getPreference() can find the preference
     * later. The empty constructor above lets the framework recreate the fragment from these
     * arguments.
     */
    public BeaconPreferenceDialog(BeaconPreference pref) {
        final Bundle b = new Bundle();
        final String key = pref.getKey();
        b.putString(ARG_KEY, key);
        setArguments(b);
    }

    /**
     * Relies on onBindDialogView having set all three view fields. When the hub list is null, the
     * spinner has no adapter and reports an invalid position (-1). When the hub list is empty, the
     * spinner shows only the placeholder row, so position 0 is passed to selectHub.
     */
    private void saveSettings() {
        final BeaconPreference pref = (BeaconPreference) getPreference();

        pref.setHandFreeEnabled(handFreeSwitch.isChecked());
        pref.selectHub(hubSpinner.getSelectedItemPosition());
        rssiSeekBars.saveRegions();

        BeaconRanger.setAutoLaunch(handFreeSwitch.isChecked());
        Log.i("BeaconRangerDialog", "BeaconPreference.dialog.onClose");
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final BeaconPreference pref = (BeaconPreference) getPreference();

        // Hub
        final List<String> hubs = pref.getHubNames();
        hubSpinner = (Spinner)view.findViewById(R.id.hub_spinner);
        // RSSI
        rssiSeekBars = (RssiSeekBars) view.findViewById(R.id.rssi_seek_bars);
        // Null hides the spinner entirely. An empty list shows a single "no hub" placeholder row.
        // Otherwise the real names are shown and the stored selection is restored.
        if (hubs == null) {
            hubSpinner.setVisibility(View.GONE);
        } else if (hubs.size() == 0) {
            final List<String> dumbs = new ArrayList<>();
            dumbs.add(requireContext().getString(R.string.no_hub_available));
            hubSpinner.setAdapter(new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, dumbs));
        } else {
            hubSpinner.setEnabled(true);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, hubs);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hubSpinner.setAdapter(adapter);
            final int idx = pref.getSelectedIndex();
            // A stored index of -1 means nothing has been chosen yet, so the first hub is shown.
            // For example, with hubs [A, B] and an index of -1, A is displayed.
            hubSpinner.setSelection((idx == -1) ? 0 : idx);
        }

        // Hand-Free
        handFreeSwitch = (Switch)view.findViewById(R.id.hand_free_switch);
        // The switch is looked up and null-checked because the layout might not contain it.
        if (handFreeSwitch != null) {
            handFreeSwitch.setChecked(pref.isHandFreeEnabled());
        }
    }

    /**
     * Left empty on purpose: saving happens in the OK listener, so positiveResult is not needed
     * here.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    @Override
    protected View onCreateDialogView(Context context) {
        Log.i("BeaconRangerDialog", "BeaconPreference.onCreateDialogView().in");
        final LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.beacon_preference_dialog, null, false);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveSettings();
                    }
                });
        // A null listener makes Cancel simply dismiss the dialog without touching the preference.
        builder.setNegativeButton(R.string.cancel, null);
        super.onPrepareDialogBuilder(builder);
    }
}
