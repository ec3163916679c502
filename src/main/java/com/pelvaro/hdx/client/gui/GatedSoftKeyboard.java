/*
 * Soft keyboard that keeps the incoming state unchanged while the host's multiWindowSupplier
 * returns true, and otherwise uses the SystemSoftKeyboard calculation.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;

class GatedSoftKeyboard extends SystemSoftKeyboard {
   final SessionLayoutCreator creator;

   GatedSoftKeyboard(
      SessionLayoutCreator creator, Handler handler, View inputView, SystemSoftKeyboard.VisibilityProvider vp,
      SystemSoftKeyboard.KeyboardFlags keyboardFlags, boolean useLastVisible
   ) {
      super(handler, inputView, vp, keyboardFlags, useLastVisible);
      this.creator = creator;
   }

   // Keeps the given state while the multi-window supplier reports true
   @Override
   public ISoftKeyboard.State computeState(ISoftKeyboard.State state, int layoutOffset, int layoutDelta, int screenRotation, int keyboardHeight) {
      // The supplier is queried on every call, so a change takes effect at the next computation.
      // In the gated case the offset, delta, rotation and keyboard height arguments are ignored.
      return !this.creator.host.multiWindowSupplier.getAsBoolean() ? super.computeState(state, layoutOffset, layoutDelta, screenRotation, keyboardHeight) : state;
   }
}
