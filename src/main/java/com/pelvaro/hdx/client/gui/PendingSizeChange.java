package com.pelvaro.hdx.client.gui;

import throttle.Throttler;

/**
 * A queued size change. When it runs, it decides whether the size differs enough from the last one
 * sent to forward it.
 */
class PendingSizeChange implements Throttler.Task{

  final ThrottledSizeRequester outer;

  final int width;

  final int height;

  final int x;

  final int y;
  private final boolean wasPending;
  PendingSizeChange(ThrottledSizeRequester outer, int width, int height, int x, int y) {

    this.outer = outer;
    this.width = width;
    this.height = height;
    this.x = x;
    this.y = y;
    wasPending = outer.pending;
  }

  @Override
  public boolean run() {
    final int lastWi = outer.lastWidth;
    final int lastHi = outer.lastHeight;

    // Only send when a request was pending or the size differs from the last one sent.
    if (
            wasPending ||
                    lastWi != width || lastHi != height) {
      // Nothing sent yet and the size equals x/y: skip unless a request was pending.
      if (
              wasPending ||
                      lastWi != 0 || lastHi != 0 ||
                      width != x || height != y) {

        // The last size is recorded before the request is sent, so a failing requester does not
        // cause the same size to be sent again.
        outer.lastWidth = width;
        outer.lastHeight = height;
        outer.requester.requestSize(width, height, true, x, y);
      }
    }

    // Always returns true, even when nothing was sent.
    return true;
  }
}
