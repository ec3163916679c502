/*
 * Gesture listener that adds toolbar and keyboard actions on top of SecondScreenGestureListener. A
 * two-finger tap toggles the toolbar, a three-finger tap dispatches the keyboard handler's current
 * state, and show-press feedback is suppressed in mobile-friendly mode. Both tap handlers call the
 * base first and then report the event as consumed.
 */
package com.pelvaro.hdx.client.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.pelvaro.hdx.client.util.IntSource;

import cursor.CursorLocation;

class ToolbarGestureListener extends SecondScreenGestureListener {
   final SessionLayoutCreator creator;
   final View toolbar;

   ToolbarGestureListener(
      SessionLayoutCreator creator,
      FlingHandler flingHandler,
      PanHandler scrollHandler,
      CursorLocation pointerHandler,
      View overlayView,
      View hintView,
      View cursorView,
      Animation cursorAnimation,
      IntSource screenWidthSupplier,
      View toolbar
   ) {
      super(flingHandler, scrollHandler, pointerHandler, overlayView, hintView, cursorView, cursorAnimation, screenWidthSupplier);
      this.creator = creator;
      this.toolbar = toolbar;
   }

   @Override
   public boolean onTwoFingerTap(MotionEvent e) {
      super.onTwoFingerTap(e);
      // Toggles between GONE and VISIBLE; any other state becomes GONE.
      this.toolbar.setVisibility(this.toolbar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
      return true;
   }

   @Override
   public boolean onThreeFingerTap(MotionEvent e) {
      super.onThreeFingerTap(e);
      // Uses the creator's keyboardHandler, the same handler that SoftKeyboardDelegate forwards
      // to.
      ISoftKeyboard.State.dispatchCurrent(this.creator.keyboardHandler);
      return true;
   }

   @Override
   public void onShowPress(MotionEvent e) {
      // Read from the host on each press, not cached at construction.
      if (!this.creator.host.isMobileFriendly) {
         super.onShowPress(e);
      }
   }
}
