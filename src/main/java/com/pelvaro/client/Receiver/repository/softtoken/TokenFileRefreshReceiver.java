/*
 * A broadcast receiver tied to one custom action, with static helpers to register it, unregister
 * it and send that action. Each broadcast it receives is passed on to the TokenFileRefreshListener
 * given at construction.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class TokenFileRefreshReceiver extends BroadcastReceiver {

    private static String ACTION_TOKENFILE_REFRESH = "citrix.rsa.intent.action.TOKENFILE_REFRESH";

    TokenFileRefreshListener listener;

    public TokenFileRefreshReceiver(TokenFileRefreshListener l) {
        super();
        listener = l;
    }

    /**
     * A null receiver or Context skips registration silently, and unregister applies the same
     * rule.
     */
    public static void register(TokenFileRefreshReceiver receiver, Context caller) {
        IntentFilter filter = new IntentFilter(ACTION_TOKENFILE_REFRESH);

        if (caller != null && receiver != null) {
            caller.registerReceiver(receiver, filter);
        }
    }

    public static void sendRefreshBroadcast(Context caller) {
        // The intent names no package or component, so every receiver registered for this action
        // gets it.
        Intent intent = new Intent();
        intent.setAction(ACTION_TOKENFILE_REFRESH);
        caller.sendBroadcast(intent);
    }

    public static void unregister(TokenFileRefreshReceiver receiver, Context caller) {
        if (caller != null && receiver != null) {
            caller.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; only its arrival is reported.
        listener.onTokenFileRefresh();
    }
}
