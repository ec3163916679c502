/*
 * Declares the fling callback, which takes the last motion event and two velocities, and a factory
 * that returns a FlingController for a viewport controller and a Handler.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.MotionEvent;

public interface FlingHandler {
  boolean fling(MotionEvent e2, float velocity_x, float velocity_y);

  class FlingHandlers {
    public static FlingHandler create(final ViewportController controller, final Handler handler) {
      return new FlingController(controller, handler);
    }
  }
}
