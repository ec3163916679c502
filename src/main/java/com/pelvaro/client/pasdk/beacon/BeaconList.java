/*
 * Keeps a process-wide cache of ranged beacons and the server details looked up for them, and
 * sorts each ranging pass into caller-owned candidate, strong and pending collections.
 * updateHubList drops cache entries for beacons missing from the current pass, then starts at most
 * one background lookup per uncached beacon on a shared five-thread pool. Cached or newly fetched
 * details trigger the listener when the name is highlighted and the beacon is a candidate.
 * refreshList turns the cache into a sorted display list. highlightedNames is null until
 * setHighlightedNames runs, and both methods read it.
 */
package com.pelvaro.client.pasdk.beacon;

import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;

import beacon.BeaconListener;
import beacon.DeviceDetailsCallback;
import beacon.GetDeviceDetailsTask;

public class BeaconList {
    /**
     * Keyed by Beacon equality and written both by updateHubList and by lookup callbacks, so it
     * uses a concurrent map.
     */
    private static final ConcurrentHashMap<Beacon, ServerInfo> beaconNames =
            new ConcurrentHashMap<>();
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    private static LogcatFactory.LogSink logger =
            LogcatFactory.createLogger(Log.INFO, "BeaconRanger");
    private static Set<String> highlightedNames;

    public static Set<String> getHighlightedNames() {
        return highlightedNames;
    }

    public static void setHighlightedNames(Set<String> highlightedNames) {
        // Copies the argument, so later changes to the caller's set do not alter highlighting.
        BeaconList.highlightedNames = new HashSet<>(highlightedNames);
    }

    /**
     * Adds to the caller's collections without clearing them. pending must be the same collection
     * on every call, because callbacks remove from it later and that is what stops duplicate
     * lookups.
     */
    public static void updateHubList(final Collection<Beacon> beacons, final Collection<Beacon> candidates,
                                     final Collection<Beacon> strongBeacons,
                                     final Collection<Beacon> pending,
                                     int rssiThreshold, int strongRssiThreshold,
                                     final BeaconListener listener) {
        // The retainAll below removes cached details for any beacon not seen in this pass, so the
        // cache only holds beacons currently in range.
        logger.log("BeaconList.updateHubList.in.beacon size=" + beacons.size() + ";namesMap size=" + beaconNames.size());

        //remove the beacons that were no longer around
        beaconNames.keySet().retainAll(beacons);
        logger.log("BeaconList.updateHubList.in.after retain.namesMap size=" + beaconNames.size());

        for (final Beacon beacon : beacons) {

            //collect beacons with rssi above the strong threshold
            logger.log("beacon.rssi=" + beacon.getRssi() + ";ip address=" + WorkspaceHubUtil.getIpAddress(beacon));
            // Strictly greater: with a threshold of -60, a beacon at -60 is not strong. This runs
            // before the main-beacon skip, so main beacons can still be strong.
            if (beacon.getRssi() > strongRssiThreshold) {
                strongBeacons.add(beacon);
            }

            // Main beacons never become candidates and never get a name lookup.
            if (WorkspaceHubUtil.isMainBeacon(beacon)) {
                continue;
            }

            //add all the beacons with rssi above the threshold to the candidates list
            if (beacon.getRssi() > rssiThreshold) {
                candidates.add(beacon);
            }

            //start a name lookup if the beacon name is not cached.
            if (!beaconNames.containsKey(beacon)) {
                // A lookup for this beacon is already running, so none is started.
                if (pending.contains(beacon)) {
                    continue;
                }
                pending.add(beacon);

                String ip = WorkspaceHubUtil.getIpAddress(beacon);
                // The IP is the task argument. The callback keeps the beacon and the collections
                // from this call.
                new GetDeviceDetailsTask(
                        new DeviceDetailsCallback() {
                            @Override
                            public void onDeviceDetails(boolean success, ServerInfo serverInfo) {
                                logger.log("BeaconList.updateHubList.get beacon name.ip=" + ip + ".success?" + success + ";name=" + serverInfo.name);
                                // Removed on failure too, so a later pass can retry the lookup.
                                pending.remove(beacon);
                                if (!success) {
                                    return;
                                }
                                // Only successful lookups are cached, and failures leave the
                                // beacon uncached.
                                beaconNames.put(beacon, serverInfo);

                                // Checks candidates as they are when the callback runs, not when
                                // the lookup started.
                                if (highlightedNames.contains(serverInfo.name) && candidates.contains(beacon)) {
                                    listener.onBeacon(beacon);
                                }
                            }
                        },
                        logger
                ).executeOnExecutor(executor, ip);

            } else {
                //re-insert the cached entry
                ServerInfo serverInfo = beaconNames.get(beacon);
                // On an existing key, put keeps the old key object, so remove-then-put swaps in
                // this pass's Beacon instance. refreshList then reads the current RSSI.
                beaconNames.remove(beacon);
                beaconNames.put(beacon, serverInfo);

                if (highlightedNames.contains(serverInfo.name) && candidates.contains(beacon)) {
                    listener.onBeacon(beacon);
                }
            }
        }
    }

    /**
     * Replaces the caller's list with one item per cached beacon, then tells the adapter to
     * redraw.
     */
    public static void refreshList(List<BeaconListItem> items, ArrayAdapter adapter) {
        items.clear();
        for (Beacon beacon : beaconNames.keySet()) {
            BeaconListItem item = new BeaconListItem(beaconNames.get(beacon).name, WorkspaceHubUtil.getIpAddress(beacon), beacon.getRssi());
            items.add(item);
        }

        // Highlighted names sort before others, and each group sorts by descending RSSI. For RSSI
        // -50 and -70, -70 - (-50) = -20, so -50 comes first.
        Collections.sort(items, new Comparator<BeaconListItem>() {
            @Override
            public int compare(BeaconListItem o1, BeaconListItem o2) {
                if (highlightedNames.contains(o1.getName()) && highlightedNames.contains(o2.getName())) {
                    //reverse order when comparing two highlighted names
                    return o2.getRssi() - o1.getRssi();
                }
                if (highlightedNames.contains(o1.getName())) {
                    return -1;
                }
                if (highlightedNames.contains(o2.getName())) {
                    return 1;
                }
                //reverse order when comparing two regular names
                return o2.getRssi() - o1.getRssi();
            }
        });

        adapter.notifyDataSetChanged();
    }
}
