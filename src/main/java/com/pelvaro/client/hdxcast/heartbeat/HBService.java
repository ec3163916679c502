/*
 * Runs as a foreground service with a launcher notification and, once a client binds, polls an
 * app's status for a given host on a Timer. A bound client calls setCallback and then
 * startMonitoring through the binder. Polls run every 5 seconds, and the listener reports through
 * the stored callback when polling ends. It passes true when the app is reported not running and
 * false after three errors in a row. Unbinding cancels the timer, and setCallback must come before
 * any stop is reported.
 */
package com.pelvaro.client.hdxcast.heartbeat;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelvaro.client.hdxcast.AppStatusListener;
import com.pelvaro.client.hdxcast.AppStatusPollTask;
import com.pelvaro.client.hdxcast.ErrorMessages;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.Timer;

import callback.BooleanCallback;

public class HBService extends Service
{
    /**
     * Replaced on each startMonitoring call; stays null until monitoring first starts, so onUnbind
     * checks it.
     */
    private Timer timer;
    /**
     * Set in onCreate so the poll listener can query running services without holding the service
     * itself.
     */
    private Context context;
    /**
     * Written only by HBBinder.setCallback and read when monitoring stops.
     */
    private BooleanCallback statusCallback;

    /**
     * Creates the notification channel for the foreground service notification,
     * unless it already exists.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void ensureNotificationChannel(NotificationManager notificationManager, String channelId) {

        // An existing channel is kept as is, so the settings below apply only when the channel is
        // first created.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel != null) {
            Log.i("HubScreen","workspace Hub channel existing.");
            return;
        }
        // The id also serves as the user-visible channel name.
        channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Citrix Casting is running");
        channel.enableLights(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns the foreground flag of the first running service whose class name matches, or false
     * when none matches.
     */
    private static boolean isServiceForeground(Context ctx, Class<?> cls) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("HubScreen","HBService.onBind");
        // Every bind gets the same HBBinder instance.
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i("HubScreen","HBService.onCreate");
        super.onCreate();

        context = this;

        // Only the component of the launch intent is reused; the MAIN/LAUNCHER intent built around
        // it opens the app's launcher activity when the notification is tapped, and NEW_TASK is
        // needed because a service has no task of its own.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(intent.getComponent());
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The vibrate pattern reads as no delay, 1000 ms on, 1000 ms off, 1000 ms on.
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Citrix Casting").setContentText(getText(ErrorMessages.notificationContentText))
                .setSmallIcon(R.drawable.hub_notification_icon)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[] { 0, 1000, 1000, 1000 })
                .setTicker("here is ticker");
        // From Android O on, a notification needs a channel, so it is created before the builder
        // is given its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Citrix Workspace Hub";
            ensureNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), channelId);
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        // Notification id 1; startForeground rejects id 0.
        startForeground(1,
                notification);

    }

    @Override
    public void onDestroy() {
        Log.i("HubScreen","HBService.onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("HubScreen","HBService.onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(timer != null) {
            timer.cancel();
        }
        return super.onUnbind(intent);
    }

    private HBBinder binder = new HBBinder();

    public class HBBinder extends Binder {

        public void setCallback(BooleanCallback callback) {
            statusCallback = callback;
        }

        public void startMonitoring(String hostname) {
            // First poll after 100 ms, then every 5000 ms.
            timer = new Timer();
            timer.schedule(new AppStatusPollTask(new AppStatusListener() {

                // Counts consecutive errors only; either status result resets it.
                int failureCount = 0;

                @Override
                public void onRunning() {
                    failureCount = 0;
                    Log.i("HubScreen","HBService.wfica is running.");
                    Log.i("HubScreen","HBService is running in foreground?" + isServiceForeground(context, HBService.class));
                }

                @Override
                public void onNotRunning() {
                    failureCount = 0;
                    Log.i("HubScreen","HBService.wfica is not running.");
                    // The timer is cancelled before the callback fires so no further poll reports
                    // after the stop.
                    timer.cancel();
                    statusCallback.onMonitoringStopped(true);
                }

                @Override
                public void onError() {
                    Log.w("HubScreen","HBService.failed to get status.");
                    // Example: error, error, error gives 3 and stops with false, while error,
                    // running, error only reaches 1 after the reset.
                    if (++failureCount >=3){
                        Log.i("HubScreen","Could not get status for 3 times.");
                        timer.cancel();
                        statusCallback.onMonitoringStopped(false);
                    }
                }
            }, hostname), 100, 5000);
        }
    }
}
