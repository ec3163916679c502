/*
 * Forwards size changes with the last two arguments forced to 0, so (800, 600, 800, 600, 40, 20)
 * arrives as (800, 600, 800, 600, 0, 0), then resets the graph view's offset to 0,0.
 */
package com.pelvaro.hdx.client.gui;

class ZeroInsetLayoutListener extends SizeListener.LoggingSizeChangeListener {
   final SessionLayoutCreator creator;

   ZeroInsetLayoutListener(SessionLayoutCreator var1, SizeListener var2) {
      super(var2);
      this.creator = var1;
   }

   @Override
   public void onSizeChanged2(int var1, int var2, int var3, int var4, int var5, int var6) {
      this.delegate.onSizeChanged2(var1, var2, var3, var4, 0, 0);
      this.creator.graphView.setOffset(0, 0);
   }
}
