/*
 * A SystemSoftKeyboard whose state computation is switched off while the host's multi-window
 * supplier returns true and otherwise defers to the parent.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;

class GatedSoftKeyboard extends SystemSoftKeyboard {
   final SessionLayoutCreator creator;

   GatedSoftKeyboard(
      SessionLayoutCreator var1, Handler var2, View var3, SystemSoftKeyboard.VisibilityProvider var4,
      SystemSoftKeyboard.KeyboardFlags var5, boolean var6
   ) {
      super(var2, var3, var4, var5, var6);
      this.creator = var1;
   }

   // Keeps the given state while the multi-window supplier reports true
   @Override
   public ISoftKeyboard.State computeState(ISoftKeyboard.State var1, int var2, int var3, int var4, int var5) {
      // The supplier is read on every call, so the gate follows multi-window changes without
      // rebuilding the keyboard.
      return !this.creator.host.multiWindowSupplier.getAsBoolean() ? super.computeState(var1, var2, var3, var4, var5) : var1;
   }
}
