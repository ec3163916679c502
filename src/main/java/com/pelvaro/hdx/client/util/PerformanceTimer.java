package com.pelvaro.hdx.client.util;

import java.util.Arrays;

/**
 * Record simple timing statistics for measured intervals.
 */
public class PerformanceTimer {

    /**
     * Snapshot filled by fillReport; a windowSize of zero or less reports overall stats only.
     */
    public static class TimerReport {
        /**
         * "Overall" name given to timer object
         */
        private String name;
        /**
         * size of recent window for the optional recent stats
         */
        private int windowSize;
        /**
         * Set to true if the recent window filled the whole recent buffer
         */
        private boolean recentValid;

        /**
         * Store the overall stats and optional windowed stats
         */
        private TimingStats overall = new TimingStats();
        private TimingStats recent = new TimingStats();

        public TimingStats getOverall() {
            return overall;
        }
        public TimingStats getRecent() {
            return recent;
        }
        public String getName() {
            return name;
        }

        void clear() {
            overall.reset();
            recent.reset();
        }

        public void setWindowSize(final int _iWindowSize) {
            windowSize= _iWindowSize;
        }
    }

    /**
     * min starts at Long.MAX_VALUE so the first sample always replaces it; readers turn that into
     * 0 when count is zero.
     */
    public static class TimingStats {
        /**
         * Record the running total, minimum, maximum time period and count
         */
        private long count;
        private long total;
        private long max;
        private long min;

        public TimingStats() {
            reset();
        }

        public long getMax() {
            return max;
        }
        public long getMin() {
            return min;
        }

        public long getCount() {
            return count;
        }
        public long getTotal() {
            return total;
        }

        void reset() {
            count= 0;
            total= 0;
            max= 0;
            min= Long.MAX_VALUE;
        }
    }

    /**
     * Adds every recorded interval that started within windowSize ms before tEnd; returns true
     * only when all 1000 slots were used.
     */
    private boolean collectRecentWindow(final TimingStats dest, final int windowSize, final long tEnd) {
        // Walk the circular buffer backwards from the newest entry while the entries are within the window
        final int RECENT_BUFFER_SIZE= 1000;
        // With a window of 1000 ms this is 1,000,000,000 ns; the long literal keeps the product
        // from overflowing int.
        final long windowSizeNanos= windowSize * 1000000l, u = recentIndex;
        int i= (int)u;
        long tDuration;
        while (true) {
            final long tSrc=recentStart[i], tDstEnd=recentEnd[i];
            // Slots still at -1 have never been written, so no older entries exist.
            if (tDstEnd == -1) break; // empty buffer
            if (tSrc > tDstEnd) break; // something went wrong
            if (tDstEnd > tEnd) break; // something went wrong
            if (tSrc < tEnd - windowSizeNanos) break; // not recent enough
            tDuration= tDstEnd-tSrc;
            dest.count++;
            dest.total+= tDuration;
            if (tDuration > dest.max)
                dest.max= tDuration;
            if (tDuration < dest.min)
                dest.min= tDuration;
            if (--i < 0)
                i= RECENT_BUFFER_SIZE-1; // wrap around the circular buffer
            // Arriving back at the newest slot means all 1000 slots were read once.
            if (i == u)
                // completely filled buffer
                break;
        }
        return dest.count == RECENT_BUFFER_SIZE;
    }

    /**
     * Return a string describing the averages.
     *
     * @param tSum sum of average values
     * @param count number of averages in the sum
     * @return a string formatted for ns or ms based on typical values.
     */
    private String averageText(final long tSum, final long count) {
        if (count == 0) return "---";
        long tAverage= (tSum / count);
        return formatNanos(tAverage);
    }

    private String formatNanos(final long tNanos) {
        // Below 0.1 ms the value prints in ns; e.g. 2,500,000 ns prints as 2.50 ms.
        if (tNanos < 100000) {
            // small times, use ns resolution
            String.format("%d ns", 0);
            return String.format("%d ns", tNanos);
        } else {
            // larger times, use ms resolution
            return String.format("%.2f ms", ((float)tNanos) / 1000000);
        }
    }

    // start time of the current interval in nanoseconds, -1 when not running
    private long startNanos= -1;
    // make this volatile so "recent" stats can be read in the middle of a run
    private volatile int recentIndex= 0;
    private final boolean recordRecent, strict, lenient;
    private final String name;
    // String.format of the default report
    private String sFormat;

    /**
     * Create a new object with a given name which is used in the report output too
     *
     * @param _name name used as the prefix of the default report
     * @param _recordRecent Keep track of recent stats in addition to the overall stats.
     * @param _strict If true, start may be called again while the timer is running, restarting the interval;
     *                 otherwise that throws a RuntimeException.
     * @param _lenient If true, a call to stop without a matching start is ignored silently;
     *                 otherwise that throws a RuntimeException.
     */
    public PerformanceTimer(final String _name, final boolean _recordRecent, final boolean _strict, final boolean _lenient) {
        name= _name;
        recordRecent= _recordRecent;
        strict= _strict;
        lenient= _lenient;
        sFormat= name + " performance: %d iterations, %s avg, %s max, %s min";
        if (recordRecent) {
            // Five more arguments, passed only by formatReport when a recent window is requested.
            sFormat+= " (recent: %d iterations in %dms, %s avg, %s max, %s min)";
            final int RECENT_BUFFER_SIZE= 1000;
            recentStart= new long[RECENT_BUFFER_SIZE];
            Arrays.fill(recentStart, -1);
            recentEnd= new long[RECENT_BUFFER_SIZE];
            Arrays.fill(recentEnd, -1);
        }
        // Only the first RING_SIZE slots are used by stop().
        for (int i= 0; i < 10; i++)
            ring[i]= new TimingStats();
        latest= ring[0];
    }

    private volatile long recentStart[]; // rolling list of RECENT_BUFFER_SIZE period start+end times in nanoseconds
    private volatile long recentEnd[];
    private final static int RING_SIZE= 2;

    /**
     * Preallocated stats slots; stop() rotates through the first RING_SIZE of them
     */
    private TimingStats[] ring= new TimingStats[10];
    private int ringIndex = 0;

    /**
     * The stats may be read from another thread, so make the pointer volatile
     */
    private volatile TimingStats latest;
    private TimerReport snapshot= new TimerReport();

    public void start() {
        // Unlike the constructor doc, a second start throws only when strict is false; strict
        // allows restarting.
        if (! strict && startNanos != -1) {
            throw new RuntimeException();
        }
        startNanos= System.nanoTime();
    }

    /**
     * Stop the timer, accumulate the measurements into the accumulator.
     */
    public void stop() {
        final long endNanos= System.nanoTime();
        // Read the start time once into a local variable
        final long tStart= startNanos;
        if (tStart == -1) {
            // ignore calls to stop without a matching call to start in lenient mode
            if (lenient) return;
            throw new RuntimeException();
        }
        // Cleared before any stats update so a repeated stop sees no start.
        startNanos= -1;
        final long tDuration= endNanos - tStart;

        // Update in a safe manner for the reading thread. Preallocate the stats to avoid need for a mutex.
        // Keep two rotating copies (start at 0)
        TimingStats s= ring[(ringIndex+1)%RING_SIZE];
        s.count= latest.count + 1;
        s.total= latest.total + tDuration;

        // Write to the other copy, so the reading thread always sees a complete previous state
        if (tDuration > latest.max)
            s.max= tDuration;
        else
            s.max= latest.max;
        if (tDuration < latest.min)
            s.min= tDuration;
        else
            s.min= latest.min;

        // Now publish the update
        latest= s;
        ringIndex= (ringIndex+1) % RING_SIZE;

        if (recordRecent) {
            final int RECENT_BUFFER_SIZE= 1000;
            // Writes the slot after the newest, overwriting the oldest once 1000 intervals have
            // been recorded.
            int i= (recentIndex+1) % RECENT_BUFFER_SIZE;
            recentStart[i]= tStart;
            recentEnd[i]= endNanos;
            // Published after both times are stored, so readers start from a complete slot.
            recentIndex= i;
        }
    }

    public String formatReport(final TimerReport report, final String _sFormat) {
        if (report.windowSize <= 0)
            return String.format(_sFormat,
                    report.overall.count, averageText(report.overall.total, report.overall.count),
                    formatNanos(report.overall.max), formatNanos(report.overall.min));
        else
            return String.format(_sFormat,
                    // Overall pipeline running totals
                    report.overall.count, averageText(report.overall.total, report.overall.count),
                    formatNanos(report.overall.max), formatNanos(report.overall.min),
                    // Most recent window running totals
                    report.recent.count, report.windowSize, averageText(report.recent.total, report.recent.count),
                    formatNanos(report.recent.max), formatNanos(report.recent.min));
    }

    public void fillReport(final TimerReport report) {
        final long tNow= System.nanoTime();
        report.clear();
        report.name= name;
        final TimingStats current= latest;
        report.overall.max= current.max;
        report.overall.min= current.min;
        report.overall.count= current.count;
        report.overall.total= current.total;
        if (report.overall.count == 0)
            report.overall.min= 0; // maintain some sense of sanity in the 0 case
        // Without a recent buffer the window must stay off, or collectRecentWindow would read null
        // arrays.
        if (! recordRecent)
            report.windowSize= 0;
        if (report.windowSize > 0)
            report.recentValid= collectRecentWindow(report.recent, report.windowSize, tNow);
        if (report.recent.min == Long.MAX_VALUE)
            report.recent.min= 0;
    }

    /**
     * @param _sFormat a string that defines the format for the output string.
     * @param iWindowMs length of the recent window in milliseconds
     * @return a string formatted with the timer's statistics.
     */
    public String report(final String _sFormat, final int iWindowMs) {
        // Shares one snapshot object, so concurrent report calls can mix their results.
        snapshot.windowSize= iWindowMs;
        fillReport(snapshot);
        return formatReport(snapshot, _sFormat);
    }

    /**
     * convert to string using default format.
     */
    @Override
    public String toString() {
        return report(sFormat, 1000);
    }
}
