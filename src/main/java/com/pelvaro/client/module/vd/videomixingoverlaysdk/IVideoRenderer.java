/*
 * Declares a video renderer: its SurfaceTexture, frame size, layout and visible regions,
 * visibility, frame delivery, render requests, stopping and current frame rate.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

public interface IVideoRenderer {
   SurfaceTexture getSurfaceTexture();

   void setVideoParams(int width, int height);

   void setLayout(Rect layout);

   void setVisibleRects(Rect[] visibleRects);

   void setVisible(boolean visible);

   double getRenderingFPS();

   void renderFrame(I420Frame frame);

   void requestRender();

   void stopRendering();
}
