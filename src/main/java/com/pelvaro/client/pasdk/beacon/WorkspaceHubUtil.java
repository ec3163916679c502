/*
 * Static helpers shared by the hub code. They validate host strings with regular expressions
 * compiled once at class load, and read beacon identifiers for the main-beacon check and the IPv4
 * address packed into major and minor. They build and post the hub notification, which HBService
 * also uses for its foreground notification, and guide the user through battery-optimization and
 * location-permission prompts. buildNotification creates the notification channel on demand before
 * attaching it. The permission helpers only open dialogs or start requests; the results come back
 * later to the calling activity.
 */
package com.pelvaro.client.pasdk.beacon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.altbeacon.beacon.Beacon;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 *  Utility functions for Workspace Hub
 */
public class WorkspaceHubUtil {
    /**
     * Set once in the static block below and only read afterwards; each stays null if its compile
     * throws.
     */
    private static Pattern ipv4Pattern;
    private static Pattern fqdnPattern;

    static {
        try {
            ipv4Pattern = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])", Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            Log.e("BeaconRanger", "HubUtil.VALID_IPV4_PATTERN.PatternSyntaxException");
        }
        try {
            fqdnPattern = Pattern.compile("(?=^.{1,254}$)(^(?:(?!\\d+\\.|-)[a-zA-Z0-9_\\-]{1,63}(?<!-)\\.)+(?:[a-zA-Z]{2,})$)", Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            Log.e("BeaconRanger", "HubUtil.VALID_FQDN_PATTERN.PatternSyntaxException");
        }
    }

    /**
     * A beacon is treated as main exactly when its second identifier, the value getIpAddress reads
     * as major, equals 0.
     */
    static boolean isMainBeacon(Beacon beacon) {
        return beacon.getId2().toInt() == 0;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void ensureChannel(NotificationManager notificationMgr, String channelId) {
        // Returns early when the channel already exists, so the settings below are applied only
        // when the channel is first created.
        if (notificationMgr.getNotificationChannel(channelId) != null) {
            Log.i("BeaconRanger","workspace Hub channel existing.");
            return;
        }
        // The channel id is also used as the user-visible channel name.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);

        // Configure the notification channel.
        channel.setDescription("Citrix Workspace Hub");
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        // From Android O the channel, not the builder, controls sound and lights, so the
        // notification sound is set on the channel as well.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notificationMgr.createNotificationChannel(channel);
    }

    /**
     * Build a notification for Workspace Hub that opens the launcher activity of the app.
     * @param context application context
     * @param text info
     * @param main true if the notification is cancelled when clicked
     * @return the built notification
     */
    public static Notification buildNotification(Context context, String text, boolean main) {
        final String CHANNEL_ID = "Citrix Workspace Hub";
        PackageManager pm = context.getPackageManager();
        // The package's launch intent supplies only the component, and a fresh MAIN/LAUNCHER
        // intent is built around it. NEW_TASK is needed because an activity started from a
        // notification's pending intent runs outside any existing activity.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        Intent mainIntent = new Intent();
        mainIntent.setComponent(intent.getComponent());
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Every call uses request code 0 with an equal intent, so the system hands back the same
        // pending intent each time.
        PendingIntent pi = PendingIntent.getActivity(context, 0, mainIntent, 0);

        // main maps to auto-cancel. Priority, sound and vibration set on the builder take effect
        // only below Android O. The vibration pattern waits 0 ms, vibrates for 1000 ms, pauses for
        // 1000 ms, then vibrates for 1000 ms.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle("Citrix Workspace Hub")
                .setContentText(text)
                .setAutoCancel(main)
                .setSmallIcon(R.drawable.hub_notification_icon)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 1000, 1000, 1000})
                .setTicker("here is ticker");
        // Channels exist only from API 26, so the channel is created and attached only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            ensureChannel(notificationMgr, CHANNEL_ID);
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    static boolean isValidFqdn(String val) {
        // Matches the whole string, so a trailing dot or space, as in "hub.example.com.", makes it
        // fail.
        return fqdnPattern.matcher(val).matches();
    }

    /**
     * Check if a process is running
     * @param callingActivity activity where you check the process
     * @param procName process name you want to check
     * @return true if process is running, false otherwise
     */
    static boolean isProcessRunning(final Activity callingActivity, final String procName) {

        // Scans the processes the activity manager reports for an exact, case-sensitive name
        // match; a null list counts as not running.
        final ActivityManager activityManager = (ActivityManager) callingActivity.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
            if(appProcess.processName.equals(procName)) {
                return true;
            }
        }
        return false;
    }

    static boolean isValidIpv4(String s) {
        // Matches the whole string, so anything around the address, such as a port suffix, makes
        // it fail.
        return ipv4Pattern.matcher(s).matches();
    }

    static String getIpAddress(Beacon beacon) {
        // Unpacks the address from two 16-bit ids: the high and low bytes of major give octets one
        // and two, and those of minor give octets three and four. For example, major 49320 and
        // minor 257 give 192.168.1.1.
        final String major = beacon.getId2().toString();
        final String minor = beacon.getId3().toString();
        String ipTemp = "";
        try{
            String ipAddress1stbyte    = Integer.toString((Integer.parseInt(major)>>8) & 0xff);
            String ipAddress2ndbyte    = Integer.toString(Integer.parseInt(major) & 0xff);
            String ipAddress3rdbyte    = Integer.toString((Integer.parseInt(minor)>>8) & 0xff);
            String ipAddress4thbyte    = Integer.toString(Integer.parseInt(minor) & 0xff);
            ipTemp = ipAddress1stbyte + "." + ipAddress2ndbyte + "." + ipAddress3rdbyte + "." + ipAddress4thbyte;

        }catch (Exception i){
            Log.e("BeaconRanger",i+"get ip error");
        }
        return ipTemp;
    }

    // get the token after the first ',' or null
    static String getSecondToken(String message) {
        // split drops trailing empty tokens, so "a,b,c" and ",b" give "b", while "a," and "a" give
        // null.
        String[] tokens = message.split(",");
        return tokens.length <= 1 ? null : tokens[1];
    }

    static void requestIgnoreBatteryOptimizations(final Context context) {
        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Nothing needs to be asked when the app is already exempt from battery optimization.
        if (pManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Log.i("BeaconRanger","battery optimization is ignored.");
            return;
        }

        // With the permission granted, the system's own exemption prompt for this package opens
        // directly. Without it, a dialog offers to open the general optimization settings list
        // instead.
        int permissionCheck = context.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            Log.i("BeaconRanger","REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.permission is granted.");
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }else {
            Log.i("BeaconRanger","REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.permission is not granted. Go to settings");

            // config button.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    try {
                        context.startActivity(intent);
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        Log.w("BeaconRanger","requestIgnoreBatteryOptimizations.ActivityNotFoundException");
                        dialog.dismiss();
                    }
                }
            };

            // dismiss button.
            DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            // The dialog text comes from app resources, and the negative button only closes the
            // dialog.
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.batteryOptimizationMessage))
                    .setPositiveButton(context.getString(R.string.openSettings), listener)
                    .setNegativeButton(context.getString(R.string.dismiss), dismissListener)
                    .show();
        }
    }

    /**
     * Asks for coarse location first and, from API 29 on, background location, each after an
     * explanation dialog whose dismissal triggers the request. Results reach the activity with
     * request code 1 for coarse, 3 for coarse plus background (API 29 only) or 2 for background
     * alone.
     */
    static void requestLocationPermission(final Activity activity) {
        int permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        boolean grantedCoarse = permissionCheck == PackageManager.PERMISSION_GRANTED;
        if (!grantedCoarse) {
            Log.i("BeaconRanger","permission need to be granted.");
            // Explain the permission first, then request it when the dialog is dismissed.

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.locationPermissionTitle);
            builder.setMessage(R.string.locationPermissionMessage);
            // The OK button has no listener of its own and only closes the dialog. onDismiss runs
            // however the dialog is closed, so the permission request always follows.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only on API 29 is background asked together with coarse; on other versions
                    // background is left to a later call that reaches the granted branch.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
                    } else {
                        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                }

            });
            builder.show();
        } else {
            int buildVersion = Build.VERSION.SDK_INT;
            Log.d("BeaconRanger","permission is granted. Build version is"+buildVersion);
            // Above API 28, a granted coarse permission may still be foreground-only, so
            // background access is checked separately; below that nothing more is done.
            if (buildVersion > 28) {
                Log.d("BeaconRanger","permission is granted in android Q");
                boolean grantedBackground = activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!grantedBackground) {
                    Log.d("BeaconRanger","permisssion is only foreground, request background permission");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.locationPermissionTitle);
                    builder.setMessage(R.string.locationPermissionMessage);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.Q)
                                public void onDismiss(DialogInterface dialog) {
                                    // Request code 2 marks a background-only request.
                                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
                                }
                            }
                    );
                    builder.show();
                } else {
                    Log.d("BeaconRanger","permission is both in the foreground and background");
                }
            }
        }
    }

    // Send a notification to the user.
    public static void sendNotification(Context context, String messaege, int dis, boolean main){
        // dis is the notification id, so posting again with the same id replaces the earlier
        // notification. A null manager skips posting, but completion is still logged.
        Notification notification = buildNotification(context,messaege,main);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(dis,notification);
        }
        Log.i("BeaconRanger","sendNotification.done");
    }
}
