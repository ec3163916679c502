/*
 * Soft keyboard wrapper that forwards to another controller. For hide listeners it substitutes a
 * ViewportKeyboardCallback when the keyboard view is visible. It also holds a CursorPosition that
 * converts display points to viewport points on each set call.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import geometry.CursorPosition;

class ViewportInputHandler extends SoftKeyboardController.ForwardingSoftKeyboard {
   final ViewportInfoView viewportInfoView;
   // Stores positions converted from display to viewport coordinates
   final CursorPosition viewportCallback = new CursorPosition() {
      @Override
      public void set(int x, int y) {
         // The viewport info is fetched separately for each coordinate: x is converted on the
         // horizontal axis and y on the vertical axis, then both are stored through the base set.
         super.set(viewportInfoView
            .getViewportInfo2()
            .convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL), viewportInfoView
            .getViewportInfo2()
            .convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL));
      }
   };
   final View keyboardView;
   final ViewportController viewportController;

   ViewportInputHandler(SoftKeyboardController delegate, ViewportInfoView viewportInfoView, View keyboardView, ViewportController viewportController) {
      super(delegate);
      this.viewportInfoView = viewportInfoView;
      this.keyboardView = keyboardView;
      this.viewportController = viewportController;
   }

   @Override
   public void addWhenHidden(ISoftKeyboard.StateListener cb) {
      // Only a visible keyboard view gets the viewport-restoring wrapper, otherwise the listener
      // is added unchanged.
      super.addWhenHidden(this.keyboardView.getVisibility() == View.VISIBLE ? new ViewportKeyboardCallback(this, cb) : cb);
   }
}
