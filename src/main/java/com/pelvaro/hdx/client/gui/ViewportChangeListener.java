/*
 * Cursor location that moves the host's resizeHandler and then requests layout of the given view
 * and the creator's layout. Positions are read back from the same resizeHandler.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import geometry.CursorPosition;
import cursor.CursorLocation;

class ViewportChangeListener implements CursorLocation {
   final SessionLayoutCreator creator;
   final View view;

   ViewportChangeListener(SessionLayoutCreator creator, View view) {
      this.creator = creator;
      this.view = view;
   }

   @Override
   public void moveTo(int x, int y) {
      this.creator.host.resizeHandler.moveTo(x, y);
      this.view.requestLayout();
      // The display is rendered between the two layout requests only while flag 268435456 is set.
      // KeyboardButtonStateCallback clears that flag when the keyboard hides.
      if (this.creator.host.displayFlags.isSet(268435456)) {
         this.creator.host.displayFlags.render();
      }

      this.creator.layout.requestLayout();
   }

   @Override
   public void getPosition(CursorPosition into) {
      this.creator.host.resizeHandler.getPosition(into);
   }
}
