/*
 * Builds a PanHandler that moves the viewport by a pan distance converted from display length to
 * session length. When the view is hidden, every nonzero pan moves the viewport. When it is
 * visible, a pan moves it only if the cursor from cursorSource lies on a display edge and the
 * distance on that axis points the matching way.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import geometry.CursorPosition;
import render.RenderParams;

public interface PanHandler {
  void pan(float distance_x, float distance_y);

  class PanHandlers {
    public static PanHandler create(final ViewportController controller, final RenderParams senderInfo, final CursorLocation cursorSource, final View view) {
      return new PanHandler() {
        // This single buffer is handed to getPosition on each call before x and y are read.
        private CursorPosition cursorPosition = new CursorPosition();
        @Override
        public void pan(float distance_x, float distance_y) {
          if (distance_x == 0.0f && distance_y == 0.0f) {
            return;
          }

          // When the view is not visible, skip the edge check.
          if (view.getVisibility() != View.VISIBLE) {
            // Here the distances keep their sign, while the edge path below negates them.
            controller.moveBy((int) senderInfo.getViewportInfo().convertDisplayLengthToSession(distance_x), (int) senderInfo.getViewportInfo().convertDisplayLengthToSession(distance_y));
            return;
          }

          cursorSource.getPosition(cursorPosition);

          int cursor_x = cursorPosition.getX();
          int cursor_y = cursorPosition.getY();
          // dim.x and dim.y act as the far edges: a cursor at or beyond them counts as on the
          // right or bottom edge, and a cursor at or below 0 counts as on the left or top edge.
          ViewportInfo.ImmutableDimension dim = senderInfo.getViewportInfo().getDisplayViewSize();

          // panning occurs only when the cursor hits the viewport edges.
          if (!((cursor_x <= 0 && distance_x > 0) ||
                  (cursor_x >= dim.x && distance_x < 0) ||
                  (cursor_y <= 0 && distance_y > 0) ||
                  (cursor_y >= dim.y && distance_y < 0))) {
            return;
          }

          // Both axes move once any edge matches. With cursor_x 0, distance_x 5 and distance_y 3,
          // the viewport moves by the converted -5 and -3.
          controller.moveBy(
                  (int) senderInfo.getViewportInfo().convertDisplayLengthToSession(-distance_x),
                  (int) senderInfo.getViewportInfo().convertDisplayLengthToSession(-distance_y));
        }
      };
    }
  }
}
