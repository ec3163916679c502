/*
 * Bridges a renderer's SurfaceTexture to a Surface a producer can draw into, and asks the renderer
 * to redraw whenever a new frame arrives. setUpSurface has to run before getSurface or
 * releaseSurface; releaseSurface clears every reference and releases the Surface.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.graphics.SurfaceTexture;
import android.view.Surface;

class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "SurfaceTextureListener";
    private IVideoRenderer glSurfaceView = null;
    private Surface surface = null;
    private SurfaceTexture surfaceTexture = null;

    public Surface getSurface() {
        return surface;
    }
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
         if (glSurfaceView  != null) {
             try {
                 glSurfaceView.requestRender();
             } catch (NullPointerException e) {
                 RTOPLogger.e(TAG, "NullPointerException", e);
             }
         }
    }

    public synchronized void releaseSurface() {
        RTOPLogger.i(TAG, "releaseSurface");
        glSurfaceView  = null;
        surfaceTexture = null;
        surface.release();
        surface = null;
    }

    public void setUpSurface(IVideoRenderer glSurfaceView) {
        RTOPLogger.i(TAG, "setUpSurface");
        this.glSurfaceView = glSurfaceView;
        surfaceTexture = glSurfaceView.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }
}
