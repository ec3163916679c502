/*
 * Exchanges a texture id, a SurfaceTexture and update counts with a decoder target, and reports
 * rendered updates through Callback.
 */
package com.pelvaro.graphics.gl;

import android.graphics.SurfaceTexture;

public interface IMediaCodecTarget
{
    void SetCallback(Callback cb);

    int GetMediaCodecTargetTextureId();

    void SetMediaCodecTarget(SurfaceTexture st);

    void TextureUpdated();

    int GetTextureUpdatesApplied();

    interface Callback
    {
        void TextureUpdateRendered();
    }
}
