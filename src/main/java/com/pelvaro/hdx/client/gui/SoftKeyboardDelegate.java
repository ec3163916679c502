/*
 * Exposes the creator's keyboard handler through ISoftKeyboard, reading the field on every call so
 * it follows whichever handler the creator holds at that moment.
 */
package com.pelvaro.hdx.client.gui;

class SoftKeyboardDelegate implements ISoftKeyboard {
   final SessionLayoutCreator creator;

   SoftKeyboardDelegate(SessionLayoutCreator var1) {
      this.creator = var1;
   }

   @Override
   public void addWhenHidden(ISoftKeyboard.StateListener var1) {
      this.creator.keyboardHandler.addWhenHidden(var1);
   }

   @Override
   public void addWhenShown(ISoftKeyboard.StateListener var1) {
      this.creator.keyboardHandler.addWhenShown(var1);
   }

   @Override
   public State getState() {
      return this.creator.keyboardHandler.getState();
   }
}
