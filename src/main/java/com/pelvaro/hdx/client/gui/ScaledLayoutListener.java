package com.pelvaro.hdx.client.gui;

import app.logging2.Logger2;

/**
 * Forwards the size change, then resets the stats overlay to the new view size at zero offset.
 */
class ScaledLayoutListener extends SizeListener.LoggingSizeChangeListener {
   final SessionLayoutCreator creator;

   ScaledLayoutListener(SessionLayoutCreator var1, SizeListener var2) {
      super(var2);
      this.creator = var1;
   }

   @Override
   public void onSizeChanged2(int var1, int var2, int var3, int var4, int var5, int var6) {
      // Any exception from the delegate or overlay is logged and swallowed, so the overlay is
      // skipped when the delegate fails.
      try {
         this.delegate.onSizeChanged2(var1, var2, var3, var4, var5, var6);
         this.creator.statsOverlay.setOffset(0, 0);
         this.creator.statsOverlay.setViewSize(var1, var2);
      } catch (Exception var8) {
         Logger2.error("ReceiverViewActivity", var8.getMessage(), var8);
      }
   }
}
