/*
 * ISoftKeyboard that forwards listener registration and state queries to the creator's
 * keyboardHandler. The handler is read at each call, so the delegate follows whichever handler the
 * creator currently holds.
 */
package com.pelvaro.hdx.client.gui;

class SoftKeyboardDelegate implements ISoftKeyboard {
   final SessionLayoutCreator creator;

   SoftKeyboardDelegate(SessionLayoutCreator creator) {
      this.creator = creator;
   }

   @Override
   public void addWhenHidden(ISoftKeyboard.StateListener cb) {
      this.creator.keyboardHandler.addWhenHidden(cb);
   }

   @Override
   public void addWhenShown(ISoftKeyboard.StateListener cb) {
      this.creator.keyboardHandler.addWhenShown(cb);
   }

   @Override
   public State getState() {
      return this.creator.keyboardHandler.getState();
   }
}
