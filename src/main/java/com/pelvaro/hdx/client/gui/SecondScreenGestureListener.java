/*
 * Turns touch gestures on the second-screen surface into pointer moves, panning, flings and hint
 * or cursor feedback. The gesture detector calls these callbacks, and each one forwards to the
 * injected fling, pan or pointer handler and toggles the hint view. onShowPress shows the hint,
 * while onDown, onScroll and onSingleTapUp hide it. While the overlay view is visible, a press or
 * a two-finger tap does not move the pointer. Long press, three-finger tap and the remaining
 * two-finger callbacks only return fixed values.
 */
package com.pelvaro.hdx.client.gui;

import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pelvaro.client.hdxcast.HubConnection;
import com.pelvaro.hdx.client.util.IntSource;

import app.featureflag.FeatureFlagManager;

import cursor.CursorLocation;

public class SecondScreenGestureListener implements CustomGestureDetector.TwoFingerGestureListener {
  /**
   * Read on each two-finger tap to keep the pointer's x inside the screen.
   */
  private final IntSource screenWidthSupplier;
  // This object is used to handle fling actions
  private final FlingHandler flingHandler;
  // This object is used to handle scroll actions
  private final PanHandler scrollHandler;
  // This object is used to handle mouse pointer
  private final CursorLocation pointerHandler;

  // These objects are used to display the PC screen buffer, the small screen that shows
  // the user the interaction point and tapping hints
  private final View overlayView;
  private final View hintView;
  private final View cursorView;
  private final Animation cursorAnimation;

  public SecondScreenGestureListener(final FlingHandler flingHandler,
                                     final PanHandler scrollHandler,
                                     final CursorLocation pointerHandler,
                                     final View overlayView,
                                     final View hintView,
                                     final View cursorView,
                                     final Animation cursorAnimation,
                                     final IntSource screenWidthSupplier) {
    this.flingHandler = flingHandler;
    this.scrollHandler = scrollHandler;
    this.pointerHandler = pointerHandler;
    this.overlayView = overlayView;
    this.hintView = hintView;
    this.cursorView = cursorView;
    this.cursorAnimation = cursorAnimation;
    this.screenWidthSupplier = screenWidthSupplier;
  }

  @Override
  public void onLongPress(final MotionEvent event) {
  }

  @Override
  public boolean onFling(final MotionEvent earlierEvent,
                         final MotionEvent currentEvent,
                         final float speedX,
                         final float speedY) {
    // Only the starting event and the velocities reach the fling handler, and its result is
    // returned as the handled flag.
    return flingHandler.fling(earlierEvent, speedX, speedY);
  }

  @Override
  public boolean onScroll(final MotionEvent earlierEvent,
                          final MotionEvent currentEvent,
                          final float distanceX,
                          final float distanceY) {
    // Any scroll dismisses the tapping hint.
    if (hintView.getVisibility() != View.GONE) {
      hintView.setVisibility(View.GONE);
    }

    // Panning happens only when the detector passes the NO_MOTION_EVENT marker as the current
    // event, compared by reference. A scroll with a real current event only hides the hint and is
    // still reported as handled.
    if (currentEvent == InputListener.NO_MOTION_EVENT) {
      scrollHandler.pan(distanceX, distanceY);
    }
    return true;
  }

  @Override
  public void onShowPress(final MotionEvent event) {
    // The pointer follows the press only while the overlay view is not shown; the hint appears in
    // either case.
    if (overlayView.getVisibility() != View.VISIBLE) {
      pointerHandler.moveTo((int) event.getX(), (int) event.getY());
    }
    hintView.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onSingleTapUp(final MotionEvent event) {
    if (hintView.getVisibility() != View.GONE) {
      hintView.setVisibility(View.GONE);
    }
    return true;
  }

  @Override
  public boolean onTwoFingerTap(final MotionEvent event) {
    if (overlayView.getVisibility() != View.VISIBLE) {
      // place the pointer relative to the midpoint between the fingers
      final float x1 = event.getX(0);
      final float y1 = event.getY(0);
      final float x2 = event.getX(1);
      final float y2 = event.getY(1);

      // Worked example: fingers at (100,200) and (200,200) give distance 100 and angle
      // atan(0/100)=0, so dx=0 and dy=100. With the midpoint at (150,200), the pointer lands at
      // (150,100), one finger-gap above the midpoint.
      final double distance = sqrt(pow(x2 - x1, 2) + pow(y2 - y1, 2));
      // When both fingers share an x but differ in y, the float division yields an infinity and
      // atan gives plus or minus a right angle. The offset then becomes horizontal: dx is plus or
      // minus the distance and dy is about 0.
      double angle = atan((y2 - y1) / (x2 - x1));
      final double dx = distance * sin(angle);
      final double dy = distance * cos(angle);

      // The angle variable is reused here to hold the midpoint x.
      angle = (x1 + x2) / 2;
      // x is clamped between 0 and the screen width minus 13; y is only kept non-negative.
      double mx = max(min(angle + dx, screenWidthSupplier.getAsInt() - 13), 0);
      double my = max(((y1 + y2) / 2) - dy, 0);
      pointerHandler.moveTo((int) mx, (int) my);
    }

    return true;
  }

  @Override
  public boolean onThreeFingerTap(final MotionEvent event) {
    return true;
  }

  @Override
  public boolean onTwoFingerSwipe(final CustomGestureDetector.MultiFingerGestureDirection direction,
                                   final MotionEvent currentEvent,
                                   final MotionEvent firstEvent,
                                   final float distanceX0,
                                   final float distanceY0,
                                   final float distanceX,
                                   final float distanceY) {
    boolean continueSwipe;

    // A downward two-finger swipe enables audio on the hub connection only when the feature flag
    // check passes and a connection instance exists. It returns true in that case and false for
    // every other swipe.
    if (FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_workspace_hub", Boolean.TRUE)
            && (direction == CustomGestureDetector.MultiFingerGestureDirection.DOWN)
            && (HubConnection.HubConnectionFactory.getInstance() != null)) {
      HubConnection.HubConnectionFactory.getInstance().setAudioEnabled(true);
      continueSwipe = true;
    } else {
      continueSwipe = false;
    }
    return continueSwipe;
  }

  @Override
  public boolean onTwoFingerSwipeFull(final CustomGestureDetector.MultiFingerGestureDirection direction,
                                      final MotionEvent currentEvent,
                                      final MotionEvent firstEvent,
                                      final float distanceX0,
                                      final float distanceY0,
                                      final float distanceX1,
                                      final float distanceY1,
                                      final float distanceX,
                                      final float distanceY) {
    return false;
  }

  @Override
  public boolean onTwoFingerScroll(final CustomGestureDetector.MultiFingerGestureDirection direction,
                                    final MotionEvent currentEvent,
                                    final MotionEvent firstEvent,
                                    final float distance) {
    return false;
  }

  @Override
  public boolean onDown(final MotionEvent event) {
    if (hintView.getVisibility() != View.GONE) {
      hintView.setVisibility(View.GONE);
    }
    // The cast requires the cursor view's layout params to be LinearLayout params, otherwise a
    // ClassCastException is thrown.
    final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.cursorView.getLayoutParams();
    final int centerX = (int)event.getX( );
    final int centerY = (int)event.getY( );
    final int halfWidth = lp.width / 2;
    final int halfHeight = lp.height / 2;
    // The left and top margins place the cursor view's centre on the touch point; for example, a
    // touch at (300,400) with a 40x40 view gives left 280 and top 380.
    lp.leftMargin = centerX - halfWidth;
    lp.rightMargin = centerX + halfWidth;
    lp.topMargin = centerY - halfHeight;
    lp.bottomMargin = centerY + halfHeight;

    // Requesting layout makes the new margins take effect before the cursor animation starts.
    this.cursorView.requestLayout( );
    this.cursorView.startAnimation(this.cursorAnimation);
    return true;
  }
}
