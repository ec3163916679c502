/*
 * Performs one fling step: it decays the controller's velocities, moves the viewport opposite to
 * velocity times elapsed milliseconds, and reposts itself after 16 ms. It stops when the step is
 * under 2 on both axes, or when the move or the post fails.
 */
package com.pelvaro.hdx.client.gui;

import android.os.SystemClock;

class FlingRunnable implements Runnable {

  private float friction;
  private long elapsedTime;
  final FlingController outer;

  FlingRunnable(FlingController outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    if (outer.lastEventTime == 0) {
      elapsedTime = 0;
      return;
    }

    // The first step assumes 16 ms at full speed. Later steps measure real time and compound the
    // friction, so after three steps the velocity has been scaled by 1 × 0.99 × 0.9801.
    if (elapsedTime == 0) {
      elapsedTime = 16;
      friction = 1f;
    } else {
      long now = SystemClock.uptimeMillis();
      elapsedTime = now - outer.lastEventTime;
      outer.lastEventTime = now;
      friction *= 0.99f;
    }

    outer.velocityX *= friction;
    outer.velocityY *= friction;
    int distanceX = (int) (elapsedTime * outer.velocityX);
    int distanceY = (int) (elapsedTime * outer.velocityY);
    // Example: a velocity of 0.5 over 16 ms gives 8, so moveBy receives -8.
    if ((Math.abs(distanceX) < 2 && Math.abs(distanceY) < 2) || !outer.controller.moveBy(distanceX * -1, distanceY * -1) || !outer.handler.postDelayed(this, 16)) {
      // Zeroing both fields stops the fling and lets the next start take the fixed 16 ms path.
      elapsedTime = outer.lastEventTime = 0;
    }
  }
}
