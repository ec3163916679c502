package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.graphics.Region;

import java.io.PrintStream;

import geometry.Rect2;

public interface FrameBuffer extends IReadFrameBuffer
{
    byte BLACK_ROP = 0;
    /**
     * Raster operation codes passed as the rop argument of rop3pixels.
     */
    byte INVERT_ROP = 0x55;
    byte NOTXORPEN_ROP = (byte)0xA5;                
    byte PEN_ROP = (byte) 0xf0;
    byte SRC_ROP = (byte) 0xcc;
    byte SRC_ROP2 = (byte) 0x0c;
    byte WHITE_ROP = (byte) 0xff;
    byte XORPEN_ROP = 0x5a;
    
    // Returns the number of integers between the start of one row of
    // pixels and the group of pixels in the same column immediately above them.
    int getLineSkip();
    
    // Get palette entry for a given index.
    int getPaletteEntry(int iIndex);
    
    // Return the current translation colormodel.
    ColorModel getTranslationColorModel();
    
    // Returns whether this is a deep color FrameBuffer
    boolean isDeep();
    
    // Copies the framebuffer pixels in the rectangle
    Bitmap getPixels(Rect2 r);
    
    // Sets a new palette entry at the given index.
    void setPaletteEntry(int iIndex, int iARGB);

    // Fills a rectangle of the framebuffer with the set color
    void fill(int x, int y, int width, int height);
    
    // Copies pixels from one part of the framebuffer to another
    void copyPixels(int dstx, int dsty, int width, int height, int srcx, int srcy);
    
    // Draws pixel data to the framebuffer at the given position.
    void copyPixels(android.graphics.Bitmap pixels, int x, int y, int width, int height);
    
    // Draws one line to the framebuffer memory
    void drawLineInternal(int x1, int x2, int y);
    
    // Render the glyph over the existing bits
    void glyphBltTransparent(int x, int y, int width, int height,
                        byte[] pbData, int iOffset);
    
    // Render the glyph over the existing bits
    void glyphBltTransparent(int x, int y, int width, int height,
                        byte[] pbData, int iOff, Rect2 copySKB);

    // Renders the rop3 against the destination bits.
    void rop3pixels(byte rop, int x, int y, int width, int height, Bitmap pixels, int srcx, int srcy);
    
    /**
     * Overload with no source bitmap; srcx and srcy address this buffer's own pixels.
     */
    void rop3pixels(byte rop, int x, int y, int width, int height, int srcx, int srcy);

    /**
     * Overload with no source at all, for operations that use only the destination.
     */
    void rop3pixels(byte rop, int x, int y, int width, int height);

    void setRefreshRate(int iRefreshRate);
    
    // Write bitmap into framebuffer, scale if necessary
    void stretchBits(Bitmap pixels, Rect2 srcRect, Rect2 dstRect, Rect2 srcBound);
    
    // Returns a Bitmap backed by our internal in memory image.
    Bitmap asBitmap();
    
    // Free everything allocated for the current framebuffer.
    void close();
    
    // Flushes a batch of changes to the screen (if possible).
    void flush();
    
    /**
     * Reports whether the current content has been shown on the screen; cleared when composition
     * starts and set once drawing ends.
     */
    boolean GetContentDrawnToScreen();
    
    void SetContentDrawnToScreen(boolean bContentDrawnToScreen);
    
    // Notify the pixel grid classifier that the block of pixels have changed.
    void newPixels(int x, int y, int width, int height);
    
    // Restores the machine-specific bit representation of a rectangle of
    // frame buffer memory from an external buffer
    void restorePixels(int x, int y, int width, int height, byte[] pCache, int dest);
    
    // Saves the machine-specific bit representation of a rectangle of
    // frame buffer memory to an external buffer
    int savePixels(int x, int y, int width, int height, byte[] pCache, int dest);

    void dumpStats(PrintStream out);
    
    /**
     * When set, the flip chain never drops this frame in favour of a newer one.
     */
    boolean GetMustRenderToScreen();
    void SetMustRenderToScreen(boolean bMustRender);
    void  SetDirtyRects(Region rgnDirty);
    int GetFlipId();
}
