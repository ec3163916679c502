/*
 * Estimates frame rate from the arrival times of the most recent frames, up to 60.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import java.util.LinkedList;

public class RendererPerformance {
    private static final int MAX_HISTORY_SIZE = 60;
    private LinkedList<Double> mArrivalHistory = new LinkedList<>();
    private final String TAG;

    public RendererPerformance(String tag) {
        TAG = tag + "-Performance";
    }

    public double getRenderingFPS() {
        if (mArrivalHistory.size() <= 1) {
            // Fewer than two samples. Return 0.
            return 0.0;
        }

        double elapsedTime = mArrivalHistory.get(mArrivalHistory.size() -1) - mArrivalHistory.get(0);
        if (elapsedTime <= 0.0) {
            return 0.0;
        }
        // Rate is intervals over span: 60 samples spanning 1.9667 s give 59 / 1.9667 ≈ 30 fps.
        return (mArrivalHistory.size() - 1) / elapsedTime;
    }

    public void logPerformance() {
        // Dropping the oldest before adding keeps at most MAX_HISTORY_SIZE samples, each stored in
        // seconds.
        if (mArrivalHistory.size() == MAX_HISTORY_SIZE) {
            mArrivalHistory.removeFirst();
        }

        mArrivalHistory.add(System.nanoTime()/1e9);
    }
}
