/*
 * Size listener that forwards the display and desktop sizes to its delegate with the window size
 * replaced by 0 by 0. It then resets the creator's graphView offset to 0,0.
 */
package com.pelvaro.hdx.client.gui;

class ZeroInsetLayoutListener extends SizeListener.LoggingSizeChangeListener {
   final SessionLayoutCreator creator;

   ZeroInsetLayoutListener(SessionLayoutCreator creator, SizeListener delegate) {
      super(delegate);
      this.creator = creator;
   }

   @Override
   public void onSizeChanged(int dispWidth, int dispHeight, int desktopWidth, int desktopHeight, int windowWidth, int windowHeight) {
      this.delegate.onSizeChanged(dispWidth, dispHeight, desktopWidth, desktopHeight, 0, 0);
      this.creator.graphView.setOffset(0, 0);
   }
}
