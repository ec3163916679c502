/*
 * Selects a cursor-icon implementation at run time and defines its contract. The contract covers
 * building an icon from cursor and mask bitmaps with a scale factor, and looking up or storing
 * icons by width, height, id and hotspot. Callers should get an instance through newInstance and
 * must accept a null icon.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import android.os.Build;
import android.view.PointerIcon;

import display.DeviceUtils;

import geometry.CursorPosition;

public abstract class PointerUtil {
  /**
   * Null here means "no custom icon", and the no-op implementation returns it.
   */
  static final PointerIcon nullCursor = null; 
  private static final String CLASS_ANDROID = "com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil_Android";
  
  public static final PointerUtil newInstance() {    
    // PointerIcon exists only from API level 24, so the Android implementation is created only
    // when that level is met and the device also reports desktop readiness.
    if (DeviceUtils.isDesktopReady() && Build.VERSION.SDK_INT >= 24)
    {
        return new com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil_Android();
    }
    
    return new com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil_Null();
  }
  
  public abstract void reset();
  public abstract PointerIcon getCursor(Bitmap bm, Bitmap bmmMask, ColorModel model, CursorPosition hotspot, float scaleFactor);
  public abstract PointerIcon getCursor(int width, int height, int id, CursorPosition hotspot);
  public abstract void putCursor(int width, int height, int id, CursorPosition hotspot, PointerIcon cursor);
}
