/*
 * Loads the Y plane from the start of the YUV buffer as a single-channel luminance texture with
 * linear filtering. Spans map one to one onto its rows.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.Region;

import java.util.List;

class GlTwTextureY extends GlTwTexture
{
    public GlTwTextureY(String tag, IcaGlRenderer.Config config, int textureUnit)
    {
        super(tag, config, textureUnit, GLES20.GL_LUMINANCE, GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, 1);
    }

    public void Load(IcaSessionImageYuv img, List<Region.VerticalSpan> listSpansToLoad)
    {
        if (this.config.getStatsOpenGl() != null)
            this.config.getStatsOpenGl().getStats().getLoadY().start();

        // The texture width is the stride, not the image width, so any extra columns per row are
        // uploaded too. GlTwProgramSessionYuv.AdjustVertices scales by width over stride.
        this.upload(
                img.getBbImage(),
                0,
                img.getiYStride(),
                img.getDimSize().getHeight(),
                listSpansToLoad);

        if (this.config.getStatsOpenGl() != null)
            this.config.getStatsOpenGl().getStats().getLoadY().stop();
    }
}
