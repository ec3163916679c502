/*
 * Presents video frames that MediaCodec renders into a SurfaceTexture backed by an external
 * texture. TextureUpdated sets a flag under this object's lock, so it can be called from another
 * thread. DrawSession latches the newest frame with updateTexImage, consumes that flag, counts it
 * and notifies the callback, then draws the session program when asked. SetMediaCodecTarget must
 * come before any DrawSession that latches, because m_stMedaiCodec is used without a null check.
 */
package com.pelvaro.graphics.gl;

import android.graphics.SurfaceTexture;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.PerformanceTimer;

public class GlTwImageMc implements IMediaCodecTarget
{
	private final PerformanceTimer perfTotalImage;
	private final GlTwTextureMc m_texMediaCodec;
	private final GlTwProgramMagMc m_progMag;
	private final GlTwProgramSessionMc m_progSession;
	private final boolean m_stretchingProbe;
	/**
	 * Set by TextureUpdated and then read and cleared as one step in DrawSession under the lock,
	 * so an update that arrives between the read and the clear is not lost.
	 */
	private volatile boolean m_bUpdateTexture;
	private IMediaCodecTarget.Callback m_callback;
	private int m_iTextureUpdatesApplied;

	public GlTwImageMc(
			PerformanceTimer perfTotalImage,
			final GlTwTextureMc texMediaCodec,
			final GlTwProgramSessionMc progSession,
			final GlTwProgramMagMc progMag,
			final boolean stretchingProbe
		)
	{
		this.perfTotalImage = perfTotalImage;
		this.m_texMediaCodec = texMediaCodec;
		this.m_progSession = progSession;
		this.m_progMag = progMag;
		this.m_stretchingProbe = stretchingProbe;
	}

	private SurfaceTexture m_stMedaiCodec;

	private long m_lLastDraw;

	public void DrawMag( IcaSessionImage image, ViewportInfo viewportInfo )
	{
		// Draws whatever frame the texture last latched, because this method calls no
		// updateTexImage itself.
		m_progMag.DrawFrame(image, viewportInfo);
	}

	public void DrawSession( IcaSessionImage image, boolean fPresent, boolean fStretching, ViewportInfo viewportInfo )
	{
		long lStart = 0;

		if( perfTotalImage != null )
		{
			perfTotalImage.start();
		}

		lStart = System.nanoTime();
		// && binds tighter than ||, so the frame is latched when an image is given, or with a null
		// image when both the probe and stretching are on.
		if( image != null || m_stretchingProbe == true  && fStretching == true)
		{
			if( LogHelper.isLevelEnabled(4, 131072L) )
			{
				// Timestamps are reduced modulo 10^10 ns, so the log keeps only their last ten
				// seconds.
				LogHelper.logInfo( 131072L,
							System.nanoTime() % 10000000000L + ": updateTexImage before, timestamp " + (m_stMedaiCodec.getTimestamp() % 10000000000L));
			}

			m_stMedaiCodec.updateTexImage();
			if( LogHelper.isLevelEnabled(4, 131072L) )
			{
				LogHelper.logInfo( 131072L,
							System.nanoTime() % 10000000000L + ": updateTexImage after, timestamp " + (m_stMedaiCodec.getTimestamp() % 10000000000L));
			}
		}
		boolean bUpdated;
		synchronized( this )
		{
			bUpdated = m_bUpdateTexture;
			m_bUpdateTexture = false;
		}
		if( bUpdated )
		{
			// Counts draws that saw the flag, not calls to TextureUpdated: two updates before one
			// draw count once.
			m_iTextureUpdatesApplied++;
			if( m_callback != null )
			{
				m_callback.TextureUpdateRendered();
			}
		}
		m_lLastDraw = lStart;
		if( fPresent == true )
		{
			// Drawing is skipped when fPresent is false, but the latch, the count and the callback
			// above still happen.
			m_progSession.DrawFrame(image, viewportInfo);
		}

		if( perfTotalImage != null )
		{
			perfTotalImage.stop();
		}
	}

	@Override
	public int GetMediaCodecTargetTextureId()
	{
		return m_texMediaCodec.GetTextureId();
	}

	@Override
	public void SetMediaCodecTarget(SurfaceTexture st)
	{
		m_stMedaiCodec = st;
	}

	@Override
	public void TextureUpdated()
	{
		synchronized( this )
		{
			m_bUpdateTexture = true;
		}
	}

	@Override
	public void SetCallback(Callback callback)
	{
		m_callback = callback;
	}

	@Override
	public int GetTextureUpdatesApplied()
	{
		return m_iTextureUpdatesApplied;
	}
}
