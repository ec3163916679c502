/*
 * Handles pinch zoom by capturing the scale at gesture start and, on each scale event, zooming to
 * that base times the detector's factor. The focus is the cursor position when the view is
 * visible; otherwise it is the gesture's own focus point.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.view.ScaleGestureDetector;
import android.view.View;

import geometry.CursorPosition;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
  private int baseScale;

  private final ViewportController viewport;
  private final CursorLocation scaleHandler;
  private final View view;
  private final CursorPosition focusPoint = new CursorPosition();

  public ScaleListener(ViewportController viewport, CursorLocation scaleHandler, View view) {
    this.viewport = viewport;
    this.scaleHandler = scaleHandler;
    this.view = view;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    final int focusX, focusY;
    if (view.getVisibility() == View.VISIBLE) {
      scaleHandler.getPosition(focusPoint);
      focusX = focusPoint.getX();
      focusY = focusPoint.getY();
    } else {
      focusX = (int)detector.getFocusX();
      focusY = (int)detector.getFocusY();
    }

    // Example: a base of 100 and a factor of 1.25 give zoomTo(125, ...), and the product is
    // truncated to int.
    viewport.zoomTo((int) (baseScale * detector.getScaleFactor()), focusX, focusY);
    // Returning false leaves the event unhandled for ScaleGestureDetector, so its factor stays
    // relative to the span at gesture start, matching baseScale.
    return false;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    baseScale = viewport.getDisplayOrientation();
    return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) { }
}
