/*
 * Declares the size request call and two decorators: one logs each request before forwarding it,
 * and the other routes requests through a ThrottledSizeRequester.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.BoolSupplier;

import throttle.Throttler;

public interface SessionSizeRequester {
  void requestSize(int w, int h, boolean preferMedia, int visibleWidth, int visibleHeight);

  class SessionSizeRequesters {
    /**
     * Logs width, height and preferMedia, then forwards every argument unchanged.
     */
    private static void logAndRequest(LogHelper.Logger logger, SessionSizeRequester delegate, int w, int h, boolean preferMedia, int left, int top) {
      logger.log("requestSessionSizeChange(" + w + ", " + h + ", " + preferMedia);
      delegate.requestSize(w, h, preferMedia, left, top);
    }

    public static SessionSizeRequester withLogging(final SessionSizeRequester delegate, final LogHelper.Logger logger) {
      // A null logger returns the delegate itself instead of a wrapper.
      return logger != null ? new SessionSizeRequester() {
        @Override
        public void requestSize(int w, int h, boolean preferMedia, int left, int top) {
          logAndRequest(logger, delegate, w, h, preferMedia, left, top);
        }
      } : delegate;
    }

    /**
     * The Throttler, Handler, delay and condition configure the throttled runner, and the delegate
     * receives the size requests that get through.
     */
    public static SessionSizeRequester throttled(final SessionSizeRequester delegate, Throttler throttler, Handler handler, BoolSupplier active, long throttleMillis) {
      return new ThrottledSizeRequester(throttler, handler, throttleMillis, active, delegate);
    }


  }
}
