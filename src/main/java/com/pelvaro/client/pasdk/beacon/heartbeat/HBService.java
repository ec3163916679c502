/*
 * Runs a foreground service that clients bind to in order to watch a status URL. onCreate moves it
 * to the foreground with the hub notification. The binder gives clients setStatusCallback and
 * startPolling, and polling runs on a Timer that reports loss through the StatusCallback. The
 * callback must be set before loss can be reported. Polling stops on heartbeat loss or when the
 * last client unbinds.
 */
package com.pelvaro.client.pasdk.beacon.heartbeat;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.WorkspaceHubUtil;

import java.util.Timer;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import callback.StatusCallback;

import beacon.AppStatusListener;
import beacon.StatusPollTask;

public class HBService extends Service {

    private HBBinder binder = new HBBinder();
    private Timer timer;
    private StatusCallback statusCallback ;
    private Context context;

    /**
     * Scans running services for this class name and returns its foreground flag, or false when it
     * is not found; used only for a log line.
     */
    private static boolean isServiceInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    public class HBBinder extends Binder {
        public void setStatusCallback(StatusCallback callback) {
            statusCallback = callback;
        }

        public void startPolling(String url){
            Log.i("BeaconRanger","HBService is running in foreground?" + isServiceInForeground(context, HBService.class));
            timer = new Timer() ;
            // The first poll runs after 100 ms, then one runs every 5000 ms. context is set in
            // onCreate, which runs before any bind.
            timer.schedule(new StatusPollTask(new AppStatusListener() {

                // Counts consecutive status errors, and any running or not-running result resets
                // it. After five in a row, at about 0.1, 5.1, 10.1, 15.1 and 20.1 s, polling stops
                // and loss is reported.
                int failures = 0;
                @Override
                public void onRunning(){
                    failures = 0;
                    Log.i("BeaconRanger","HBService.wfica is running.");
                }

                @Override
                public void onNotRunning(){
                    failures = 0;
                    Log.i("BeaconRanger","HBService.wfica is not running.");
                    // A definite not-running result ends polling at once, whereas errors must
                    // happen five times first.
                    timer.cancel();
                    statusCallback.onHeartbeatLost();
                }

                @Override
                public void onStatusError(){
                    Log.w("BeaconRanger","HBService.failed to get status.");
                    failures++;
                    if (failures >=5) {
                        Log.i("BeaconRanger","Could not get status for 5 times.");
                        timer.cancel();
                        statusCallback.onHeartbeatLost();
                    }
                }
            },url),100,5000);
        }
    }

    public HBService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BeaconRanger","HBService.onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i("BeaconRanger","HBService.onCreate");
        super.onCreate();
        context = this;
        // Uses notification id 1 with auto-cancel off, so tapping the notification leaves it in
        // place while the service runs.
        startForeground(1, WorkspaceHubUtil.buildNotification(this,getString(R.string.heartbeatNotificationText),false));
    }

    @Override
    public void onDestroy() {
        Log.i("BeaconRanger","HBService.onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent imnet, int flags, int startId) {
        Log.i("BeaconRanger","HBService.onStartCommand");
        return super.onStartCommand(imnet,flags,startId);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // timer is null if startPolling was never called; cancelling it stops further polls once
        // clients unbind.
        if (timer != null){timer.cancel();}
        return super.onUnbind(intent);
    }

}
