/*
 * Shows or hides a layout according to latency readings. Each reading is posted to the UI handler,
 * which updates the shared LatencyMonitor. The layout is made VISIBLE when latency exceeds 1000
 * and the toolbar menu is not visible, and INVISIBLE otherwise, with no change while the creator
 * is reconnecting.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import receiver.latency.LatencyMonitor;

class ToolbarAutoHideListener implements LatencyMonitor.LatencyListener {
   final SessionLayoutCreator creator;
   final RelativeLayout layout;

   ToolbarAutoHideListener(SessionLayoutCreator var1, RelativeLayout var2) {
      this.creator = var1;
      this.layout = var2;
   }

   private void updateLayoutVisibility(LatencyMonitor var1, int var2, RelativeLayout var3) {
      // The first sample after the creator's connected flag is set resets latency to 0 and clears
      // the flag, discarding that sample; later samples are added.
      if (this.creator.connected) {
         var1.setLatency(0);
         this.creator.connected = false;
      } else {
         var1.addSample(var2);
      }

      // Shows the layout while latency stays above 1000
      if (!this.creator.reconnecting) {
         if (var1.getLatency() > 1000) {
            if (!var3.isShown() && this.creator.host.toolbarMenu.getVisibility() != View.VISIBLE) {
               var3.setVisibility(0);
            }
         } else if (var3.isShown()) {
            var3.setVisibility(4);
         }
      }
   }

   @Override
   public void onLatencyChange2(int var1) {
      Handler var3 = this.creator.host.uiHandler;
      LatencyMonitor var4 = this.creator.latencyMonitor;
      RelativeLayout var5 = this.layout;
      ToolbarAutoHideListener var2 = this;
      var3.post(() -> var2.updateLayoutVisibility(var4, var1, var5));
   }
}
