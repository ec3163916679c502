/*
 * Callback reporting whether a session stop request succeeded.
 */
package beacon;

public interface SessionStopListener {
    public void onStopped();
    public void onStopFailed();
}
