/*
 * Owns one GL texture object and fills it from a raw image buffer. The constructor generates the
 * texture, binds it on the given unit and target, and sets filtering and edge clamping. The first
 * upload, or any upload without spans, defines the whole image with glTexImage2D and sets
 * m_bTextureFullyLoaded. After that, uploads with spans replace only the listed rows with
 * glTexSubImage2D.
 */
package com.pelvaro.graphics.gl;

import android.opengl.GLES20;

import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.LogHelper;

import java.nio.Buffer;
import java.util.List;

/*package*/ abstract class GlTwTexture extends GlTwBase
{
    final IcaGlRenderer.Config config;
    private final OpenGlHook m_gl;
    private final int m_iGlTextureUnit;
    private final int m_iTextureTarget;
    private final int m_iGlFormat;
    /**
     * Spans arrive in full-resolution rows; dividing by this factor maps them to texture rows.
     */
    private final int m_iSubsamplingFactor;
    private final int m_iGlTextureId;
    /**
     * Stays false until a full glTexImage2D has allocated the texture storage that later
     * glTexSubImage2D updates write into.
     */
    private boolean m_bTextureFullyLoaded = false;
    private final String m_strTagPerformLoad;

    GlTwTexture(String strTagCaller, IcaGlRenderer.Config config, int iGlTextureUnit, int iGlFormat, int iTextureTarget, int iFilterParameter,
                int iSubsamplingFactor)
    {
        String strTagThis = this.getClass().getSimpleName();
        String strTagInitialize = strTagThis + ".Initialize(" + strTagCaller + ") - ";
        m_strTagPerformLoad = strTagThis + ".PerformLoad(" + strTagCaller + ") - ";

        this.config = config;
        m_gl = config.getGlhook();
        this.m_iGlTextureUnit = iGlTextureUnit;
        m_iGlFormat = iGlFormat;
        m_iTextureTarget = iTextureTarget;
        m_iSubsamplingFactor = iSubsamplingFactor;

        if (flagLevel4Enabled)
            LogHelper.logInfo(1024L, strTagInitialize + "top");


        int[] data = new int[1]; // Flawfinder: ignore
        m_gl.glGenTextures(data.length, data, 0);
        m_iGlTextureId = data[0];
        // Zero is never a valid texture name, so a failed generation aborts construction.
        if (m_iGlTextureId == 0)
            throw new RuntimeException();
        // The unit is made active before binding, so the texture attaches to that unit and the
        // parameters below apply to it.
        m_gl.glActiveTexture(iGlTextureUnit);
        m_gl.glBindTexture(iTextureTarget, m_iGlTextureId);

        // Minification always uses nearest sampling, while magnification uses the caller's filter.
        m_gl.glTexParameteri(iTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        m_gl.glTexParameteri(iTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, iFilterParameter);
        m_gl.glTexParameteri(iTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        m_gl.glTexParameteri(iTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int GetTextureId()
    {
        return m_iGlTextureId;
    }

    void upload(Buffer bbRawImage, int iOffset, int iWidth, int iHeight, List<Region.VerticalSpan> listSpansToLoad)
    {
        if (flagLevel4Enabled)
            LogHelper.logInfo(1024L, m_strTagPerformLoad + "top.  m_bTextureFullyLoaded: " + m_bTextureFullyLoaded +
                    ", iOffset: " + iOffset + ", iWidth: " + iWidth + "iHeight:" + iHeight + ", listSpansToLoad: " + Utils.VerticalSpansToString(listSpansToLoad));

        m_gl.glActiveTexture(m_iGlTextureUnit);
        if (m_bTextureFullyLoaded && listSpansToLoad != null)
        {
            for (Region.VerticalSpan vs : listSpansToLoad)
            {
                // The start row is floored and the end row is rounded up, then capped at iHeight.
                // With factor 2, top 5 and bottom 10 give rows 2 to 5, a height of 3. The buffer
                // is advanced past iOffset by iWidth elements per skipped row.
                bbRawImage.position(iOffset + (vs.getTop() / m_iSubsamplingFactor) * iWidth);
                m_gl.glTexSubImage2D(m_iTextureTarget, 0, 0, vs.getTop() / m_iSubsamplingFactor, iWidth,
                        Math.min((vs.getBottom() + m_iSubsamplingFactor - 1) / m_iSubsamplingFactor, iHeight) - vs.getTop() / m_iSubsamplingFactor,
                        m_iGlFormat, GLES20.GL_UNSIGNED_BYTE,
                        bbRawImage);
            }
        }
        else
        {
            // The full load starts at iOffset and runs whenever spans are null, even after the
            // first load.
            bbRawImage.position(iOffset);

            m_gl.glTexImage2D(m_iTextureTarget, 0, m_iGlFormat, iWidth, iHeight, 0, m_iGlFormat, GLES20.GL_UNSIGNED_BYTE, bbRawImage);
            m_bTextureFullyLoaded = true;
        }
    }

}
