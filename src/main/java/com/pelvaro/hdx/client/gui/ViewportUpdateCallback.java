/*
 * Applies viewport changes from ScalingViewport. It sets the viewport on the display canvas,
 * updates the stats overlay's visible rectangle, moves the cursor location unless a coordinate is
 * negative, and renders. The viewport and its origin then go to the mrvcController's events
 * callback when one exists. canUpdate gates updates on view visibility and fills the cursor from
 * the resize handler.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;

import geometry.CursorPosition;
import cursor.CursorLocation;

class ViewportUpdateCallback implements ScalingViewport.ViewportListener {
  final SessionLayoutCreator creator;
  final View view;
  final CursorLocation cursorLocation;

  ViewportUpdateCallback(SessionLayoutCreator creator, View view, CursorLocation cursorLocation) {
    this.creator = creator;
    this.view = view;
    this.cursorLocation = cursorLocation;
  }

  @Override
  public void onViewportChanged(ViewportInfo viewport, CursorPosition cursor) {
    boolean ignore = false;
    this.creator.host.displayFlags.setViewport(viewport);
    SessionStatsOverlay statsoverlay = this.creator.statsOverlay;
    // statsOverlay may be null. In that case only the overlay step is skipped and the rest still
    // runs.
    if (statsoverlay != null) {
      statsoverlay.setVisibleRect(viewport.getViewportRect());
    }

    // A cursor such as (-1, 20) skips the cursor move, but rendering still happens.
    if (cursor.getX() < 0 || cursor.getY() < 0) {
      ignore = true;
    }

    if (!ignore) {
      cursorLocation.moveTo(cursor.getX(), cursor.getY());
    }

    this.creator.host.displayFlags.render();
    // With no events callback registered, the method stops after rendering.
    if (this.creator.host.mrvcController.getMrvcEventsCallback() == null) {
      return;
    }

    this.creator.host.mrvcController.getMrvcEventsCallback().sendEventViewportChanged(viewport);
    // The origin is sent with 0 as its first argument, followed by the viewport rectangle's left
    // and top.
    this.creator.host.mrvcController.getMrvcEventsCallback().sendEventViewportOriginChanged(new ViewportOriginInfo(0, viewport.getViewportRect().left, viewport.getViewportRect().top));

  }

  @Override
  public boolean canUpdate(CursorPosition cursor) {
    // A view that is not visible refuses updates and leaves cursor unchanged.
    if (this.view.getVisibility() != View.VISIBLE) {
        return false;
    }

    // For a visible view, the cursor is overwritten with the resize handler's current position
    // before returning true.
    this.creator.host.resizeHandler.getPosition(cursor);
    return true;
  }
}
