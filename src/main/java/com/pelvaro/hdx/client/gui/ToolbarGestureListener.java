/*
 * Extends the second-screen gestures. A two-finger tap toggles the toolbar, a three-finger tap
 * dispatches the current state of the creator's keyboard handler, and press feedback is suppressed
 * in mobile-friendly mode. Both tap handlers call the parent first and always report the event as
 * handled.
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
      SessionLayoutCreator var1,
      FlingHandler var2,
      PanHandler var3,
      CursorLocation var4,
      View var5,
      View var6,
      View var7,
      Animation var8,
      IntSource var9,
      View var10
   ) {
      super(var2, var3, var4, var5, var6, var7, var8, var9);
      this.creator = var1;
      this.toolbar = var10;
   }

   @Override
   public boolean onTwoFingerTap2(MotionEvent var1) {
      super.onTwoFingerTap2(var1);
      // 8 is View.GONE and 0 is View.VISIBLE, so an INVISIBLE (4) toolbar becomes GONE rather than
      // shown.
      this.toolbar.setVisibility(this.toolbar.getVisibility() == 8 ? 0 : 8);
      return true;
   }

   @Override
   public boolean onThreeFingerTap2(MotionEvent var1) {
      super.onThreeFingerTap2(var1);
      ISoftKeyboard.State.dispatchCurrent(this.creator.keyboardHandler);
      return true;
   }

   @Override
   public void onShowPress(MotionEvent var1) {
      if (!this.creator.host.isMobileFriendly) {
         super.onShowPress(var1);
      }
   }
}
