package com.pelvaro.client.Receiver.util;

public class TraceTimer
{
    private String tag;
    private long startTime;

    /**
     * This class is used for time tracing.
     * To time some code, create a new TraceTimer before the code execution.
     * Once the code execution is complete, call 'stop()' to log
     * how long the code execution takes.
     *
     * @param tag It can be anything that you can use to recognize.
     */
    public TraceTimer(String tag)
    {
        this.tag = tag;
        if (isEnabled())
        {
            startTime = System.currentTimeMillis();
            AppLog.info("TraceTime", String.format("'%s' starts.", tag));
        }
    }

    /**
     * Log how long the code execution takes.
     */
    public void stop()
    {
        if (isEnabled())
        {
            long duration = System.currentTimeMillis() - startTime;
            // Splits the duration, so 2345 ms is logged as 2 seconds 345 milliseconds.
            long durationS = duration / 1000;
            long durationMs = duration % 1000;
            AppLog.info("TraceTime", String.format("'%s' ends. Duration: %d seconds %d milliseconds", tag, durationS, durationMs));
        }
    }

    /**
     * Always false, so the constructor and stop() log nothing and startTime stays 0.
     */
    private boolean isEnabled() {
        // To enable time tracing, enable the option below.
        return  false;
    }
}
