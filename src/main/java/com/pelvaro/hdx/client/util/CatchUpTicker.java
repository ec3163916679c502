/*
 * Calls a TickListener periodically on its own thread, as TickThread does, and also times each
 * callback. Whole periods that the callback overran go into a counter, which takeMissedTicks
 * returns and resets. The next wait is shortened by the remainder, so ticks stay on the period
 * grid. All of these fields are changed under the object's monitor, which setPeriod also takes.
 */
package com.pelvaro.hdx.client.util;

/**
 * A variant of TickThread that counts the number of periods missed while the tick callback was running.
 */
public class CatchUpTicker extends TickThread {
    private int missedTicks;

    public CatchUpTicker(final TickListener _cb, final int _iTickLengthMs, final String name) {
        super(_cb, _iTickLengthMs, name);
    }

    public synchronized int takeMissedTicks() {
        final int missed= missedTicks;
        missedTicks=0;
        return missed;
    }

    public synchronized void setPeriod(final int _iTickLengthMs) {
        periodMillis = _iTickLengthMs;
    }

    @Override
    public void run() {
        long nextWait= periodMillis;
        while(running) {
            try {
                synchronized (this) {
                    wait(nextWait);
                }
            } catch (final InterruptedException ie) {}
            if (running) {
                final long duration, t0= System.currentTimeMillis();
                callback.tick(this);
                duration= System.currentTimeMillis() - t0;
                // critical period for wait
                synchronized (this) {
                    // With a 100 ms period and a 250 ms callback, 2 ticks are counted as missed
                    // and the next wait is 100 - 50 = 50 ms.
                    missedTicks+=(int)(duration/periodMillis);
                    nextWait=periodMillis-(duration%periodMillis);
                }
            }
        }
    }
}
