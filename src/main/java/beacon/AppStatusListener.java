/*
 * Callback for the three outcomes of a status check: running, not running, or error.
 */
package beacon;

public interface AppStatusListener {
    public void onNotRunning();
    public void onRunning();
    public void onStatusError();
}
