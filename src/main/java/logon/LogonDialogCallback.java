package logon;

/**
 * The logon progress display that the TUI channel drives while the host logs the user on:
 * started when the channel starts, updated with each UI message, stopped at the end.
 */
public interface LogonDialogCallback {
    void start();

    /** The application being started, the host's status text (may be null) and the progress, 0 to 100. */
    void update(String appName, String status, int progress);

    void stop();
}
