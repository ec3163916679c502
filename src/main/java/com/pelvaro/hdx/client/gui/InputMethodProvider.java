/*
 * Gives SystemSoftKeyboard its visibility, read from the host's keyboardVisibleSupplier at each
 * call, and the InputMethodManager from the host's input method system service.
 */
package com.pelvaro.hdx.client.gui;

import android.view.inputmethod.InputMethodManager;

class InputMethodProvider implements SystemSoftKeyboard.VisibilityProvider {
   final SessionLayoutCreator creator;

   InputMethodProvider(SessionLayoutCreator creator) {
      this.creator = creator;
   }

   @Override
   public boolean isShown() {
      return this.creator.host.keyboardVisibleSupplier.getAsBoolean();
   }

   @Override
   public InputMethodManager get() {
      return (InputMethodManager)this.creator.host.getSystemService("input_method");
   }
}
