/*
 * Shows or hides a layout according to the latency monitor. Each notification is posted to the UI
 * handler. There, the first sample after the creator's connected flag is set resets the monitor to
 * 0 and clears the flag. Later samples are added normally. While reconnecting, visibility is left
 * alone, and the layout is never shown over a visible toolbar menu.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import receiver.latency.LatencyMonitor;

class ToolbarAutoHideListener implements LatencyMonitor.LatencyListener {
   final SessionLayoutCreator creator;
   final RelativeLayout layout;

   ToolbarAutoHideListener(SessionLayoutCreator creator, RelativeLayout layout) {
      this.creator = creator;
      this.layout = layout;
   }

   private void updateLayoutVisibility(LatencyMonitor monitor, int latency, RelativeLayout layout) {
      if (this.creator.connected) {
         // The sample that triggers the reset is discarded, not added to the monitor.
         monitor.setLatency(0);
         this.creator.connected = false;
      } else {
         monitor.addSample(latency);
      }

      // Shows the layout while latency stays above 1000
      if (!this.creator.reconnecting) {
         if (monitor.getLatency() > 1000) {
            if (!layout.isShown() && this.creator.host.toolbarMenu.getVisibility() != View.VISIBLE) {
               layout.setVisibility(View.VISIBLE);
            }
         } else if (layout.isShown()) {
            // INVISIBLE rather than GONE, so the layout keeps its space.
            layout.setVisibility(View.INVISIBLE);
         }
      }
   }

   @Override
   public void onLatencyChange(int latency) {
      Handler uiHandler = this.creator.host.uiHandler;
      LatencyMonitor monitor = this.creator.latencyMonitor;
      RelativeLayout layout = this.layout;
      ToolbarAutoHideListener listener = this;
      // Latency, monitor and layout are captured when posting, but the connected and reconnecting
      // flags are read only when the posted work runs.
      uiHandler.post(() -> listener.updateLayoutVisibility(monitor, latency, layout));
   }
}
