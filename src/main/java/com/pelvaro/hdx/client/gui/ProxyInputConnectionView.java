/*
 * IME connection for a target view. createConnection wraps this object with the given logger
 * through BaseImeConnection.wrapConnection, and deleteSurroundingText passes straight through to
 * the base class.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;
import android.view.inputmethod.InputConnection;

import com.pelvaro.hdx.client.LogHelper;

class ProxyInputConnectionView extends BaseImeConnection {
   final LogHelper.Logger logger;

   ProxyInputConnectionView(InputConnectionFactory factory, View targetView, boolean fullEditor, boolean noSuggestions, LogHelper.Logger logger) {
      super(targetView, fullEditor, noSuggestions);
      this.logger = logger;
   }

   @Override
   public InputConnection createConnection() {
      return BaseImeConnection.wrapConnection(this, this.logger);
   }

   @Override
   public boolean deleteSurroundingText(int beforeLength, int afterLength) {
      return super.deleteSurroundingText(beforeLength, afterLength);
   }
}
