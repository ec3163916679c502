/*
 * Loads the chroma plane, stored in the same buffer right after the Y plane, as a single-channel
 * luminance texture with linear filtering. The factor 2 maps full-image spans onto its half-height
 * rows.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.Region;

import java.util.List;

class GlTwTextureUV extends GlTwTexture
{
    public GlTwTextureUV(String tag, IcaGlRenderer.Config config, int textureUnit)
    {
        super(tag, config, textureUnit, GLES20.GL_LUMINANCE, GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, 2);
    }

    public void Load(IcaSessionImageYuv img, List<Region.VerticalSpan> listSpansToLoad)
    {
        if (this.config.getStatsOpenGl() != null)
            this.config.getStatsOpenGl().getStats().getLoadUV().start();

        // Example: stride 1024 and height 720 give offset 737280 and 360 rows of 1024 samples. The
        // shader reads U from the left half of each row and V from the right half.
        this.upload(
                img.getBbImage(),
                img.getiYStride() * img.getDimSize().getHeight(),
                img.getiYStride(),
                img.getDimSize().getHeight() / 2,
                listSpansToLoad);

        if (this.config.getStatsOpenGl() != null)
            this.config.getStatsOpenGl().getStats().getLoadUV().stop();
    }
}
