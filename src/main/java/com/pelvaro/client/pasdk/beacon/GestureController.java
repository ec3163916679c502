/*
 * Passes touch events to a CustomGestureDetector and ends the ranger's active session when a
 * downward multi-finger gesture arrives. Whether distinct multi-touch is available is checked once
 * in the constructor and handed to the detector.
 */
package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;

public class GestureController {

    private final CustomGestureDetector gestureDetector;
    private final BeaconRanger session;

    public GestureController(Context context, BeaconRanger beaconRanger) {

        session = beaconRanger;
        // The device's distinct multi-touch support is passed on, so the detector can adjust how
        // it reads pointers.
        boolean multiTouchSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        Log.i("BeaconRanger", "multi touch supported?:" + multiTouchSupported);
        gestureDetector = new CustomGestureDetector(context, gestureListener, multiTouchSupported);
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * detector is built.
     */
    private final CustomGestureDetector.GestureListener gestureListener = new CustomGestureDetector.GestureListener() {
        @Override
        public boolean onMultiFingerGesture(
                CustomGestureDetector.MultiFingerGestureDirection direction,
                MotionEvent event1,
                MotionEvent event2,
                float velocityX0,
                float velocityY0,
                float velocityX1,
                float velocityY1) {
            Log.i("BeaconRanger", "onTwoFingerSwipe." + "velocityX0=" + velocityX0 + ";velocityY0=" + velocityY0 + ";velocityX1=" + velocityX1 + ";velocityY1=" + velocityY1 + ";direction=" + direction);
            // Only a downward gesture during an active session is consumed. Any other gesture
            // returns false.
            if (direction == CustomGestureDetector.MultiFingerGestureDirection.DOWN && session.hasActiveSession()) {
                Log.i("BeaconRanger", "correct gesture to close session.");
                session.stopSession(true);
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the detector's verdict on whether it used the event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
