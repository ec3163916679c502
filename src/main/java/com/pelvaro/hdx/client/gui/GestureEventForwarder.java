package com.pelvaro.hdx.client.gui;

import app.input.InputEventSink;
import cursor.CursorLocation;

/**
 * Restarts IME input on mouse down, up and wheel so the keyboard reflects new focus.
 */
class GestureEventForwarder extends InputEventSink.ForwardingEventSink {
   final SessionLayoutCreator creator;
   final CursorLocation cursorLocation;

   GestureEventForwarder(SessionLayoutCreator var1, InputEventSink var2, CursorLocation var3) {
      super(var2);
      this.creator = var1;
      this.cursorLocation = var3;
   }

   @Override
   public boolean mouseMove(long var1, float var3, float var4) {
      // Float coordinates are truncated toward zero, so 12.9 becomes 12.
      this.cursorLocation.moveTo((int)var3, (int)var4);
      return super.mouseMove(var1, var3, var4);
   }

   @Override
   public boolean mouseUp(long var1, int var3, float var4, float var5, int var6) {
      this.creator.keyboardController.restartInput();
      return super.mouseUp(var1, var3, var4, var5, var6);
   }

   @Override
   public void mouseWheel(long var1, float var3, float var4, float var5) {
      // A zero wheel delta is dropped entirely and not forwarded.
      if (var5 != 0.0F) {
         this.creator.keyboardController.restartInput();
         super.mouseWheel(var1, var3, var4, var5);
      }
   }

   @Override
   public boolean mouseDown(long var1, int var3, float var4, float var5, int var6) {
      this.creator.keyboardController.restartInput();
      return super.mouseDown(var1, var3, var4, var5, var6);
   }
}
