package com.pelvaro.graphics.gl;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.Utils;
import com.pelvaro.hdx.client.gui.GraphView;

/**
 * Loads RGBA images into a texture and replays the last image's metadata when a frame is dropped.
 */
class GlTwImageRgba
{
	private final GlTwTextureRgba m_texRgba;
	private final GlTwProgramMagRgba m_progMag;
	private final GlTwProgramSessionRgba m_progSession;
	private final GraphView m_statsOpenGl;
	private IcaSessionImageRgba m_imageRgbaPrevious;
	private int m_iLoadedFrameNum = 0;

	public GlTwImageRgba(
			final GraphView statsOpenGl,
			final GlTwProgramSessionRgba progSession,
			final GlTwProgramMagRgba progMag,
			final GlTwTextureRgba texRgba
		)
	{
		this.m_statsOpenGl = statsOpenGl;
		this.m_texRgba = texRgba;
		this.m_progSession = progSession;
		this.m_progMag = progMag;
	}

	private void SanityCheckImage( IcaSessionImageRgba image )
	{
		if( image == null )
			return;
		if( image.isbShowImage() == false )
			return;
		// Only images whose stride equals their width are supported.
		final int iWidth = image.getDimSize().getWidth();
		final int iStrideInPixels = image.getiStrideInPixels();

		// The texture load only supports images whose stride equals their width; any other stride
		// throws.
		if( iStrideInPixels != iWidth )
			throw new RuntimeException();
	}

	public final void DrawMag( IcaSessionImageRgba image, ViewportInfo viewportInfo )
	{
		if( image != null )
		{
			if( image.isbShowImage() == false )
				return;

			m_progMag.DrawFrame(image, viewportInfo);
		}
		else if( null != m_imageRgbaPrevious && m_imageRgbaPrevious.isbShowImage() == true )
		{
			m_progMag.DrawFrame(m_imageRgbaPrevious, viewportInfo);
		}
	}

	public final void DrawSession( IcaSessionImageRgba image, boolean m_fPresent, ViewportInfo viewportInfo )
	{
		boolean m_bReportResults = false;
		if( m_statsOpenGl != null )
		{
			if( image != null && image.isbShowImage() )
			{
				m_bReportResults = true;
			}
			else if( null != m_imageRgbaPrevious && m_imageRgbaPrevious.isbShowImage() )
			{
				m_bReportResults = true;
			}
		}
		// The timer runs only when something will be shown, so the graph is not skewed by empty
		// frames.
		if( m_bReportResults == true )
			m_statsOpenGl.getStats().getRgbaSurface().start();

		SanityCheckImage( image );
		if( image != null )
		{
			if( image.isbShowImage() == true &&
				! Utils.IsRegionEmpty( image.getRgnScreenUpdate() ) )
			{
				// Don't render the entire image - just the screen update rectangle
				m_texRgba.Load( image, image.getRgnScreenUpdate().GetVerticalSpans() );
				m_iLoadedFrameNum += 1;
			}
			// We cache the image in order to render it again if the next frame is dropped.
			// N.B. we need to make a copy of the metadata *not* including pixel data.
			m_imageRgbaPrevious = image.CloneMetadata();
		}
		// If every frame has been dropped, we risk trying to render a
		// session region before it's been loaded into m_texRgba.
		if( m_fPresent == true && 0 != m_iLoadedFrameNum )
		{
			if( image != null )
			{
				if( image.isbShowImage() == true )
					m_progSession.DrawFrame(image, viewportInfo);
			}
			else if( null != m_imageRgbaPrevious && m_imageRgbaPrevious.isbShowImage() == true )
			{
				m_progSession.DrawFrame(m_imageRgbaPrevious, viewportInfo);
			}
		}

		if( m_bReportResults == true )
			m_statsOpenGl.getStats().getRgbaSurface().stop();
	}
}
