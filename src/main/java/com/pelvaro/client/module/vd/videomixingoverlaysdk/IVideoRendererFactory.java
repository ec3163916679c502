/*
 * Creates IVideoRenderer objects for an Activity and frame size, using a given PixelFormat or
 * ARGB.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;

public interface IVideoRendererFactory {
   IVideoRenderer createRenderer(Activity activity, int width, int height, PixelFormat format);

   IVideoRenderer createArgbRenderer(Activity activity, int width, int height);
}
