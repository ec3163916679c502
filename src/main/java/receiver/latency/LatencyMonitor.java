package receiver.latency;

import com.pelvaro.hdx.client.LogHelper;

import java.util.Arrays;

import app.logging2.Logger2;

/**
 * Calculates the average of the last SAMPLE_COUNT latency samples
 */
public class LatencyMonitor {

    /** total number of latency samples */
    private static final int SAMPLE_COUNT = 8;

    /** store all samples */
    private int[] samples = new int[SAMPLE_COUNT];

    /** currently calculated average */
    private int latency = 0;

    /** running sum of the stored samples */
    private int sum = 0;

    /** number of samples processed */
    private int count = 0;

    /**
     * Sets the current latency
     * @param latency
     */
    public void setLatency(int latency) {
        this.latency = latency;
    }

    /**
     * Returns current latency
     */
    public int getLatency() {
        return latency;
    }

    /**
     * Lets the monitor calculate a new average with the sample given.
     * Only the last SAMPLE_COUNT samples are kept, older ones are dropped
     * @param sample
     */
    public void addSample(int sample) {
        // count starts from 1, so the first sample goes into slot 1, and slot 0 is filled at the
        // eighth sample.
        count++;
        // The bit mask equals count % SAMPLE_COUNT only because SAMPLE_COUNT is a power of two;
        // for example, count 9 gives 9 & 7 = 1.
        int index = count & (SAMPLE_COUNT - 1);
        // Removes the sample about to be overwritten, so sum always holds the stored samples.
        // Empty slots are 0.
        sum -= samples[index];
        samples[index] = sample;
        sum += sample;
        // Before the buffer fills, the average covers only the samples so far. For example,
        // samples 10 and 20 give 30 / 2 = 15.
        int divide = count > SAMPLE_COUNT ? SAMPLE_COUNT : count;
        // Integer division truncates, so 10, 20 and 25 give 55 / 3 = 18.
        latency = sum / divide;
        Logger2.info("NetworkLatencyMonitor", "Calculated latency is " + latency);
    }

    /**
     * Drops all samples and resets the average
     */
    public void reset(){
        // Everything returns to its initial state, so the next sample starts a fresh average.
        count = 0;
        sum = 0;
        latency = 0;
        Arrays.fill(samples, 0);
    }

    /**
     * Simple listener for the latency callback.
     */
    public interface LatencyListener {

        class Listeners {

            public static LatencyListener withLogging(final LatencyListener listener, final LogHelper.Logger logger) {
                if (logger != null) {
                    // Wraps the listener so each change is logged before it is forwarded. With no
                    // logger, the same listener is returned unchanged.
                    return latency -> notifyLatency(logger, listener, latency);
                }

                return listener;
            }

            private static void notifyLatency(final LogHelper.Logger logger, final LatencyListener listener, final int latency) {
                logger.log("onLatencyChange(" + latency + ")");
                listener.onLatencyChange(latency);
            }
        }

        /**
         * Listener that discards every change, usable where a non-null listener is needed.
         */
        LatencyListener NOOP = latency -> ignore(latency);

        void onLatencyChange(int latency);

        private static void ignore(int latency) {
            // do nothing
        }
    }
}
