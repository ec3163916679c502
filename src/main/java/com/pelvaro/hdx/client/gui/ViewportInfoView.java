/*
 * A DisplayCanvas subclass that keeps its own reference to the ViewportInfo passed to setViewport
 * and exposes it through getViewportInfo2. The other setters only forward to DisplayCanvas.
 */
package com.pelvaro.hdx.client.gui;

import cursor.CursorLocation;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.session.SessionSizeListener;

import receiver.latency.LatencyMonitor;

public class ViewportInfoView extends DisplayCanvas {

  /**
   * Holds ViewportInfo.s_nullViewportInfo until setViewport is first called.
   */
  private ViewportInfo viewportInfo = ViewportInfo.s_nullViewportInfo;

  public ViewportInfoView(CursorLocation contextMenuUiAdapter) {
    super(contextMenuUiAdapter);
  }

  @Override
  public void setViewport(ViewportInfo viewportInfo) {
    // Stored before forwarding, so getViewportInfo2 returns the value most recently passed in.
    this.viewportInfo = viewportInfo;
    super.setViewport(viewportInfo);
  }

  public ViewportInfo getViewportInfo2() {
    return viewportInfo;
  }

  /**
   * This override and the setters below only call the DisplayCanvas method, adding no behaviour of
   * their own.
   */
  @Override
  public void setCursorHandler(LatencyMonitor.LatencyListener cursorHandler) {
    super.setCursorHandler(cursorHandler);
  }

  @Override
  public void setDeviceController(IMobileDeviceController deviceController) {
    super.setDeviceController(deviceController);
  }



  @Override
  public void setView(View view) {
    super.setView(view);
  }

  @Override
  public void setReconnectNotifier(CGPReconnectNotifier notifier) {
    super.setReconnectNotifier(notifier);
  }

  @Override
  public void setSessionCallback(SessionSizeListener sessionCallback) {
    super.setSessionCallback(sessionCallback);
  }
}
