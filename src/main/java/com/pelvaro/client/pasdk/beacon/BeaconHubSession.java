/*
 * Manages one hub session from launch to stop. setAddress first fetches device details from the
 * hub and checks the reported port and version. It then runs a start task whose success marks the
 * session active, records the hub in multi-process preferences, starts a bound heartbeat service
 * and shows a snackbar. While active, a countdown set to 6 is lowered by setPort and refilled by
 * disconnect; reaching zero stops the session through setSslEnabled, which also runs on snackbar
 * close or swipe. Sessions launched from a QR code count as connected and reject countdown
 * changes.
 */
package com.pelvaro.client.pasdk.beacon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.client.pasdk.beacon.heartbeat.HBService;
import com.pelvaro.client.pasdk.beacon.ssl.HttpClientFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.lang.ref.WeakReference;

import org.altbeacon.beacon.Beacon;

import callback.StatusCallback;
import beacon.DeviceDetailsCallback;
import beacon.GetDeviceDetailsTask;
import beacon.SessionStartListener;
import beacon.SessionStopListener;
import beacon.StartSessionTask;
import beacon.StopSessionTask;

public class BeaconHubSession implements IHubSession {
    /**
     * Shared by every instance and overwritten by each constructor, so getActivity returns the
     * activity of the most recently built session, or null once that activity has been collected.
     */
    private static volatile WeakReference<Activity> activityRef;
    /**
     * Written by the device-details callback of whichever session fetched last; getServerInfo
     * returns null until one such fetch succeeds.
     */
    private static ServerInfo serverInfo;

    private final Beacon beacon;
    private final boolean launchedByQr;

    private final String hubAddress;
    private final Activity activity;
    private final HubSessionListener callback;

    private String serverName = "";
    private boolean active = false;
    /**
     * The hub's dotted version with the dots stripped, e.g. "1.6" becomes 16; it stays 10 when the
     * version does not parse, which selects the older URL scheme in onConnected.
     */
    private int serverVersion = 10;
    private String baseUrl;
    private String launchUrl;
    private String sessionKey = "";
    /**
     * Remaining scan credit of a beacon-launched session: set to 6 by setAddress and
     * resetCountdown, lowered by setPort, and the session stops once it is 0 or below.
     */
    private int countdown;

    /**
     * On connect it sets bound and starts polling baseUrl, so baseUrl must already be assigned
     * when startHeartbeat binds; it also installs the lost-heartbeat handler.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            HBService.HBBinder binder = (HBService.HBBinder) service;
            bound = true;
            binder.startPolling(baseUrl);
            binder.setStatusCallback(new StatusCallback() {
                // A lost heartbeat drops the session locally only: unlike setSslEnabled, no stop
                // request is sent and the listener's onConnectionChanged is not called.
                @Override
                public void onHeartbeatLost() {
                    logger.log("ServiceConnection.wfica is not running.");
                    unbindHeartbeat();
                    active = false;
                    castHub(null);
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
            });
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private final BeaconSnackbar snackbar;
    private volatile boolean bound = false;
    private final LogcatFactory.LogSink logger;

    /**
     * The snackbar is attached to the FAB's parent view and labelled with icaName; its close
     * button and a swipe dismissal both stop the session with autoDisconnected true.
     */
    public BeaconHubSession(final boolean launchedByQr,
                           final Beacon b,
                           String address,
                           final Activity activity,
                           HubSessionListener callback,
                           String icaName,
                           FloatingActionButton floatingActionButton,
                           LogcatFactory.LogSink logger) {
        this.beacon = b;
        this.launchedByQr = launchedByQr;
        this.hubAddress = address;
        this.activity = activity;
        this.callback = callback;
        this.logger = logger;
        this.snackbar = BeaconSnackbar
                .make((ViewGroup)floatingActionButton.getParent(), -2)
                .setSecondText(icaName)
                .setCloseAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSslEnabled(true);
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback<BeaconSnackbar>() {
                    @Override
                    public void onDismissed(final BeaconSnackbar transientBottomBar, final int event) {
                        super.onDismissed(transientBottomBar, event);

                        // dismissed by swipe
                        if (event == 0) {
                            // Any other dismissal, such as the dismiss() calls made after the
                            // session has stopped, leaves the session alone.
                            setSslEnabled(true);
                        }
                    }});
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Throws when the session is active and QR-launched, since those sessions are not tracked by
     * beacons; otherwise subtracts step, e.g. 6 minus 2 leaves 4.
     */
    private void consumeCountdown(int step) {
        if (isConnected()) {
            throw new RuntimeException("The session is launched through QR code");
        }
        countdown = countdown - step;
    }

    /**
     * Does nothing unless a bind succeeded; on Android O and later the service was also started
     * with startForegroundService, so it is stopped as well as unbound.
     */
    private void unbindHeartbeat() {
        if (!bound) {
            return;
        }
        activity.unbindService(conn);
        bound = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(activity, HBService.class);
            activity.stopService(intent);
        }
    }

    /**
     * On Android O and later the service is started in the foreground before binding; if that
     * start returns null or throws SecurityException, nothing is bound and bound stays false.
     * Earlier versions only bind with BIND_AUTO_CREATE.
     */
    private void startHeartbeat() {
        Intent intent = new Intent(activity, HBService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                ComponentName cn = activity.startForegroundService(intent);
                if (cn == null) {
                    logger.printWithPriority(Log.ERROR, "StartAndBindHBService can not start heartbeat service.");
                    return;
                }
                logger.log("StartAndBindHBService. Heartbeat service created.");
                bound = activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                logger.printWithPriority(Log.ERROR, "StartAndBindHBService SecurityException in starting heartbeat.");
            }
        } else {
            bound = activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The hub of a ready session is where session screens cast to (ReceiverViewActivity reads it,
     * in the session's process); null once the session stops.
     */
    private void castHub(String address) {
        activity.getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS).edit()
                .putString("castHubAddress", address).apply();
    }

    /**
     * Returns the activity held by the shared weak reference.
     */
    public static Activity getActivity() {
        return activityRef.get();
    }

    public static ServerInfo getServerInfo() {
        return serverInfo;
    }

    public int getCountdown() {
        return countdown;
    }

    /**
     * Same QR guard as consumeCountdown; refills the countdown to 6 when the session's beacon is
     * seen again.
     */
    private void resetCountdown() {
        if (isConnected()) {
            throw new RuntimeException("The session is launched through QR code");
        }
        countdown = 6;
    }

    @Override
    public boolean isReady() {
        return active;
    }

    /**
     * Returns null unless the session is active and beacon-launched, so a QR session is never
     * matched against scanned beacons.
     */
    @Override
    public Beacon getBeacon() {
        if (!isReady()) {
            return null;
        }
        if (isConnected()) {
            return null;
        }

        return beacon;
    }

    @Override
    public String getAddress() {
        if (!isReady()) {
            return null;
        }

        return hubAddress;
    }

    /**
     * True only for an active session that was launched from a QR code.
     */
    @Override
    public boolean isConnected() {
        return isReady() && launchedByQr;
    }

    /**
     * Called when the session's beacon is seen again; an inactive session is left untouched.
     */
    @Override
    public void disconnect() {
        if (!isReady()) {
            return;
        }
        resetCountdown();
    }

    /**
     * Runs device details first, then the start task built here, whose listener finishes the
     * setup; the countdown is refilled to 6 before either runs. The address argument goes to the
     * start task, while the details request and base URL use hubAddress.
     */
    @Override
    public void setAddress(final String address) {
        countdown = 6;

        // One-slot array so the details callback can hand the computed base URL to the start
        // listener; it is filled before the start task executes.
        final String[] baseUrlHolder = new String[1];
        final StartSessionTask startSessionTask = new StartSessionTask(new SessionStartListener() {
            @Override
            public void onConnected(String sessionKey, String url) {
                logger.log("session launched.");
                BeaconHubSession.this.sessionKey = sessionKey;
                // Active before the listener hears of the launch: there a QR-launched session counts as connected
                // (the ranger, which may never have ranged, is not resumed for it).
                active = true;
                callback.onConnectEvent(true, ConnectEvent.HUB_LAUNCHED);
                castHub(hubAddress);
                // Hubs reporting version 16 or higher supply the URL in the start response; older
                // ones, e.g. "1.5" giving 15, use the base URL from device details plus "/run".
                if (serverVersion >= 16) {
                    BeaconHubSession.this.baseUrl = url;
                    BeaconHubSession.this.launchUrl = url;
                } else {
                    baseUrl = baseUrlHolder[0];
                    launchUrl = baseUrl + "/run";
                }
                // Runs after baseUrl is set, because the service connection reads baseUrl when it
                // starts polling.
                startHeartbeat();
                if (!snackbar.isShown()) {
                    snackbar.setFirstText(serverName);
                    snackbar.show();
                }
            }

            @Override
            public void onConnectFailed(ConnectEvent event) {
                logger.log("session failed to launch.");
                callback.onConnectEvent(false, event);
            }
        });

        new GetDeviceDetailsTask(new DeviceDetailsCallback() {
            @Override
            public void onDeviceDetails(boolean success, ServerInfo serverInfo) {
                // On failure the listener hears CANNOT_GET_SSL_INFO and the start task is never
                // executed.
                if (!success) {
                    callback.onConnectEvent(false, ConnectEvent.CANNOT_GET_SSL_INFO);
                    logger.printWithPriority(Log.ERROR, "can't get ssl information from pi");
                    return;
                }
                BeaconHubSession.serverInfo = serverInfo;
                // Port "0" means plain http and leaves the heartbeat port unchanged; any other
                // value must parse to 1..65535, so "70000" or "abc" fails the launch with
                // ILLEGAL_SSL_PORT.
                if (!serverInfo.port.equals("0")) {
                    try {
                        int port = Integer.parseInt(serverInfo.port);
                        if (port < 1 || port > 65535) {
                            logger.printWithPriority(Log.ERROR, "illegal ssl port:" + serverInfo.port);
                            callback.onConnectEvent(false, ConnectEvent.ILLEGAL_SSL_PORT);
                            return;
                        }
                        // A reported port of 1 is mapped to 55556 for older servers, as the log
                        // message says.
                        if (port == 1) {
                            logger.log("compatible with old server");
                            port = 55556;
                        }
                        HttpClientFactory.setHeartbeatPort(port);
                    } catch (NumberFormatException e) {
                        logger.printWithPriority(Log.ERROR, "illegal ssl port");
                        callback.onConnectEvent(false, ConnectEvent.ILLEGAL_SSL_PORT);
                        return;
                    }
                }

                String protocol = serverInfo.port.equals("0") ? "http://" : "https://";
                baseUrlHolder[0] = protocol + hubAddress + "/apps/com.pelvaro.Receiver";
                serverName = serverInfo.name;
                try {
                    // A non-numeric version keeps the previous serverVersion, which is 10 for a
                    // new session.
                    serverVersion = Integer.parseInt(serverInfo.version.replace(".", ""));
                } catch (NumberFormatException nfe) {
                    // do nothing
                }

                startSessionTask.execute(baseUrlHolder[0], address);
            }
        }, logger).execute(hubAddress);
    }

    /**
     * Consumes countdown only while active; e.g. from 6, three calls with step 2 reach 0 and stop
     * the session with autoDisconnected false.
     */
    @Override
    public void setPort(int step) {
        if (!isReady()) {
            return;
        }
        consumeCountdown(step);

        logger.log("beacon countdown count=" + getCountdown());
        if (getCountdown() <= 0) {
            logger.printWithPriority(Log.WARN, "close session for beacon out of region.");
            setSslEnabled(false);
        }
    }

    /**
     * The heartbeat is unbound even when the session is not active; only an active session sends
     * the stop task, clears the cast hub and notifies the listener with autoDisconnected.
     */
    @Override
    public void setSslEnabled(final boolean autoDisconnected) {
        unbindHeartbeat();
        if (!isReady()) {
            logger.log("stopSession.session is not launched.");
            return;
        }
        // Cleared before the stop task runs, so repeated calls return early and isReady reports
        // false at once.
        active = false;
        castHub(null);

        StopSessionTask stopped = new StopSessionTask(new SessionStopListener() {
            @Override
            public void onStopped() {
                logger.log("session is stopped");
            }

            @Override
            public void onStopFailed() {
                logger.log("failed to stop session");
            }
        });
        // The stop result is only logged; launchUrl and sessionKey are the values stored by
        // onConnected.
        stopped.execute(launchUrl, sessionKey);
        callback.onConnectionChanged(autoDisconnected);
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }
}
