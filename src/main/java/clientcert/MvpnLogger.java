package clientcert;

import com.pelvaro.mvpn.helper.MvpnLog;

/**
 * Thin wrapper over MvpnLog; the tag argument is accepted but never written to the log.
 */
public class MvpnLogger {

    /**
     * The shared instance of this logger.
     */
    private static MvpnLogger instance;

    /**
     * Helper method to return the object.
     *
     * @return The object of {@link MvpnLogger}.
     */
    public static synchronized MvpnLogger getInstance() {

        if (instance == null) {
            instance = new MvpnLogger();
        }
        return instance;
    }

    /**
     * @param tag     String tag for logs
     * @param message String message.
     */
    public void logDebug(String tag, String message) {
        MvpnLog.logger.debug5(message);
    }

    public void logDebugWithThrowable(String tag, String message, Throwable t) {
        MvpnLog.logger.debug5(message, t);
    }

    public void logError(String tag, String message) {
        MvpnLog.logger.error(message);
    }

    public void logErrorWithThrowable(String tag, String message, Throwable e) {
        MvpnLog.logger.error(message, e);
    }

    public void logInfo(String tag, String message) {
        MvpnLog.logger.info(message);
    }

    /**
     * Trace goes out at debug level.
     */
    public void logTrace(String tag, String message) {
        logDebug(tag, message);
    }

    public void logWarning(String tag, String message) {
        MvpnLog.logger.warning(message);
    }
}
