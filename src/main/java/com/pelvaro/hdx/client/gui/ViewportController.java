/*
 * Declares viewport operations and decorators that wrap a controller. ViewportControllerDelegate
 * forwards every call to its target, and each decorator overrides only the calls it changes.
 * withCompletionCheck and withOverride add a zoom after resizeSession, withLogging logs state
 * around calls, and withScale converts zoom and scale values to another unit. Decorators can be
 * stacked, and a decorator that calls zoomTo goes through its own zoomTo, which forwards to
 * target.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Rect;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.BoolSupplier;

import geometry.Rect2;

/**
 * Gives access to the viewport of a session and requests changes to it and to the session size.
 */
public interface ViewportController extends ViewportProvider {

  /** Move the viewport to a specified location. */
  boolean moveTo(int x, int y);

  /** Move the viewport so that the specified region becomes visible. */
  boolean moveToShow(int left, int top, int right, int bottom, boolean expand, boolean resize);

  /** Update the size of the view the session is mapped to. */
  boolean resizeDisplayView(int left, int top, int width, int height);

  /** Request a change of the session size. */
  boolean resizeSession(int width, int height, int visibleWidth, int visibleHeight, boolean force);

  /** Zoom to the given percentage around the given origin. */
  boolean zoomTo(int percentage, int originX, int originY);

  void batchEnd();

  /**
   * Forwarded unchanged by every decorator here, and withLogging does not log it.
   */
  void sync();

  /** Move the viewport by the given delta. */
  boolean moveBy(int dx, int dy);

  void batchStart();

  class ViewportControllers {
    /**
     * After each resizeSession, this calls zoomTo(0, 0, 0) when postCondition is true now or was
     * true after the previous resize. Example: true, then false, then false zooms on the first two
     * calls only.
     */
    public static ViewportController withCompletionCheck(ViewportController delegate, final BoolSupplier postCondition) {
      return new ViewportControllerDelegate(delegate) {
        private boolean mediaReady;
        @Override
        public boolean resizeSession(int left, int top, int right, int bottom, boolean force) {
          boolean result = super.resizeSession(left, top, right, bottom, force);
          // This local shadows the field, which still holds the previous call's value until the
          // finally block.
          boolean mediaReady = postCondition.getAsBoolean();
          try {
            if (mediaReady || this.mediaReady) {
              // zoomTo is placed first so that it runs even when result is already true.
              result = zoomTo(0, 0, 0) || result;
            }
          } finally {
            // Saved in finally so that the next call sees this value even if zoomTo throws.
            this.mediaReady = mediaReady;
          }
          return result;
        }
      };
    }

    /**
     * The resize always runs; when condition is true, its result is replaced by that of
     * zoomTo(100, 0, 0).
     */
    public static ViewportController withOverride(ViewportController delegate, final BoolSupplier condition) {
      return new ViewportControllerDelegate(delegate) {
        @Override
        public boolean resizeSession(int left, int top, int right, int bottom, boolean force) {
          boolean result = super.resizeSession(left, top, right, bottom, force);
          return condition.getAsBoolean() ? zoomTo(100, 0, 0) : result;
        }
      };
    }

    /**
     * A null logger returns the delegate itself. Otherwise each overridden call logs the viewport
     * before and after, plus the scale after. Calls that are not overridden, such as sync and the
     * getters, are forwarded without logging.
     */
    public static ViewportController withLogging(ViewportController delegate, final LogHelper.Logger logger) {
      return logger == null ? delegate : new ViewportControllerDelegate(delegate) {
        @Override
        public boolean moveTo(int x, int y) {
          logger.log("ViewportController.moveTo(" + x + "," + y + "), viewport before: " + getViewport().toString());
          final boolean result = target.moveTo(x, y);
          logger.log("ViewportController.moveTo() after, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          return result;
        }

        @Override
        public boolean moveToShow(int left, int top, int right, int bottom, boolean expand, boolean resize) {
          logger.log("ViewportController.moveToShow(" + left + "," + top + "," + right + "," +bottom + "," + expand + "," + resize + "), viewport before: " + getViewport().toString());
          final boolean result = target.moveToShow(left, top, right, bottom, expand, resize);
          logger.log("ViewportController.moveToShow() after, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          return result;
        }

        @Override
        public boolean resizeDisplayView(int left, int top, int width, int height) {
          // Logs width and height; left and top are forwarded but not logged.
          logger.log("ViewportController.resizeDisplayView(" + width + "," + height + "), viewport before: " + getViewport().toString());
          final boolean result = target.resizeDisplayView(left, top, width, height);
          logger.log("ViewportController.resizeDisplayView() after, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          return result;
        }

        @Override
        public boolean resizeSession(int left, int top, int right, int bottom, boolean force) {
          // Logs the third and fourth arguments and force; the first two are forwarded but not
          // logged.
          logger.log("ViewportController.resizeSession(" + right + "," + bottom + "," + force + "), viewport before: " + getViewport().toString());
          final boolean result = target.resizeSession(left, top, right, bottom, force);
          logger.log("ViewportController.resizeSession() after, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          return result;
        }

        @Override
        public boolean zoomTo(int percentage, int originX, int originY) {
          logger.log("ViewportController.zoomTo(" + percentage + "," + originX + "," + originY + ") before, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          final boolean result = target.zoomTo(percentage, originX, originY);
          logger.log("ViewportController.zoomTo() after, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          return result;
        }

        @Override
        public void batchEnd() {
          logger.log("ViewportController.batchEnd()");
          target.batchEnd();
        }

        @Override
        public boolean moveBy(int delta_x, int delta_y) {
          logger.log("ViewportController.moveBy(" + delta_x + "," + delta_y + ") before, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          final boolean result = target.moveBy(delta_x, delta_y);
          logger.log("ViewportController.moveBy() after, viewport: " + getViewport().toString() + ", scale: " + target.getDisplayOrientation());
          return result;
        }

        @Override
        public void batchStart() {
          logger.log("ViewportController.batchStart()");
          target.batchStart();
        }
      };
    }

    /**
     * Returns delegate unwrapped when its mapPosition(1) already equals divisor. Otherwise
     * getDisplayOrientation and zoomTo values are converted between the target's unit and divisor.
     */
    public static ViewportController withScale(ViewportController delegate, final int divisor) {
      if (delegate.mapPosition(1) == divisor) return delegate;

      return new ViewportControllerDelegate(delegate) {
        // Read once at wrapping time, so later changes in the target's mapPosition are not seen.
        private final int basePosition = target.mapPosition(1);
        @Override
        public int getDisplayOrientation() {
          return toScaled(target.getDisplayOrientation());
        }

        private int toScaled(int d) {
          // Example: with basePosition 100 and divisor 1000, a target value of 150 becomes 1500,
          // and toUnscaled turns 2000 back into 200. Multiplying before dividing keeps integer
          // precision.
          return d * divisor / basePosition;
        }

        private int toUnscaled(int d) {
          return d * basePosition / divisor;
        }

        @Override
        public boolean zoomTo(int percentage, int originX, int originY) {
          return target.zoomTo(toUnscaled(percentage), originX, originY);
        }

        @Override
        public int mapPosition(int d) {
          // This matches the check above, so wrapping this result again with the same divisor
          // returns it unchanged. Callers that divide getDisplayOrientation by mapPosition(1) get
          // the same ratio through this wrapper as from the target.
          return d * divisor;
        }
      };
    }

    /**
     * Base for the decorators: every method forwards to target, so a subclass overrides only what
     * it changes.
     */
    protected abstract static class ViewportControllerDelegate implements ViewportController {
      protected final ViewportController target;

      ViewportControllerDelegate(ViewportController target) {
        this.target = target;
      }

      @Override
      public int getDisplayOrientation() {
        return target.getDisplayOrientation();
      }

      @Override
      public int getDisplayIndex() {
        return target.getDisplayIndex();
      }

      @Override
      public Rect2 getDesktopSize() {
        return target.getDesktopSize();
      }

      @Override
      public boolean moveTo(int x, int y) {
        return target.moveTo(x, y);
      }

      @Override
      public Rect2 getSessionSize() {
        return target.getSessionSize();
      }

      @Override
      public boolean moveToShow(int left, int top, int right, int bottom, boolean expand, boolean resize) {
        return target.moveToShow(left, top, right, bottom, expand, resize);
      }

      @Override
      public Rect getViewport() {
        return target.getViewport();
      }

      @Override
      public boolean resizeDisplayView(int left, int top, int width, int height) {
        return target.resizeDisplayView(left, top, width, height);
      }

      @Override
      public boolean resizeSession(int left, int top, int right, int bottom, boolean force) {
        return target.resizeSession(left, top, right, bottom, force);
      }

      @Override
      public boolean zoomTo(int percentage, int originX, int originY) {
        return target.zoomTo(percentage, originX, originY);
      }

      @Override
      public void batchEnd() {
        target.batchEnd();
      }

      @Override
      public void sync() {
        target.sync();
      }

      @Override
      public boolean moveBy(int delta_x, int delta_y) {
        return target.moveBy(delta_x, delta_y);
      }

      @Override
      public void batchStart() {
        target.batchStart();
      }

      @Override
      public int mapPosition(int d) {
        return target.mapPosition(d);
      }

    }
  }
}
