/*
 * Reacts to the seamless app-switch feature being turned on or off by posting work to the host's
 * UI handler. The posted task shows or hides the app switcher on the stored view and the creator's
 * layout, then records the result in the host's isAppSwitcherEnabled flag.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;

import com.pelvaro.client.module.vd.twi.client.SeamlessFeatureEnabler;
import com.pelvaro.client.module.vd.twi.client.TwiClientUIHelper;

class AppSwitcherFeatureListener implements SeamlessFeatureEnabler {
   final SessionLayoutCreator creator;
   final View view;

   AppSwitcherFeatureListener(SessionLayoutCreator var1, View var2) {
      this.creator = var1;
      this.view = var2;
   }

   private void enableAppSwitcherUi(View var1) {
      TwiClientUIHelper.INSTANCE.enableAppSwitcher(var1, this.creator.layout);
      this.creator.host.isAppSwitcherEnabled = true;
   }

   private void disableAppSwitcherUi(View var1) {
      TwiClientUIHelper.INSTANCE.disableAppSwitcher(var1, this.creator.layout);
      this.creator.host.isAppSwitcherEnabled = false;
   }

   @Override
   public void onAppSwitchFeatureEnabled() {
      Handler var2 = this.creator.host.uiHandler;
      AppSwitcherFeatureListener var1 = this;
      // Posting runs the view change on the handler's thread whichever thread calls this, and the
      // flag changes only when the posted task runs, not here.
      var2.post(() -> var1.enableAppSwitcherUi(view));
   }

   @Override
   public void onAppSwitcherFeatureDisabled() {
      Handler var2 = this.creator.host.uiHandler;
      AppSwitcherFeatureListener var1 = this;
      var2.post(() -> var1.disableAppSwitcherUi(view));
   }
}
