/*
 * Supplies the success and failure actions passed to LaunchHelper on a multi-window launch.
 */
package app.launch;

public interface LaunchHost {
    Runnable getSuccessAction();
    Runnable getFailureAction();
}
