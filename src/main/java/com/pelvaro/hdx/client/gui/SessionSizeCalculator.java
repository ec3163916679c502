/*
 * Defines how the remote session's frame-buffer size is obtained per screen orientation, plus a
 * factory of composable implementations. createOrientationTracker records the size seen in the
 * first orientation and derives the other orientation's size from one later update; createFixed
 * returns constants. The other factories wrap a delegate, forwarding update and reset down the
 * chain while adjusting what the getters return. They do this by heap-bounded caching, logging,
 * minimum clamping, switching, offset compensation, a fixed override or scaling. Getters may throw
 * SessionSizeCalculatorException when the tracker has no size yet for the requested orientation.
 */
package com.pelvaro.hdx.client.gui;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static android.content.res.Configuration.ORIENTATION_UNDEFINED;

import android.content.res.Resources;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.util.BoolSupplier;
import com.pelvaro.hdx.client.util.IntSource;

import geometry.DimSize;
import geometry.Rect2;

/**
 * Instances of this class are used to determine the size of remote session frame buffer.
 */
public interface SessionSizeCalculator {

  /**
   * Invokes to specify new dimension values for a given orientation.
   * Used internally by SessionSizeCalculator chains.
   *
   * @param orientation screen orientation
   * @param width width
   * @param height height
   */
  void update(int orientation, int width, int height);

  /**
   * Returns current width for a given screen orientation.
   * @param orientation Screen orientation, see Configuration.ORIENTATION_* constants.
   * @return width
   */
  int getWidth(int orientation);

  /**
   * Returns current height for a given screen orientation.
   * @param orientation Screen orientation, see Configuration.ORIENTATION_* constants.
   * @return height
   */
  int getHeight(int orientation);

  /**
   * Resets internal size records.
   */
  void reset();

  /**
   * Factory to create various types of SessionSizeCalculators
   */
  class Factory {
    public static SessionSizeCalculator createOrientationTracker(final int heightDifference,
                                                                 final int initialWidth) {
      return new SessionSizeCalculator() {

        // Derived size for the non-base orientation; zero means not yet known, which the getters
        // report by throwing.
        private int altWidth;
        private int altHeight;
        // Starts true so the first update clears all state. reset only sets this flag, so the
        // getters keep returning old sizes until the next update.
        private boolean resetPending = true;
        private int lastOrientation = ORIENTATION_UNDEFINED;
        // These strings only collect diagnostics, which getWidth puts into its exception message.
        private String initialInfo = " ";
        private String portraitInfo = " ";
        private String landscapeInfo = " ";
        // Starts from the factory argument and becomes zero when the base orientation is landscape
        // and initialWidth is 0 or equals the reported width.
        private int m_heightDifference = heightDifference;
        // the three members below get initialized on the first call to update
        private int baseOrientation = ORIENTATION_UNDEFINED;
        private int baseWidth;
        private int baseHeight;

        @Override
        public int getWidth(final int orientation) {
          final int retVal;
          // Any orientation other than the base one, including an undefined one, is answered from
          // the derived alternate size.
          if (orientation == baseOrientation) {
            retVal = baseWidth;
          } else {
            retVal = altWidth;
            if (altWidth == 0) {
              throw new SessionSizeCalculatorException("Session dimensions are not yet available" +
                      " in this orientation(" + orientation + ") --" + initialInfo + "--" +
                      portraitInfo + "--" + landscapeInfo + "--" + lastOrientation);
            }
          }
          return retVal;
        }

        @Override
        public int getHeight(int orientation) {
          final int retVal;
          if (orientation == baseOrientation) {
            retVal = baseHeight;
          } else {
            retVal = altHeight;
            if (altHeight == 0){
              throw new SessionSizeCalculatorException("Session dimensions are not yet available" +
                      " in this orientation(" + orientation + ")");
            }
          }
          return retVal;
        }

        @Override
        public void reset() {
          resetPending = true;
        }

        @Override
        public void update(final int orientation, final int width, final int height) {
          lastOrientation = orientation;
          if(orientation == ORIENTATION_PORTRAIT)
            portraitInfo = " Portrait w=" + width + " h=" + height;
          if(orientation == ORIENTATION_LANDSCAPE)
            landscapeInfo = " Lanscape w" + width + " h=" + height;

          if(resetPending) {
            baseOrientation = ORIENTATION_UNDEFINED;
            baseWidth = 0;
            altWidth = 0;
            altHeight = 0;
            baseHeight = 0;
            m_heightDifference = heightDifference;
            resetPending = false;
          }
          // Because && binds tighter than ||, an update is processed only while the alternate size
          // is unknown and the orientation differs from the base, or always when the device
          // edge-case check is true. Before the base is set, an undefined orientation equals
          // baseOrientation and is skipped.
          if (orientation != baseOrientation && altWidth == 0 || DeviceEdgeCase.isZebraDevice())
          {
            if (width <= 0 || height <= 0) {
              throw new SessionSizeCalculatorException(
                      "Invalid dimensions supplied: width:" + width + ", height:" + height);
            }
            if (baseOrientation == ORIENTATION_UNDEFINED) {
              initialInfo = " Initial w=" + width + " h=" + height +
                      " orientation=" + orientation + " m_heightDifference=" + m_heightDifference;
              // Only portrait or landscape can become the base; any other value throws, and that
              // throw is reachable only through the device edge-case branch.
              switch (orientation) {
                case ORIENTATION_PORTRAIT:
                  break;
                case ORIENTATION_LANDSCAPE:
                  if (initialWidth == 0 || width == initialWidth) {
                    m_heightDifference = 0;
                  }
                  break;
                default:
                  throw new SessionSizeCalculatorException(
                          "Invalid orientation(" + orientation + ") supplied");
              }
              baseWidth = width;
              baseHeight = height;
              baseOrientation = orientation;
            } else { // 2-nd time set or later
              // On the edge-case device, a same-orientation update replaces the base size and
              // leaves the alternate size untouched.
              if (DeviceEdgeCase.isZebraDevice() && orientation == baseOrientation) {
                //For orientation swap we need to assign the width and height again
                baseWidth = width;
                baseHeight = height;
                return;
              }
              // When a square base is reported again as the same square, the alternate size is set
              // equal to it.
              if (width == height && width == baseWidth && width == baseHeight) {
                altWidth = altHeight = width;
                if(orientation == ORIENTATION_PORTRAIT)
                  portraitInfo = portraitInfo + (" .end");
                if(orientation == ORIENTATION_LANDSCAPE)
                  landscapeInfo = landscapeInfo + (" .end");
                return;
              }
              // If width equals baseWidth, the alternate size stays zero, so a later update can
              // still supply it; the reported height is never used. Worked example: portrait base
              // 1080x1920, heightDifference 100, initialWidth 1080, landscape width 2000 gives
              // altWidth 2000 and altHeight 1080-(2000-1920)=1000. Adding 100, because 2000
              // differs from initialWidth, gives 1100.
              if(width !=  baseWidth) {
                altWidth = width;
                altHeight = baseWidth - (width - baseHeight);
                if (baseOrientation == ORIENTATION_PORTRAIT) {
                  if (initialWidth != 0 && width != initialWidth)
                    altHeight += m_heightDifference;
                }
                else {
                  // With a landscape base the difference is subtracted instead, and it is zero
                  // when initialWidth was 0 or matched the base width.
                  altHeight -= m_heightDifference;
                }
              }
              if(orientation == ORIENTATION_PORTRAIT) {
                portraitInfo = portraitInfo + (" end");
              } else if (orientation == ORIENTATION_LANDSCAPE) {
                landscapeInfo = landscapeInfo + (" end");
              }
            }
          }
        }
      };
    }

    /**
     * Returns the given size for every orientation and ignores update and reset.
     */
    public static SessionSizeCalculator createFixed(final int width, final int height) {
      return new SessionSizeCalculator() {

        public int getWidth(int orientation) {
          return width;
        }

        public int getHeight(int orientation) {
          return height;
        }

        public void reset() {
        }

        public void update(int orientation, int width, int height) {
        }
      };
    }

    /**
     * @param resources used to find the navigation bar dimensions
     * @return navigation bar height minus navigation bar width
    */
    public static int getNavigationBarOffset(final Resources resources) {
      // The dimensions are looked up by name in the platform's android package, and 0 is returned
      // if either is missing. Example: a height of 48 px and a width of 42 px give 6.
      int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
      if (id == 0) {
        return 0;
      }
      int offset = resources.getDimensionPixelSize(id);
      id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
      if (id == 0) {
        return 0;
      }
      return offset - resources.getDimensionPixelSize(id);
    }

    /**
     * Each lookup recomputes only when the delegate's size changes, then passes the new size
     * through DisplayUtils.adjustResolutionForHeap with maxSizePx.
     */
    public static SessionSizeCalculator createCached(
            final SessionSizeCalculator delegate, final int maxSizePx) {
      return new SessionSizeCalculator() {
        private int lastWidth;
        private int lastHeight;
        // A single DimSize is reused and returned, so a value a caller received can change on
        // later lookups.
        private final DimSize size = new DimSize();

        public int getWidth(int orientation) {
          return lookup(orientation).getWidth();
        }

        public int getHeight(int orientation) {
          return lookup(orientation).getHeight();
        }

        public void reset() {
          delegate.reset();
        }

        public void update(int orientation, int width, int height) {
          delegate.update(orientation, width, height);
        }

        private DimSize lookup(int orientation) {
          // Both getters fetch the delegate's width and height, so a delegate that throws for
          // either dimension makes both getters throw.
          final int width = delegate.getWidth(orientation);
          final int height = delegate.getHeight(orientation);
          if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            size.setSize(width, height);
            DisplayUtils.adjustResolutionForHeap(maxSizePx, size);
          }
          return size;
        }
      };
    }

    public static SessionSizeCalculator createLogging(
            final SessionSizeCalculator delegate, final LogHelper.Logger logger) {
      // A null logger adds no wrapper, and the delegate itself is returned.
      if (logger == null) {
        return delegate;
      }
      return new SessionSizeCalculator() {
        public int getWidth(final int orientation) {
          logger.log("getWidth(" + orientation + ")");
          int width = delegate.getWidth(orientation);
          logger.log("getWidth(" + orientation + ") returned " + width);
          return width;
        }

        public int getHeight(final int orientation) {
          logger.log("getHeight(" + orientation + ")");
          int height = delegate.getHeight(orientation);
          logger.log("getHeight(" + orientation + ") returned " + height);
          return height;
        }

        public void reset() {
          delegate.reset();
        }

        public void update(final int orientation, final int width, final int height) {
          logger.log("set(" + orientation + ", " + width + ", " + height + ")");
          delegate.update(orientation, width, height);
        }
      };
    }

    /**
     * Raises each dimension to its minimum independently; for example, minimums of 640x480 turn
     * 600x500 into 640x500.
     */
    public static SessionSizeCalculator createClamped(final SessionSizeCalculator delegate,
                                                      final int minWidth,
                                                      final int minHeight) {
      return new SessionSizeCalculator() {
        public int getWidth(int orientation) {
          int res = delegate.getWidth(orientation);
          if (res < minWidth) {
            res = minWidth;
          }
          return res;
        }

        public int getHeight(int orientation) {
          int res = delegate.getHeight(orientation);
          if (res < minHeight) {
            res = minHeight;
          }
          return res;
        }

        public void reset() {
          delegate.reset();
        }

        public void update(int orientation, int width, int height) {
          delegate.update(orientation, width, height);
        }
      };
    }

    public static SessionSizeCalculator createSwitched(
            final SessionSizeCalculator delegate1,
            final BoolSupplier switcher,
            final SessionSizeCalculator delegate2) {
      // If either delegate is null, delegate1 is returned unwrapped, which is null when delegate1
      // is.
      if (delegate2 == null || delegate1 == null) {
        return delegate1;
      }
      return new SessionSizeCalculator() {
        public int getWidth(int orientation) {
          // The switcher is read on every call, so width and height can come from different
          // delegates if it changes between the two calls.
          return switcher.getAsBoolean() ? delegate2.getWidth(orientation): delegate1.getWidth(orientation);
        }

        public int getHeight(int orientation) {
          return switcher.getAsBoolean() ? delegate2.getHeight(orientation): delegate1.getHeight(orientation);
        }

        public void reset() {
          // Reset reaches only delegate1, while update is sent to both delegates.
          delegate1.reset();
        }

        public void update(int orientation, int width, int height) {
          delegate1.update(orientation, width, height);
          delegate2.update(orientation, width, height);
        }
      };
    }

    public static SessionSizeCalculator createOffsetAware(
            final SessionSizeCalculator delegate,
            final BoolSupplier compensate,
            final IntSource offsetSupplier) {
      // While compensate is true, update bypasses the delegate and stores the width and the height
      // plus the supplied offset, ignoring orientation. The getters then return those stored
      // values, which are 0 before any such update.
      return new SessionSizeCalculator() {
        private int offsetWidth;
        private int offsetHeight;

        public int getWidth(int orientation) {
          return compensate.getAsBoolean() ? offsetWidth: delegate.getWidth(orientation);
        }

        public int getHeight(int orientation) {
          return compensate.getAsBoolean() ? offsetHeight: delegate.getHeight(orientation);
        }

        public void reset() {
          delegate.reset();
        }

        public void update(int orientation, int width, int height) {
          if (!compensate.getAsBoolean()) {
            delegate.update(orientation, width, height);
          }
          else {
            offsetWidth = width;
            offsetHeight = height + offsetSupplier.getAsInt();
          }
        }
      };
    }

    public static SessionSizeCalculator createOverridden(
            final SessionSizeCalculator delegate,
            final Rect2 overrideSize) {
      return new SessionSizeCalculator() {
        public int getWidth(int orientation) {
          // The override applies only when both its width and height are positive; otherwise each
          // getter falls back to the delegate.
          return (overrideSize.getWidth() > 0 && overrideSize.getHeight() > 0) ? overrideSize.getWidth(): delegate.getWidth(orientation);
        }

        public int getHeight(int orientation) {
          return (overrideSize.getWidth() > 0 && overrideSize.getHeight() > 0) ? overrideSize.getHeight(): delegate.getHeight(orientation);
        }

        public void reset() {
          delegate.reset();
        }

        public void update(int orientation, int width, int height) {
          delegate.update(orientation, width, height);
        }
      };
    }

    public static SessionSizeCalculator createScaled(
            final SessionSizeCalculator delegate, final float factor) {
      return new SessionSizeCalculator() {
        @Override
        public int getWidth(int orientation) {
          // The cast truncates toward zero; for example, 1366 with factor 0.75 gives 1024.5 and
          // returns 1024.
          return (int)(delegate.getWidth(orientation) * factor);
        }

        @Override
        public int getHeight(int orientation) {
          return (int)(delegate.getHeight(orientation) * factor);
        }

        @Override
        public void update(int orientation, int width, int height) {
          delegate.update(orientation, width, height);
        }

        @Override
        public void reset() {
          delegate.reset();
        }
      };
    }
  }

  /**
   * Unchecked exception thrown by the orientation tracker for invalid sizes or orientations and
   * for sizes not yet known.
   */
  class SessionSizeCalculatorException extends RuntimeException {
    SessionSizeCalculatorException(final String arg) {
      super(arg);
    }
  }
}
