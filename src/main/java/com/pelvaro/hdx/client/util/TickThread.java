/*
 * Calls its TickListener after each wait of up to periodMillis on its own monitor. cancel clears
 * running and notifies, which wakes the wait so the loop ends.
 */
package com.pelvaro.hdx.client.util;

public class TickThread extends Thread
{
    TickListener callback;
    int periodMillis;
    volatile boolean running;

    public TickThread(final TickListener _cb, final int _iTickLengthMs, final String name)
    {
        super(name);
        callback=_cb;
        periodMillis=_iTickLengthMs;
        running=true;
    }

    public synchronized void cancel()
    {
        running=false;
        notify();
    }
    @Override
    public void run()
    {
        while(running) {
            try {
                synchronized (this) {
                    wait(periodMillis);
                }
            } catch (final InterruptedException ie) {}
            // Rechecked after the wait so that a cancel during it skips the tick.
            if (running) {
                callback.tick(this);
            }
        }
    }
}
