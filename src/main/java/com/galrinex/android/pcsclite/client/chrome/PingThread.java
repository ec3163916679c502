/*
 * Keeps checking that the remote agent is still answering. It reports the agent as bound first,
 * then sends a ping through ChromeRequestPing and waits for its reply about every 3989 ms. A null
 * reply disables the shared receiver and reports the agent as unbound. Between pings it waits on
 * the receiver's monitor, so unregister's notifyAll can end the wait early.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeMessage;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;

public class PingThread extends Thread
{
    protected static final String TAG = "galriNex";
    private static final String ObjName = PingThread.class.getSimpleName() + "::";

    protected final static int msPingInterval = 3989;

    protected PcscStatusCallback pcscStatusCallback;
    protected Context context;
    protected ChromeBroadcastReceiver receiver;
    protected long boundChannel;

    public PingThread(Context context, ChromeBroadcastReceiver receiver, PcscStatusCallback pcscStatusCallback, long boundChannel) {
        super("PingThread");

        this.pcscStatusCallback = pcscStatusCallback;
        this.context = context;
        this.receiver = receiver;
        this.boundChannel = boundChannel;
    }

    /**
     * nanoTime is monotonic, so the interval is not thrown off if the wall clock changes.
     */
    private long msTime() {
        return System.nanoTime()/1000000L;
    }

    public long remoteChannel() {
        return boundChannel;
    }

    @Override
    public void run() {
        // Report the remote agent as bound before the first ping
        pcscStatusCallback.onPcscBound(null);

        // Loop until the receiver is disabled or the remote app stops answering
        while (receiver.isStillEnabled()) {
            ChromeRequestPing thisPing = new ChromeRequestPing(context, receiver);
            ChromeMessage thisPong = thisPing.call();

            if (thisPong == null) {
                Log.w(TAG, ObjName + "run The remote Chrome OS Smart Card Connector app is no longer available !!!");
                // Disabling unregisters the receiver, which wakes the other threads waiting on it
                // so their loops can also end.
                receiver.setAsDisabled();
                pcscStatusCallback.onPcscUnbound();
                break;
            }

            long msUntilNextSleep = msPingInterval;
            // The deadline is fixed once because every broadcast wakes this wait; for example, a
            // wakeup after 1000 ms leaves 2989 ms for the next wait instead of a full interval.
            long msSleepEnds = msTime() + msPingInterval;
            boolean doSleep;

            synchronized (receiver) {
                do {
                    try {
                        receiver.wait(msUntilNextSleep);
                    }
                    catch (InterruptedException ie) {
                        Log.w(TAG, ObjName + "run Ping query interval was interrupted:" + ie.getMessage());
                    }
                    msUntilNextSleep = msSleepEnds - msTime();
                    // Stops waiting once the deadline has passed or the receiver has been
                    // disabled.
                    doSleep = ((msUntilNextSleep > 0) && receiver.isStillEnabled());
                } while (doSleep);
            }
        }
    }
}
