package sessionapi;

/**
 * Told when the session manager's master stops (SessionManagerCore.addStopListener), so that the
 * service hosting it can stop too.
 */
public interface TouchInputController {
    void onStopped();
}
