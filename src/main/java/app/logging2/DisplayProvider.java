/*
 * Exposes the current display layout: overall bounds, per-screen records and rectangles, the
 * primary display, a refresh trigger and change listeners.
 */
package app.logging2;

import android.graphics.Point;
import android.graphics.Rect;

public interface DisplayProvider {
  public interface DisplayChangeListener {
    void onDisplayChanged();
  }
  void addListener(DisplayChangeListener listener);

  void refresh();

  Rect getPhysicalBounds();
  Point getPrimaryPhysical();
  DisplayScreen[] getScreens();
  Rect[] getScreenRects();

  int getPrimaryDisplayId();

  Rect getLogicalBounds();
}
