package com.pelvaro.auth.impl;

import com.pelvaro.auth.EnvironmentConfig;

/**
 * OperationTimer class measures a duration of the instance lifetime.
 */
public class OperationTimer {

    /**
     * An OperationTimer Constructor to start timing your own function or event.
     *
     * @param operationId is an id of the timed event
     */
    public OperationTimer(String operationId) {
        m_operationId = operationId;
        if (isTimingEnabled()) {
            // The start time is only recorded in debug mode; logDuration checks the same flag
            // before using it.
            m_operationStartTime = System.currentTimeMillis();
            AuthUtils.logFormattedInfo("'%s' starts.", m_operationId);
        }
    }

    /**
     * Checks if timing is enabled, which is the case in debug mode.
     *
     * @return true if the timing enabled.
     */
    private boolean isTimingEnabled() {
        return EnvironmentConfig.getDebugMode();
    }

    /**
     * Logs the duration with a defined timer identifier.
     */
    public void logDuration() {
        if (isTimingEnabled()) {
            long operationEndTime = System.currentTimeMillis();
            long duration = operationEndTime - m_operationStartTime;
            // Splits elapsed milliseconds, for example 2345 becomes 2 seconds 345 milliseconds.
            long seconds = duration / 1000;
            long milliseconds = duration % 1000;
            AuthUtils.logFormattedInfo("'%s' ends. Duration: %d seconds %d milliseconds",
                    m_operationId, seconds, milliseconds);
        }
    }

    private String m_operationId;
    private long m_operationStartTime;
}
