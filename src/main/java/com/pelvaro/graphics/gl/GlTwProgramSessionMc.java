/*
 * Renders the session image by sampling a decoder's output as an external OES texture, and keeps
 * texture coordinates matched to that output's size. The output size is read from a shared
 * AtomicReference and cached in mv_dimOutputSize. CalculateVerticesImpl reports a change whenever
 * the referenced size object differs from the cache. AdjustVertices then uses the cached size to
 * shrink texture coordinates to the session's share of the output.
 */
package com.pelvaro.graphics.gl;

import android.graphics.RectF;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;

import java.util.concurrent.atomic.AtomicReference;

public class GlTwProgramSessionMc extends GlTwProgramSession<IcaSessionImage>
{	 
    /**
     * When true, AdjustVertices leaves texture coordinates untouched.
     */
    private final boolean m_bMediaCodecRoundedUpResolutionStretched;
    /**
     * Last output size seen; stays null until CalculateVerticesImpl or placeViewportVertices reads
     * the reference, and while null no scaling is applied.
     */
    private ViewportInfo.ImmutableDimension mv_dimOutputSize;
    private final AtomicReference<ViewportInfo.ImmutableDimension> m_dimOutputSizeRef;
    
    GlTwProgramSessionMc(String strLogAtomNamePrefix,
                         OpenGlHook glHook,
                         OpenGlGlobalState openGlGlobalState,
                         int iTextureUnitForSessionImage,
                         boolean bMediaCodecRoundedUpResolutionStretched,
                         AtomicReference<ViewportInfo.ImmutableDimension> dimOutputSizeRef)
	{
		super(strLogAtomNamePrefix, glHook, openGlGlobalState);
		m_bMediaCodecRoundedUpResolutionStretched = bMediaCodecRoundedUpResolutionStretched;
		m_dimOutputSizeRef = dimOutputSizeRef;
		// glUniform1i sets values on the program currently in use, so the program is selected
		// first.
		glHook.glUseProgram(programId);

		int iRgbaUniform = glHook.glGetUniformLocation(programId, "rgba_texture");
		// Binds the sampler to a texture unit index, not to a texture name.
		glHook.glUniform1i(iRgbaUniform, iTextureUnitForSessionImage);
	}

	/**
	 * Unless the rounded up resolution is stretched, the decoder's output can be larger than the session.
	 * The previously placed vertices are correct for the session size;
	 * for the larger output the texture positions are corrected:
	 *        fScale1 - scales in x axis
	 *        fScale2 - scales in y axis
	 */
	@Override
    protected void AdjustVertices(IcaSessionImage sessionImage, ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
    {
        if (!m_bMediaCodecRoundedUpResolutionStretched && mv_dimOutputSize != null)
		{
			// Example: session width 1920 and output width 1936 give about 0.9917, so a right edge
			// of 1 becomes about 0.9917 and the padded columns are not sampled.
			float fScale1 = (float) viewportInfo.getSessionSize().width() / mv_dimOutputSize.x;
			rectfTextureVertices.left *=  fScale1;
			rectfTextureVertices.right *=  fScale1;

			float fScale2 = (float) viewportInfo.getSessionSize().height() / mv_dimOutputSize.y;
			rectfTextureVertices.top *= fScale2;
			rectfTextureVertices.bottom *= fScale2;
		}
    }
    
    @SuppressWarnings("SpellCheckingInspection") 
	@Override
    protected String getFragmentShaderSource()
    {

        // GLSL ES requires the #extension directive before any non-preprocessor tokens, so it is
        // placed ahead of the inherited source.
        return  "#extension GL_OES_EGL_image_external : require\n" + super.getFragmentShaderSource() +
                "uniform samplerExternalOES rgba_texture;\n" +
                "void main() {\n" +
                "    gl_FragColor=texture2D(rgba_texture, v_TextureCoordinates);\n" +
                "}\n";
    }
    /**
     * Also reports a change when the decoder's output size has changed.
     *
     * @param viewportInfo
     * @param rectfSpatialVertices
     * @param rectfTextureVertices
     * @return
     */
    @Override
    protected boolean CalculateVerticesImpl(ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
    {
        boolean bResult = super.CalculateVerticesImpl(viewportInfo, rectfSpatialVertices, rectfTextureVertices);
    	ViewportInfo.ImmutableDimension dimOutputSize = m_dimOutputSizeRef.get();
      // This is a reference comparison, so a new dimension object with equal values still counts
      // as a change, and two nulls count as no change.
      if (dimOutputSize == mv_dimOutputSize)
         return bResult;
      else
      {
         mv_dimOutputSize = dimOutputSize;
         // Returns true even when the superclass reported no change, so the vertices are
         // recalculated for the new size.
         return true;
      }
    }

    /**
     * This one does not go through GlTwProgramSession.CalculateVerticesImpl 
     *        Stretched the texture over the right and bottom boundaries
     *
     *       +0 * * * * * * * * +1
     *         | ***************** 
     *         | * *           * * 
     *         | * *  position * * 
     *       0 | * *  object   * * 
     *         | * *           * * 
     *         | * * * * * * * * * 
     *         | ***************** 
     *         | * * * * * * * * * 
     *       -1
     *
     * @param viewportInfo
     * @param rectfSpatialVertices
     * @param rectfTextureVertices
     */
    void placeViewportVertices(ViewportInfo viewportInfo, RectF rectfSpatialVertices, RectF rectfTextureVertices)
    {
        int iSessionWidth = viewportInfo.getSessionSize().width();
        int iSessionHeight = viewportInfo.getSessionSize().height();
        
        int iViewPortWidth = viewportInfo.getDisplayViewSize().x;
        int iViewPortHeight = viewportInfo.getDisplayViewSize().y;

        // A session taller than the view is rejected rather than placed.
        if (iSessionHeight > iViewPortHeight)
            throw new RuntimeException();

        ViewportInfo.ImmutableRect rectViewportInSessionCoordinates = viewportInfo.getViewportRect();
        // Horizontal offset in normalized device units; for example, left 100 in a viewport 800
        // wide gives 0.25, which moves the left edge to -1.25.
        float fOmitLeft = rectViewportInSessionCoordinates.left * 2.0F / rectViewportInSessionCoordinates.width();

        rectfSpatialVertices.left = -1 - fOmitLeft;
        // The width spans twice the session-to-view ratio; for example, 1000/800 spans 2.5 units.
        rectfSpatialVertices.right = -1 - fOmitLeft +(float)iSessionWidth/iViewPortWidth*2;
        
        rectfSpatialVertices.top = 1;
        // The top is pinned at 1; for example, a 600-pixel session in an 800-pixel view puts the
        // bottom at -0.5.
        rectfSpatialVertices.bottom = 1 - (float)iSessionHeight/iViewPortHeight*2;
        
        rectfTextureVertices.left = 0;
        rectfTextureVertices.right = 1;        
        rectfTextureVertices.top = 0;
        rectfTextureVertices.bottom = 1;
        
        // Caching the current size here means the next CalculateVerticesImpl call reports a change
        // only if the reference changes afterwards.
        mv_dimOutputSize = m_dimOutputSizeRef.get();
    }
}
