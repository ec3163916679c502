package callback;

/**
 * Told when the heartbeat stops watching a hub session: true when the session ended normally,
 * false when its status could no longer be read.
 */
public interface BooleanCallback {
    void onMonitoringStopped(boolean normalLogout);
}
