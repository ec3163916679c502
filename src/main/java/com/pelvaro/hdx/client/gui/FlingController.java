/*
 * Turns a fling's velocity into viewport units per millisecond and starts or redirects a
 * FlingRunnable that pans the viewport on the Handler. lastEventTime and both velocities are
 * shared with the runnable, and a nonzero lastEventTime marks a running fling.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.MotionEvent;

class FlingController implements FlingHandler {
  final ViewportController controller;
  final Handler handler;
  long lastEventTime;
  float velocityX, velocityY;
  private final Runnable flingRunnable;

  FlingController(ViewportController controller, Handler handler) {
    this.controller = controller;
    this.handler = handler;
    flingRunnable = new FlingRunnable(this);
  }

  /**
   * Returns false if nothing is running; otherwise it zeroes the time and runs the runnable once
   * so that it resets its own step state.
   */
  private boolean flingNow() {
    if (lastEventTime <= 0) {
      return false;
    }
    // Clearing the time makes the runnable stop the running fling.
    lastEventTime = 0;
    flingRunnable.run();
    return true;
  }

  @Override
  public boolean fling(MotionEvent e2, float velocity_x, float velocity_y) {
    if (velocity_x != 0.0f || velocity_y != 0.0f) {
      boolean started = flingNow();
      lastEventTime = e2.getEventTime();
      // Example: a scale of 100 and a mapPosition(1) of 100 give 100000 / 100 = 1000, so a
      // velocity of 2000 becomes 2 per millisecond.
      float divisor = (float) (controller.getDisplayOrientation() * 1000) / controller.mapPosition(1);
      velocityX = velocity_x / divisor;
      velocityY = velocity_y / divisor;
      // If a fling was running, its callback is still posted and will pick up the new time and
      // velocities, so only an idle fling is started here.
      if (!started)
        flingRunnable.run();
    } else {
      flingNow();
      // A fling without velocity only stops the current one.
      return false;

    }

    return true;
  }
}
