/*
 * Collects broadcasts for the Chrome message action into a shared list and lets other threads wait
 * on it. register must come first: it starts the background thread that delivers onReceive and
 * sets the enabled flag. unregister stops delivery, quits that thread and wakes any waiters.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class ChromeBroadcastReceiver extends BroadcastReceiver
{
    protected static final String TAG = "galriNex";
    private static final String ObjName = ChromeBroadcastReceiver.class.getSimpleName() + "::";
    private static final String ACTION_RECEIVE_MSG = "org.chromium.arc.CHROME_MESSAGE_RECEIVED";

    /**
     * Guarded by this receiver's monitor. onReceive appends to it, and PongThread removes Ping
     * entries from it while holding the same monitor.
     */
    public List<Intent> receivedMessages = new ArrayList<>();

    private boolean enabled;
    private Looper looper;
    private Handler handler;
    private Context context;

    public ChromeBroadcastReceiver() {
    }

    public boolean isStillEnabled() {
        return enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (this) {
            receivedMessages.add(intent);
            notifyAll();
        }
    }

    public void register(Context context) {
        this.context = context;

        HandlerThread handlerThread = new HandlerThread("Chrome OS Receiver Thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);

        IntentFilter filter = new IntentFilter(ACTION_RECEIVE_MSG);

        // Passing the handler makes onReceive run on the background thread rather than the main
        // thread.
        context.registerReceiver(this, filter, null, handler);

        enabled = true;
    }

    public void setAsDisabled() {
        // Unregister also sets the disabled flag
        unregister();
    }

    public void unregister() {
        synchronized (this) {
            // The enabled check makes repeat calls do nothing, so the receiver is unregistered and
            // the looper quit only once.
            if (enabled) {
                enabled = false;
                context.unregisterReceiver(this);
                if (looper != null) {
                    looper.quit();
                }
                handler = null;
                looper = null;
                receivedMessages.clear();
                // Wakes a PongThread blocked in wait, so it sees enabled is false and leaves its
                // loop.
                notifyAll();
            }
        }
    }

}
