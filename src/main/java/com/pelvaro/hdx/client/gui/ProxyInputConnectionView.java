/*
 * A BaseImeConnection whose createConnection wraps the connection with the logger it was given;
 * the two booleans go straight to the parent constructor.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;
import android.view.inputmethod.InputConnection;

import com.pelvaro.hdx.client.LogHelper;

class ProxyInputConnectionView extends BaseImeConnection {
   final LogHelper.Logger logger;

   ProxyInputConnectionView(InputConnectionFactory var1, View var2, boolean var3, boolean var4, LogHelper.Logger var5) {
      super(var2, var3, var4);
      this.logger = var5;
   }

   @Override
   public InputConnection createConnection() {
      return BaseImeConnection.wrapConnection(this, this.logger);
   }

   @Override
   public boolean deleteSurroundingText(int var1, int var2) {
      return super.deleteSurroundingText(var1, var2);
   }
}
