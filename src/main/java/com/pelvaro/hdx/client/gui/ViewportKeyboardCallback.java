/*
 * Holds a viewport batch open from creation until the keyboard state changes. The constructor
 * saves the cursor into the owner's shared viewportCallback and starts a batch, so a later
 * callback's snapshot replaces an earlier one. onStateChanged ends the batch, moves the viewport
 * to show the saved point, and then notifies the wrapped listener.
 */
package com.pelvaro.hdx.client.gui;

class ViewportKeyboardCallback implements ISoftKeyboard.StateListener {
   final ViewportInputHandler owner;
   final ISoftKeyboard.StateListener delegate;

   ViewportKeyboardCallback(ViewportInputHandler handler, ISoftKeyboard.StateListener listener) {
      this.owner = handler;
      this.delegate = listener;
      handler.viewportInfoView.getCursor().fillCursorPosition(handler.viewportCallback);
      handler.viewportController.batchStart();
   }

   @Override
   public void onStateChanged(ISoftKeyboard.State state) {
      this.owner
         .viewportController
         .batchEnd();
      this.owner.viewportController.moveToShow(this.owner.viewportCallback.getX(), this.owner.viewportCallback.getY(),
              this.owner.viewportCallback.getX(), this.owner.viewportCallback.getY(), true, false);
      this.delegate.onStateChanged(state);
   }
}
