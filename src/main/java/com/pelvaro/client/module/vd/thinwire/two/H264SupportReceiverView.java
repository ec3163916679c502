package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.thinwire.bitmap.FlipChainFrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.FrameBuffer;
import com.pelvaro.client.module.vd.thinwire.bitmap.IReadFrameBuffer;
import com.pelvaro.graphics.H264ToArgbDecoder;
import com.pelvaro.graphics.IcaSessionImages;
import com.pelvaro.graphics.NativeGraphicsCoreAvc;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.DebugAssert;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;

import java.util.Iterator;
import java.util.List;

/**
 * H264 support for the receiver view.  Decoded frames are written either to the single
 * FrameBuffer or, when True Atomic Frame support is configured on, to LVBs managed
 * in a flip chain.
 */
public class H264SupportReceiverView extends H264SupportBase {
	private H264ToArgbDecoder m_h264Decoder                 = null;
	private H264ToArgbDecoder.ArgbBufferProvider m_bufferProvider;
	private long               m_lLastFullRepaintTime       = 0;
	private boolean            m_bFullRepaintThisFrame      = false;
	private final boolean      m_bCopyFromPreviousLvb;  // If the previous LVB has dirty rects, copy them to the new LVB
	
	H264SupportReceiverView(H264SupportConfig config, boolean receivedH264BeforeOverlay) {
		super(config, receivedH264BeforeOverlay);
		
		// Copying from the previous LVB is possible only with a flip chain, so it stays off unless
		// True Atomic Frames is configured on as well as the copy setting.
		m_bCopyFromPreviousLvb = this.config.h264Config.doubleBuffer &&
				ReceiverConfigManager.getSettings().getKeepLvbCurrent();
	}
	
	/**
	 * Copy the dirty rects from the previous LVB to the the current LVB.
	 * @param bSubtractFromFormerDirtyRects - if true, don't bother copying rects that
	 * are also going to update the new LVB
	 * @return true if any pixels were copied into the current LVB, which is being composed
	 */
	private boolean CopyPixelsFromPreviousLvb(boolean bSubtractFromFormerDirtyRects)
	{
		FlipChainFrameBuffer flipChainPixels =
			(FlipChainFrameBuffer)config.graphicsContext.getFrameBuffer();
		
		IReadFrameBuffer pixelsCur = flipChainPixels.GetCurrentFrameBufferForComposition(),
		pixelsPrev = flipChainPixels.GetPreviousFrameBufferForComposition();
		
		// When the current LVB is the first in the chain, nothing exists to carry forward, so
		// false is returned and the new LVB keeps whatever it already holds.
		if (pixelsPrev == null) {  // The current buffer is the first in the chain
			LogHelper.logDebug(2L, "CopyPixelsFromPreviousLvb() - There is no previous LVB, so no pixels need to be copied");
			return false;
		}
		
		Region rgnToCopy = pixelsPrev.GetDirtyRegion();
		// A null dirty region on the previous LVB is treated as unknown, so nothing is copied
		// instead of guessing at the whole frame.
		if (rgnToCopy == null) {
			LogHelper.logWarning(2L, "CopyPixelsFromPreviousLvb() - The previous LVB has no dirty rects?");
				return false;
		}
		
		if (bSubtractFromFormerDirtyRects == false) {
			LogHelper.logDebug(1L, "CopyPixelsFromPreviousLvb() - The previous frame's entire dirty region will be copied: " +
					rgnToCopy.toStringDetails(true));
		}
		else {  // Subtract the new dirty rects list from the old dirty rects list
			LogHelper.logVerbose(1L, "CopyPixelsFromPreviousLvb() - The previous frame's dirty region will be copied, after subtracting the current frame's dirty region.");
			
			Region rgnCur = pixelsCur.GetDirtyRegion();
			// A null region on the current LVB means it is wholly dirty, so every pixel will be
			// repainted and copying would be wasted.
			if (rgnCur == null) {
				LogHelper.logDebug(1L, "CopyPixelsFromPreviousLvb() - The current composition LVB is completely dirty, so no pixels need to be copied");
				return false;
			}
	
			// Subtract all rects in rgnCur from rgnToCopy.
			// I.e. if a rect in the previous dirty rects list is also in the current dirty rects list,
			// do not bother copying it as it is going to be re-painted anyhow.
			Region rgnRemaining = rgnToCopy.Subtract(rgnCur);
			
			if (LogHelper.isLevelEnabled(4, 2L)) {
				LogHelper.logDebug(1L, "CopyPixelsFromPreviousLvb() - Previous dirty region: " + rgnToCopy.toStringDetails(true));
				LogHelper.logDebug(1L, "CopyPixelsFromPreviousLvb() - Current dirty region: " + rgnCur.toStringDetails(true));
				LogHelper.logDebug(1L, "CopyPixelsFromPreviousLvb() - Region to be copied: " + rgnRemaining.toStringDetails(true));
			}
			rgnToCopy = rgnRemaining;
		}

	    // rgnToCopy can only be null here after the subtraction, so a null result counts as
	    // nothing left to copy rather than an error.
	    int cRects = rgnToCopy == null ? 0 : rgnToCopy.GetRectList().size();
	    if (cRects != 0)
	    {
	            int[] srcPixels = pixelsPrev.getBasePixels(),
	            dstPixels = pixelsCur.getBasePixels();
	            
	            // Both LVBs share the session dimensions, so one row width serves as the stride
	            // for reading and writing every rect.
	            NativeGraphicsLibBase.CopyRgbaImageRects(srcPixels, dstPixels,
	                    config.h264Config.getDimSize().getWidth(), rgnToCopy);
	            
	            return true;
	        }
	        
	        LogHelper.logDebug(1L, "CopyPixelsFromPreviousLvb()" + " - No LVB --> LVB copy necessary");
	        
			return false;
	}
	
	/**
	 * Dump the pixels now in the SWS framebuffer's LVB, if so configured.  See also
	 * GetDumpH264BgraFilename().
	 */
	private void DumpLvbIfSoConfigured(int[]pixelsToDump, int iFlipId)
	{
		String filename = lvbDumpFilename(iFlipId);
    	if (filename != null)
    	{
    		LogHelper.logDebug(8L, "DumpLvbIfSoConfigured()" + " - dumping to file " + filename);
			if (!NativeGraphicsLibBase.DumpIntArrayToFile(pixelsToDump, 0, config.h264Config.getDimSize().getWidth() * config.h264Config.getDimSize().getHeight(), filename))
    		{
    			LogHelper.logWarning(8L, "DumpLvbIfSoConfigured() - failed to dump to file " + filename);
    		}
    	}
	}
	
	private String GetDumpH264BgraFilename()
	{
		if (config.rendererType.isSet(33554432))
		{
			if (config.imageDumpingConfig.rgbaDumpDir != null)
			{
			    // Each frame will have a separate numerical sequence number as part of the filename.
				return String.format(config.imageDumpingConfig.rgbaDumpDir + "/H264Frame%05d.bgra",
									 config.frameCounts.getNonEmpty());
			}
		}
		return null;
	}
	
    /**
     * Provides the pixels the decoder renders into.
     * 
     * @param dirtyRects - a bounding box of all ThinWire updates that will likely be in the
     * next compose operation.
     * 
     * @return the pixels of the single FrameBuffer, or of the newly begun LVB composition.
     */
    private int[] PrepareLvb(Region dirtyRects)
    {
        LogHelper.logInfo(1L, "PrepareLvb()" + " - top.  dirtyRects: " +
        		(dirtyRects == null ? "null" : dirtyRects.toStringDetails(false)));
        
        if (!config.h264Config.doubleBuffer)
        {
            LogHelper.logDebug(1L, "PrepareLvb() - True Atomic Frame support is configured off, so the pixels from the single FrameBuffer will be returned");
            
            FrameBuffer lv = config.graphicsContext.getFrameBuffer();
            // The dirty rects are set before the pixels are returned so that the later newPixels
            // pass in RenderH264Frame reports only these areas.
            lv.SetDirtyRects(dirtyRects);
            return lv.getBasePixels();
            
        }
        else // A new ARGB buffer should be obtained and managed in a flip chain.
        {
            LogHelper.logDebug(1L, "PrepareLvb() - True Atomic Frame support is configured on, an LVB composition operation will be initiated.");
            
            FlipChainFrameBuffer fcLV =
                (FlipChainFrameBuffer)config.graphicsContext.getFrameBuffer();
            
            // Each H264 frame starts a new LVB composition, which Eof() closes with
            // EndLvbComposition().
            FrameBuffer ePixels = fcLV.BeginLvbComposition();
            ePixels.SetDirtyRects(dirtyRects);
            
            // Copy the pixels of the previous LVB that will not be repainted into the new one.
            if (m_bCopyFromPreviousLvb)
    		    CopyPixelsFromPreviousLvb(true);
    		
    		return ePixels.getBasePixels();
    	}
    }
    
    @Override
    protected void DeleteTrackedBitmap(Rect bftDeleteBitmapFromThinWireTwo) {
        // The receiver view never tracks bitmaps for deletion, so reaching this is a protocol
        // error.
        throw new RuntimeException();  // Not supported on the receiver side
    }
   
    @Override
    protected void Eof()
    {
        // At least one H264 and/or overlay bitmap must have been received
        // before the TW Response Block is terminated.
        if (!m_bReceivedH264ImageThisFrame && !m_bReceivedOverlayImageThisFrame) {
            throw new RuntimeException();
        }
        
    	FrameBuffer pixels;
        if (config.h264Config.doubleBuffer)
        {
            FlipChainFrameBuffer vc = (FlipChainFrameBuffer)config.graphicsContext.getFrameBuffer();
            // The LVB is taken before EndLvbComposition so the dump below sees the frame just
            // composed rather than the next one.
            pixels = vc.GetCurrentFrameBufferForComposition();
            vc.EndLvbComposition();
        }
        else
        {
            pixels = config.graphicsContext.getFrameBuffer();
        }
        
        // If so configured, dump the just-completed compose operation.
        DumpLvbIfSoConfigured(pixels.getBasePixels(), pixels.GetFlipId());
        
        // The display is flushed before super.Eof() so the finished frame is visible before the
        // base class resets its per-frame state.
        config.graphicsContext.flushDisplay();
    	super.Eof();
    }
    
    @Override
    public IcaSessionImages GetImages() {
        throw new RuntimeException();  // Not supported on the receiver side
    }
    
    @Override
    protected Region GetTwBitmapsDirtyRegion()
    {
    	// Returning null tells the caller that no TW bitmap dirty rects need to be collected.
    	if(!m_bCopyFromPreviousLvb)
    		return null;  // We do not need to keep track of any dirty rects here
    	
		FlipChainFrameBuffer flipCh =
			(FlipChainFrameBuffer)config.graphicsContext.getFrameBuffer();
		IReadFrameBuffer pixelsCur = flipCh.GetCurrentFrameBufferForComposition();
		return pixelsCur.GetDirtyRegion();
    }
    
    @Override
    protected void ReceivedFirstOverlayBitmap()
    {
    	// A second call within one frame is a sequencing error.
    	if (m_bReceivedOverlayImageThisFrame) {
    		throw new RuntimeException();
    	}
    	super.ReceivedFirstOverlayBitmap();
        
        if (!config.h264Config.doubleBuffer)
        {
            return; // Support not configured
        }
        
        FrameBuffer curPixels;
        
        // When H264 came first, PrepareLvb has already begun the composition, and beginning
        // another would discard the decoded pixels.
        if (m_bReceivedH264ImageThisFrame)
        {
            FlipChainFrameBuffer fc = (FlipChainFrameBuffer)config.graphicsContext.getFrameBuffer();
            // Just grab a reference to the current FlipChain pixels
            curPixels = fc.GetCurrentFrameBufferForComposition();
        }
        else
        {
            FlipChainFrameBuffer fcLV = (FlipChainFrameBuffer)config.graphicsContext.getFrameBuffer();
            LogHelper.logDebug(40L, "This is the start of a new conventional TW frame, so an LVB composition operation will be initiated.");
            
            curPixels = fcLV.BeginLvbComposition();
        }
        // Overlay bitmaps can land anywhere, so the whole session area is marked dirty.
        curPixels.SetDirtyRects(config.regionFactory.CreateRegionForNonGl(config.h264Config.getDimSize()));
        
        // Copy the previous frame's entire dirty region into the current pixels.
        CopyPixelsFromPreviousLvb(false);
    }

    @Override
    public void ReleaseImages() {
        throw new RuntimeException();  // Not supported on the receiver side
    }
    
    @Override
    protected void RenderH264Frame(byte[] p, int iStart, int cBytesEncoded, int cBytesRaw, Region dirtyRects)
    {
        super.RenderH264Frame(p, iStart, cBytesEncoded, cBytesRaw, dirtyRects);

        String filenameH264Yuv = yuvDumpFilename(); 
        
        String filenameH264Bgra = GetDumpH264BgraFilename();
        
        // The decoder calls PrepareLvb through m_bufferProvider to get its target pixels, so the
        // LVB composition begins inside this call.
        H264ToArgbDecoder.RenderResult eResult = m_h264Decoder.RenderFrame(
                p, iStart, dirtyRects, m_bufferProvider,
                filenameH264Yuv, filenameH264Bgra);
        LogHelper.logInfo(1L, "RenderH264Frame() - H264Decoder.RenderFrame returned " + eResult);
        
        if(eResult == H264ToArgbDecoder.RenderResult.RENDERED)
        {
		    FrameBuffer pb = config.graphicsContext.getFrameBuffer();
		    FrameBuffer pbLvb;
		    if (config.h264Config.doubleBuffer)
		    {  // The LVB being composed
		        FlipChainFrameBuffer fcpb = (FlipChainFrameBuffer)pb;
		        pbLvb = fcpb.GetCurrentFrameBufferForComposition();
		    }
		    else
		    {
		        pbLvb = config.graphicsContext.getFrameBuffer();
		    }
		    
		    // NONE and IGNORE both mean the whole LVB is reported as changed, so dirty rects are
		    // used only for the other settings.
		    if (ReceiverConfigManager.getSettings().getNonGlDirtyRects() != ReceiverConfigFile.DirtyRectsBehavior.NONE &&
		        ReceiverConfigManager.getSettings().getNonGlDirtyRects() != ReceiverConfigFile.DirtyRectsBehavior.IGNORE)
		    {
		        Region rgn = pbLvb.GetDirtyRegion();
		        if (rgn == null || rgn.GetRectList() == null || rgn.GetRectList().size() < 1)
		        {
		            LogHelper.logDebug(1L, "Dirty rects are NULL or 0-length.  Calling newPixels - entire LVB");
		            // The dirty rect list is empty, so the value is extent.
		            pb.newPixels(0, 0, config.h264Config.getDimSize().getWidth(), config.h264Config.getDimSize().getHeight());
		        }
		        else
		        {
		            if (LogHelper.isLevelEnabled(2, 1L))
		            {
		                LogHelper.logDebug(1L, "Calling newPixels - dirty rects: " + rgn.toStringDetails(true));
		            }
		            else
		            {
		                LogHelper.logDebug(1L, "Calling newPixels - dirty rects: " + rgn.toString());
		            }
		            
		            List<Rect> rects = rgn.GetRectList();
		            Iterator<Rect> iter = rects.iterator();
		            while (iter.hasNext())
		            {
		                Rect rc = iter.next();
		                // Rects are exclusive on the right and bottom, so right - left is the
		                // width; a rect at 10,20 to 30,25 reports 20x5.
		                config.graphicsContext.getFrameBuffer().newPixels(rc.left, rc.top, rc.right - rc.left, rc.bottom - rc.top);
		            }
		        }
		        pbLvb.SetMustRenderToScreen(m_bFullRepaintThisFrame);
		    }
		    else
		    {
		        LogHelper.logDebug(1L, "Dirty rects are configured to not be used.  Calling newPixels() - entire LVB");
		        // Config says don't use the dirty rects.  The value is extent.
		        pb.newPixels(0, 0, config.h264Config.getDimSize().getWidth(), config.h264Config.getDimSize().getHeight());
		    }
        }
        else {
        	throw DebugAssert.newTaggedAssertionError("RenderH264Frame() - "+" H264Decoder.RenderH264Frame failed: " + eResult, 1L);
        }
    }

    @Override
    protected void Start()
    {
        // Only the CORE_AVC colour conversion is supported here; any other setting fails at start.
        if (config.h264Config.colorSpaceConverter != H264ToArgbDecoder.H264Csc.CORE_AVC) {
            throw new RuntimeException();
        }
        
        NativeGraphicsCoreAvc nh264 = new NativeGraphicsCoreAvc();
        m_h264Decoder = new H264ToArgbDecoder(config.h264Config.getDimSize().getWidth(),
                                              config.h264Config.getDimSize().getHeight(),
                                              config.yuvDecoder, nh264);
        if (!m_h264Decoder.Start())
        {
            LogHelper.logError(1L, "Failed to start H264-->ARGB decoder");
            throw new RuntimeException();
        }

        // The provider is set only after the decoder starts, and RenderH264Frame relies on Start()
        // having run.
        m_bufferProvider = this::PrepareLvb;
    }
   
    @Override
    protected void Stop() {
        m_h264Decoder.Stop();
        // The decoder is cleared after Stop(), so rendering after Stop() fails on a null decoder.
        m_h264Decoder = null;
    }
}
