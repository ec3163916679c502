package eventlog;

/**
 * Takes session events (a cancel) and delivers them, in order, on the session's event thread.
 */
public interface EventLogger {
    void log(Runnable event);
}
