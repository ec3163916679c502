package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;

/**
 * Makes the overlay's renderers: views laid over the session at the host's video rectangle,
 * showing decoded H.264 through a SurfaceTexture, I420 frames, or black.
 */
public class GLVideoRendererFactory implements IVideoRendererFactory {
    /** The scaling mode the media engine asked for; renderers fill their layout rectangle. */
    private final int mVideoScalingMode;

    public GLVideoRendererFactory(int videoScalingMode) {
        mVideoScalingMode = videoScalingMode;
        RTOPLogger.i("GLVideoRendererFactory", "video scaling mode = " + videoScalingMode);
    }

    @Override
    public IVideoRenderer createRenderer(Activity activity, int width, int height, PixelFormat format) {
        return new TextureViewRenderer(activity, width, height,
                format == PixelFormat.H264 ? TextureViewRenderer.Mode.SURFACE : TextureViewRenderer.Mode.I420);
    }

    @Override
    public IVideoRenderer createArgbRenderer(Activity activity, int width, int height) {
        return new TextureViewRenderer(activity, width, height, TextureViewRenderer.Mode.BLACK);
    }
}
