/*
 * Wraps an RGBA texture on GL_TEXTURE_2D with nearest filtering and no subsampling. Load sends the
 * image buffer through the shared full-or-span upload and times the upload when statistics are
 * configured.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.Region;

import java.util.List;

class GlTwTextureRgba extends GlTwTexture
{
    public GlTwTextureRgba(String tag, IcaGlRenderer.Config config, int textureUnit)
    {
        super(tag, config, textureUnit, GLES20.GL_RGBA, GLES20.GL_TEXTURE_2D, GLES20.GL_NEAREST, 1);
    }
    public void Load(IcaSessionImageRgba img, List<Region.VerticalSpan> listSpansToLoad)
    {
        // Statistics are optional. When getStatsOpenGl() is null, the upload runs without timing.
        if (this.config.getStatsOpenGl() != null)
            this.config.getStatsOpenGl().getStats().getLoadRgba().start();

        // The row length is the image width, so image rows must have no padding.
        this.upload(
                img.getIbImage(),
                0,
                img.getDimSize().getWidth(),
                img.getDimSize().getHeight(),
                listSpansToLoad);

        if (this.config.getStatsOpenGl() != null)
            this.config.getStatsOpenGl().getStats().getLoadRgba().stop();
    }
}
