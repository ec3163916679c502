/*
 * Moves the cursor through the host's resize handler and passes position reads straight to it.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import geometry.CursorPosition;
import cursor.CursorLocation;

class ViewportChangeListener implements CursorLocation {
   final SessionLayoutCreator creator;
   final View view;

   ViewportChangeListener(SessionLayoutCreator var1, View var2) {
      this.creator = var1;
      this.view = var2;
   }

   @Override
   public void moveTo(int var1, int var2) {
      this.creator.host.resizeHandler.moveTo(var1, var2);
      this.view.requestLayout();
      // Rendering happens only while display flag 268435456 is set, which
      // KeyboardButtonStateCallback clears when the keyboard hides; both layout requests happen
      // either way.
      if (this.creator.host.displayFlags.isSet(268435456)) {
         this.creator.host.displayFlags.render();
      }

      this.creator.layout.requestLayout();
   }

   @Override
   public void getPosition(CursorPosition var1) {
      this.creator.host.resizeHandler.getPosition(var1);
   }
}
