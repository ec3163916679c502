/*
 * Sends an intent as an explicit broadcast to each receiver the package manager lists for its
 * action, tagged with a fixed caller id extra. sendSsoLogOut uses this path for the single-sign-on
 * log-out action.
 */
package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Iterator;

public final class SsoBroadcasts
{
    public static void sendSsoLogOut(final Context context) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvaro.broadcast.SSO_LOG_OUT");
        broadcastToReceivers(context, intent);
    }
    
    public static void broadcastToReceivers(final Context context, final Intent intent) {
        intent.putExtra("CALLER_ID", "{0C441D0C-F29D-4C0C-8465-9F260E96F812}");
        final PackageManager packageManager = context.getPackageManager();
        // The extra is also set on the caller's intent, but only the copy is retargeted and sent.
        final Intent intentCopy = new Intent(intent);
        intentCopy.putExtra("CALLER_ID", "{0C441D0C-F29D-4C0C-8465-9F260E96F812}");
        final Iterator<ResolveInfo> iterator = packageManager.queryBroadcastReceivers(intentCopy, 0).iterator();
        while (iterator.hasNext()) {
            final ActivityInfo activityInfo = iterator.next().activityInfo;
            // Naming the class turns each send into an explicit broadcast to that one receiver.
            // The single copy is retargeted before every send, and nothing is sent when no
            // receiver matches.
            intentCopy.setClassName(activityInfo.packageName, activityInfo.name);
            context.sendBroadcast(intentCopy);
        }
    }
}
