/*
 * Chooses and drives the H.264 decoding path for a thin-wire session, and holds the per-frame
 * bookkeeping that every concrete path shares. determineSupport walks the configured decoder and
 * color-space-converter lists and produces a TwH264Config, or null if nothing fits. createDecoder
 * turns that config into one of three subclasses and starts it. Per frame, RenderH264Frame and the
 * overlay methods raise flags that Eof folds into frameType and then clears. The single-buffer
 * methods let a composing thread wait until the drawing thread has consumed the previous frame,
 * using a volatile flag and a lock.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import android.app.Activity;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.graphics.H264ToArgbDecoder.H264Csc;
import com.pelvaro.graphics.H264ToArgbDecoder.H264DecoderType;
import com.pelvaro.graphics.IH264ToYuvDecoder;
import com.pelvaro.graphics.IRegionFactory;
import com.pelvaro.graphics.IYuvToArgbColorSpaceConverter;
import com.pelvaro.graphics.IcaSessionImage;
import com.pelvaro.graphics.IcaSessionImageRgba;
import com.pelvaro.graphics.IcaSessionImageYuv;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.MediaCodecH264Decoder;
import com.pelvaro.graphics.MediaCodecHelpers;
import com.pelvaro.graphics.NativeGraphicsCoreAvc;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.graphics.Utils;
import com.pelvaro.graphics.gl.IMediaCodecTarget;
import com.pelvaro.graphics.gl.IcaGlRenderer;
import com.pelvaro.graphics.gl.IcaGlRenderer.Config.H264SurfaceType;
import com.pelvaro.graphics.gl.OpenGlDbg;
import com.pelvaro.graphics.gl.OpenGlNoDbg;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.ReceiverConfigFile.OpenGlDebugging;
import com.pelvaro.hdx.client.ReceiverConfigFile.TwBitmapsBehavior;
import com.pelvaro.hdx.client.ReceiverConfigFile.TwMode;
import com.pelvaro.hdx.client.ReceiverConfigFile.UseFeature;
import com.pelvaro.hdx.client.gui.DisplayCanvas;
import com.pelvaro.hdx.client.gui.GraphView;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.DebugAssert;
import com.pelvaro.hdx.client.LogHelper;

import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import geometry.DimSize;

public abstract class H264SupportBase
{
	/**
	 * Result of determineSupport. Its defaults (NONE, 0, false) mean no decoder has been chosen,
	 * and the package-private fields are written directly by the selection code. getDimSize
	 * returns the stored object itself, not a copy.
	 */
	public static class TwH264Config
	{
		public DimSize getDimSize()
		{
			return ( dimSize );
		}

		/**
		 * The caller's DimSize is copied, so later changes to it do not move this config's
		 * resolution.
		 */
		public TwH264Config(DimSize _dimSize )
		{
			dimSize = new DimSize( _dimSize );
		}
		/**
		 * Gets its own DimSize copy; enums, primitives and the codec name String are shared or
		 * copied by value.
		 */
		public TwH264Config( TwH264Config _twH264Params )
		{
			dimSize = new DimSize( _twH264Params.dimSize );
			twMode = _twH264Params.twMode;
			decoderType = _twH264Params.decoderType;
			colorSpaceConverter = _twH264Params.colorSpaceConverter;
			h264Profiles = _twH264Params.h264Profiles;
			useOpenGl = _twH264Params.useOpenGl;
			openGlContinuous = _twH264Params.openGlContinuous;
			mediaCodecName = _twH264Params.mediaCodecName;
			textTracking = _twH264Params.textTracking;
			smallFrameSize = _twH264Params.smallFrameSize;
			doubleBuffer = _twH264Params.doubleBuffer;
		}
		/**
		 * Decoder, converter and profile lines appear only for the two H264 modes, and the codec
		 * name only for MEDIA_CODEC_TO_GL_SURFACE. The continuous-rendering flag is printed only
		 * when OpenGL is in use.
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("  dimSize: " );
			buf.append(TwUtils.DimToString( dimSize ));
			buf.append( "\n  eTwMode: " );
			buf.append( twMode );
			if ( ( twMode == ReceiverConfigFile.TwMode.H264 ) || ( twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS ) )
			{
				buf.append( "\n  eH264Decoder: " );
				buf.append( decoderType );
				if ( decoderType == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE  )
				{
					buf.append(" (" ).append( mediaCodecName ).append(')');
				}
				buf.append( "\n  eH264Csc: " );
				buf.append( colorSpaceConverter );
				buf.append( String.format( "\n  iH264Profiles: " ));
				buf.append( TwTwoDriver.H264ProfilesToString(h264Profiles) );
			}
			buf.append( "\n  bTextTracking: " );
			buf.append( textTracking   );
			buf.append( "\n  bSmallFrameSize: " );
			buf.append( smallFrameSize   );
			buf.append( "\n  bDoubleBuffer: " );
			buf.append( doubleBuffer );
			buf.append( "\n  bUseOpenGl: " );
			buf.append( useOpenGl );
			if ( useOpenGl )
			{
				buf.append( "\n  bOpenGlRenderingContinuous: " );
				buf.append( openGlContinuous );
			}
			buf.append("\n preferredGraphicMode: " ).append( preferredGraphicMode );
			return ( buf.toString() );
		}

		TwMode twMode = ReceiverConfigFile.TwMode.NONE;
		H264DecoderType decoderType = H264DecoderType.NONE;
		H264Csc colorSpaceConverter = H264Csc.NONE;
		int h264Profiles = 0;
		boolean useOpenGl = false;
		boolean openGlContinuous = false;
		private DimSize dimSize;
		String mediaCodecName;
		boolean textTracking;
		boolean smallFrameSize;
		boolean doubleBuffer;
		int preferredGraphicMode = 0;
	}
	/**
	 * Bundle of collaborators handed from createDecoder to the chosen subclass; some fields are
	 * filled in by createDecoder just before construction.
	 */
	public static class H264SupportConfig
	{
		public H264SupportConfig()
		{
		}
	
		/**
		 * Shallow copy: every field refers to the same collaborator objects as the source.
		 */
		H264SupportConfig( H264SupportConfig _other )
		{
			activity = _other.activity;
			rendererType = _other.rendererType;
			driver = _other.driver;
			graphicsContext = _other.graphicsContext;
			imageDumpingConfig = _other.imageDumpingConfig;
			regionFactory = _other.regionFactory;
			h264Config = _other.h264Config;
			frameCounts = _other.frameCounts;
			yuvDecoder = _other.yuvDecoder;
			rendererCallbacks = _other.rendererCallbacks;
			mediaCodecCallback = _other.mediaCodecCallback;
			usesMediaCodecSurface = _other.usesMediaCodecSurface;
		}

		Activity activity;
		DisplayCanvas rendererType;
		ThinwireVirtualDriver driver;
		GraphicsContext graphicsContext;
		TwTwoDriver.ImageDumpingConfig imageDumpingConfig;
		IRegionFactory regionFactory;
		TwH264Config h264Config;
		TwTwoDriver.FrameCounts frameCounts;
		IH264ToYuvDecoder yuvDecoder;
		IcaGlRenderer.Callbacks rendererCallbacks;
		IMediaCodecTarget.Callback mediaCodecCallback;
		boolean usesMediaCodecSurface;
	}

	/**
	 * Copies the config at construction, so fields createDecoder set beforehand
	 * (usesMediaCodecSurface, yuvDecoder) are seen, and later edits to the caller's object are
	 * not.
	 */
	protected H264SupportBase(final H264SupportConfig _config, final boolean bRgbaOverlay )
	{
		config = new H264SupportConfig( _config );
		m_bRgbaOverlay = bRgbaOverlay;
	}

	/**
	 * frameType is the type of the last non-empty frame closed by Eof, and previousFrameType is
	 * the value it held before that Eof. Field initializers run in order, so previousFrameType
	 * starts as NONE too.
	 */
	TwTwoDriver.FrameType frameType = TwTwoDriver.FrameType.NONE;
	TwTwoDriver.FrameType previousFrameType = this.frameType;

	/**
	 * System.nanoTime value of the last forced full repaint; 0 marks that none has happened, which
	 * makes the first eligible frame repaint fully.
	 */
	private long m_lLastFullRepaintTime = 0L;
	private boolean m_bFullRepaintThisFrame = false;

	final H264SupportConfig config;

	protected abstract Region GetTwBitmapsDirtyRegion();

	/**
	 * Formats the reason as "name: message", or just the message when no name is given. It logs
	 * the reason and appends it only when the caller supplied a list.
	 */
	private static void DecoderDoesNotSupportReason(final String strName, final String strMessage, final List<String> _out_listOfReasons )
	{
		String strReason = "";
		if (strName != null)
		{
			strReason += strName;
			strReason += ": ";
		}
		strReason += strMessage;
		LogHelper.logWarning(17179869184L, "DetermineH264Support() - " + strReason);
		if (_out_listOfReasons != null)
		{
			_out_listOfReasons.add(strReason);
		}
	}

	/**
	 * Writes the first f_nFrameDataLen bytes of the compressed frame; a failed write is only
	 * logged, and rendering carries on.
	 */
	private void DumpH264Nalus( final byte[] f_rgBmFrame, final int f_nFrameDataLen, final String f_strFileName )
	{
		LogHelper.logDebug(1, "Dumping H264 NALUs to " + f_strFileName);
		if (TwUtils.DumpByteArray( f_rgBmFrame, 0, f_nFrameDataLen, f_strFileName) == false)
		{
			LogHelper.logWarning(1, "Failed to dump H264 NALUs to " + f_strFileName);
		}
	}

	/**
	 * Returns a path only when the renderer has that flag set and an H.264 dump directory is
	 * configured. For example, a non-empty count of 42 gives "<dir>/H264Frame00042.h264".
	 */
	private String GetDumpH264NalusFilename()
	{
		if ( ( config.rendererType.isSet( 33554432 ) ) && ( config.imageDumpingConfig.h264DumpDir != null ) )
		{
			return String.format(config.imageDumpingConfig.h264DumpDir + "/H264Frame%05d.h264", config.frameCounts.getNonEmpty());
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds a renderer config. Continuous rendering comes from the global settings rather than
	 * from TwH264Config, glFinish calls are turned off, and the OpenGL debugging setting decides
	 * which GL hook is installed.
	 */
	private static IcaGlRenderer.Config GetIcaGlRendererConfig( IcaGlRenderer.Callbacks callbacks, final Activity activity, final H264SurfaceType eH264SurfaceType, final boolean bRenderRgbaSurface, final GraphView statsOpenGl )
	{
		IcaGlRenderer.Config config = new IcaGlRenderer.Config();
		{
			config.setCallbacks(callbacks);
			config.setActivity(activity);
			config.setbRenderContinuously(ReceiverConfigManager.getSettings().getOpenGLContinuousRendering());
			config.seteH264SurfaceType(eH264SurfaceType);
			config.setbRenderRgbaSurface(bRenderRgbaSurface);
			config.setbCallGlFinish(false);
			config.setStatsOpenGl( statsOpenGl );

			// OFF installs the non-debug hook; every other value builds a debug hook whose tracing
			// level the switch below sets.
			OpenGlDebugging eOpenGlDebugging = ReceiverConfigManager.getSettings().getOpenGlDebugging();
			if (eOpenGlDebugging == OpenGlDebugging.OFF)
			{
				config.setGlhook(new OpenGlNoDbg());
			}
			else
			{
				OpenGlDbg.ApiTraceConfig config_ApiTraceConfig = new OpenGlDbg.ApiTraceConfig();
				{
					// Full tracing records calls with their parameters, partial tracing records
					// calls only, and ON_NO_TRACING still installs the debug hook with tracing
					// disabled. Any other value reaching here throws.
					switch (eOpenGlDebugging)
					{
					case ON_FULL_TRACING:
						config_ApiTraceConfig.setTraceEnabled(true);
						config_ApiTraceConfig.setTraceParams(true);
						break;

					case ON_PARTIAL_TRACING:
						config_ApiTraceConfig.setTraceEnabled(true);
						config_ApiTraceConfig.setTraceParams(false);
						break;

					case ON_NO_TRACING:
						config_ApiTraceConfig.setTraceEnabled(false);
						break;

					default:
						throw new RuntimeException();	// This should never run
					}

				}
				OpenGlDbg hook = new OpenGlDbg(
						true,
						config_ApiTraceConfig,
						config_ApiTraceConfig
				);

				config.setGlhook( hook );

			}

		}
		return (config);
	}

	private void TracePastFrameTypes()
	{
		if ( LogHelper.isLevelEnabled( 3, 16384L ) )
		{
			LogHelper.logDebug( 16384L, "  Previous frame: " + frameType + ", previous previous frame: " + previousFrameType );
		}
	}

	/**
	 * Order matters: statistics are reported first, then the decoder object is created for the
	 * software path, then the RGBA-overlay choice is made. One subclass is built and started
	 * before it is returned. Unsupported decoder types or modes end in an assertion error or
	 * RuntimeException, not null.
	 */
	static H264SupportBase createDecoder( H264SupportConfig config )
	{
		LogHelper.logInfo(1, "CreateH264Decoder() - top");
		LogHelper.logDebug(1, "CreateH264Decoder() - H264 Configuration: " );
		LogHelper.logDebug(1, config.h264Config.toString());

		// Statistics are reported only when the driver has a stats collector; the continuous flag
		// only applies with OpenGL.
		if ( config.driver.getStatsTw() != null )
		{
			config.driver.getStatsTw().setH264Decoder(config.h264Config.decoderType);
			config.driver.getStatsTw().setH264Csc(config.h264Config.colorSpaceConverter);
			config.driver.getStatsTw().setMediaCodecName(config.h264Config.mediaCodecName);
			config.driver.getStatsTw().setUseOpenGl(config.h264Config.useOpenGl);
			if ( config.h264Config.useOpenGl)
			{
				config.driver.getStatsTw().setOpenGlContinuous(config.h264Config.openGlContinuous);
			}
		}

		IH264ToYuvDecoder oH264Decoder = null;
		// Only CORE_AVC creates a decoder object here; MEDIA_CODEC_TO_GL_SURFACE leaves it null
		// and passes no decoder through config.
		switch (config.h264Config.decoderType)
		{
		case CORE_AVC:
			LogHelper.logDebug(1, "CreateH264Decoder() - Creating CoreAvc H264-->YUV Decoder.");
			oH264Decoder = new NativeGraphicsCoreAvc();
			break;
		case FFMPEG:
		case CITRIX_ONLINE:
		case DUMMY:
		case MEDIA_CODEC_TO_SURFACE_VIEW:
		case MEDIA_CODEC_TO_PIXELS:
			throw DebugAssert.newTaggedAssertionError("Unsupported H264-->YUV decoder: " + config.h264Config.decoderType, 1L);
		case MEDIA_CODEC_TO_GL_SURFACE:
			break;
		default:
			throw DebugAssert.newTaggedAssertionError("Unrecognized H264-->YUV decoder: " + config.h264Config.decoderType, 1L);
		}

		// True only in H264_PLUS_LOSSLESS_OVERLAYS mode when the bitmaps setting is SHOW or
		// OUTLINE. For example, plain H264 mode gives false whatever the bitmaps setting. The
		// value serves both as the subclass's RGBA-overlay flag and as the renderer's
		// render-RGBA-surface flag.
		final boolean bMetattileViewIsRgba =
				(( config.h264Config.twMode == ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS ) &&
				 ( ( ReceiverConfigManager.getSettings().getTwBitmaps() == TwBitmapsBehavior.SHOW ) || ( ReceiverConfigManager.getSettings().getTwBitmaps() == TwBitmapsBehavior.OUTLINE ) ) )
					 ? true
					 : false;

		H264SupportBase oH264BackgroundDecoder = null;

		if (config.h264Config.decoderType == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
		{
			// The GL-surface path only accepts the two H.264 modes; any other mode throws.
			if( ( config.h264Config.twMode != ReceiverConfigFile.TwMode.H264_PLUS_LOSSLESS_OVERLAYS ) &&
				( config.h264Config.twMode != ReceiverConfigFile.TwMode.H264 ) )
		    {
		    	throw new RuntimeException();
		    }
		    // Set before the subclass is constructed, so its config copy sees true.
		    config.usesMediaCodecSurface = true;
			IcaGlRenderer.Config rendererConfig =
					GetIcaGlRendererConfig( config.rendererCallbacks,
											config.activity,
											H264SurfaceType.MEDIA_CODEC,
											bMetattileViewIsRgba,
											config.driver.getStatsOpenGl());

			// A new, empty AtomicReference is stored in the renderer config and then handed to the
			// subclass, giving both sides one holder for the codec's output size.
			rendererConfig.setbMediaCodecRoundedUpResolutionStretched( MediaCodecHelpers.GetMediaCodecRoundsUpWithStretching( config.activity, config.h264Config.mediaCodecName) );
			rendererConfig.setMediaCodecOutputSize( new AtomicReference<>() );
			// The renderer is not built here: the subclass receives a factory and passes itself in
			// when it creates the renderer.
			oH264BackgroundDecoder =  
				new H264SupportGlMediaCodec( config,
                    bMetattileViewIsRgba,
                    rendererConfig.getMediaCodecOutputSize(),
                    (oH264DecoderBase) -> new IcaGlRenderer( config.rendererType, rendererConfig, oH264DecoderBase) );
		}
		else if (config.h264Config.decoderType == H264DecoderType.CORE_AVC)
		{
			// Stored before construction so the subclass's config copy holds the software decoder.
			config.yuvDecoder = oH264Decoder;	// Update the parameter
			if (config.h264Config.useOpenGl)
			{
				oH264BackgroundDecoder = 
						new H264SupportGlCoreAVC( config,
                        bMetattileViewIsRgba,
                        (oH264DecoderBase) -> new IcaGlRenderer( config.rendererType, 
                        		                                 GetIcaGlRendererConfig( config.rendererCallbacks,
                                                                                         config.activity,
                                                                                         H264SurfaceType.SOFTWARE_DECODER,
                                                                                         bMetattileViewIsRgba,
                                                                                         config.driver.getStatsOpenGl()),
                        		                                 oH264DecoderBase) );
			}
			else
			{
				oH264BackgroundDecoder = new H264SupportReceiverView( config, bMetattileViewIsRgba );
			}
		}
		else
		{
			throw new RuntimeException();
		}

		// Start is called exactly once, on every path that reaches here.
		oH264BackgroundDecoder.Start();

		return (oH264BackgroundDecoder);
	}

	/**
	 * Candidates are tried in the order the settings list them, and the first that passes the
	 * device checks wins. null means no usable decoder, and reasons go to the optional list.
	 * Returned configs keep the default twMode of NONE.
	 */
	static TwH264Config determineSupport( final DimSize dimSize,
										  final ReceiverConfigFile.Settings f_oSettings,
										  final boolean f_bOpenGlAvailable,
										  final Activity activityPendingDestruction,
										  final List<String> _out_optionalFailureReasons )
	{
		LogHelper.logDebug(1, "DetermineH264Support: top");

		// When OpenGL is required but unavailable, the search fails before any decoder is tried.
		if ((f_bOpenGlAvailable == false) && (f_oSettings.getRenderWithOpenGL() == UseFeature.ALWAYS))
		{
			DecoderDoesNotSupportReason(null, "OpenGl is supported at " + dimSize.getWidth() + "x" + dimSize.getHeight(), _out_optionalFailureReasons);
			return (null);
		}

		TwH264Config twH264Config = new TwH264Config( dimSize );

		// A fresh set of local flags per candidate, so one candidate's OpenGL choice cannot leak
		// into the next.
		for (H264DecoderType eH264DecoderCandidate : f_oSettings.getH264Decoders())
		{
			LogHelper.logDebug(1, "DetermineH264Support: Candidate H264 Decoder: " + eH264DecoderCandidate);

			IH264ToYuvDecoder oH264DecoderCandidate = null;
			boolean bUseOpenGl = false;
			boolean bFoundMediaCodecDecoder = false;

			// Unsupported types skip to the next candidate. NONE aborts the whole search, so
			// entries listed after NONE are never tried.
			switch (eH264DecoderCandidate)
			{
			case FFMPEG:
			case CITRIX_ONLINE:
			case DUMMY:
			case MEDIA_CODEC_TO_SURFACE_VIEW:
			case MEDIA_CODEC_TO_PIXELS:
				// These decoders are not implemented
				DebugAssert.checkAssertion("DetermineH264Support: Unsupported H264-->YUV decoder type: " + eH264DecoderCandidate, 1L);
				continue;

			case NONE:
				return (null);	// ABORT ABORT!!!!
			
			case MEDIA_CODEC_TO_GL_SURFACE:
				{
					// The codec-to-GL path cannot work without OpenGL, so it is skipped when
					// rendering is set to NEVER or OpenGL is unavailable.
					if ((f_oSettings.getRenderWithOpenGL() == UseFeature.NEVER) || (f_bOpenGlAvailable == false))
					{
						DecoderDoesNotSupportReason("MediaCodec", "OpenGl is supported at " + dimSize.getWidth() + "x" + dimSize.getHeight(), _out_optionalFailureReasons);
						continue;
					}
					else
					{
						bFoundMediaCodecDecoder = true;
						
						MediaCodecH264Decoder oMediaCodecDecoderCandidate = new MediaCodecH264Decoder();

						// ANY lets the codec helper pick any decoder, DEFAULT_ONLY restricts it to
						// the default one, and BY_NAME uses the configured name.
						switch ( f_oSettings.getMediaCodecDecoderChoice() )
						{
						case ANY:
							oMediaCodecDecoderCandidate.SetDecoderNameUseDefaultOnly(false);
							break;

						case DEFAULT_ONLY:
							oMediaCodecDecoderCandidate.SetDecoderNameUseDefaultOnly(true);
							break;

						case BY_NAME:
							String strMediaCodecDecoderName = f_oSettings.getMediaCodecDecoderName();
							// A continue inside a switch applies to the enclosing for loop, so a
							// missing name skips this candidate rather than leaving the switch.
							if ((strMediaCodecDecoderName == null) || (strMediaCodecDecoderName.length() < 1))
							{
								DecoderDoesNotSupportReason("MediaCodec", "No MediaCodec name provided", _out_optionalFailureReasons);
								continue;
							}
							else
							{
								oMediaCodecDecoderCandidate.SetDecoderName( f_oSettings.getMediaCodecDecoderName() );
							}
							break;

						default:
							throw new RuntimeException();
						}

						// The activity is given to the codec candidate before any support query
						// runs.
						oMediaCodecDecoderCandidate.SetActivity(activityPendingDestruction);
						oH264DecoderCandidate = oMediaCodecDecoderCandidate;
						bUseOpenGl = true;
					}
				}
				break;

			case CORE_AVC:
				oH264DecoderCandidate = new NativeGraphicsCoreAvc();
				if ((f_oSettings.getRenderWithOpenGL() == UseFeature.ALWAYS) || ((f_oSettings.getRenderWithOpenGL() == UseFeature.TRY) && f_bOpenGlAvailable))
				{
					bUseOpenGl = true;
				}
				break;

			default:
				DebugAssert.checkAssertion("Unrecognized H264 Decoder \"" + eH264DecoderCandidate + "\"", 1L);
				break;
			}

			// Reached only for unrecognized decoder types, which fall out of the switch with no
			// candidate. The search then ends with null instead of moving to the next entry.
			if (oH264DecoderCandidate == null)
			{
				if (bFoundMediaCodecDecoder == false)
				{
					DecoderDoesNotSupportReason(null, "No valid H264 decoder specified", _out_optionalFailureReasons);
				}
				return (null);
			}

			{
				{
					// A candidate is accepted only if the query with argument 1 passes, and that
					// query's reasons are collected. A second query with argument 8, whose reasons
					// are dropped, picks profile mask 7 when it passes and 5 otherwise.
					if (oH264DecoderCandidate.SupportsH264DecodingOnThisDevice( 1, twH264Config.dimSize.getWidth(), twH264Config.dimSize.getHeight(), _out_optionalFailureReasons) == true)
					{
						if (eH264DecoderCandidate == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
						{
							twH264Config.mediaCodecName = ( ( MediaCodecH264Decoder ) oH264DecoderCandidate ).GetDecoderName();
						}

						// Profile bitmask reported for this decoder
						int iH264Profiles;
						if (oH264DecoderCandidate.SupportsH264DecodingOnThisDevice(8, twH264Config.dimSize.getWidth(), twH264Config.dimSize.getHeight(), null) == true)
						{
							iH264Profiles = 7;
							
							if (eH264DecoderCandidate == H264DecoderType.MEDIA_CODEC_TO_GL_SURFACE)
							{
								twH264Config.mediaCodecName = ( ( MediaCodecH264Decoder ) oH264DecoderCandidate ).GetDecoderName();
							}
						}
						else
						{
							iH264Profiles = 5;
						}

						LogHelper.logDebug(1, "DetermineH264Support: Candidate H264 Decoder " + eH264DecoderCandidate + " OK at resolution " + twH264Config.dimSize.getWidth() + "x" + twH264Config.dimSize.getHeight() + ".  Supported profiles: " + String.format( "0x%08x", iH264Profiles ));

						// These writes persist in twH264Config even if this candidate later fails
						// the converter search; a later successful candidate overwrites them.
						twH264Config.decoderType = eH264DecoderCandidate;
						twH264Config.h264Profiles = iH264Profiles;
						twH264Config.useOpenGl = bUseOpenGl;

						// OpenGL converts the colors itself, so the GL path returns at once with
						// converter NONE and the continuous setting.
						if (bUseOpenGl)
						{
							LogHelper.logDebug(1, "DetermineH264Support: OpenGL is being used for rendering, no need for CSC");
							twH264Config.openGlContinuous = f_oSettings.getOpenGLContinuousRendering();
							twH264Config.colorSpaceConverter = H264Csc.NONE;
							return (twH264Config);
						}

						// Software rendering needs a YUV-to-ARGB converter: converters are tried
						// in listed order, and the first that supports this decoder at this
						// resolution is kept.
						for (H264Csc eH264ColorSpaceConverterCandidate : f_oSettings.getH264ColorSpaceConverters())
						{
							LogHelper.logDebug(1, "DetermineH264Support: Candidate H264 Color-space converter: " + eH264ColorSpaceConverterCandidate);

							IYuvToArgbColorSpaceConverter oYuvToArgbColorSpaceConverterCandidate = null;

							switch (eH264ColorSpaceConverterCandidate)
							{
							case XBMC:
							case FFMPEG:
							case CITRIX_ONLINE:
							case DUMMY:
								DebugAssert.checkAssertion("DetermineH264Support: Unsupported YUV-->RGB color-space converter type: " + eH264ColorSpaceConverterCandidate, 1L);
								continue;

							// As with decoders, NONE ends the whole search with null rather than
							// just skipping.
							case NONE:
								return (null);	// ABORT ABORT!!!!

							case CORE_AVC:
								oYuvToArgbColorSpaceConverterCandidate = new NativeGraphicsCoreAvc();
								break;

							default:
								DebugAssert.checkAssertion("DetermineH264Support: Unrecognized YUV-->RGB color-space converter type: " + eH264ColorSpaceConverterCandidate, 1L);
								break;
							}

							// A failing converter is reported through the assertion check and the
							// loop moves to the next converter.
							if (!oYuvToArgbColorSpaceConverterCandidate.SupportsCscOnThisDevice(eH264DecoderCandidate, twH264Config.dimSize.getWidth(), twH264Config.dimSize.getHeight()))
							{
								DebugAssert.checkAssertion("DetermineH264Support: Candidate H264 Color-space converter: " + eH264ColorSpaceConverterCandidate + " does not work with candidate H264 decoder " + (eH264DecoderCandidate), 1L);
							}
							else
							{
								LogHelper.logDebug(1, "DetermineH264Support: Candidate H264 Color-space converter: " + eH264ColorSpaceConverterCandidate + " does not work with candidate H264 decoder " + (eH264DecoderCandidate));
								twH264Config.colorSpaceConverter = eH264ColorSpaceConverterCandidate;
								return (twH264Config);
							}
						}

						// No converter fit this decoder, so the reason is recorded and the outer
						// loop tries the next decoder.
						DecoderDoesNotSupportReason("CoreAVC", "No compatible color-space converter found", _out_optionalFailureReasons);
					}
				}
			}
		}

		// Every candidate was tried without success.
		return (null);
	}

	/**
	 * Clears the per-frame flag on every call, then forces a full-frame repaint when the period
	 * has elapsed by replacing the dirty region in place. For example, with a 2000 ms period, 2500
	 * ms since the last repaint triggers one. Exactly 2000 ms, or 2000.9 ms after integer
	 * division, does not.
	 */
	void applyFullRepaintPeriod( final Region rgnDirtyRegionFromTw )
	{
		// Full Repaint Period - BEGIN

		m_bFullRepaintThisFrame = false;
		// A period of 0 or less turns the feature off and leaves the region untouched.
		if ( ReceiverConfigManager.getSettings().getFullRepaintPeriodInMilliseconds() > 0 )
		{
			final long lCurrentTimeInNanoseconds = System.nanoTime();

			final boolean bDoFullRepaint;
			// The first eligible call always repaints fully, because the time starts at 0.
			if ( m_lLastFullRepaintTime == 0 )
			{
				bDoFullRepaint = true;
			}
			else
			{
				// Elapsed nanoseconds are divided down to whole milliseconds, truncating any
				// fraction, before the comparison.
				if ( ( ( lCurrentTimeInNanoseconds - m_lLastFullRepaintTime ) / 1000000 ) > ReceiverConfigManager.getSettings().getFullRepaintPeriodInMilliseconds() )
				{
					bDoFullRepaint = true;
				}
				else
				{
					bDoFullRepaint = false;
				}
			}

			if ( bDoFullRepaint == true )
			{
				LogHelper.logInfo( 16384L, "RenderH264Frame() - The full repaint period has elapsed.  The current H264 frame will be fully color-converted and rendered to the screen" );
				m_bFullRepaintThisFrame = true;
				m_lLastFullRepaintTime = lCurrentTimeInNanoseconds;
				// Clearing first makes the region a single rectangle covering the whole session
				// frame, from origin 0,0.
				rgnDirtyRegionFromTw.clear();
				rgnDirtyRegionFromTw.Add( 0, 0, config.h264Config.dimSize.getWidth(), config.h264Config.dimSize.getHeight() );
			}
		}

		// Full Repaint Period - END
	}

	public abstract IcaSessionImages GetImages();
	public abstract void ReleaseImages();
	protected abstract void Start();
	protected abstract void Stop();

	/**
	 * The session width serves as the row stride of the source frame array; copyRgbaRects below
	 * does the same for every rectangle of a region.
	 */
	void copyRgbaRect( final int rgbaVideoFrameToDraw[], final IntBuffer outBuf, final Rect rectToDraw )
	{
		NativeGraphicsLibBase.CopyRgbaImageRectAlpha( rgbaVideoFrameToDraw, outBuf, config.h264Config.dimSize.getWidth(), rectToDraw, -1 );
	}

	void copyRgbaRects( final int rgbaVideoFrameToDraw[], final IntBuffer outBuf, final Region rgnToDraw )
	{
		NativeGraphicsLibBase.CopyRgbaImageRectsAlpha( rgbaVideoFrameToDraw, outBuf, config.h264Config.dimSize.getWidth(), rgnToDraw, -1 );
	}

	/**
	 * Dumps width times height ints from the start of the buffer, that is one whole frame. Nothing
	 * happens when no file name is configured, and a failed write is only logged.
	 */
	void dumpLvbIfConfigured( final IntBuffer bufTwoLvbUnion, final int nBandNumber )
	{
		// If we are configured to dump the LVB, now is the time to do it
		final String strLvbDumpFileName = lvbDumpFilename( nBandNumber);
		// A null name means dumping is not configured or the renderer flag is off.
		if ( strLvbDumpFileName == null )
		{
			return;
		}
		LogHelper.logDebug(8L, "DumpLvbIfSoConfigured() - dumping to file " + strLvbDumpFileName);
		if (NativeGraphicsLibBase.DumpIntBufferToFile(bufTwoLvbUnion, 0, config.h264Config.dimSize.getWidth() * config.h264Config.dimSize.getHeight(), strLvbDumpFileName) == false)
		{
			LogHelper.logWarning(8L, "DumpLvbIfSoConfigured() - failed to dump to file " + strLvbDumpFileName);
		}
	}

	/**
	 * Combines the two per-frame flags: both give H264 plus conventional, H.264 only gives H264,
	 * overlay only gives CONVENTIONAL, and neither gives NONE.
	 */
	TwTwoDriver.FrameType currentFrameType()
	{
		final TwTwoDriver.FrameType frameType;
		if (m_bReceivedH264ImageThisFrame)
		{
			if (m_bReceivedOverlayImageThisFrame)
			{
				frameType = TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL;
			}
			else
			{
				frameType = TwTwoDriver.FrameType.H264;
			}
		}
		else
		{
			if (m_bReceivedOverlayImageThisFrame)
			{
				frameType = TwTwoDriver.FrameType.CONVENTIONAL;
			}
			else
			{
				frameType = TwTwoDriver.FrameType.NONE;
			}
		}
		return frameType;
	}

	/**
	 * Same gating and numbering as the H.264 dump, for example "<dir>/H264Frame00007.yuv" for
	 * count 7.
	 */
	String yuvDumpFilename()
	{
		if ( ( config.rendererType.isSet( 33554432 ) ) && ( config.imageDumpingConfig.yuvDumpDir != null ) )
		{
			return String.format( config.imageDumpingConfig.yuvDumpDir + "/H264Frame%05d.yuv", config.frameCounts.getNonEmpty() );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds "<dir>/Lvb<count>.[band.]<H|T>.bgra". For example, count 12, band 3 and an H.264-only
	 * frame give "Lvb00012.3.H.bgra", and a band of -1 omits the band part.
	 */
	String lvbDumpFilename( final int nBandNumber )
	{
		if ( ( config.rendererType.isSet( 33554432 ) ) && ( config.imageDumpingConfig.lvbDumpDir != null ) )
		{
			final TwTwoDriver.FrameType frameType;
			if (m_bReceivedH264ImageThisFrame)
			{
				if (m_bReceivedOverlayImageThisFrame)
				{
					frameType = TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL;
				}
				else
				{
					frameType = TwTwoDriver.FrameType.H264;
				}
			}
			else
			{
				// Unlike currentFrameType, a frame with neither flag set is named as conventional
				// here, so it gets "T".
				frameType = TwTwoDriver.FrameType.CONVENTIONAL;
			}

			String strLvbDumpFileName = config.imageDumpingConfig.lvbDumpDir + "/Lvb";
			strLvbDumpFileName += String.format( "%05d.", config.frameCounts.getNonEmpty() );
			if ( nBandNumber >= 0 )
			{
				strLvbDumpFileName += nBandNumber + ".";
			}

			if ( ( frameType == TwTwoDriver.FrameType.H264 ) || ( frameType == TwTwoDriver.FrameType.H_264_PLUS_CONVENTIONAL ) )
			{
				strLvbDumpFileName += "H";
			}
			else
			{
				strLvbDumpFileName += "T";
			}

			strLvbDumpFileName += ".bgra";
			return (strLvbDumpFileName);
		}
		else
		{
			return null;
		}
	}

	/**
	 * The flag is volatile because isNewH264FrameReady and the fast path of singleLvbWaitToCompose
	 * read it without the lock. The lock exists only to pair wait and notify.
	 */
	private volatile boolean m_bNewH264FrameReady = false;
	private final Object mf_oH264SingleBufferFrameLock = new Object();

	/**
	 * Sets the flag without taking the lock or notifying: only the transition back to false needs
	 * to wake a waiter.
	 */
	void singleLvbDoneComposing()
	{
		LogHelper.logDebug( 16384L, "H264Support.SingleLvbDoneComposing" );

		m_bNewH264FrameReady = true;
	}

	/**
	 * Clearing under the lock, before notify, means a waiter holding the lock cannot miss the
	 * change between its check and its wait. notify wakes a single waiting thread.
	 */
	void singleLvbDoneDrawing()
	{
		LogHelper.logDebug( 16384L, "H264Support.SingleLvbDoneDrawing" );

		synchronized (mf_oH264SingleBufferFrameLock)
		{
			m_bNewH264FrameReady = false;
			mf_oH264SingleBufferFrameLock.notify();
		}
	}

	/**
	 * Unlocked read of the volatile flag; the value can change right after it returns.
	 */
	boolean isNewH264FrameReady()
	{
		return ( m_bNewH264FrameReady );
	}

	/**
	 * Has the same effect on the flag as singleLvbDoneComposing; the name is the only difference.
	 */
	protected void SingleLvbLocklessCompose()
	{
		LogHelper.logDebug( 16384L, "H264Support.SingleLvbLocklessCompose" );
		m_bNewH264FrameReady = true;
	}

	/**
	 * Blocks the composing thread while the previous frame is marked ready, until
	 * singleLvbDoneDrawing clears the flag.
	 */
	void singleLvbWaitToCompose()
	{
		// An unlocked fast path: if no frame is pending, the lock is never taken.
		if ( m_bNewH264FrameReady )
		{
			LogHelper.logDebug( 16384L, "H264Support.SingleLvbWaitToCompose - waiting" );

			synchronized( mf_oH264SingleBufferFrameLock )
			{
				LogHelper.logDebug( 16384L, "SingleLvbWaitToCompose - waiting for LVB" );
				// The flag is rechecked after every wake, so spurious wakeups and interrupts do
				// not end the wait. An interrupt is swallowed and waiting resumes.
				while ( m_bNewH264FrameReady )
				{
					try
					{
						mf_oH264SingleBufferFrameLock.wait();
					}
					catch( InterruptedException oIe )
					{
						// Do nothing
					}
				}
			}
		}
		else
		{
			LogHelper.logDebug( 16384L, "H264Support.SingleLvbWaitToCompose - No waiting" );
		}
	}

	/**
	 * Builds nothing unless that debug level is enabled, so callers can invoke it on every frame.
	 */
	void traceImage( final IcaSessionImage sessionImage )
	{
		if ( !LogHelper.isLevelEnabled( 3, 16384L ) )
		{
			return;
		}
		LogHelper.logDebug( 16384L, "  Frame number: " + config.frameCounts.getNonEmpty() );
		TracePastFrameTypes();
		LogHelper.logDebug( 16384L, sessionImage.toStringDetails() );
	}

	void traceDirtyRegion( final Region rgnDirtyRegionFromTw, final IcaSessionImage sessionImage )
	{
		if ( !LogHelper.isLevelEnabled( 3, 16384L ) )
		{
			return;
		}
		LogHelper.logDebug( 16384L, "  Frame number: " + config.frameCounts.getNonEmpty() );
		TracePastFrameTypes();
		LogHelper.logDebug( 16384L, "  New dirty region: " + rgnDirtyRegionFromTw.toStringDetails( true ) );
		LogHelper.logDebug( 16384L, sessionImage.toStringDetails() );
	}

	void traceRegion( final String tag, final Region region )
	{
		if (LogHelper.isLevelEnabled(3, 16384L))
		{
			LogHelper.logDebug( 16384L, tag + ((region == null) ? "null" : region.toStringDetails(true)));
		}
	}

	/**
	 * Same as traceRgbaRegions, plus the decoder copy-back region that only YUV images carry.
	 */
	protected void TraceYuvRegions( final IcaSessionImageYuv sessionImage )
	{
		traceRegion("  rgnDirtyRegionFromTw: ", sessionImage.getRgnDirtyRegionFromTw() );
		traceRegion("  rgnOccupied: ", sessionImage.getRgnOccupied() );
		traceRegion("  rgnScreenUpdate: ", sessionImage.getRgnScreenUpdate() );
		traceRegion("  rgnDecoderCopyback: ", sessionImage.getRgnDecoderCopyback() );
	}

	void traceRgbaRegions( final IcaSessionImageRgba sessionImageRgba )
	{
		traceRegion("  rgnDirtyRegionFromTw: ", sessionImageRgba.getRgnDirtyRegionFromTw() );
		traceRegion("  rgnOccupied: ", sessionImageRgba.getRgnOccupied() );
		traceRegion("  rgnScreenUpdate: ", sessionImageRgba.getRgnScreenUpdate() );
	}

	/**
	 * Removing a tracked bitmap changes the overlay layer, so the frame counts as having overlay
	 * content.
	 */
	void DeleteTrackedBitmap( final Rect rcDestRect )
	{
		if (LogHelper.isLevelEnabled(4, 16384L))
		{
			LogHelper.logInfo(16384L, "H264Support.DeleteTrackedBitmap: " + Utils.RectToString(rcDestRect));
		}
		m_bReceivedOverlayImageThisFrame = true;
	}

	/**
	 * Per-frame flags set by RenderH264Frame and the overlay methods and cleared by Eof. They
	 * drive the frame type and the LVB dump name.
	 */
	boolean m_bReceivedH264ImageThisFrame;
	boolean m_bReceivedOverlayImageThisFrame;
	boolean m_bRgbaOverlay;

	/**
	 * Setters let subclasses change the overlay mode and the per-frame flags directly, without
	 * going through Eof.
	 */
	protected void setBRgbaOverlay( final boolean bRgbaOverlay )
	{
		m_bRgbaOverlay = bRgbaOverlay;
	}

	protected void setBReceivedOverlayImageThisFrame( final boolean bReceivedOverlayImageThisFrame )
	{
		m_bReceivedOverlayImageThisFrame = bReceivedOverlayImageThisFrame;
	}

	protected void setBReceivedH264ImageThisFrame( final boolean bReceivedH264ImageThisFrame )
	{
		m_bReceivedH264ImageThisFrame = bReceivedH264ImageThisFrame;
	}

	/**
	 * Closes the current frame. previousFrameType always takes the old frameType, even for an
	 * empty frame. For example, with frameType H264 and no flags set, both end up H264 and
	 * frameType is left alone.
	 */
	void Eof()
	{
		previousFrameType = frameType;
		final TwTwoDriver.FrameType newFrameType = currentFrameType();
		// The flags are already false in this case, so returning early skips only the log and the
		// assignment.
		if ( newFrameType == TwTwoDriver.FrameType.NONE)
		{
			return;
		}
		LogHelper.logInfo( 16384L, "H264Support.Eof - new frame type: " + newFrameType );
		frameType = newFrameType;
		
		m_bReceivedH264ImageThisFrame = false;
		m_bReceivedOverlayImageThisFrame = false;
	}

	/**
	 * Overlay bitmaps are only valid in RGBA-overlay mode; otherwise this throws.
	 */
	void ReceivedFirstOverlayBitmap()
	{
		if (m_bRgbaOverlay == false)
		{
			throw new RuntimeException();
		}

		// A second overlay within the same frame is allowed only with text tracking on; otherwise
		// this throws.
		if (m_bReceivedOverlayImageThisFrame == true)
		{
			if (config.h264Config.textTracking == false)
			{
				throw new RuntimeException();
			}
		}

		LogHelper.logInfo(16384L, "H264Support.ReceivedOverlayBitmap - top.");
		m_bReceivedOverlayImageThisFrame = true;
	}

	/**
	 * Marks the arrival of an H.264 picture, after checking that its size matches the session and
	 * dumping its data if configured.
	 */
	void RenderH264Frame(final byte[] f_rgBmFrame, final int f_nFrameDataLen, final int f_nFrameWidth, final int f_nFrameHeight, /* Dirty rects */ final Region f_rgnDirtyRects)
	{
		LogHelper.logInfo(16384L, "H264Support.RenderH264Frame - top.");

		// Any flag already set means the previous frame was never closed, so Eof closes it before
		// this picture starts a new one.
		if (( m_bReceivedH264ImageThisFrame ) || ( m_bReceivedOverlayImageThisFrame ))
		{
			Eof();
		}

		final String f_strDumpFilePath = GetDumpH264NalusFilename();

		if (LogHelper.isLevelEnabled(4, 16385L))
		{
			LogHelper.logInfo(1L, "H264Support.RenderH264Frame - top.  Frame size: " + f_nFrameDataLen + ", frame width: " + f_nFrameWidth + ", frame height: " + f_nFrameHeight);
		}

		if (LogHelper.isLevelEnabled(3, 16385L))
		{
			LogHelper.logDebug(1L, "H264Support.RenderH264Frame - top.  Dirty rects: " + (f_rgnDirtyRects == null ? "(null)" : f_rgnDirtyRects.toStringDetails(true)));
		}

		if (LogHelper.isLevelEnabled(4, 8192L))
		{
			LogHelper.logInfo(8192L, "H264 FRAME - data size: " + f_nFrameDataLen + ", frame size: " + f_nFrameWidth + "x" + f_nFrameHeight + ", file: " + f_strDumpFilePath + ", dirty region: " + (f_rgnDirtyRects == null ? "null" : f_rgnDirtyRects.SerializeToString()));
		}

		// Do some rudimentary verification of our command parameters

		if ((f_nFrameWidth != config.h264Config.dimSize.getWidth()) || (f_nFrameHeight != config.h264Config.dimSize.getHeight()))
		{
			// For example, a 1920x1088 picture in a 1920x1080 session throws here, so nothing is
			// dumped and the H.264 flag stays unset.
			throw (DebugAssert.newTaggedAssertionError("The dimensions of the H264 picture send (" + f_nFrameWidth + "x" + f_nFrameHeight + ") do not match the session resolution as indicated in the TW INIT command (" + config.h264Config.dimSize.getWidth() + "x" + config.h264Config.dimSize.getHeight() + ")", 16385L));
		}

		// The path comes from GetDumpH264NalusFilename above.
		DumpH264Nalus( f_rgBmFrame, f_nFrameDataLen, f_strDumpFilePath );

		// Set last, so the flag is raised only once the size check has passed.
		m_bReceivedH264ImageThisFrame = true;
	}
}
