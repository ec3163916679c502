/*
 * Hosts an embedded barcode scanner that the user can swap for a live list of nearby beacon hubs.
 * The top bar shows the hub selected for the current store, taken from HubCallbackHolder's
 * listener. A picker dialog saves each store's hub in the default SharedPreferences. Search pauses
 * the camera and refreshes the hub list at once and then every three seconds. Back stops that
 * timer and resumes scanning. Long-pressing a hub toggles it as a favorite, and the RSSI button,
 * visible only in list mode, edits signal regions through RssiSeekBars.
 */
package com.pelvaro.client.pasdk.beacon;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScannerActivity extends Activity {
    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private SharedPreferences prefs;
    private Timer hubsTimer;

    /**
     * The adapter and BeaconList.refreshList share this list, and every refresh shown here runs on
     * the UI thread.
     */
    private List<BeaconListItem> hubs = new ArrayList<BeaconListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hub_scanner);
        final Activity scanner = this;
        final LinearLayout root = (LinearLayout) findViewById(R.id.scanner_root);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final TextView currentHubText = (TextView)findViewById(R.id.current_hub_text);
        final ImageButton hubSelector = (ImageButton)findViewById(R.id.hub_selector);
        final WorkspaceHubView.HubStateListener listener = HubCallbackHolder.getListener();
        // Without a listener there is no store or hub information, so the hub bar only shows the
        // "no hub" text and ignores taps.
        if (listener == null) {
            currentHubText.setClickable(false);
            hubSelector.setClickable(false);
            currentHubText.setText(R.string.no_hub_available);
        } else {
            // getDeviceInfo() returns a pair: first is the current store and second is its hub
            // names.
            final List<String> hubList = HubCallbackHolder.getListener().getDeviceInfo().second;
            final String currentStore = HubCallbackHolder.getListener().getDeviceInfo().first;
            // The store name "No_Store" is treated the same as a missing store or an empty hub
            // list.
            if (currentStore == null || currentStore.equals("No_Store") || hubList == null || hubList.isEmpty()) {
                currentHubText.setText(R.string.no_hub_available);
                currentHubText.setClickable(false);
                hubSelector.setClickable(false);
            } else {
                currentHubText.setClickable(true);
                hubSelector.setClickable(true);
                // The choice is saved per store under prefKeyFor(store) and defaults to the first
                // hub. For example, store S with hubs [H1, H2] and nothing saved displays H1.
                final String selectedHub = prefs.getString(BeaconPreference.prefKeyFor(currentStore), hubList.get(0));
                currentHubText.setText(selectedHub);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final LayoutInflater inflater = getLayoutInflater();
                final View v = inflater.inflate(R.layout.hub_picker, root, false);
                builder.setView(v);
                builder.setTitle(R.string.select_hub);
                final ListView listView = v.findViewById(R.id.hub_picker_list);

                final ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, hubList);
                listView.setAdapter(listAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                final int currentPosition = hubList.indexOf(selectedHub);
                // If the saved hub is no longer in the list, indexOf gives -1 and the first row is
                // checked instead.
                listView.setItemChecked(currentPosition == -1 ? 0 : currentPosition, true);

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saves the checked hub with apply(), which writes asynchronously, then
                        // updates the bar text to match.
                        prefs.edit().putString(BeaconPreference.prefKeyFor(currentStore), hubList.get(listView.getCheckedItemPosition())).apply();
                        dialogInterface.dismiss();
                        currentHubText.setText(hubList.get(listView.getCheckedItemPosition()));
                    }
                });
                // The dialog is built once and shown again on each tap. Its list keeps its checked
                // row between openings, including a row chosen and then cancelled.
                final AlertDialog dialog = builder.create();

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.show();
                    }
                };

                currentHubText.setOnClickListener(onClickListener);
                hubSelector.setOnClickListener(onClickListener);
            }
        }

        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcode_view);

        final ListView hubsView = (ListView)findViewById(R.id.hubs_list);
        final BeaconListAdapter adapter = new BeaconListAdapter(this, R.layout.beacon_list_item, hubs);
        hubsView.setAdapter(adapter);
        hubsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int pos, long l) {
                final BeaconListItem item = hubs.get(pos);
                final String dialogMsg;
                final String dialogTitle;
                // The favorites set returned here is modified in place and then written back under
                // the "favorite_hub" key.
                final Set<String> favoriteHubs = BeaconList.getHighlightedNames();
                final boolean isFavorite = favoriteHubs.contains(item.getName());
                if (!isFavorite) {
                    dialogMsg = String.format(scanner.getString(R.string.add_favorite_hub_message), item.getName());
                    dialogTitle = scanner.getString(R.string.add_favorite_hub_title);

                } else {
                    dialogMsg = String.format(scanner.getString(R.string.remove_favorite_hub_message), item.getName());
                    dialogTitle =  scanner.getString(R.string.remove_favorite_hub_title);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(scanner);
                builder.setTitle(dialogTitle)
                        .setMessage(dialogMsg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The row's colour is changed at once (blue for favorite, black
                                // otherwise), and notifyDataSetChanged then lets the adapter
                                // redraw every row.
                                final TextView textView = (TextView)view.findViewById(R.id.nameText);
                                if (isFavorite) {
                                    textView.setTextColor(Color.BLACK);
                                    favoriteHubs.remove(item.getName());
                                    prefs.edit().putStringSet("favorite_hub", favoriteHubs).apply();
                                } else {
                                    textView.setTextColor(Color.BLUE);
                                    favoriteHubs.add(item.getName());
                                    prefs.edit().putStringSet("favorite_hub", favoriteHubs).apply();
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });

        final Button searchBtn = (Button)findViewById(R.id.search_button);
        final Button backBtn = (Button)findViewById(R.id.back_button);

        final ImageButton rssiBtn = (ImageButton)findViewById(R.id.rssi_button);
        // The RSSI button stays hidden while the scanner is showing and appears only after Search.
        rssiBtn.setVisibility(View.GONE);

        // The capture manager reads its scan options from the launching intent and saved state,
        // and decode() starts scanning.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is paused while the hub list replaces the scanner view.
                captureManager.onPause();

                BeaconList.refreshList(hubs, adapter);

                Log.i("BeaconRanger", "hubsList size=" + hubs.size());
                // Repeats after a 3000 ms delay at a 3000 ms period. The timer thread must not
                // touch views, so each refresh is posted to the UI thread. Search hides itself
                // until Back cancels the timer, so only one timer runs at a time.
                hubsTimer = new Timer();
                hubsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scanner.runOnUiThread(new Runnable() {
                            public void run() {
                                BeaconList.refreshList(hubs, adapter);
                            }
                        });
                    }
                }, 3000, 3000);

                barcodeView.setVisibility(View.GONE);
                hubsView.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
                rssiBtn.setVisibility(View.VISIBLE);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check guards against cancelling a timer that was never created.
                if (hubsTimer != null)
                    hubsTimer.cancel();

                barcodeView.setVisibility(View.VISIBLE);
                hubsView.setVisibility(View.GONE);
                searchBtn.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.GONE);
                rssiBtn.setVisibility(View.GONE);

                captureManager.onResume();
            }
        });

        rssiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new RssiSeekBars is built for each opening. OK saves its regions, and Cancel
                // discards the changes.
                final RssiSeekBars bars = new RssiSeekBars(scanner);
                AlertDialog.Builder builder = new AlertDialog.Builder(scanner);
                builder.setView(bars)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                bars.saveRegions();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The capture manager is released and the refresh timer is cancelled so that no further
        // updates reach the destroyed activity's views.
        captureManager.onDestroy();

        if (hubsTimer != null)
            hubsTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance to handle each key, and any key it does not use
        // falls through to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the lifecycle so the camera is released while the activity is in the
        // background.
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the capture manager's state so that initializeFromIntent can restore it when the
        // activity is recreated.
        captureManager.onSaveInstanceState(outState);
    }
}
