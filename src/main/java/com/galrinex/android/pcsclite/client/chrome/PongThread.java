/*
 * Answers Ping requests found in the receiver's message list on a thread of its own. run scans the
 * list under the receiver monitor, removes every Ping and sends one Pong for each one removed. It
 * then waits on the receiver until onReceive or unregister notifies it, and exits once the
 * receiver is disabled. A separate lock and condition let another thread block in
 * blockUntilAfterFirstExchange until the first Pong has been sent or run has ended.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.message.ChromeMessage;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponsePong;

import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the broadcast messages collected by the receiver for Ping requests and answers
 * each of them with a Pong that carries this application instance's channel id.
 */
public class PongThread extends Thread
{
    protected static final String TAG = "galriNex";
    protected static final String ObjName = PongThread.class.getSimpleName() + "::";
    /**
     * Taken once when the class loads, so every PongThread in the process reports the same channel
     * id.
     */
    protected static final long channelID = System.nanoTime();

    protected ChromeBroadcastReceiver receiver;
    protected Context context;
    protected Lock lock;
    protected Condition condition;
    /**
     * True until the first Pong is sent or run returns. It is written only while holding lock.
     */
    protected boolean shouldContinueToWait;

    public PongThread(Context context, ChromeBroadcastReceiver receiver) {
        super("PongThread");

        this.receiver = receiver;
        this.context = context;
        shouldContinueToWait = true;
        lock = new ReentrantLock();
        condition = lock.newCondition();
    }

    /**
     * Only the first call changes anything; later calls see the flag already false and skip the
     * lock.
     */
    private void ensureFirstResponseIsFlagged() {
        // The flag is checked without holding the lock
        if (shouldContinueToWait) {
            lock.lock();
            shouldContinueToWait = false;
            condition.signal();
            lock.unlock();
        }
    }

    private long msTime() {
        return System.nanoTime()/1000000L;
    }

    // Must be called while holding the receiver's monitor
    private boolean hasPendingPing() {
        for (Iterator<Intent> iItent = receiver.receivedMessages.iterator(); iItent.hasNext(); ) {
            try {
                String thisMessage = iItent.next().getExtras().getCharSequence("org.chromium.arc.Request").toString();
                // Only Ping requests count here. Other messages stay in the list and do not keep
                // run from waiting.
                if (ChromeRequestPing.foundIn(new JSONObject(thisMessage)))
                    return true;
            } catch (JSONException jse) {
                // Reported when the queue is drained
            }
        }
        return false;
    }

    public void blockUntilAfterFirstExchange() {
        lock.lock();
        // The loop guards against spurious wakeups. awaitUninterruptibly means an interrupt does
        // not end the wait early.
        while (shouldContinueToWait) {
            condition.awaitUninterruptibly();
        }
        lock.unlock();
    }

    @Override
    public void run() {
        // Loop until the receiver is disabled
        while (receiver.isStillEnabled()) {
            // Check the broadcast queue for new requests to respond to
            int pingCount = 0;
            synchronized (receiver) {
                for (Iterator<Intent> iItent = receiver.receivedMessages.iterator(); iItent.hasNext(); ) {
                    try {
                        Intent thisBroadcast = iItent.next();
                        String thisMessage = thisBroadcast.getExtras().getCharSequence("org.chromium.arc.Request").toString();
                        JSONObject thisJSONMessage = new JSONObject(thisMessage);
                        if (ChromeRequestPing.foundIn(thisJSONMessage)) {
                            pingCount += 1;
                            if (ChromeMessage.messageLoggingEnabled())
                                Log.d(TAG, String.format("Received new Ping (%d total)", pingCount));
                            // Only Pings are removed, so every other message stays queued in the
                            // list.
                            iItent.remove();
                        }
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    }
                }
            }

            if (pingCount > 0) {
                try {
                    // One Pong object is built and sent once for each Ping removed in this pass. A
                    // JSONException caught below ends the remaining sends of this pass.
                    ChromeResponsePong thisPong = new ChromeResponsePong(channelID);
                    while (pingCount-- > 0) {
                        // Send one Pong for every Ping
                        if (ChromeMessage.messageLoggingEnabled())
                            Log.d(TAG, String.format("Returning a Response Pong (Android app instance %d)...", channelID));
                        thisPong.send(context);
                        // Releases any thread in blockUntilAfterFirstExchange after the first
                        // Pong.
                        ensureFirstResponseIsFlagged();
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }

            synchronized (receiver) {
                try {
                    // The list is checked again under the monitor. A Ping that arrived after the
                    // scan block released the monitor would have called notifyAll with no thread
                    // waiting; without this check, that Ping would sit unanswered until the next
                    // broadcast or unregister.
                    if (!hasPendingPing())
                        receiver.wait();
                } catch (InterruptedException ie) {
                    // An interrupt is only logged. The loop then rechecks isStillEnabled and scans
                    // the list again.
                    ie.printStackTrace();
                }
            }
        }
        // Covers a receiver that is disabled before any Ping arrives, so threads in
        // blockUntilAfterFirstExchange are not left waiting.
        ensureFirstResponseIsFlagged();
    }
}
