/*
 * Uploads YUV frames into a Y texture and a UV texture and draws them through a session program
 * and a magnifier program. DrawSession checks the plane layout, loads only the rows in the image's
 * update region, and presents. It keeps a metadata-only copy of each shown image, so when a later
 * call has nothing to show, both draw paths repeat that frame from the textures as they stand.
 */
package com.pelvaro.graphics.gl;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.gui.GraphView;

import java.util.ArrayList;

class GlTwImageYuv
{
	private final GlTwTextureY m_texY;
	private final GlTwTextureUV m_texUV;

	private final GlTwProgramMagYuv m_progMag;
	private final GlTwProgramSessionYuv m_progSession;
	private IcaSessionImageYuv m_imageYuvPrevious;
	private final GraphView m_statsOpenGl;

	public GlTwImageYuv(
			final GraphView statsOpenGl,
			final GlTwTextureY texY,
			final GlTwTextureUV texUV,
			final GlTwProgramSessionYuv progSession,
			final GlTwProgramMagYuv progMag
		)
	{
		this.m_statsOpenGl = statsOpenGl;
		this.m_texY = texY;
		this.m_texUV = texUV;
		this.m_progSession = progSession;
		this.m_progMag = progMag;
	}

	private void SanityCheckImage( IcaSessionImageYuv image )
	{
		if( image == null )
			return;
		if( image.isbShowImage() == false )
			return;
		// Only shown images are checked, and the chroma arrangement and strides must match. For
		// example, a Y stride of 1280 needs U and V strides of 640, and so does 1281 through
		// integer division. Any mismatch throws a RuntimeException with no message.
		if( image.getePixelArrangement() != IcaSessionImageYuv.PixelArrangement.CHROMAS_INTERSPERSED_BY_LINE_UV )
			throw new RuntimeException();

		if( image.getiYStride() < image.getDimSize().getWidth() )
			throw new RuntimeException();
		if( image.getiUStride() != image.getiYStride() / 2 )
			throw new RuntimeException();
		if( image.getiVStride() != image.getiYStride() / 2 )
			throw new RuntimeException();
	}

	public void DrawMag( IcaSessionImageYuv image, ViewportInfo viewportInfo )
	{
		if( image != null && image.isbShowImage() == true )
		{
			m_progMag.DrawFrame(image, viewportInfo);
		}
		else if( null != m_imageYuvPrevious )
		{
			// With no shown image, the cached metadata of the last shown one is drawn again.
			m_progMag.DrawFrame(m_imageYuvPrevious, viewportInfo);
		}
	}

	public void DrawSession( IcaSessionImageYuv image, boolean m_fPresent, ViewportInfo viewportInfo )
	{
		if( m_statsOpenGl != null )
		{
			m_statsOpenGl.getStats().getYuvSurface().start();
		}

		SanityCheckImage( image );
		// Utils.IsRegionEmpty returns false for null, so a null update region still reaches Load,
		// with a null span list.
		if( image != null && image.isbShowImage() == true && ! Utils.IsRegionEmpty ( image.getRgnScreenUpdate() ) )
		{
			// Don't render the entire image - just the screen update rectangle
			ArrayList<Region.VerticalSpan> lstVerticalSpan = null;
			if( image.getRgnScreenUpdate() != null )
			{
				lstVerticalSpan = image.getRgnScreenUpdate().GetVerticalSpans();
			}
			// Y is loaded before UV, and both loads use the same span list.
			m_texY.Load( image, lstVerticalSpan );
			m_texUV.Load( image, lstVerticalSpan );
		}

		if( m_fPresent == true )
		{
			if( image != null && image.isbShowImage() == true )
			{
				m_progSession.DrawFrame(image, viewportInfo);
				// We cache the image in order to render it again if the next frame is dropped.
				// N.B. we need to make a copy of the metadata *not* including pixel data.
				m_imageYuvPrevious = image.CloneMetadata();
			}
			else if( null != m_imageYuvPrevious )
			{
				m_progSession.DrawFrame(m_imageYuvPrevious, viewportInfo);
			}
		}
		else if( image != null && image.isbShowImage() == true )
		{
			// The cache is updated even when not presenting, so a later present without an image
			// redraws this frame.
			m_imageYuvPrevious = image.CloneMetadata();
		}

		if( m_statsOpenGl != null )
		{
			m_statsOpenGl.getStats().getYuvSurface().stop();
		}
	}
}
