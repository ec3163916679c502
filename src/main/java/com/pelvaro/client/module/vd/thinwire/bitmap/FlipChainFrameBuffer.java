package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.DisplayCanvas;

import java.io.PrintStream;

import geometry.Rect2;

// FlipChainFrameBuffer is a compound frame buffer, consisting of a ring of underlying frame buffers.  It is used
// for double buffering and similar schemes: one side composes into a frame buffer while the other side draws
// an already composed frame buffer to the screen.
//
// The frame buffer at m_iCurrentDrawBuffer is the one being drawn (or last drawn) to the screen.
//
// The frame buffer at m_iCurrentCompositionBuffer is the one being composed (or last composed).
//
// Both indexes wrap around to 0 after the last underlying frame buffer.

public final class FlipChainFrameBuffer implements FrameBuffer
{
    /**
     * Ring of buffers with their hand-off state; grown only by AddUnderlyingFrameBuffer, and must
     * hold at least one entry before any index arithmetic or reference call.
     */
    private FrameBufferWithState[] m_aUnderlyingFrameBuffers;
    private GridPainter m_gPainter;
    private int m_iCurrentCompositionBuffer;
    private int m_iCurrentDrawBuffer;
    private int m_iNumUnderlyingFrameBuffers;
    
    /**
     * UNUSED: never composed into. COMPOSING: owned by the composer. DRAWING: composed and waiting
     * for, or being shown on, the screen. FREE: drawn or dropped and ready for reuse.
     */
    private enum FrameBufferState
    {
        UNUSED,
        COMPOSING,
        DRAWING,
        FREE;
    }
    
    /**
     * Each wrapper is also the monitor for its state; every state change and wait synchronizes on
     * it.
     */
    private static class FrameBufferWithState
    {
        FrameBuffer frameBuffer;
        FrameBufferState state;
        
        FrameBufferWithState(FrameBuffer fb)
        {
            frameBuffer = fb;
            state = FrameBufferState.UNUSED;
        }
    }
    
    FlipChainFrameBuffer(
            int iRefWidth, 
            int iRefHeight,
            GraphicsContext context,
            DisplayCanvas canvas)
    {
        LogHelper.logDebug(32L,
                "FlipChainFrameBuffer.FlipChainFrameBuffer() - top." +
                    "  width: " + iRefWidth +
                    ", height; " + iRefHeight);
        
        // With a null canvas there is no GridPainter, so newPixels, flush and setRefreshRate skip
        // all painter work.
        if (canvas != null)
        {
            m_gPainter = GridPainter.create(
                    this, 
                    new ColorModel(), 
                    iRefWidth, 
                    iRefHeight, 
                    canvas,
                    context.getAllowGridPainterTwo());
        }
    }
    
    private FrameBuffer GetCurrentFrameBufferForDrawing()
    {
        return m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].frameBuffer;
    }
    
    private FrameBuffer GetCurrentFrameBufferForReference()
    {
        // Reference implies that we're not going to use it for composition or for drawing
        // for the screen.  It is used for getting constant information common to all the
        // underlying frame buffers (like the width, height, etc)
        return m_aUnderlyingFrameBuffers[0].frameBuffer;
    }
    
    private void TraceFlipChain(int iLogLevel)
    {
        if (!LogHelper.isLevelEnabled(iLogLevel, 32L))
            return;  // bail early here to save some string creation
        
        LogHelper.logAtLevel(iLogLevel, 32L, "Flip chain state: ");
        
        if (m_aUnderlyingFrameBuffers == null)
        {
            LogHelper.logAtLevel(iLogLevel, 32L, "  (null)");
            return;
        }
        
        for (int i = 0; i < m_aUnderlyingFrameBuffers.length; ++i)
        {
            if (m_aUnderlyingFrameBuffers[i] == null)
            {
                LogHelper.logAtLevel(iLogLevel, 32L, "  " + i + ": (null)");                
            }
            else
            {
                LogHelper.logAtLevel(iLogLevel, 32L, "  " + i + ": " + m_aUnderlyingFrameBuffers[i].state.toString());
            }
        }
    }
    
    public void AddUnderlyingFrameBuffer(FrameBuffer frameBuffer)
    {
        LogHelper.logDebug(32L,
                "FlipChainFrameBuffer.AddUnderlyingFrameBuffer() - top.");
        
        if (m_aUnderlyingFrameBuffers == null)
        {
            m_aUnderlyingFrameBuffers = new FrameBufferWithState[1];
            m_aUnderlyingFrameBuffers[0] = new FrameBufferWithState(frameBuffer);
        }
        else
        {
            // The array is copied one larger on each add; new slots start UNUSED.
            FrameBufferWithState[] newArray = new FrameBufferWithState[m_aUnderlyingFrameBuffers.length + 1];
            int iCounter = 0;
            for (int i = 0; i < m_aUnderlyingFrameBuffers.length; ++i)
            {
                newArray[iCounter++] = m_aUnderlyingFrameBuffers[i];
            }
            newArray[iCounter++] = new FrameBufferWithState(frameBuffer);
            m_aUnderlyingFrameBuffers = newArray;
        }
        // Cached buffer count, used a lot below.
        m_iNumUnderlyingFrameBuffers = m_aUnderlyingFrameBuffers.length;
        LogHelper.logDebug(32L,
                "FlipChainFrameBuffer.AddUnderlyingFrameBuffer() - bottom." +
                "  Number of underlying buffers: " + m_iNumUnderlyingFrameBuffers);
    }
    
    public FrameBuffer BeginDrawToScreen(boolean bDropNoFrames)
    {
        // This is called when we're ready to draw a frame buffer to the screen.
        LogHelper.logDebug(32L,
                "BeginDrawToScreen() - top.  bDropNoFrames: " + bDropNoFrames);

        TraceFlipChain(2);
        
        // First, find out if there are any frame buffers waiting that we can draw.
        //
        // If frames may not be dropped, or the next DRAWING frame buffer must be rendered,
        // that one is taken.  Otherwise the newest DRAWING frame buffer is taken and any
        // older DRAWING frame buffers are dropped.
        // If no DRAWING frame buffer is found, the current draw buffer is kept and we wait
        // for it to leave the COMPOSING state.
        
        int iFBToDraw = m_iCurrentDrawBuffer + 1;
        
        int iOldestDrawingFB = -1;
        int iFirstUndrawnFB = -1;
        int iLastUndrawnFB = -1;
        // The scan starts one past the current draw buffer and visits every slot once, ending on
        // the current draw buffer itself; indexes are taken modulo the buffer count. With 3
        // buffers and m_iCurrentDrawBuffer 1, it checks slots 2, 0, 1 in that order.
        for (;    iFBToDraw <= m_iCurrentDrawBuffer + m_iNumUnderlyingFrameBuffers; 
                ++iFBToDraw)
        {
            if (m_aUnderlyingFrameBuffers[iFBToDraw % m_iNumUnderlyingFrameBuffers].state == FrameBufferState.DRAWING)
            {                
                // if we haven't found the oldest FB to draw, update its index
                if (iOldestDrawingFB == -1) 
                {
                    // if we're not allowed to drop frames OR this buffer must be rendered, break
                    if (bDropNoFrames ||
                        m_aUnderlyingFrameBuffers[iFBToDraw % m_iNumUnderlyingFrameBuffers].frameBuffer.GetMustRenderToScreen())
                    {
                        LogHelper.logVerbose(32L,
                            "BeginDrawToScreen() - drawing first undrawn buffer");
                        // The first DRAWING buffer is taken at once when frames may not be dropped
                        // or it must be rendered, so no older frame is skipped.
                        iOldestDrawingFB = iFBToDraw;
                        break;
                    }
                }
                else
                {
                    // Each later DRAWING buffer pushes the previous candidate into the drop range;
                    // the range runs from the first superseded candidate to the last one, so only
                    // the newest DRAWING buffer survives.
                    if (iFirstUndrawnFB == -1)
                        iFirstUndrawnFB = iOldestDrawingFB;
                    iLastUndrawnFB = iOldestDrawingFB;
                }
                
                // found the next undrawn frame buffer; keep this new value
                iOldestDrawingFB = iFBToDraw;
            }
        }
        
        // drop the older undrawn frame buffers
        if (iFirstUndrawnFB != -1)
        {
            // i is an unwrapped index and can exceed the buffer count, so every array access
            // reduces it modulo the count; dropped slots go FREE and wake a composer blocked in
            // BeginLvbComposition.
            for (int i = iFirstUndrawnFB; i <= iLastUndrawnFB; ++i)
            {
                synchronized (m_aUnderlyingFrameBuffers[i % m_iNumUnderlyingFrameBuffers])
                {
                    LogHelper.logInfo(34L,
                            "BeginDrawToScreen() - dropping buffer " + (i % m_iNumUnderlyingFrameBuffers));
                    
                    // Dropped frame buffers go straight to the FREE state.
                    m_aUnderlyingFrameBuffers[i % m_iNumUnderlyingFrameBuffers].state = FrameBufferState.FREE;
                    
                    // Notify anyone who is waiting on these
                    m_aUnderlyingFrameBuffers[i % m_iNumUnderlyingFrameBuffers].notify();
                }
            }
        }
        
        // When nothing is DRAWING the current draw buffer is reused, so the same frame is shown
        // again.
        if (iOldestDrawingFB != -1)
        {
            m_iCurrentDrawBuffer = iOldestDrawingFB % m_iNumUnderlyingFrameBuffers;
        }        
        
        LogHelper.logDebug(32L,
                "BeginDrawToScreen() - buffer index to draw: " + m_iCurrentDrawBuffer);
        
        // Lock the current draw buffer while we wait for state to leave COMPOSING
        
        synchronized (m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer]) 
        {
            // A composer may still own this slot; waiting here keeps the screen from showing a
            // half composed frame. Interrupts do not end the wait.
            if (m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].state == FrameBufferState.COMPOSING)
            {
                LogHelper.logInfo(32L,
                    "BeginDrawToScreen() - waiting for buffer " + m_iCurrentDrawBuffer);
                
                while (m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].state == FrameBufferState.COMPOSING)
                {
                    try 
                    {
                        m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].wait();
                    } 
                    catch (InterruptedException e) 
                    {
                        // Ignored; keep waiting.
                    }
                }
                
                LogHelper.logInfo(32L,
                    "BeginDrawToScreen() - finished waiting for buffer " + m_iCurrentDrawBuffer);
            }
        
            // Set inside the lock so a composer cannot claim the slot between the wait and this
            // change.
            m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].state = FrameBufferState.DRAWING;
        }

        LogHelper.logVerbose(32L,
                "BeginDrawToScreen() - bottom");
                    
        TraceFlipChain(2);

        return m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].frameBuffer;
    }
    
    public FrameBuffer BeginLvbComposition()
    {
        // This is called before drawing the LVB to the next frame buffer.
        // It makes the next frame buffer the current one we're drawing to.
        
        // this is a real offset, not going to go negative
        m_iCurrentCompositionBuffer = (m_iCurrentCompositionBuffer + 1) % m_iNumUnderlyingFrameBuffers;
        
        LogHelper.logDebug(32L,
                "BeginLvbComposition() - top.  New composition buffer index: " +
                    m_iCurrentCompositionBuffer);
        
        TraceFlipChain(2);

        // Lock the current composition buffer while we wait for state to go FREE

        synchronized (m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer]) 
        {   
            // UNUSED slots are taken without waiting; any other state blocks until a drawer or a
            // drop sets FREE. A slot still DRAWING and never picked up by the drawer keeps the
            // composer waiting here.
            if (    m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].state != FrameBufferState.FREE
                    && m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].state != FrameBufferState.UNUSED)
            {                
                LogHelper.logInfo(32L,
                    "BeginLvbComposition() - waiting for buffer " + m_iCurrentCompositionBuffer);
                
                while (m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].state != FrameBufferState.FREE)
                {
                    try 
                    {
                        m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].wait();
                    } 
                    catch (InterruptedException e) 
                    {
                        // Ignored; keep waiting.
                    }
                }

                LogHelper.logDebug(32L,
                    "BeginLvbComposition() - finished waiting for buffer " + m_iCurrentCompositionBuffer);
            }
        
            m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].state = FrameBufferState.COMPOSING;
        }
        
        // New content is being composed; it hasn't been drawn to the screen yet.
        m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].frameBuffer.SetContentDrawnToScreen(false);
        
        LogHelper.logVerbose(32L,
            "BeginLvbComposition() - bottom");
        
        TraceFlipChain(2);
        
        return m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].frameBuffer;
    }
    
    public void EndDrawToScreen()
    {
        LogHelper.logDebug(32L,
                "EndDrawToScreen() - top.  Current draw buffer index: " +
                    m_iCurrentDrawBuffer);
        
        TraceFlipChain(2);

        // We're done with the frame buffer now, so go ahead and release it        
        synchronized (m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer])
        {
            // Mark the content as drawn to the screen, before a composer can claim the slot.
            m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].frameBuffer.SetContentDrawnToScreen(true);

            // FREE plus notify lets a composer waiting on this slot in BeginLvbComposition
            // continue.
            m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].state = FrameBufferState.FREE;
            m_aUnderlyingFrameBuffers[m_iCurrentDrawBuffer].notify();
        }

        LogHelper.logVerbose(32L,
                "EndDrawToScreen() - bottom");
        
        TraceFlipChain(2);
    }
    
    public void EndLvbComposition()
    {
        LogHelper.logDebug(32L,
                "EndLvbComposition() - top.  Current composition buffer index: " +
                    m_iCurrentCompositionBuffer);

        TraceFlipChain(2);

        synchronized (m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer]) 
        {   
            // DRAWING marks the frame ready; notify wakes a drawer waiting for this slot to leave
            // COMPOSING.
            m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].state = FrameBufferState.DRAWING;
            
            // wake up anyone waiting on the buffer
            m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].notify();
        }

        LogHelper.logVerbose(32L,
            "EndLvbComposition() - bottom");
        
        TraceFlipChain(2);
    }
    
    /**
     * This compound buffer keeps no per-frame flags of its own; they live on the underlying
     * buffers, so these accessors throw.
     */
    @Override
    public boolean GetContentDrawnToScreen()
    {
        // This should never be called.
        LogHelper.logError(32L,
                "FlipChainFrameBuffer.GetContentDrawnToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.GetContentDrawnToScreen() - should never be called!");
    }
    
    public FrameBuffer GetCurrentFrameBufferForComposition()
    {
        // Returns null until the slot has been composed into at least once, so the drawing calls
        // that use it throw NullPointerException before the first BeginLvbComposition.
        if (m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].state == FrameBufferState.UNUSED)
            return null;
        else            
            return m_aUnderlyingFrameBuffers[m_iCurrentCompositionBuffer].frameBuffer;
    }
    
    @Override
    public Region GetDirtyRegion()
    {
        // This should never be called.
        LogHelper.logError(32L,
                "FlipChainFrameBuffer.GetDirtyRegion() - should never be called!");
        throw new RuntimeException("FlipChainFrameBuffer.GetDirtyRegion() - should never be called!");
    }

    @Override
    public int GetFlipId()
    {
        // This should never be called.
        LogHelper.logError(32L,
                "FlipChainFrameBuffer.GetFlipId() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.GetFlipId() - should never be called!");
    }
    
    @Override
    public boolean GetMustRenderToScreen()
    {
        // This should never be called.
        LogHelper.logError(32L,
                "FlipChainFrameBuffer.GetMustRenderToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.GetMustRenderToScreen() - should never be called!");
    }
    
    public FrameBuffer GetPreviousFrameBufferForComposition()
    {
        // adding the buffer count keeps the index from going negative
        if (m_aUnderlyingFrameBuffers[(m_iCurrentCompositionBuffer + m_iNumUnderlyingFrameBuffers - 1) % m_iNumUnderlyingFrameBuffers].state == FrameBufferState.UNUSED)
            return null;
        else
            return m_aUnderlyingFrameBuffers[(m_iCurrentCompositionBuffer + m_iNumUnderlyingFrameBuffers - 1) % m_iNumUnderlyingFrameBuffers].frameBuffer;
    }

    @Override
    public void SetContentDrawnToScreen(boolean bEnableComposition)
    {
        // This should never be called.
        LogHelper.logError(32L,
                "FlipChainFrameBuffer.SetContentDrawnToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.SetContentDrawnToScreen() - should never be called!");
    }
    
    @Override
    public void SetDirtyRects(Region rgnDirty)
    {
        // This should never be called.
        LogHelper.logError(32L,
                "FlipChainFrameBuffer.SetDirtyRects() - should never be called!");
        throw new RuntimeException("FlipChainFrameBuffer.SetDirtyRects() - should never be called!");        
    }
    
    @Override
    public void SetMustRenderToScreen(boolean bMustRender)
    {
        // This should never be called.
        LogHelper.logError(32L,
            "FlipChainFrameBuffer.SetMustRenderToScreen() - should never be called!");
        throw new AssertionError("FlipChainFrameBuffer.SetMustRenderToScreen() - should never be called!");        
    }
    
    @Override
    public Bitmap asBitmap() {
        return GetCurrentFrameBufferForDrawing().asBitmap();        
    }
    
    @Override
    public void close() {
        // Every underlying buffer is closed, the painter is released, then every buffer is closed
        // again; the painter is released between the two passes.
        for (FrameBufferWithState fb : m_aUnderlyingFrameBuffers)
        {
            fb.frameBuffer.close();
        }
        if (m_gPainter != null) m_gPainter.release();
        for (FrameBufferWithState fb : m_aUnderlyingFrameBuffers)
        {
            fb.frameBuffer.close();
        }
    }
    
    @Override
    public void copyPixels(int dstx, int dsty, int w, int h, int srcx, int srcy) {
        GetCurrentFrameBufferForComposition().copyPixels(dstx, dsty, w, h, srcx, srcy);
        newPixels(dstx, dsty, w, h);
    }
    
    @Override
    public void drawLineInternal(int x1, int x2, int rgb) {
        GetCurrentFrameBufferForComposition().drawLineInternal(x1, x2, rgb);
    }
    
    @Override
    public void fill(int x, int y, int w, int h) {
        GetCurrentFrameBufferForComposition().fill(x, y, w, h);
        // The fill itself always goes through; only the dirty marking is skipped when the origin
        // lies outside the frame. Width and height are not checked.
        if (y < 0 || y > getHeight() || x < 0 || x > getWidth())
            return;
        newPixels(x, y, w, h);
    }
    
    @Override
    public void flush() {
        for (FrameBufferWithState fb : m_aUnderlyingFrameBuffers)
            fb.frameBuffer.flush();
            
        if (m_gPainter != null)
            m_gPainter.flushIfDirty();
    }
    
    @Override
    public int[] getBasePixels() {
        return GetCurrentFrameBufferForDrawing().getBasePixels();
    }
    
    @Override
    public int getHeight() {
        return GetCurrentFrameBufferForReference().getHeight();
    }
    
    @Override
    public int getLineSkip() {
        return GetCurrentFrameBufferForReference().getLineSkip();
    }
    
    @Override
    public int getPaletteEntry(int iIndex) {
        return GetCurrentFrameBufferForReference().getPaletteEntry(iIndex);
    }
    
    @Override
    public Bitmap getPixels(Rect2 rBounds) {
        return GetCurrentFrameBufferForComposition().getPixels(rBounds);
    }

    @Override
    public ColorModel getTranslationColorModel() {
        return GetCurrentFrameBufferForReference().getTranslationColorModel();
    }
    
    @Override
    public int getWidth() {
        return GetCurrentFrameBufferForReference().getWidth();
    }
        
    @Override
    public void glyphBltTransparent(int x, int y, int w, int h, byte[] pGlyphdata, int index) {        
        GetCurrentFrameBufferForComposition().glyphBltTransparent(x, y, w, h, pGlyphdata, index);
    }
    
    @Override
    public final boolean isDeep() {
        return GetCurrentFrameBufferForReference().isDeep();
    }
    
    @Override
    public void newPixels(int x, int y, int w, int h) {
        if (m_gPainter != null)
            m_gPainter.markRegionDirty(x, y, w, h);
    }
    
    @Override
    public void restorePixels(int x, int y, int w, int h, byte[] pcache, int index) {
        GetCurrentFrameBufferForComposition().restorePixels(x, y, w, h, pcache, index);
        newPixels(x, y, w, h);
    }
    
    @Override
    public void rop3pixels(byte bROP, int dstx, int dsty, int w, int h, Bitmap pixels, int srcx, int srcy) {
        GetCurrentFrameBufferForComposition().rop3pixels(bROP, dstx, dsty, w, h, pixels, srcx, srcy);
    }
    
    @Override
    public int savePixels(int x, int y, int w, int h, byte[] pCache, int index) {
        return GetCurrentFrameBufferForComposition().savePixels(x, y, w, h, pCache, index);
    }
        
    @Override
    public void setPaletteEntry(int iIndex, int iARGB) {
        // Writes the palette of slot 0 only.
        GetCurrentFrameBufferForReference().setPaletteEntry(iIndex, iARGB);
    }
    
    @Override
    public void setRefreshRate(int iRefreshRate) {
        for (FrameBufferWithState fb : m_aUnderlyingFrameBuffers)
            fb.frameBuffer.setRefreshRate(iRefreshRate);
            
        if (m_gPainter != null)
            m_gPainter.setRefreshRate(iRefreshRate);
    }
    
    @Override
    public void stretchBits(Bitmap pixels, Rect2 srcRect, Rect2 dstRect, Rect2 srcBounds) {
        GetCurrentFrameBufferForComposition().stretchBits(pixels, srcRect, dstRect, srcBounds);
    }
    
    @Override
    public void glyphBltTransparent(int x, int y, int w, int h, byte[] pGlyphdata, int index, 
                                        Rect2 rAbsoluteBounds) {
        GetCurrentFrameBufferForComposition().glyphBltTransparent(x, y, w, h, pGlyphdata, index, rAbsoluteBounds);
    }
    
    @Override
    public void rop3pixels(byte bROP, int dstx, int dsty, int w, int h, int srcx, int srcy) {
        GetCurrentFrameBufferForComposition().rop3pixels(bROP, dstx, dsty, w, h, srcx, srcy);
    }
        
    @Override
    public void copyPixels(android.graphics.Bitmap pixels, int srcx, int srcy, int w, int h) {
        GetCurrentFrameBufferForComposition().copyPixels(pixels, srcx, srcy, w, h);
        // Marks the source coordinates dirty, since this overload takes no destination position.
        newPixels(srcx, srcy, w, h);
    }
    
    @Override
    public void rop3pixels(byte bROP, int dstx, int dsty, int w, int h) {
        GetCurrentFrameBufferForComposition().rop3pixels(bROP, dstx, dsty, w, h);
    }
    @Override
    public void dumpStats(PrintStream out) {
    }
}
