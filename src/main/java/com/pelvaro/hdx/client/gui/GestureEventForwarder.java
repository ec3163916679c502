/*
 * Input sink that passes mouse events to its delegate and adds side effects. Moves update the
 * shared cursor location first. Presses, releases and nonzero wheel turns restart input on the
 * creator's keyboard controller before forwarding.
 */
package com.pelvaro.hdx.client.gui;

import app.input.InputEventSink;
import cursor.CursorLocation;

class GestureEventForwarder extends InputEventSink.ForwardingEventSink {
   final SessionLayoutCreator creator;
   final CursorLocation cursorLocation;

   GestureEventForwarder(SessionLayoutCreator creator, InputEventSink delegate, CursorLocation cursorLocation) {
      super(delegate);
      this.creator = creator;
      this.cursorLocation = cursorLocation;
   }

   @Override
   public boolean mouseMove(long timestamp, float x, float y) {
      // The int casts truncate toward zero, so 10.9 becomes 10 for the cursor location, while the
      // delegate still receives the original floats.
      this.cursorLocation.moveTo((int)x, (int)y);
      return super.mouseMove(timestamp, x, y);
   }

   @Override
   public boolean mouseUp(long timestamp, int deviceId, float x, float y, int button) {
      this.creator.keyboardController.restartInput();
      return super.mouseUp(timestamp, deviceId, x, y, button);
   }

   @Override
   public void mouseWheel(long timestamp, float x, float y, float amount) {
      // A zero wheel amount is dropped entirely: there is no input restart and nothing is
      // forwarded to the delegate.
      if (amount != 0.0F) {
         this.creator.keyboardController.restartInput();
         super.mouseWheel(timestamp, x, y, amount);
      }
   }

   @Override
   public boolean mouseDown(long timestamp, int deviceId, float x, float y, int button) {
      this.creator.keyboardController.restartInput();
      return super.mouseDown(timestamp, deviceId, x, y, button);
   }
}
