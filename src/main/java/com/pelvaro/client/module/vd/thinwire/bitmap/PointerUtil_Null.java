/*
 * No-op cursor implementation. Every lookup or build returns PointerUtil.nullCursor, which is
 * null, and reset and putCursor store nothing. A stored icon is therefore never returned later.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import android.view.PointerIcon;

import geometry.CursorPosition;

public class PointerUtil_Null extends PointerUtil {

  @Override
  public void reset() {
    // do nothing     
  }

  @Override
  public PointerIcon getCursor(Bitmap bm, Bitmap bmmMask, ColorModel model, CursorPosition hotspot, float scaleFactor) {
    return  PointerUtil.nullCursor;
  }

  @Override
  public PointerIcon getCursor(int width, int height, int id, CursorPosition hotspot) {
    return PointerUtil.nullCursor;
  }

  @Override
  public void putCursor(int width, int height, int id, CursorPosition hotspot, PointerIcon cursor) {
    // do nothing

  }
}
