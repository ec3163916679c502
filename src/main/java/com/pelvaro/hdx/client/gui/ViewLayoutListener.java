/*
 * Acts as a layout delegate for a DelegatingView. Every child is measured with the parent's own
 * measure specs. Each child that is not GONE is then placed at its measured size, with its
 * top-left corner at the position read from the CursorLocation.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.view.View;

import geometry.CursorPosition;

public class ViewLayoutListener implements DelegatingView.ViewDelegate {
  final CursorLocation listener;
  /**
   * A scratch object refilled on each layout pass.
   */
  final CursorPosition tmpRect = new CursorPosition();

  public ViewLayoutListener(CursorLocation listener) {
    this.listener = listener;
  }


  @Override
  public void measure(DelegatingView v, int wMeasure, int hMeasure) {
    v.superMeasure( wMeasure, hMeasure);
    // Propagate this to all underline views.
    for (int i = 0; i < v.getChildCount(); ++i) {
      // Children get the parent's specs unchanged, and their measured sizes become their laid-out
      // sizes below.
      v.getChildAt(i).measure( wMeasure, hMeasure);
    }

  }

  @Override
  public void visibilityChanged(DelegatingView v, int visibility) {
    v.superVisibilityChanged(visibility);
  }

  @Override
  public void layout(DelegatingView v, boolean changed, int l, int t, int r, int b) {
    listener.getPosition(tmpRect);
    final int cursor_x = tmpRect.getX();
    final int cursor_y = tmpRect.getY();

    // Propagate this layout to all underline child views.
    final int count = v.getChildCount();
    for (int i = 0; i < count; ++i) {
      final View childView = v.getChildAt(i);
      if (childView.getVisibility() != View.GONE) {
        // For example, with the cursor at (100,50) and a 40x20 child, this gives
        // layout(100,50,140,70). INVISIBLE children are still placed.
        childView.layout(cursor_x, cursor_y, cursor_x+childView.getMeasuredWidth(), cursor_y+childView.getMeasuredHeight());
      }
    }
  }

}
