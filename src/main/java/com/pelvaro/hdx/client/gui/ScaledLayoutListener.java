/*
 * Size listener that forwards each size change to its delegate. It then resets the stats overlay
 * offset to 0,0 and sizes the overlay to the display width and height.
 */
package com.pelvaro.hdx.client.gui;

import app.logging2.Logger2;

class ScaledLayoutListener extends SizeListener.LoggingSizeChangeListener {
   final SessionLayoutCreator creator;

   ScaledLayoutListener(SessionLayoutCreator creator, SizeListener delegate) {
      super(delegate);
      this.creator = creator;
   }

   @Override
   public void onSizeChanged(int dispWidth, int dispHeight, int desktopWidth, int desktopHeight, int windowWidth, int windowHeight) {
      try {
         this.delegate.onSizeChanged(dispWidth, dispHeight, desktopWidth, desktopHeight, windowWidth, windowHeight);
         this.creator.statsOverlay.setOffset(0, 0);
         this.creator.statsOverlay.setViewSize(dispWidth, dispHeight);
      } catch (Exception e) {
         Logger2.error("ReceiverViewActivity", e.getMessage(), e);
      }
   }
}
