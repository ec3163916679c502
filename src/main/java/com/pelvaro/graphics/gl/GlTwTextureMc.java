/*
 * Creates a texture on the external-image target with linear magnification, passing -1 as the
 * format and 0 as the subsampling factor. Load throws on every call.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.Region;

import java.util.List;

class GlTwTextureMc extends GlTwTexture
{
    /**
     * The standard GL_TEXTURE_EXTERNAL_OES target value.
     */
    private static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    public GlTwTextureMc(String tag, IcaGlRenderer.Config config, int textureUnit)
    {
        super(tag, config, textureUnit, -1, GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR, 0);
    }
    public void Load(IcaSessionImageRgba img, List<Region.VerticalSpan> listSpansToLoad)
    {
        throw new RuntimeException();
    }
}
