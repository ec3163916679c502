package com.pelvaro.client.pasdk.beacon;

import android.util.Pair;
import android.view.MotionEvent;

import java.util.List;

/**
 *  Define the UI interfaces for Workspace Hub. One should use this interface regardless of the implementation.
 *  e.g. use WorkspaceHubManager.getOrCreateHub() to get the caller.
 *            WorkspaceHubView hubView = WorkspaceHubManager.getOrCreateHub(activity);
 */
public interface WorkspaceHubView {

    /**
     * void onResult(): notifies a result
     * Pair<String, List<String>> getDeviceInfo(): returns the device info
     */
    interface HubStateListener {
        /**
         * Reports the result of a hub call; dfaName is passed through as given.
         */
        void onResult(boolean success, String dfaName);
        /**
         * Returns a pair of device info values; its contents are set by the implementation.
         */
        Pair<String, List<String>> getDeviceInfo();
    }

    /**
     * Update and display the string hub status
     * @param status hub status string
     */
    void setTitle2(String status);

    /**
     * Set a message string to be displayed
     * @param message the message to display
     */
    void setMessage(String message);

    /**
     * set the hub callback for all hub API calls from this view.
     * @param listener the hub callback
     */
    void setCallback(HubStateListener listener);

    /**
     * Should be called from the caller
     * @return true if the UI object is destroyed and should not update any views
     */
    boolean isDestroyed();

    /**
     * Hand the touch event from the activity to hub
     * @param event the motion event from activity
     * @return true if handled by hub UI views, false if by the activity.
     */
    boolean onTouchEvent(final MotionEvent event) ;

    /**
     * Enable the hands free function
     * @param enable true if Hands Free is enabled, false otherwise
     */
    void setHandFreeEnabled(boolean enable);

    /**
     * Disconnect and stop everything related to the view
     */
    void disconnect();

    /**
     * Show a status text.
     * @param text the status text
     */
    void showStatus(String text);
}
