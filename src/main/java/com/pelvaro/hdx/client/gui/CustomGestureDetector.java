/*
 * Extends Android's GestureDetector so a view can recognise two- and three-finger taps, swipes and
 * two-finger scrolls alongside the usual single-finger gestures. When multi-finger handling is on,
 * onTouchEvent feeds every event into one shared VelocityTracker and dispatches by pointer count
 * to one of three handlers, which move the shared state field through down, move and up phases.
 * Single-finger events go to the base detector, and a synthetic cancel makes it drop its gesture
 * once a second finger lands. On a release, tracker velocities are compared with the system fling
 * threshold to choose between swipe and tap, while two-finger moves compare the fingers' paths to
 * raise scroll callbacks.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.pelvaro.hdx.client.LogHelper.Logger;

/**
 * extension of GestureDetector set up to handle two and three finger gestures.
 */
public class CustomGestureDetector extends GestureDetector {
    /**
     * Direction handed to the multi-finger callbacks; NONE means the fingers did not agree in sign
     * on either axis, or the move test found no common direction.
     */
    public enum MultiFingerGestureDirection {
        NONE,
        DOWN,
        UP,
        LEFT,
        RIGHT
    }

    /**
     * Scale listener that consumes nothing; because onScaleBegin returns false, a
     * ScaleGestureDetector using it does not go on to call onScale for that gesture.
     */
    public static final ScaleGestureDetector.OnScaleGestureListener NO_OP_SCALE_LISTENER = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    /**
     * Adds the multi-finger callbacks to the standard single-finger ones; the detector calls them
     * only when it was built with multiFingerEnabled true, and their return values become the
     * result of onTouchEvent, except for onTwoFingerScroll.
     */
    public interface TwoFingerGestureListener extends GestureDetector.OnGestureListener {
        boolean onTwoFingerTap(MotionEvent e);

        /**
         * Invoked when a three finger swipe has been detected. The common direction of the
         * fingers is reported through a {@link MultiFingerGestureDirection}) value.
         * <p>
         * Please note that this method is invoked only when a finger has been released from the
         * touch screen with a velocity above the minimum fling velocity.
         * </p>
         * @param direction swipe direction of the fingers
         * @param downEvent input pointer down motion event
         * @param upEvent input pointer up motion event
         * @param velocitieXFinger0 velocity of finger0 in x axis
         * @param velocitieYFinger0 velocity of finger0 in Y axis
         * @param velocitieXFinger1 velocity of finger1 in x axis
         * @param velocitieYFinger1 velocity of finger1 in Y axis
         * @param velocitieXFinger2 velocity of finger2 in x axis
         * @param velocitieYFinger2 velocity of finger2 in Y axis
         */
        boolean onTwoFingerSwipeFull(MultiFingerGestureDirection direction,
                                     MotionEvent downEvent,
                                     MotionEvent upEvent,
                                     float velocitieXFinger0,
                                     float velocitieYFinger0,
                                     float velocitieXFinger1,
                                     float velocitieYFinger1,
                                     float velocitieXFinger2,
                                     float velocitieYFinger2);

        /**
         * Invoked when a two finger swipe has been detected. The common direction of both
         * fingers is reported through a {@link MultiFingerGestureDirection}) value.
         * <p>
         * Please note that this method is invoked only when a finger has been released from the
         * touch screen with a velocity above the minimum fling velocity.
         * </p>
         * @param direction swipe direction of the fingers
         * @param downEvent input pointer down motion event
         * @param upEvent input pointer up motion event
         * @param velocitieXFinger0 velocity of finger0 in x axis
         * @param velocitieYFinger0 velocity of finger0 in Y axis
         * @param velocitieXFinger1 velocity of finger1 in x axis
         * @param velocitieYFinger1 velocity of finger1 in Y axis
         */
        boolean onTwoFingerSwipe(MultiFingerGestureDirection direction,
                                  MotionEvent downEvent,
                                  MotionEvent upEvent,
                                  float velocitieXFinger0,
                                  float velocitieYFinger0,
                                  float velocitieXFinger1,
                                  float velocitieYFinger1);
        /**
         * Called on the release of one of three fingers when no fling speed was reached and at
         * most 100 ms have passed since the third finger touched down.
         */
        boolean onThreeFingerTap(MotionEvent e);

        /**
         * distance is the signed step since the previous move sample of the finger that moved
         * farther; it is negative for DOWN and RIGHT and positive for UP and LEFT, and its return
         * value is ignored.
         */
        boolean onTwoFingerScroll(MultiFingerGestureDirection direction, MotionEvent downEvent, MotionEvent lastCurrentEvent, float distance);
    }

    /**
     * Phase of the current touch sequence, keyed by the number of pointers and the last action;
     * handlers read it before acting on a move or release and set it after each event they handle.
     */
    private enum MotionEventState {
        IDLE,

        ONE_POINTER_DOWN,
        ONE_POINTER_MOVE,
        ONE_POINTER_UP,

        TWO_POINTERS_DOWN,
        TWO_POINTERS_MOVE,
        TWO_POINTERS_UP,

        THREE_POINTERS_DOWN,
        THREE_POINTERS_MOVE,
        THREE_POINTERS_UP
    }

    private MotionEventState state;
    /**
     * Obtained lazily by onTouchEvent, fed every event, and recycled and cleared only after a
     * three-finger release, so two-finger gestures keep adding to the same tracker.
     */
    private VelocityTracker velocityTracker;
    /**
     * Scaled thresholds in pixels per second from ViewConfiguration: a release counts as a swipe
     * only above the minimum, and computed velocities are clamped to the maximum.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final boolean multiFingerEnabled;
    /**
     * Event time in milliseconds of the pointer-down that made two or three fingers; a release
     * within 100 ms of it, without fling speed, counts as a tap.
     */
    private long downTime;
    /**
     * Copy of the latest down event, but during two-finger moves it is replaced by each move
     * sample, so it acts as the previous point for the next scroll step.
     */
    private MotionEvent lastDownEvent;
    /**
     * Copy taken when the second finger lands; it is the reference for the angle test and the
     * downEvent of a two-finger swipe, and it is set to null on release.
     */
    private MotionEvent twoFingerStartEvent;
    /**
     * Written by detectTwoFingerDirection and read right after it by the two-finger move handler;
     * swipeInProgress decides whether a scroll is reported at all.
     */
    private boolean swipeInProgress;
    private float swipeDistance;

    private final TwoFingerGestureListener gestureListener;

    /**
     * The listener is passed to the base detector for single-finger callbacks and kept as
     * gestureListener for multi-finger ones; a null listener ends in NullPointerException.
     */
    public CustomGestureDetector(Context context, TwoFingerGestureListener listener, boolean multiFingerEnabled) {
        super(context, listener);
        if (listener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }
        gestureListener = listener;
        this.multiFingerEnabled = multiFingerEnabled;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        state = MotionEventState.IDLE;

        // Long press is off, so a finger held still never fires onLongPress.
        setIsLongpressEnabled(false);
    }

    /**
     * A null logger returns the listener itself; otherwise the wrapper logs each call and its
     * result and passes arguments and return values through unchanged.
     */
    public static ScaleGestureDetector.OnScaleGestureListener withScaleLogging(ScaleGestureDetector.OnScaleGestureListener listener, Logger logger) {
        if (logger == null) {
            return listener;
        }
        ScaleGestureDetector.OnScaleGestureListener result = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                logger.log("onScale()");
                boolean consumed = listener.onScale(scaleGestureDetector);
                logger.log("onScale() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                logger.log("onScaleBegin()");
                boolean consumed = listener.onScaleBegin(scaleGestureDetector);
                logger.log("onScaleBegin() returned " + consumed);
                return consumed;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                logger.log("onScaleEnd()");
                listener.onScaleEnd(scaleGestureDetector);
            }
        };
        return result;
    }

    /**
     * Same wrapping for the multi-finger listener, covering both the multi-finger and the base
     * GestureDetector callbacks; a null logger returns the listener itself.
     */
    public static TwoFingerGestureListener withTwoFingerLogging(TwoFingerGestureListener listener, Logger logger) {
        if (logger == null) {
            return listener;
        }
        TwoFingerGestureListener result = new TwoFingerGestureListener() {
            @Override
            public boolean onTwoFingerTap(MotionEvent e) {
                logger.log("onTwoFingerTap(" + e + ")");
                boolean consumed = listener.onTwoFingerTap(e);
                logger.log("onTwoFingerTap() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onTwoFingerSwipeFull(MultiFingerGestureDirection direction, MotionEvent downEvent, MotionEvent upEvent, float velocitieXFinger0, float velocitieYFinger0, float velocitieXFinger1, float velocitieYFinger1, float velocitieXFinger2, float velocitieYFinger2) {
                logger.log("onTwoFingerSwipe(" + direction.name() + ", " + downEvent + ", " + upEvent + ", " + velocitieXFinger0 + ", " + velocitieYFinger0 + ", " + velocitieXFinger1 + ", " + velocitieYFinger1 + ", " + velocitieXFinger2 + ", " + velocitieYFinger2 + ")");
                boolean consumed = listener.onTwoFingerSwipeFull(direction, downEvent, upEvent, velocitieXFinger0, velocitieYFinger0, velocitieXFinger1, velocitieYFinger1, velocitieXFinger2, velocitieYFinger2);
                logger.log("onTwoFingerSwipe() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onTwoFingerSwipe(MultiFingerGestureDirection direction, MotionEvent downEvent, MotionEvent upEvent, float velocitieXFinger0, float velocitieYFinger0, float velocitieXFinger1, float velocitieYFinger1) {
                logger.log("onTwoFingerSwipe(" + direction.name() + ", " + downEvent + ", " + upEvent + ", " + velocitieXFinger0 + ", " + velocitieYFinger0 + ", " + velocitieXFinger1 + ", " + velocitieYFinger1 + ", )");
                boolean consumed = listener.onTwoFingerSwipe(direction, downEvent, upEvent, velocitieXFinger0, velocitieYFinger0,velocitieXFinger1, velocitieYFinger1);
                logger.log("onTwoFingerSwipe() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onThreeFingerTap(MotionEvent e) {
                logger.log("onThreeFingerTap(" + e + ")");
                boolean consumed = listener.onThreeFingerTap(e);
                logger.log("onThreeFingerTap() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onTwoFingerScroll(MultiFingerGestureDirection direction, MotionEvent downEvent, MotionEvent lastCurrentEvent, float distance) {
                logger.log("onTwoFingerScroll(" + direction.name() + ", " + downEvent + ", " + lastCurrentEvent + ", " + distance + ")");
                boolean consumed = listener.onTwoFingerScroll(direction, downEvent, lastCurrentEvent, distance);
                logger.log("onTwoFingerScroll() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                logger.log("onDown(" + e + ")");
                boolean consumed = listener.onDown(e);
                logger.log("onDown() returned " + consumed);
                return consumed;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float veloX, float veloY) {
                logger.log("onFling(" + e1 + ", " + e2 + ", " + veloX + ", " + veloY + ")");
                boolean consumed = listener.onFling(e1, e2, veloX, veloY);
                logger.log("onFling() returned " + consumed);
                return consumed;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                logger.log("onShowPress(" + e + ")");
                listener.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
                logger.log("onScroll(, " + e1 + ", " + e2 + ", " + distX + ", " + distY + ")");
                boolean consumed = listener.onScroll(e1, e2, distX, distY);
                logger.log("onScroll() returned " + consumed);
                return consumed;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                logger.log("onShowPress(" + e + ")");
                listener.onShowPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                logger.log("onSingleTapUp(" + e + ")");
                boolean consumed = listener.onSingleTapUp(e);
                logger.log("onSingleTapUp() returned " + consumed);
                return consumed;
            }
        };
        return result;
    }

    /**
     * A direction is reported only when all three fingers agree in sign on one axis, and Y is
     * tested first, so a common vertical sign wins even over a faster horizontal motion; negative
     * Y velocity means UP because screen Y grows downward, and a zero on any finger breaks
     * agreement on that axis.
     */
    private static MultiFingerGestureDirection classifyThreeFingerDirection(float veloX1, float veloY1, float veloX2, float veloY2, float veloX3, float veloY3) {
        if (0 > veloY1 && 0 > veloY2 && 0 > veloY3) {
            return MultiFingerGestureDirection.UP;
        }
        if (0 < veloY1 && 0 < veloY2 && 0 < veloY3) {
            return MultiFingerGestureDirection.DOWN;
        }
        if (0 > veloX1 && 0 > veloX2 && 0 > veloX3) {
            return MultiFingerGestureDirection.LEFT;
        }
        if (0 < veloX1 && 0 < veloX2 && 0 < veloX3) {
            return MultiFingerGestureDirection.RIGHT;
        }
        return MultiFingerGestureDirection.NONE;
    }

    /**
     * Same rule for two fingers: with X velocities 300 and 250 and Y velocities -20 and -10 the
     * result is UP, because the vertical checks run before the horizontal ones.
     */
    private static MultiFingerGestureDirection classifyTwoFingerDirection(float veloX1, float veloY1, float veloX2, float veloY2) {
        if (0 > veloY1 && 0 > veloY2) {
            return MultiFingerGestureDirection.UP;
        }
        if (0 < veloY1 && 0 < veloY2) {
            return MultiFingerGestureDirection.DOWN;
        }
        if (0 > veloX1 && 0 > veloX2) {
            return MultiFingerGestureDirection.LEFT;
        }
        if (0 < veloX1 && 0 < veloX2) {
            return MultiFingerGestureDirection.RIGHT;
        }
        return MultiFingerGestureDirection.NONE;
    }

    /**
     * upEvent is the current move, currentMove the previous sample and downEvent the two-finger
     * start; the deltas are previous minus current, so a finger moving down the screen gives a
     * negative delta Y.
     */
    private MultiFingerGestureDirection detectTwoFingerDirection(MotionEvent upEvent, MotionEvent currentMove, MotionEvent downEvent) {
        MultiFingerGestureDirection gestureDirection = MultiFingerGestureDirection.NONE;
        float upEventX0 = upEvent.getX(0);
        float upEventY0 = upEvent.getY(0);
        float upEventX1 = upEvent.getX(1);
        float upEventY1 = upEvent.getY(1);

        float currentMoveX0 = currentMove.getX(0);
        float currentMoveY0 = currentMove.getY(0);
        float currentMoveX1 = currentMove.getX(1);
        float currentMoveY1 = currentMove.getY(1);

        float deltaX0 = currentMoveX0 - upEventX0;
        float deltaY0 = currentMoveY0 - upEventY0;
        float deltaX1 = currentMoveX1 - upEventX1;
        float deltaY1 = currentMoveY1 - upEventY1;
        float distX0 = upEventX0 - downEvent.getX(0);
        float distY0 = upEventY0 - downEvent.getY(0);
        float distX1 = upEventX1 - downEvent.getX(1);
        float distY1 = upEventY1 - downEvent.getY(1);
        // The angles compare each finger's whole path since the start, so the step direction is
        // trusted only while both fingers head roughly the same way.
        float angle0 = (float) Math.toDegrees(Math.atan2(distY0, distX0)); // Angle of finger 0 movement since the start (degrees)
        float angle1 = (float) Math.toDegrees(Math.atan2(distY1, distX1)); // Angle of finger 1 movement since the start (degrees)
        float angleDiff = Math.abs(angle0 - angle1);
        // The angles come from atan2 and lie in (-180, 180], so the difference is folded into
        // [0, 180] before it is compared.
        if (angleDiff > 180) {
            angleDiff = 360 - angleDiff;
        }
        // Example: with starting Y 80 and 90, previous Y 100 and 110, current Y 120 and 125, and X
        // unchanged, both angles are 90 and the difference is 0; the deltas are -20 and -15,
        // giving DOWN with swipeDistance -20.
        if (angleDiff < 90) {
            if (0 > deltaY0 && 0 > deltaY1) {
                gestureDirection = MultiFingerGestureDirection.DOWN;
                swipeDistance = (deltaY0 > deltaY1 ? deltaY1 : deltaY0);
            } else if (0 < deltaY0 && 0 < deltaY1) {
                gestureDirection = MultiFingerGestureDirection.UP;
                swipeDistance = (deltaY0 > deltaY1 ? deltaY0 : deltaY1);
            } else if (0 > deltaX0 && 0 > deltaX1) {
                gestureDirection = MultiFingerGestureDirection.RIGHT;
                swipeDistance = (deltaX0 > deltaX1 ? deltaX1 : deltaX0);
            } else if (0 < deltaX0 && 0 < deltaX1) {
                gestureDirection = MultiFingerGestureDirection.LEFT;
                swipeDistance = (deltaX0 > deltaX1 ? deltaX0 : deltaX1);
            }
            // When the angle test passes but no axis agrees, swipeInProgress keeps its earlier
            // value, so a scroll can still be reported with direction NONE; a failed angle test
            // clears it.
            if (gestureDirection != MultiFingerGestureDirection.NONE) {
                swipeInProgress = true;
            }
        } else {
            swipeInProgress = false;
        }
        return gestureDirection;
    }

    /**
     * Passes single-finger events to the base GestureDetector so the standard callbacks fire,
     * keeping a copy of each down event.
     */
    private boolean handleOnePointer(MotionEvent motionEvent) {
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastDownEvent = MotionEvent.obtain(motionEvent);
                state = MotionEventState.ONE_POINTER_DOWN;
                result = super.onTouchEvent(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or release is forwarded only while the state shows a single-finger
                // sequence, so the first event after lifting out of a two-finger gesture is not
                // forwarded.
                if (MotionEventState.ONE_POINTER_DOWN == state || MotionEventState.ONE_POINTER_MOVE == state) {
                    boolean consumed = super.onTouchEvent(motionEvent);
                    result = result || consumed;
                }
                state = (MotionEvent.ACTION_UP == action ? MotionEventState.IDLE : MotionEventState.ONE_POINTER_MOVE);
                break;
            // A cancel is always forwarded and returns the detector to IDLE.
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(motionEvent);
                state = MotionEventState.IDLE;
                break;
        }
        return result;
    }

    /**
     * Handles events that carry two pointers: the second finger landing, two-finger moves, and the
     * release of one of the two.
     */
    private boolean handleTwoPointers(MotionEvent motionEvent) {
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // When a second finger joins a single-finger gesture, the base detector gets a
                // copy marked ACTION_CANCEL so it stops tracking its tap or scroll; the copy is
                // recycled after use.
                if (MotionEventState.ONE_POINTER_DOWN == state || MotionEventState.ONE_POINTER_MOVE == state) {
                    final MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                state = MotionEventState.TWO_POINTERS_DOWN;
                downTime = motionEvent.getEventTime();
                lastDownEvent = MotionEvent.obtain(motionEvent);
                twoFingerStartEvent = MotionEvent.obtain(motionEvent);
                swipeInProgress = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (MotionEventState.TWO_POINTERS_DOWN == state || MotionEventState.TWO_POINTERS_MOVE == state) {
                    // Uses the previous sample as the reference point and falls back to the start
                    // event when there is no previous copy.
                    final MotionEvent currentUpEvent = (lastDownEvent != null) ? lastDownEvent : twoFingerStartEvent;
                    final MultiFingerGestureDirection swipeDirection = detectTwoFingerDirection(motionEvent, currentUpEvent, twoFingerStartEvent);
                    if (swipeInProgress) {
                        // The scroll is reported with the previous sample and the current event;
                        // the event counts as consumed whatever the listener returns.
                        gestureListener.onTwoFingerScroll(swipeDirection, lastDownEvent, motionEvent, swipeDistance);
                        result = true;
                    } else {
                        result = false;
                    }
                    // The previous sample is replaced by a fresh copy on every move. The old copy
                    // is recycled first.
                    if (lastDownEvent != null) {
                        lastDownEvent.recycle();
                    }
                    lastDownEvent = MotionEvent.obtain(motionEvent);
                }
                // The state becomes TWO_POINTERS_MOVE after any two-pointer move, whether or not
                // the move was processed.
                state = MotionEventState.TWO_POINTERS_MOVE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Starts as true, so the release counts as consumed even when it is neither a
                // swipe nor a tap.
                result = true;
                if (MotionEventState.TWO_POINTERS_DOWN == state || MotionEventState.TWO_POINTERS_MOVE == state) {
                    final VelocityTracker velocityTracker2 = velocityTracker;
                    // computeCurrentVelocity(1000, max) gives pixels per second clamped to
                    // maxFlingVelocity; velocities are read for pointer ids 0 and 1.
                    velocityTracker2.computeCurrentVelocity(1000, maxFlingVelocity);
                    final float velocityXFinger0 = velocityTracker2.getXVelocity(0);
                    final float velocityYFinger0 = velocityTracker2.getYVelocity(0);
                    final float velocityXFinger1 = velocityTracker2.getXVelocity(1);
                    final float velocityYFinger1 = velocityTracker2.getYVelocity(1);
                    // As written, a swipe needs finger 0's Y speed above the minimum, or finger
                    // 0's X speed and finger 1's Y speed together above it, or finger 1's X speed
                    // above it; with a minimum of 50, a finger-0 Y velocity of -800 passes the
                    // first clause.
                    if (Math.abs(velocityYFinger0) > minFlingVelocity || (Math.abs(velocityXFinger0) > minFlingVelocity && Math.abs(velocityYFinger1) > minFlingVelocity) || Math.abs(velocityXFinger1) > minFlingVelocity) {
                        final MultiFingerGestureDirection swipeDirection = classifyTwoFingerDirection(velocityXFinger0, velocityYFinger0, velocityXFinger1, velocityYFinger1);
                        result = gestureListener.onTwoFingerSwipe(swipeDirection, twoFingerStartEvent, motionEvent, velocityXFinger0, velocityYFinger0, velocityXFinger1, velocityYFinger1);
                    } else if (motionEvent.getEventTime() - downTime <= 100) {
                        result = gestureListener.onTwoFingerTap(motionEvent);
                    }
                }
                state = MotionEventState.TWO_POINTERS_UP;
                twoFingerStartEvent = null;
                break;
        }
        return result;
    }

    /**
     * Handles events that carry three pointers; three-finger moves fall through the switch and
     * return false.
     */
    private boolean handleThreePointers(MotionEvent motionEvent) {
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                state = MotionEventState.THREE_POINTERS_DOWN;
                downTime = motionEvent.getEventTime();
                // This copy becomes the downEvent passed to the three-finger swipe callback.
                lastDownEvent = MotionEvent.obtain(motionEvent);
                result = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                state = MotionEventState.THREE_POINTERS_UP;
                final VelocityTracker velocityTracker2 = velocityTracker;
                velocityTracker2.computeCurrentVelocity(1000, maxFlingVelocity);
                final float velocityXFinger0 = velocityTracker2.getXVelocity(0);
                final float velocityYFinger0 = velocityTracker2.getYVelocity(0);
                final float velocityXFinger1 = velocityTracker2.getXVelocity(1);
                final float velocityYFinger1 = velocityTracker2.getYVelocity(1);
                final float velocityXFinger2 = velocityTracker2.getXVelocity(2);
                final float velocityYFinger2 = velocityTracker2.getYVelocity(2);
                // The same chained speed test as for two fingers, extended to finger 2: the Y
                // speed of finger 0, X of 0 with Y of 1, X of 1 with Y of 2, or the X speed of
                // finger 2.
                if (Math.abs(velocityYFinger0) > minFlingVelocity || (Math.abs(velocityXFinger0) > minFlingVelocity && Math.abs(velocityYFinger1) > minFlingVelocity) || (Math.abs(velocityXFinger1) > minFlingVelocity && Math.abs(velocityYFinger2) > minFlingVelocity) || Math.abs(velocityXFinger2) > minFlingVelocity) {
                    final MultiFingerGestureDirection swipeDirection = classifyThreeFingerDirection(velocityXFinger0, velocityYFinger0, velocityXFinger1, velocityYFinger1, velocityXFinger2, velocityYFinger2);
                    result = gestureListener.onTwoFingerSwipeFull(swipeDirection, lastDownEvent, motionEvent, velocityXFinger0, velocityYFinger0, velocityXFinger1, velocityYFinger1, velocityXFinger2, velocityYFinger2);
                } else {
                    // No fling and more than 100 ms since the third finger went down gives false
                    // without any callback.
                    result = (motionEvent.getEventTime() - downTime > 100 ? false : gestureListener.onThreeFingerTap(motionEvent));
                }
                // The tracker is recycled, and the next event obtains a new one.
                // Two-finger releases keep their tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With multi-finger handling off, every event goes straight to the base detector, and only
        // the down copy is kept.
        if (!multiFingerEnabled) {
            final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            if (MotionEvent.ACTION_DOWN == action) {
                lastDownEvent = MotionEvent.obtain(motionEvent);
            }
            return super.onTouchEvent(motionEvent);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Each event is added before dispatch so velocities computed at a release include that
        // release.
        velocityTracker.addMovement(motionEvent);
        // The pointer count in ACTION_POINTER_UP still includes the lifting finger, so releasing
        // one of two fingers reaches handleTwoPointers; counts above three reach no handler and
        // return false.
        switch (motionEvent.getPointerCount()) {
            case 1:
                return handleOnePointer(motionEvent);
            case 2:
                return handleTwoPointers(motionEvent);
            case 3:
                return handleThreePointers(motionEvent);
        }
        return false;
    }
}
