/*
 * Reacts to keyboard view visibility changes by swapping the button icon between shown and hidden
 * images and logging a localized message. The ViewLayoutListener base then handles the change.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.view.View;
import android.widget.ImageButton;

import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

class KeyboardButtonStateCallback extends ViewLayoutListener {
   final SessionLayoutCreator creator;
   final ImageButton button;

   KeyboardButtonStateCallback(SessionLayoutCreator creator, CursorLocation listener, ImageButton button) {
      super(listener);
      this.creator = creator;
      this.button = button;
   }

   /**
    * Any visibility other than VISIBLE counts as hidden.
    */
   @Override
   public void visibilityChanged(DelegatingView v, int visibility) {
      if (visibility == View.VISIBLE) {
         this.button.setImageResource(R.drawable.keyboardShownIcon);
         Logger2.info(
            "ReceiverViewActivity", this.creator.host.getString(R.string.keyboardShownMessage)
         );
      } else {
         this.button.setImageResource(R.drawable.keyboardHiddenIcon);
         // When the keyboard hides, display flag 268435456 is cleared. ViewportChangeListener
         // renders only while that flag is set.
         this.creator.host.displayFlags.updateFlags(268435456, false);
         Logger2.info("ReceiverViewActivity", this.creator.host.getString(R.string.keyboardHiddenMessage));
      }

      // The base call comes last, so the icon and flag are already updated when it runs.
      super.visibilityChanged(v, visibility);
   }
}
