package com.pelvaro.hdx.client.util;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *  Maintains a moving average of event rates
 */
public abstract class EventRate {
	private static long NO_TIME= -1;
	private long rate = NO_TIME;
	/**
	 * Oldest first; record keeps one entry older than the period so the span stays nonzero.
	 */
	Deque<Long> timestamps;
    // Average the rate over this time period before eviction
	private long periodNanos;

	EventRate(final int iAveragePeriodInMilliseconds) {
        if (iAveragePeriodInMilliseconds <= 0)
            throw new IllegalArgumentException("EventRate ctor: iAveragePeriodInMilliseconds <= 0");
        timestamps= new LinkedList<Long>();
        // For example, 500 ms is 500,000,000 ns; the long literal avoids int overflow.
        periodNanos= iAveragePeriodInMilliseconds * 1000000l;
	}

    /**
     * Raw access to the calculated rate.
     * @return The rate expressed per second, or NO_TIME if not yet calculated
     */
	public long getRate() {
		return rate;
	}

    /**
     * Records an event time, evicts old timestamps and updates the calculated rate
     *
     * @return NO_TIME if fewer than two samples are available, otherwise the number of evicted timestamps
     */
    protected long record() {
        final long tNow= System.nanoTime();
        timestamps.addLast(tNow);
        final long iEvictNanos= periodNanos;

        // If the list is empty or has only one element return early (need at least 2 samples to calculate the rate)
        if (timestamps.size() < 2) {
            return NO_TIME;
        }

        // Count the timestamps that are older than the averaging period
        long iEvicted= 0;
        long tCutOff= tNow - iEvictNanos;
        final Iterator<Long> it= timestamps.iterator();
        while (it.hasNext() && it.next() < tCutOff) {
            iEvicted++;
        }
        // avoid emptying the array completely, retain one old value
        if (iEvicted > 0)
            --iEvicted;
        for (int i = 0; i < iEvicted; i++) {
            timestamps.removeFirst();
        }

        // getCount is divided by the span, e.g. 50 events over 2e9 ns gives 25; it is not the
        // number of queued timestamps.
        rate= Math.round((getCount() * 1e9) / (tNow - timestamps.getFirst()));

        // Finished, inform the caller about how many timestamps were evicted
        return iEvicted;
    }

    /**
     * Event count the rate is calculated from, read at each record call.
     */
    protected abstract long getCount();
}
