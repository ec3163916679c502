package callback;

/**
 * Told by the hub heartbeat that the remote session is no longer running.
 */
public interface StatusCallback {
    void onHeartbeatLost();
}
