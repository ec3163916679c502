/*
 * Turns app-switcher enable and disable notifications into UI changes. Each callback posts work to
 * the host's UI handler. That work calls the UI helper with the stored view and the creator's
 * layout, then records the result in the host's isAppSwitcherEnabled flag. Both paths share one
 * handler, so the flag ends in the state of whichever notification was posted last.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;

import com.pelvaro.client.module.vd.twi.client.SeamlessFeatureEnabler;
import com.pelvaro.client.module.vd.twi.client.TwiClientUIHelper;

class AppSwitcherFeatureListener implements SeamlessFeatureEnabler {
   final SessionLayoutCreator creator;
   final View view;

   AppSwitcherFeatureListener(SessionLayoutCreator creator, View view) {
      this.creator = creator;
      this.view = view;
   }

   private void enableAppSwitcherUi(View view) {
      TwiClientUIHelper.INSTANCE.enableAppSwitcher(view, this.creator.layout);
      this.creator.host.isAppSwitcherEnabled = true;
   }

   private void disableAppSwitcherUi(View view) {
      TwiClientUIHelper.INSTANCE.disableAppSwitcher(view, this.creator.layout);
      this.creator.host.isAppSwitcherEnabled = false;
   }

   @Override
   public void onAppSwitchFeatureEnabled() {
      Handler uiHandler = this.creator.host.uiHandler;
      AppSwitcherFeatureListener listener = this;
      // Posting instead of calling directly means the notification may arrive on any thread. The
      // view used is the one captured at construction.
      uiHandler.post(() -> listener.enableAppSwitcherUi(view));
   }

   @Override
   public void onAppSwitcherFeatureDisabled() {
      Handler uiHandler = this.creator.host.uiHandler;
      AppSwitcherFeatureListener listener = this;
      uiHandler.post(() -> listener.disableAppSwitcherUi(view));
   }
}
