/*
 * Detects two-finger fling gestures and reports them to a GestureListener. onTouchEvent records
 * every event in a VelocityTracker that is obtained lazily. Only events carrying exactly two
 * pointers reach handleMultiTouch, a small state machine that remembers a copy of the starting
 * event. On a pointer-up that follows a two-pointer down or move, it computes the velocity of each
 * pointer. If those velocities pass the fling threshold, it classifies a direction and calls the
 * listener. A detector constructed as disabled only keeps ACTION_DOWN copies and never consumes
 * events.
 */
package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class CustomGestureDetector {
    interface GestureListener {
        boolean onMultiFingerGesture(MultiFingerGestureDirection multiGestureDirection, MotionEvent event0Down, MotionEvent event, float xVel0, float yVel0, float xVel1, float yVel1);
    }
    enum MultiFingerGestureDirection {
        NONE,
        DOWN,
        UP,
        LEFT,
        RIGHT
    }
    private enum MotionEventState {
        Idle,
        OnePointerDown,
        OnePointerMove,
        OnePointerUp,
        TwoPointersDown,
        TwoPointersMove,
        TwoPointersUp,
        ThreePointersDown,
        ThreePointersMove,
        ThreePointersUP
    }
    private MotionEvent downEvent;
    private final GestureListener listener;
    private final boolean enabled;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private MotionEventState gestureState;

    /**
     * Both fingers must agree in sign on an axis, and the vertical axis is checked first. For
     * example, y velocities of -300 and -250 give UP even when the x velocities also agree. Mixed
     * signs on both axes, such as y = -300 and +200 with x = 0 and 0, give NONE, and NONE is still
     * delivered to the listener.
     */
    static private MultiFingerGestureDirection classifyDirection(float xVel0, float yVel0, float xVel1, float yVel1) {
        if (yVel0 < 0 && yVel1 < 0)
            return MultiFingerGestureDirection.UP;
        if (yVel0 > 0 && yVel1 > 0)
            return MultiFingerGestureDirection.DOWN;
        if (xVel0 < 0 && xVel1 < 0)
            return MultiFingerGestureDirection.LEFT;
        if (xVel0 > 0 && xVel1 > 0)
            return MultiFingerGestureDirection.RIGHT;
        return MultiFingerGestureDirection.NONE;
    }

    private boolean handleMultiTouch(MotionEvent event) {
        boolean handled = false;
        // The action is masked so that the pointer-index bits in ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP do not prevent the cases from matching.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureState = MotionEventState.TwoPointersDown;
                // A copy is taken with obtain because the framework reuses MotionEvent objects
                // after dispatch.
                downEvent = MotionEvent.obtain(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // If no start event was recorded during a two-pointer gesture, the first move
                // event is used as the start.
                if (downEvent == null && (gestureState == MotionEventState.TwoPointersDown || gestureState == MotionEventState.TwoPointersMove)) {
                    downEvent = MotionEvent.obtain(event);
                }
                gestureState = MotionEventState.TwoPointersMove;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                if (gestureState == MotionEventState.TwoPointersDown || gestureState == MotionEventState.TwoPointersMove) {
                    VelocityTracker velocityTracker = this.velocityTracker;
                    // Passing 1000 as the units argument gives velocities in pixels per second,
                    // each clamped to maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(NUMBER_ACTIVE_POINTERS, this.maxFlingVelocity);

                    // The arguments 0 and 1 are pointer IDs, not indices, so this assumes the two
                    // fingers were given IDs 0 and 1.
                    final float xVel0 = velocityTracker.getXVelocity(0);
                    final float yVel0 = velocityTracker.getYVelocity(0);
                    final float xVel1 = velocityTracker.getXVelocity(1);
                    final float yVel1 = velocityTracker.getYVelocity(1);

                    // The listener fires if pointer 0's y speed exceeds the minimum, if pointer
                    // 1's x speed does, or if pointer 0's x speed and pointer 1's y speed both do.
                    // For example, with a minimum of 50, an xVel0 of 80 and a yVel1 of 10 (all
                    // else 0) does not fire.
                    if (Math.abs(yVel0) > minFlingVelocity ||
                            (Math.abs(xVel0) > minFlingVelocity && Math.abs(yVel1) > minFlingVelocity) ||
                            Math.abs(xVel1) > minFlingVelocity) {
                        handled = listener.onMultiFingerGesture(classifyDirection(xVel0, yVel0, xVel1, yVel1), downEvent, event, xVel0, yVel0, xVel1, yVel1);
                    }
                }
                // The state is set on every pointer-up, whether or not a gesture was reported.
                // Later single-pointer events never reach this method.
                gestureState = MotionEventState.TwoPointersUp;
            }
            break;
        }
        return handled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            if (action == MotionEvent.ACTION_DOWN) {
                downEvent = MotionEvent.obtain(event);
            }
            return false;
        }

        boolean handled = false;
        // The tracker is created on the first enabled event and kept. It also records
        // single-pointer events, so velocities draw on the whole movement history.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);

        // A third finger changes the pointer count, so events with three or more pointers are
        // ignored entirely.
        if (event.getPointerCount() == TOTAL_NUMBER_OF_FINGERS) {
            handled = handleMultiTouch(event);
        }

        return handled;
    }

    // * * * * * *  Initializer
    public CustomGestureDetector(Context context, GestureListener listener, boolean enabled) {
        if (listener == null)
            throw new NullPointerException("OnGestureListener must not be null");

        this.listener = listener;
        this.enabled = enabled;
        final ViewConfiguration configuration = ViewConfiguration.get(context);

        // ViewConfiguration scales these thresholds to the screen density, so the fling limits are
        // in pixels.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        gestureState = MotionEventState.Idle;
    }

    private static final int TOTAL_NUMBER_OF_FINGERS = 2;
    private static final int NUMBER_ACTIVE_POINTERS = 1000;
}
