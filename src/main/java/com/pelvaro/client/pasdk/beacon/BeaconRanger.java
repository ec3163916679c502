/*
 * Scans for hub beacons and turns them into hub sessions. After the beacon service binds, a range
 * notifier receives each scan and lets BeaconList sort beacons into found and qualified sets
 * within the RSSI range. It then either launches a session, directly for one qualified beacon or
 * after a name lookup and picker for several, or feeds the active session's countdown. QR scans
 * reach setMessage and launch without beacons. A launch stores pendingTarget and calls the host's
 * onResult; showStatus then builds the BeaconHubSession from that target, while setTitle2 reports
 * a download failure and drops it.
 */
package com.pelvaro.client.pasdk.beacon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import beacon.BeaconListener;
import beacon.FriendlyNameCallback;
import beacon.FriendlyNameTask;

import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.getIpAddress;
import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.getSecondToken;
import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.isValidFqdn;
import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.isValidIpv4;
import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.requestIgnoreBatteryOptimizations;
import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.requestLocationPermission;
import static com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil.sendNotification;
import com.google.zxing.integration.android.IntentIntegrator;

/**
 * This class implements a beacon detecting machine.
 **/
public class BeaconRanger implements BeaconConsumer, WorkspaceHubView {
    private static final String TAG = "BeaconRanger";
    private LogcatFactory.LogSink logger = LogcatFactory.createLogger(Log.INFO, "BeaconRanger");
    private BeaconRangeNotifier rangeNotifier;
    private FloatingActionButton fab;
    private PowerManager.WakeLock wakeLock;

    private final Activity activity;
    private final BeaconManager beaconManager;
    private boolean destroyed = false;
    /**
     * Replaced on each showStatus; the listener built there reads this field, so it sees the
     * latest session.
     */
    private volatile IHubSession hubSession;
    private WorkspaceHubView.HubStateListener callback;
    private final GestureController touchHandler;
    /**
     * The target awaiting showStatus or setTitle2; while it is non-null, launchSession,
     * prepareQrSession and manual selection refuse a second launch.
     */
    private SessionTarget pendingTarget;
    /**
     * Static so setRssiRange and setAutoLaunch can change them for the running ranger; they are
     * passed to BeaconList on every scan.
     */
    private static volatile int rssiCeiling;
    private static volatile int rssiFloor;
    private static volatile boolean autoLaunchEnabled;

    /**
     * Set together with background mode by setHandFreeEnabled; in test mode an empty scan within 3
     * s of the previous one counts for nothing, and the hub picker is preceded by a notification.
     */
    private boolean testMode;

    /**
     * A beacon target carries the beacon and its IP; a QR target has no beacon and fromQr true,
     * which makes the session count as connected and skips resuming scan handling after a download
     * failure.
     */
    private class SessionTarget {
        Beacon beacon;
        String address;
        boolean fromQr;

        private String title;

        SessionTarget(Beacon hub, String address, String title) {
            this.beacon = hub;
            this.address = address;
            this.fromQr = false;
            this.title = title;
        }

        SessionTarget(String fqdnOrIp, String title) {
            this.beacon = null;
            this.address = fqdnOrIp;
            this.fromQr = true;
            this.title = title;
        }
    }

    /**
     * Background scans last 2 s with 15 s pauses; the FAB opens the QR scanner, and the permission
     * and battery-optimisation requests are issued last.
     */
    BeaconRanger(final Activity activity, int ceiling, int floor, boolean enabled) {

        Log.i("BeaconRanger", "BeaconRanger.in");
        this.activity = activity;
        rssiCeiling = ceiling;
        rssiFloor = floor;
        autoLaunchEnabled = enabled;

        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Favourite hub names saved under "favorite_hub" are handed to BeaconList.
        BeaconList.setHighlightedNames(prefs.getStringSet("favorite_hub", new HashSet<>()));

        beaconManager = BeaconManager.getInstanceForApplication(activity);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.setBackgroundBetweenScanPeriod(15000);
        beaconManager.setBackgroundScanPeriod(2000);
        // Binding is asynchronous; ranging starts only in onBeaconServiceConnect(), once the beacon service has
        // connected.
        beaconManager.bind(this);

        touchHandler = new GestureController(activity, this);
        testMode = false;
        // The wake lock is held until disconnect releases it.
        acquireWakeLock();

        final ViewGroup contents = activity.findViewById(android.R.id.content);
        // Reuses a FAB already present in the content view and otherwise inflates one into it, so
        // a second ranger on the same activity does not add a second button.
        View floatButtonParent = contents.findViewById(R.id.fab_view);
        if (floatButtonParent == null) {
            Log.i(TAG, "fabView doesn't exist.");
            floatButtonParent = View.inflate(activity, R.layout.fab_layout, contents);
        } else {
            Log.i(TAG, "fabView already exists.");
        }
        fab = floatButtonParent.findViewById(R.id.fab);

        if (null != fab) {
            // Starts a QR-only scan in ScannerActivity with request code 6002, no beep and locked
            // orientation; the result comes back to the activity.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "start to scan qr code.");

                    IntentIntegrator qrCodeScannerCaller = new IntentIntegrator(activity);
                    qrCodeScannerCaller.setRequestCode(6002);
                    qrCodeScannerCaller.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    qrCodeScannerCaller.setCaptureActivity(ScannerActivity.class);
                    qrCodeScannerCaller.setCameraId(0);
                    qrCodeScannerCaller.setBeepEnabled(false);
                    qrCodeScannerCaller.setBarcodeImageEnabled(true);
                    qrCodeScannerCaller.setOrientationLocked(true);
                    qrCodeScannerCaller.initiateScan();
                }
            });
        }

        requestLocationPermission(activity);

        requestIgnoreBatteryOptimizations(activity);
    }

    /**
     * The notifier is added before ranging starts so the first scan results are handled.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.i(TAG, "onBeaconServiceConnect.in");
        rangeNotifier = new BeaconRangeNotifier();
        beaconManager.addRangeNotifier(rangeNotifier);

        try {
            // Matches on the first identifier only; the null second and third identifiers accept
            // any value.
            Region region = new Region("CTXHBRegion", Identifier.parse("43697472-6978-4875-3A29-6511BF3F3690"), null, null);
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "startRangingBeaconsInRegion.RemoteException");
        }
    }

    /**
     * Runs once: the destroyed flag makes later calls no-ops and makes showStatus ignore late
     * results. An active session is stopped with autoDisconnected false before the manager is
     * unbound.
     */
    @Override
    public void disconnect() {
        Log.i(TAG, "onDestroy");

        if (destroyed) {
            return;
        }
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (hasActiveSession()) {
            stopSession(false);
        }

        beaconManager.unbind(this);
        beaconManager.removeRangeNotifier(rangeNotifier);

        destroyed = true;
    }

    /**
     * Expects pendingTarget to be set. A beacon launch paused scan handling, so it is resumed
     * here; a QR launch never paused it.
     */
    @Override
    public void setTitle2(String failureReason) {

        Log.e(TAG, "ICA file download failure.reason:" + failureReason);
        toastResId(R.string.ica_download_failed);

        if (!pendingTarget.fromQr) {
            rangeNotifier.resumeNotifying();
        }
        pendingTarget = null;
    }

    /**
     * Consumes pendingTarget: the session is built from it and the field is cleared before
     * setAddress, so a new target can be prepared while this session launches.
     */
    @Override
    public void showStatus(final String host) {
        Log.i(TAG, "onICAFileDownloaded");
        if (null == activity || activity.isDestroyed() || destroyed) {
            return;
        }

        IHubSession.HubSessionListener hubSessionListener = new IHubSession.HubSessionListener() {
            // Failures are toasted; scan handling resumes unless the session is an active QR
            // session, so after a beacon launch, successful or not, scanning keeps feeding its
            // countdown.
            @Override
            public void onConnectEvent(boolean success, IHubSession.ConnectEvent event) {
                if (!success) {
                    showConnectEvent(event);
                }
                if (!hubSession.isConnected()) {
                    rangeNotifier.resumeNotifying();
                }
            }

            /**
             * Called when the session is stopped, either by the user or automatically.
             * @param launchedByUser True if the user stopped the session.
             */
            @Override
            public void onConnectionChanged(boolean launchedByUser) {
                // Only a user stop (snackbar close or swipe) blocks auto-launch, for 15 s; a
                // countdown stop passes false and auto-launch stays allowed.
                if (launchedByUser) {
                    scheduleRangeResume(15000L);
                }
            }
        };

        // pendingTarget.address becomes the session's hub address, while host is passed to
        // setAddress for the start task.
        hubSession = new BeaconHubSession(pendingTarget.fromQr, pendingTarget.beacon, pendingTarget.address, activity, hubSessionListener, pendingTarget.title, fab, logger);
        pendingTarget = null;
        hubSession.setAddress(host);
    }

    /**
     * The listener is also published through HubCallbackHolder.
     */
    @Override
    public void setCallback(WorkspaceHubView.HubStateListener ica) {
        callback = ica;
        HubCallbackHolder.setListener(callback);
    }

    /**
     * A null result means the scan was cancelled and shows a toast; other rejections return
     * silently: an empty second token, one that is neither IPv4 nor FQDN, no callback, the
     * "No_Store" store name, or an empty resource list.
     */
    @Override
    public void setMessage(String qrCode) {
        if (null == qrCode) {
            toastResId(R.string.cancel);
            return;
        }
        String host = getSecondToken(qrCode);
        Log.i(TAG, "onQRCodeScan.content=" + qrCode + ";ipAddress=" + host);

        if (host == null || host.isEmpty()) {
            return;
        }
        if (!isValidIpv4(host) && !isValidFqdn(host)) {
            return;
        }

        if (null == callback) {
            return;
        }

        String storeName = callback.getDeviceInfo().first;
        List<String> resources = callback.getDeviceInfo().second;
        if ("No_Store".equals(storeName)) {
            Log.i(TAG, "please log in first.");
            return;
        } else if (resources.isEmpty()) {
            Log.i(TAG, "no resource");
            return;
        }

        String key = BeaconPreference.prefKeyFor(storeName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The resource title saved for this store, otherwise the first resource.
        String resName = prefs.getString(key, resources.get(0));
        prepareQrSession(host, resName);
    }

    /**
     * Background mode changes only once the manager is bound; before that only testMode is
     * recorded.
     */
    @Override
    public void setHandFreeEnabled(boolean enabled) {
        testMode = enabled;

        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(enabled);
        }
    }

    boolean hasActiveSession() {
        return (null != hubSession) && (hubSession.isReady());
    }

    /**
     * Preconditions throw SessionRoamException so that any failure resumes scan handling, which
     * the callers paused. An active session is stopped first, with autoDisconnected false.
     */
    private void launchSession(final Beacon b, final String address) {
        try {
            if (hasActiveSession()) {
                stopSession(false);
            }
            if (null == callback) {
                throw new SessionRoamException("ica downloader null");
            }
            if (null != pendingTarget) {
                throw new SessionRoamException("ica is being downloaded");
            }

            String storeName = callback.getDeviceInfo().first;
            List<String> resources = callback.getDeviceInfo().second;
            if ("No_Store".equals(storeName)) {
                Log.i(TAG, "please log in first.");
                throw new SessionRoamException("please log in first");
            } else if (resources.isEmpty()) {
                Log.i(TAG, "no resource");
                throw new SessionRoamException("no resource");
            }

            String key = BeaconPreference.prefKeyFor(storeName);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String resName = prefs.getString(key, resources.get(0));
            pendingTarget = new SessionTarget(b, address, resName);
            // Passes the title to the host; the session itself is built later in showStatus.
            callback.onResult(false, resName);
        } catch (SessionRoamException e) {
            rangeNotifier.resumeNotifying();
        }
    }

    /**
     * Rescanning the address of the running session does nothing, and a different address stops
     * that session first. A launch already pending makes it return, even after a running session
     * was stopped. callback is not checked here because setMessage already returns when it is
     * null.
     */
    private void prepareQrSession(final String host, String resName) {
        if (hasActiveSession()) {
            if (host.equals(hubSession.getAddress())) {
                return;
            }

            stopSession(false);
        }
        if (null != pendingTarget) {
            return;
        }
        pendingTarget = new SessionTarget(host, resName);
        callback.onResult(false, resName);
        Log.i(TAG, "prepareQRSession for address=" + host + ";resTitle=" + resName);
    }

    /**
     * Does nothing before the first session exists.
     */
    void stopSession(boolean isAutoDisconnected) {
        if (null != hubSession) {
            hubSession.setSslEnabled(isAutoDisconnected);
        }
    }

    /**
     * Forbid auto launch for the specified duration.
     * @param duration pause in millisecond
     */
    private void scheduleRangeResume(Long duration) {
        // Each call creates its own Timer; with 15000 it re-allows auto-launch 15 s later on the
        // timer thread, which is then cancelled. Scan handling itself is not paused.
        if (null != rangeNotifier) {
            rangeNotifier.forbidAutoLaunch();

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    rangeNotifier.allowAutoLaunch();
                    timer.cancel();
                }
            }, duration);
        }
    }

    /**
     * Events without a case show nothing.
     */
    private void showConnectEvent(IHubSession.ConnectEvent event) {
        switch (event) {
            case CANNOT_START_APP:
                toastResId(R.string.cannot_start_app);
                break;

            case CANNOT_GET_SSL_INFO:
                toastResId(R.string.cannot_get_ssl_info);
                break;

            case ICAFormatInvalid:
                toastResId(R.string.ica_format_invalid);
                break;

            case IOExceptionWhenStart:
                toastResId(R.string.io_exception_when_start);
                break;

            case SSLCertNotTrusted:
                toastResId(R.string.ssl_cert_not_trusted);
                break;

            case InitSSLContextFailed:
                toastResId(R.string.init_ssl_context_failed);
                break;

            case SSLConnectionFailed:
                toastResId(R.string.ssl_connection_failed);
                break;

            case ILLEGAL_SSL_PORT:
                toastResId(R.string.illegal_ssl_port);
                break;

            default:
                break;
        }
    }

    /**
     * Posts to the UI thread so range and task callbacks can toast.
     */
    private void toastResId(final int resId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void toastText(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takes effect on the next scan.
     */
    static void setAutoLaunch(boolean enabled) { autoLaunchEnabled = enabled; }

    /**
     * These BeaconConsumer methods delegate to the activity, which the beacon manager uses to bind
     * its service.
     */
    @Override
    public Context getApplicationContext() {
        return activity;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int flag) {
        return activity.bindService(intent, conn, flag);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        activity.unbindService(conn);
    }

    @Override
    public boolean isDestroyed() {
        return this.destroyed;
    }

    /**
     * Takes effect on the next scan.
     */
    static void setRssiRange(int ceiling, int floor) {
        rssiCeiling = ceiling;
        rssiFloor = floor;
    }

    /**
     * The permission check is only logged; a partial wake lock with no timeout is acquired
     * regardless.
     */
    private void acquireWakeLock() {
        boolean granted = (PackageManager.PERMISSION_GRANTED == activity.checkSelfPermission(Manifest.permission.WAKE_LOCK));
        Log.i(TAG, "wake lock permission is granted?" + granted);

        PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "paSDK:wsh_Tag");
        }
        wakeLock.acquire();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return touchHandler.onTouchEvent(motionEvent);
    }

    /**
     * This class definition has its responsibility to detect a qualified beacon or more.
     */
    private class BeaconRangeNotifier implements RangeNotifier {
        // avoid ranging when ICA is being downloaded
        volatile boolean stopNotifying = false;

        //to avoid auto launch ICA when session was manually disconnected by user until it needs to be resumed.
        volatile boolean forbidAutoLaunch = false;

        /**
         * Number of name lookups finished in the current multi-beacon round, compared with the set
         * size to know when every lookup has answered.
         */
        volatile int counter = 0;
        /**
         * Cleared and refilled by BeaconList on each scan; qualifiedBeacons drives auto-launch and
         * beaconsFound is searched for the session's beacon.
         */
        final Set<Beacon> qualifiedBeacons = new HashSet<Beacon>();
        Set<Beacon> beaconsFound = new HashSet<Beacon>();
        /**
         * Never cleared here, unlike the other two sets, so its contents persist across scans.
         */
        final Set<Beacon> decodingBeacons = new HashSet<Beacon>();
        /**
         * Time in ms of the last scan handled, used by the test-mode 3 s filter.
         */
        long lastScanning = 0;

        /**
         * Check an anticipant beacon in a beacon list set which contains instances which have different beacon objects but their meaningful attributes are equivalent
         */
        private boolean containsBeacon(Collection<Beacon> beaconList, Beacon anticipantBeacon) {
            // An empty list never matches, not even through the fallback below.
            if (0 >= beaconList.size()) {
                return false;
            }

            if (beaconList.contains(anticipantBeacon)) {
                return true;
            }

            for (Beacon beacon : beaconList) {
                // Fallback match for distinct Beacon objects: same third identifier (minor) and a second
                // identifier equal to 0.
                if (beacon.getId3().equals(anticipantBeacon.getId3())) {
                    if (beacon.getId2().toInt() == 0) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * A paused notifier drops the scan. An empty scan only lowers an active beacon session's
         * countdown by 1. Otherwise the sets are rebuilt, and an active beacon session either
         * refills its countdown or loses 2. Example: from 6, a scan without its beacon leaves 4,
         * an empty scan 3, a scan with it 6 again. Only with no active session can qualified
         * beacons auto-launch.
         */
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beaconList, Region region) {
            Log.i(TAG, "didRangeBeaconInRegion.in.beacons size=" + beaconList.size()
                    + ";stopNotifying=" + stopNotifying + ";pending beacons=" + decodingBeacons.size()
            );
            // Set while a beacon launch is pending or the picker is open.
            if (stopNotifying) {
                return;
            }

            qualifiedBeacons.clear();
            beaconsFound.clear();

            if (0 >= beaconList.size()) {
                // In test mode an empty result less than 3000 ms after the last handled scan only
                // refreshes the timestamp and costs no countdown.
                if (testMode) {
                    long timeDiff = System.currentTimeMillis() - lastScanning;
                    if (timeDiff < 3000) {
                        Log.i(TAG, "didRangeBeaconInRegion.fake scan result.");
                        this.lastScanning = System.currentTimeMillis();
                        return;
                    }
                }

                lastScanning = System.currentTimeMillis();
                // The isConnected check keeps QR sessions out, since consumeCountdown throws for
                // them.
                if (hasActiveSession() && (!hubSession.isConnected())) {
                    hubSession.setPort(1);
                }
                return;
            }

            lastScanning = System.currentTimeMillis();

            // Passes touchCallback, through which BeaconList can request a launch for a single
            // beacon.
            BeaconList.updateHubList(beaconList, qualifiedBeacons, beaconsFound, decodingBeacons, BeaconRanger.rssiCeiling, BeaconRanger.rssiFloor, touchCallback);

            // if session is active
            if(hasActiveSession()) {
                // a session launched through QR code is not tracked by beacons.
                if (hubSession.isConnected()) {
                    return;
                }

                // found anticipant beacon
                if (containsBeacon(beaconsFound, hubSession.getBeacon())) {
                    // Seeing the session's beacon refills its countdown to 6; any other non-empty
                    // scan costs 2.
                    hubSession.disconnect();
                } else {
                // session is out of beacon signal coverage
                    hubSession.setPort(2);
                }
                return;
            }

            // Reached only with no active session; nothing launches while autoLaunchEnabled is
            // false.
            if (qualifiedBeacons.size() > 0 && autoLaunchEnabled) {
                handleFoundBeacons(qualifiedBeacons);
            }
        }

        void allowAutoLaunch() {
            forbidAutoLaunch = false;
        }

        void forbidAutoLaunch() {
            forbidAutoLaunch = true;
        }

        void resumeNotifying() {
            stopNotifying  = false;
        }

        void pauseNotifying() {
            this.stopNotifying = true;
        }

        /**
         * Shared by auto-launch and manual selection. It refuses while auto-launch is blocked
         * after a user stop, when there is no callback, or when the named receiver process is
         * already running; in each case scan handling is left as it was.
         */
        private void handleFoundBeacons(Set<Beacon> beaconSet) {
            if (forbidAutoLaunch) {
                Log.i(TAG, "auto launch forbidden");
                return;
            }
            if (null == BeaconRanger.this.callback) {
                Log.e(TAG, "No ica downloader.");
                return;
            }
            // if HDX session is running
            if (WorkspaceHubUtil.isProcessRunning(BeaconRanger.this.activity, "com.pelvaro.Receiver:wfica")) {
                Log.i(TAG, "HDX session is already running on this device.");
                toastText(BeaconRanger.this.activity.getString(R.string.hdx_is_running));
                return;
            }

            // One beacon launches at once; several go through name lookup and a picker.
            if (beaconSet.size() == 1) {
                handleSingleBeacon(beaconSet.iterator().next());
            } else {
                handleMultipleBeacons(beaconSet);
            }
        }

        private void handleSingleBeacon(Beacon beacon) {
            Log.i(TAG, "One available beacon found: " + ";ip=" + getIpAddress(beacon));
            // Pausing first keeps later scans from launching again; launchSession resumes on
            // failure.
            pauseNotifying();
            launchSession(beacon, getIpAddress(beacon));
        }

        private void handleMultipleBeacons(Collection<Beacon> beacons) {
            Log.i(TAG, "more than one available beacon found." + "count=" + beacons.size());
            // Reset per round; each callback below increments it once, whether or not its lookup
            // succeeded.
            counter = 0;
            // Concurrent map because lookup callbacks may arrive on other threads; only successful
            // lookups are added.
            final ConcurrentHashMap<Beacon, String> namesMap = new ConcurrentHashMap<Beacon, String>();
            pauseNotifying();

            for (final Beacon beacon : beacons) {
                String ipAddress = getIpAddress(beacon);
                Log.i(TAG, "handleMultiBeaconsFound.ip=" + ipAddress);
                FriendlyNameTask multipleTask = new FriendlyNameTask(new FriendlyNameCallback() {
                    @Override
                    public void onFriendlyName(boolean success, String icaName) {
                        counter = counter+1;
                        Log.i(TAG, "handleMultiBeaconsFound.GetNameTask.success?" + success + ";name="+ icaName + ";count=" + counter);
                        if (success) {
                            namesMap.put(beacon, icaName);
                        }
                        // Acts on the last callback of the round: e.g. with 3 beacons and 2
                        // successful lookups the picker lists 2 hubs; with none, scan handling
                        // resumes.
                        if (counter == beacons.size()) {
                            Log.i(TAG, "namesMap=" + namesMap);
                            if (0 == namesMap.size()) {
                                resumeNotifying();
                            } else {
                                showBeaconPicker(namesMap);
                            }
                        }
                    }
                });
                multipleTask.execute(ipAddress);
            }
        }

        private void showBeaconPicker(final Map<Beacon, String> hubs) {
            // Names are read in the same key order, so index i in the dialog maps to beacons[i].
            final Beacon[] beacons = hubs.keySet().toArray(new Beacon[hubs.size()]);
            CharSequence[] hubNames = new CharSequence[hubs.size()];
            for (int i = 0; i < beacons.length; i++) {
                hubNames[i] = hubs.get(beacons[i]);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.select_hub)
                    .setItems(hubNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            Beacon beacon = beacons[index];
                            // Scan handling stays paused through the launch; launchSession resumes
                            // it on failure.
                            launchSession(beacon, getIpAddress(beacon));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel and back both resume scan handling, since no launch follows.
                            dialog.dismiss();
                            resumeNotifying();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            resumeNotifying();
                        }
                    });

            // Both branches show the dialog on the UI thread; test mode also posts a notification
            // first.
            if (!testMode) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });
            } else {
                String content = activity.getString(R.string.beacon_found);
                sendNotification(activity, content, 2, true);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }
        }

        /**
         * this only applies on manual beacon selection by user
         */
        final BeaconListener touchCallback = new BeaconListener() {
            // Ignored when auto-launch is on, a session is active or a launch is pending;
            // otherwise the single beacon goes through handleFoundBeacons and its guards.
            @Override
            public void onBeacon(final Beacon beacon) {
                if (autoLaunchEnabled) {
                    return;
                }

                if (hasActiveSession()) {
                    return;
                }
                if (pendingTarget != null) {
                    return;
                }

                final Set<Beacon> list = new HashSet<Beacon>();
                list.add(beacon);

                handleFoundBeacons(list);
            }
        };
    }
}
