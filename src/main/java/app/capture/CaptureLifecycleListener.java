/*
 * Callbacks for the start and the stop of a capture.
 */
package app.capture;

public interface CaptureLifecycleListener {
    void onCaptureStart();
    void onCaptureStop();
}
