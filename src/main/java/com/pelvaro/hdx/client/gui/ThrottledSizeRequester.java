/*
 * Sends session size requests through a ThrottledRunner instead of directly. Each requestSize
 * posts a PendingSizeChange, which captures the pending flag when created. When run, it compares
 * against lastWidth and lastHeight before calling the delegate and updating them.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

import com.pelvaro.hdx.client.util.BoolSupplier;

import throttle.ThrottledRunner;
import throttle.Throttler;

class ThrottledSizeRequester implements SessionSizeRequester {
  int lastWidth;
  int lastHeight;
  final Throttler throttler;
  final Handler handler;
  final long delay;
  final BoolSupplier condition;
  final SessionSizeRequester requester;
  /**
   * Set once any request prefers media, and cleared when the runner hands a task to the outer
   * throttler.
   */
  boolean pending;
  private final Throttler throttle;

  ThrottledSizeRequester(Throttler throttler, Handler handler, long delay, BoolSupplier condition, SessionSizeRequester requester) {
    this.throttler = throttler;
    this.handler = handler;
    this.delay = delay;
    this.condition = condition;
    this.requester = requester;
    // Wraps the given throttler so that pending is reset before each forwarded task;
    // ThrottledRunner also receives the handler, delay and condition.
    throttle = new ThrottledRunner(new Throttler() {
      @Override
      public void post(Task task) {
        // Clear the pending flag before the task is handed on.
        pending = false;

        throttler.post(task);

      }
    }, handler, delay, condition);

  }

  @Override
  public void requestSize(int w, int h, boolean preferMedia, int left, int top) {

    // This has to be set before the task is built, since PendingSizeChange copies pending in its
    // constructor.
    pending = pending || preferMedia;
    throttle.post(new PendingSizeChange(this, w, h, left, top));
  }
}
