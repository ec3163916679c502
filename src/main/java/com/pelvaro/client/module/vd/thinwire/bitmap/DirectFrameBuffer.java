/*
 * Implements a 32-bit pixel frame buffer whose int array is drawn into directly, for fills, lines,
 * text glyphs, raster-operation blits, stretches and saving and restoring pixels. Each drawing
 * method works out flat array indexes as y * lineSkip + x and writes into the inherited pixels
 * array, leaving drawing state such as the current color, line rop and brush pattern to the shared
 * GraphicsContext. Copies from indexed bitmaps go through one reusable 256-entry palette, loaded
 * before each blit and reset afterwards. Most methods that change pixels then call newPixels,
 * which marks the area dirty on the GridPainter, and flush asks the painter to push dirty areas to
 * the canvas.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.gui.DisplayCanvas;

import java.io.PrintStream;

import geometry.Rect2;

final class DirectFrameBuffer extends DirectBitmap implements FrameBuffer
{
    @SuppressWarnings("unused")
    private static final boolean GATHER_STATS = false;
    private static final boolean GATHER_TIMES = false;
    
    /**
     * Shared by every instance and handed to GridPainter.create; it is never changed after the
     * static block builds it.
     */
    private static final ColorModel colorModel;
    /**
     * Built over rgbPalette and reloaded with a source bitmap's palette and alpha pixel for the
     * length of one indexed blit or stretch, then reset.
     */
    private final CtxIndexColorModel indexColorModel;
    /**
     * Palette table filled through setPaletteEntry and read back through getPaletteEntry; 256
     * entries, so an index outside 0..255 throws.
     */
    private final int[] rgbPalette;
    private final int[] ropStats;
    private final long[] ropTimes;
    private long startTime;
    
    /**
     * Working copy of the palette that the indexed and stretch loops read, loaded by setOurPalette
     * just before each use.
     */
    private int[] ourPalette;
    /**
     * Null when there is no canvas or when raw is set; every method that forwards to it checks for
     * null first, so in those cases dirty marking, flushing and refresh rate do nothing.
     */
    private GridPainter gPainter;
    private DisplayCanvas m_canvas;
    private int m_iFlipId;
    /**
     * The flip id, drawn-to-screen flag, must-render flag and dirty region are only stored and
     * returned here; this class never reads them itself.
     */
    private boolean m_bContentDrawnToScreen;
    private boolean m_bMustRender;
    private Region m_dirtyRects;
    
    private static final int BLACK = 0;
    private static final int WHITE = 0xffffffff;

    /**
     * The caret bounds used by isCaretMove: a blit one or two pixels wide and at least three high.
     */
    private static final int CARET_WIDTH_MAX = 2;
    private static final int CARET_WIDTH_MIN = 1;
    private static final int CARET_HEIGHT = 3;

    /**
     * Coordinates in the stretch code use 16 integer and 16 fractional bits, so one source pixel
     * is 0x10000.
     */
    private static final int FRACTIONAL_BITS = 16;
    
    static 
    {
        colorModel = new ColorModel();
    }
    
    private final GraphicsContext context;

    /**
     * With no canvas no painter is made and the line skip stays whatever the superclass set; with
     * raw set the line skip is exactly the width, and otherwise the GridPainter decides it, so
     * rows may be longer than the visible width.
     */
    public DirectFrameBuffer(final int width, final int height, final GraphicsContext gc, final DisplayCanvas canvas, final boolean raw, final int iFlipId)
    {
        super(width, height, 5);
        rgbPalette = new int[256];
        indexColorModel = new CtxIndexColorModel(rgbPalette);
        ropStats = null;
        ropTimes = null;
        startTime = 0;
        ourPalette = new int[256];
        m_iFlipId = iFlipId;

        context = gc;

        // The buffer is reallocated here after the superclass constructor, so the constructor's
        // pixels are the ones all drawing below uses.
        pixels = allocatePixels(width, height, 5);

        m_canvas = canvas;

        if (canvas != null)
        {
            if (raw)
            {
                setLineSkip(width);
            }
            else
            {
                // The GridPainter hands the pixels on to the canvas.
                gPainter = GridPainter.create(this, colorModel, width, height, canvas, gc.getAllowGridPainterTwo());

                // Use the line length which the GridPainter returns.
                setLineSkip(gPainter.getLineSkip());
            }
        }
    }

    /**
     * Writes pixel only where a bit is set and leaves the other destination pixels as they were,
     * which makes zero bits transparent. Example: data 0xA0 sets offsets 0 and 2, then after two
     * more shifts data becomes zero and the loop stops, so trailing zero bits cost no iterations.
     * The compound shift narrows back to byte, which is what lets the top bit fall off.
     */
    private static void convert1bppByteTransparent(byte data, final int[] destPixels, int destOffset, final int pixel)
    {
        // Walk the bits from the most significant one; stop once no set bit is left.
        while (data != 0)
        {
            if ((data & 0x80) != 0)
            {
                destPixels[destOffset] = pixel;
            }

            data <<= 1;
            destOffset++;
        }
    }

    /**
     * Checks that a width by height rectangle at (x, y) lies inside buf for a given row stride;
     * every row must fit inside lineSkip, and the long arithmetic keeps large sizes from wrapping
     * to a negative value. Example: lineSkip 100, x 90, width 10, y 0, height 2, offset 0 needs 0
     * + 1 * 100 + 90 + 10 = 200 entries, so a 200-long array passes and a 199-long array fails.
     */
    private static boolean fitsIn(final int[] buf, final int offset, final int x, final int y, final int width, final int height, final int lineSkip)
    {
        if (buf == null || offset < 0 || x < 0 || y < 0 || width < 0 || height < 0 || (long) x + width > lineSkip) return false;
        // An empty rectangle needs no room, so it passes as long as its origin is not negative.
        if (width == 0 || height == 0) return true;
        return offset + ((long) y + height - 1) * lineSkip + x + width <= buf.length;
    }

    /**
     * Blits a direct bitmap into this buffer through native code; despite the names, srcIndex
     * walks this buffer and dstIndex walks the source bitmap. The call is dropped without drawing
     * when either rectangle fails fitsIn.
     */
    private void rop3pixelsDirect(final byte rop, final int dstX, final int dstY, final int width, final int height, final DirectBitmap bm, final int bmX, final int bmY, final int dstWidth, final int bmWidth)
    {
        final int[] bmPixels = bm.pixels;
        if (!fitsIn(pixels, 0, dstX, dstY, width, height, dstWidth) || !fitsIn(bmPixels, bm.pixelOffset, bmX, bmY, width, height, bmWidth))
        {
            return;
        }
        int srcIndex   = dstY * dstWidth + dstX;
        final int srcEnd = srcIndex + height * dstWidth;
        // The source bitmap's pixelOffset is added because its pixels may begin partway into its
        // array.
        int dstIndex   = bmWidth * bmY + bmX + bm.pixelOffset;

        // Rop 0xcc means the result is the source alone, so the plain copy path is taken with no
        // brush.
        if (rop == (byte)0xcc)
        {
            NativeDirectFrameBuffer.rop3pixelsDirectSrcRop(pixels, bmPixels, srcIndex, dstIndex, srcEnd, width, dstWidth, bmWidth);
        }
        else
        {
            // Only a rop for which isRopNonTrivial holds gets a brush pattern built for it and
            // passed to native code.
            if (GraphicsContext.isRopNonTrivial(rop))
            {
                final int[] brush = context.buildPattern(dstWidth);
                final int patternSize = context.patternSize;
                NativeDirectFrameBuffer.rop3pixelsDirectNonSrcRopWithBrush(pixels, bmPixels, rop, srcIndex, dstIndex, srcEnd, brush, patternSize, width, dstWidth, bmWidth);
            }
            else
            {
                NativeDirectFrameBuffer.rop3pixelsDirectNonSrcRopNoBrush(pixels, bmPixels, rop, srcIndex, dstIndex, srcEnd, width, dstWidth, bmWidth);
            }
        }
    }

    /**
     * Blits an 8-bit indexed bitmap into this buffer, turning each byte into a color through
     * ourPalette, so setOurPalette must have been called first. srcIndex walks this buffer with
     * stride dstWidth and index walks the bitmap with stride bmWidth. No bounds check is made
     * here.
     */
    private void rop3pixelsIndexed(final byte rop, final int dstX, final int dstY, final int width, final int height, final IndexBitmap bm, final int bmX, final int bmY, final int dstWidth, final int bmWidth)
    {
        final byte[] bmPix = bm.pixels;
        int srcIndex = dstY * dstWidth + dstX;
        final int srcEnd = srcIndex + height * dstWidth;
        int index = bmWidth * bmY + bmX;

        if (rop == (byte)0xcc)
        {
            while (srcIndex < srcEnd)
            {
                final int rcEnd = srcIndex + width;
                for (int srcind = srcIndex, ndx = index; srcind < rcEnd; srcind++, ndx++)
                {
                    // The & 0xff turns the signed byte into 0..255 so that index bytes of 128 and
                    // above reach the upper half of the palette.
                    pixels[srcind] = ourPalette[bmPix[ndx] & 0xff];
                }

                srcIndex += dstWidth;
                index += bmWidth;
            }
        }
        else if (rop == (byte)0xb8)
        {
            // The brush offset starts at the destination index modulo patternSize so the pattern
            // stays lined up with screen position and not with the blit origin.
            final int[] brush = context.buildPattern(dstWidth);
            int brushIndex = srcIndex % context.patternSize;

            while (srcIndex < srcEnd)
            {
                final int rcEnd = srcIndex + width;
                for (int k = srcIndex, n = index, b = brushIndex; k < rcEnd; k++, n++, b++)
                {
                    final int brushPix = brush[b];
                    // A bitwise select: where a source color bit is 1 the destination bit is kept,
                    // and where it is 0 the brush bit is used. Example: a source color of
                    // 0xFFFFFFFF leaves the pixel unchanged, while 0x00000000, which is what the
                    // alpha entry is set to, paints the brush pixel.
                    pixels[k] = brushPix ^ (ourPalette[bmPix[n] & 255] & (brushPix ^ pixels[k]));
                }

                // Moving down a row advances the brush offset by one stride, wrapped back into the
                // pattern.
                brushIndex += dstWidth;
                brushIndex %= context.patternSize;
                srcIndex += dstWidth;
                index += bmWidth;
            }
        }
        else
        {
            if (GraphicsContext.isRopNonTrivial(rop))
            {
                final int[] brush = context.buildPattern(dstWidth);
                int brushIndex = srcIndex % context.patternSize;

                while (srcIndex < srcEnd)
                {
                    final int rcEnd = srcIndex + width;
                    for (int k = srcIndex, n = index, b = brushIndex; k < rcEnd; k++, n++, b++)
                    {
                        pixels[k] = doROP3(rop, ourPalette[bmPix[n] & 255], brush[b], pixels[k]);
                    }

                    brushIndex += dstWidth;
                    brushIndex %= context.patternSize;
                    srcIndex += dstWidth;
                    index += bmWidth;
                }
            }
            else
            {
                while (srcIndex < srcEnd)
                {
                    final int rcEnd = srcIndex + width;
                    for (int i = srcIndex, n = index; i < rcEnd; i++, n++)
                    {
                        pixels[i] = doROP2(rop, ourPalette[bmPix[n] & 255], pixels[i]);
                    }

                    srcIndex += dstWidth;
                    index += bmWidth;
                }
            }
        }
    }

    /**
     * Copies the color model's palette into ourPalette, then clears the alpha entry to 0x00000000
     * so that index draws as transparent black; a negative alphaPixel leaves every entry as
     * copied.
     */
    private void setOurPalette(final CtxIndexColorModel palette, int alphaPixel)
    {
        // Copy the palette to our inner palette for indexed copies...
        palette.copyPalette(ourPalette);

        // Set the alpha entry to be transparent...
        if (alphaPixel >= 0)
        {
            ourPalette[alphaPixel] = 0x00000000;
        }
    }

    // Source coordinates are 16.16 fixed point values.
    private void stretchDirectBits(final int[] data, final int offset, int xFixed, int yFixed, final int length, final int deltaX, final int deltaY, final int dstWidth, final int dstHeight, int index, final int lineSkip)
    {
        // Nearest-neighbour stretch: each destination pixel takes the source pixel under the
        // integer part of the 16.16 position, x is reset to xFixed at the start of every row, and
        // yFixed advances once per row. Example: deltaX 0x8000 (half a pixel) reads source columns
        // 0, 0, 1, 1, 2, and so on.
        for (int j = 0; j < dstHeight; j++)
        {
            final int end = index + dstWidth;
            // The unsigned shift drops the fraction and length is the source row stride, so yPixel
            // is the start of the source row; offset is the direct bitmap's pixelOffset.
            int yPixel = offset + (yFixed >>> 16) * length;
            int x = xFixed;
            for (int i = index; i < end; i++)
            {
                final int xPixel = x >>> 16;
                pixels[i] = data[yPixel + xPixel];
                x += deltaX;
            }

            index += lineSkip;
            yFixed += deltaY;
        }
    }

    /**
     * Same stepping as stretchDirectBits, except that each source byte goes through ourPalette and
     * the indexed source has no pixel offset.
     */
    private void stretchIndexedBits(final byte[] data, int xFixed, int yFixed, final int length, final int deltaX, final int deltaY, final int dstWidth, final int dstHeight, int index, final int lineSkip)
    {
        for (int j = 0; j < dstHeight; j++)
        {
            final int end = index + dstWidth;
            int yPixel = (yFixed >>> 16) * length;
            int x = xFixed;
            for (int i = index; i < end; i++)
            {
                final int xPixel = x >>> 16;
                pixels[i] = ourPalette[data[yPixel + xPixel] & 0xff];
                x += deltaX;
            }

            index += lineSkip;
            yFixed += deltaY;
        }
    }

    @Override public boolean GetContentDrawnToScreen() { return m_bContentDrawnToScreen; }
    @Override public Region GetDirtyRegion() { return m_dirtyRects;}
    @Override public int GetFlipId() { return m_iFlipId; }
    @Override public boolean GetMustRenderToScreen() { return m_bMustRender; }
    @Override public void SetContentDrawnToScreen(boolean value) { m_bContentDrawnToScreen = value; }
    @Override public void SetDirtyRects(Region region) { m_dirtyRects = region; }
    @Override public void SetMustRenderToScreen(boolean value) { m_bMustRender = value; }
    
    @Override public Bitmap asBitmap()
    {
        return this;
    }

    /**
     * Releases the painter and drops the pixel array; drawing after this would fail on the null
     * array.
     */
    @Override public void close()
    {
        final GridPainter gp = gPainter;
        if (gp != null) gp.release();

        if (pixels != null) 
        {
            pixels = null;
        }
    }

    /**
     * Moves a rectangle within this buffer through native code, after checking both rectangles
     * against the line skip; a rectangle that does not fit drops the whole call without drawing or
     * marking anything dirty.
     */
    @Override public void copyPixels(final int dstX, final int dstY, final int width, final int height, final int srcX, final int srcY)
    {
        final int lineSkip = getLineSkip();
        if (!fitsIn(pixels, 0, dstX, dstY, width, height, lineSkip) || !fitsIn(pixels, 0, srcX, srcY, width, height, lineSkip))
        {
            return;
        }
        NativeDirectFrameBuffer.copyPixels(pixels, dstX, dstY, width, height, srcX, srcY, lineSkip);
        newPixels(dstX, dstY, width, height);
    }

    /**
     * Draws a line as a run of array indexes from index up to, but not including, end, moving inc
     * each step, so inc 1 draws a horizontal run and inc equal to lineSkip draws a vertical one.
     */
    @Override public void drawLineInternal(int index, final int end, final int inc)
    {
        byte rop = context.lineRop;

        context.useLineColor();
        int color = context.currentColor;
        // Rops 0x00 and 0xff ignore their inputs, so they are turned into a pattern copy (0xf0) in
        // fixed black or white and take the fast path below.
        if (rop == (byte)0x00)
        {
            rop = (byte)0xf0;
            color = BLACK;
        }
        else if (rop == (byte)0xff)
        {
            rop = (byte)0xf0;
            color = WHITE;
        }

        if (rop == (byte)0xf0)
        {
            final int lineSkip = getLineSkip();
            
            // A step of one is a horizontal run, so a prepared solid line can be copied at once.
            if ((inc == 1) && (lineSkip != 1))
            {
                // The run is copied from a prepared solid line, which holds because a run with inc
                // 1 is end - index pixels long.
                final int[] solidLine = GraphicsContext.getSolidLine(color, lineSkip);
                System.arraycopy(solidLine, 0, pixels, index, end - index);
            }
            else
            {
                // Otherwise we just set every pixel.....
                
                while (index < end)
                {
                    pixels[index] = color;
                    index += inc;
                }
            }
        }
        else
        {
            while (index < end)
            {
                // Any other rop goes through the full table, with the line color as the pattern
                // and black as the source.
                pixels[index] = doROP3(rop, BLACK, color, pixels[index]);

                index += inc;
            }
        }
    }

    /**
     * Fills a rectangle with the current color, clipping height and width to the bitmap; a start
     * that is negative or beyond the edge draws nothing. Example: width 100, xStart 90, requested
     * width 20 becomes 10.
     */
    @Override public void fill(final int xStart, final int yStart, int width, int height)
    {
        final int bmHeight = getHeight();
        final int bmWidth = getWidth();
        if (yStart < 0 || yStart > bmHeight) return;
        if (yStart + height > bmHeight)
        {
            height = bmHeight - yStart;
        }
        
        if (xStart < 0 || xStart > bmWidth) return;
        if (xStart + width >= bmWidth)
        {
            width = bmWidth - xStart;
        }
        
        final int lineSkip = getLineSkip();
        // yEnd is the index of the first row after the rectangle, so the loop copies height rows
        // spaced lineSkip apart.
        int index = (lineSkip * yStart) + xStart;
        final int yEnd = index + height * lineSkip;
        final int[] patternLine = GraphicsContext.getSolidLine(context.currentColor, lineSkip);

        for (; index < yEnd; index += lineSkip)
        {
            System.arraycopy(patternLine, 0, pixels, index, width);
        }

        // Marks the filled area dirty so the painter redraws it on its next flush.
        newPixels(xStart, yStart, width, height);
    }

    @Override public void flush()
    {
        final GridPainter gp = gPainter;
        if (gp != null) 
        {
            gp.flushIfDirty();
        }
    }

    /**
     * Returns the live array rather than a copy, so writes through it change this buffer, though
     * they are not marked dirty.
     */
    @Override public int[] getBasePixels()
    {
        return pixels;
    }

    @Override public int getPaletteEntry(final int index)
    {
        return rgbPalette[index];
    }

    @Override public ColorModel getTranslationColorModel()
    {
        return indexColorModel;
    }

    /**
     * Draws a 1-bit glyph in the text color, one source bit per pixel and with no clipping. Each
     * row takes ceil(width / 8) bytes, because k steps by 8 until it reaches width; for example
     * width 10 reads two bytes per row, and the last six bits of the second byte fall outside the
     * glyph.
     */
    @Override public void glyphBltTransparent(int xStart, int yStart, final int width, final int height, final byte[] bits, int ndx)
    {
        // Each glyph byte covers eight pixels; the glyph rows follow one another in the byte array.
        final int lineSkip = getLineSkip();
        int index = (lineSkip * yStart) + xStart;
        final int yEnd = index + height * lineSkip;
        context.useTextColor();
        final int color = context.currentColor;
        
        while (index < yEnd)
        {
            // A byte whose last bits lie beyond width still writes any set bits there; only bits
            // that are zero leave those pixels untouched.
            final int end = index + width;
            for (int k = index; k < end; k += 8)
            {
                convert1bppByteTransparent(bits[ndx++], pixels, k, color);
            }

            index += lineSkip;
        }
    }

    /**
     * Forwards the changed area to the painter, which is what gets a change shown; drawing that
     * skips this call stays off screen until something else marks the area.
     */
    @Override public void newPixels(final int dstX, final int dstY, final int width, final int height)
    {
        final GridPainter gp = gPainter;
        if (gp != null) 
        {
            gp.markRegionDirty(dstX, dstY, width, height);
        }
    }

    /**
     * Reads pixels back from a byte stream of three bytes each, the reverse of savePixels. The top
     * byte of each rebuilt pixel is always 0, so alpha is not restored; a 2 by 2 area consumes 12
     * bytes from index.
     */
    @Override public void restorePixels(final int dstX, final int dstY, final int width, final int height, final byte[] data, int index)
    {
        // Each pixel is read as three bytes: red, green, blue.
        final int lineSkip = getLineSkip();
        int dstIndex = (lineSkip * dstY) + dstX;
        final int dstEnd = dstIndex + height * lineSkip;

        while (dstIndex < dstEnd)
        {
            final int end = dstIndex + width;
            for (int i = dstIndex; i < end; i++)
            {
                final int r = (data[index++] & 255) << 16;
                final int g = (data[index++] & 255) << 8;
                final int b = data[index++] & 255;
                pixels[i] = r | g | b;
            }

            dstIndex += lineSkip;
        }
        
        newPixels(dstX, dstY, width, height);
    }

    /**
     * Chooses a blit path by source type: the same buffer goes to the seven-argument overload,
     * type 0 is a direct bitmap, and types 1, 2 and 3 are indexed bitmaps. Any other type draws
     * nothing. The paths that draw here do not call newPixels.
     */
    @Override public void rop3pixels(byte rop, int dstX, int dstY, int width, int height, final Bitmap bm, final int bmX, final int bmY)
    {
        if (bm == this)
        {
        	rop3pixels(rop, dstX, dstY, width, height, bmX, bmY);
        }
        else
        {
            // The strides of both bitmaps are passed down, because the two rows may have different
            // lengths.
            final int width3 = getLineSkip();
            final int width4 = bm.getLineSkip();

            int type = bm.getType();

            switch (type)
            {
            default:
                return;
            case 0:
                rop3pixelsDirect(rop, dstX, dstY, width, height, (DirectBitmap)bm, bmX, bmY, width3, width4);
                return;
    
            // Type 2 keeps whatever palette indexColorModel already holds and only switches its
            // alpha pixel on for the blit.
            case 2:
                {
                    final IndexBitmap ibm = (IndexBitmap)bm;
    
                    // The alpha pixel is made transparent while the blit runs.
                    final int alphaPixel = ibm.alphaPixel ;
                    indexColorModel.setAlphaPixel(alphaPixel);
    
                    setOurPalette(indexColorModel, alphaPixel);
                    rop3pixelsIndexed(rop, dstX, dstY, width, height, ibm, bmX, bmY, width3, width4);
                    // Alpha mode is switched off right after the blit so later translations
                    // through the model are not affected.
                    indexColorModel.disableAlphaPixelMode();
                }   
                break;
                
            // Type 1 loads the bitmap's byte palette and type 3 its int palette; both reset the
            // model afterwards, so a blit that throws midway leaves the model still loaded.
            case 1:
                {
                    final IndexBitmap ibm = (IndexBitmap)bm;
    
                    final int alphaPixel = ibm.alphaPixel ;
                    indexColorModel.setBytePaletteWithAlpha(ibm.getBytePalette(), alphaPixel);
    
                    setOurPalette(indexColorModel, alphaPixel);
                    rop3pixelsIndexed(rop, dstX, dstY, width, height, ibm, bmX, bmY, width3, width4);
                    indexColorModel.resetPalette();
                }   
                break;
                
            case 3:
                {
                    final IndexBitmap ibm = (IndexBitmap)bm;
    
                    final int alphaPixel = ibm.alphaPixel ;
                    indexColorModel.setIntPaletteWithAlpha(ibm.getIntPalette(), alphaPixel);
    
                    setOurPalette(indexColorModel, alphaPixel);
                    rop3pixelsIndexed(rop, dstX, dstY, width, height, ibm, bmX, bmY, width3, width4);
                    indexColorModel.resetPalette();
                }   
                break;
                
            }
        }   
    }
    
    /**
     * Writes each pixel as red, green and blue bytes starting at dstNdx, leaving out the top byte,
     * and returns the number of bytes written, which is width * height * 3. Example: a 4 by 2 area
     * writes and returns 24. The caller must size data for that.
     */
    @Override public int savePixels(final int dstX, final int dstY, final int width, final int height, final byte[] data, final int dstNdx)
    {
    	// Each pixel is written as three bytes: red, green, blue.
        final int lineSkip = getLineSkip();
        int index = (lineSkip * dstY) + dstX;
        final int end = index + height * lineSkip;
        int miscNdx = dstNdx;

        while (index < end)
        {
            final int rcEnd = index + width;
            for (int i = index; i < rcEnd; i++)
            {
                int val = pixels[i];
                data[miscNdx++] = (byte)(val >>> 16);
                data[miscNdx++] = (byte)(val >>> 8);
                data[miscNdx++] = (byte)(val);
            }

            index += lineSkip;
        }
        
        return miscNdx - dstNdx;
    }

    /**
     * Stores into rgbPalette, the table indexColorModel was built over; indexes outside 0..255
     * throw.
     */
    @Override public void setPaletteEntry(final int index, final int rgb)
    {
        rgbPalette[index] = rgb;
    }

    @Override public void setRefreshRate(final int rate)
    {
        final GridPainter gp = gPainter;
        if (gp != null) 
        {
            gp.setRefreshRate(rate);
        }
    }

    /**
     * Scales one rectangle of a bitmap into another with nearest-neighbour sampling and an
     * optional clip, then draws through the type-specific stretch helpers; unknown types draw
     * nothing and no path calls newPixels.
     */
    @Override public void stretchBits(final Bitmap bm, final Rect2 dst, final Rect2 src, final Rect2 clipRect)
    {
        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();
        int dstX = dst.getX();
        int dstY = dst.getY();

        final int lineSkip = getLineSkip();
        // The step is (srcWidth * 65536 - 1) / (dstWidth - 1), so the last destination pixel
        // samples just inside the last source pixel. Example: 4 source columns into 8 gives 262143
        // / 7 = 37449, and pixel 7 reads 7 * 37449 = 262143, which is column 3. A destination one
        // pixel wide gets step 0 and samples only the start.
        final int scaleStepX = (dstWidth > 1) ? ((src.getWidth() << 16) - 1) / (dstWidth - 1) : 0;
        final int scaleStepY = (dstHeight > 1) ? ((src.getHeight() << 16) - 1) / (dstHeight - 1) : 0;
        
        // Source start position as 16.16 fixed point values.
        int xFixed = src.getX() << 16;
        int yFixed = src.getY() << 16;

        // Start doing clip rect computations...
        if (clipRect != null)
        {
            // Trimming the left or top edge moves the source start forward by the same number of
            // destination steps, so the visible part still samples the same source pixels it would
            // have without a clip.
            int iNum = clipRect.getX() - dstX;
            if (iNum > 0)
            {
                dstWidth -= iNum;
                dstX += iNum;
                xFixed += iNum * scaleStepX;
            }

            iNum = clipRect.getY() - dstY;
            if (iNum > 0)
            {
                dstHeight -= iNum;
                dstY += iNum;
                yFixed += iNum * scaleStepY;
            }

            // Trimming the right or bottom edge only shortens the rectangle, because the start is
            // unchanged.
            iNum = (dstX + dstWidth) - (clipRect.getX() + clipRect.getWidth());
            if (iNum > 0)
            {
                dstWidth -= iNum;
            }

            iNum = (dstY + dstHeight) - (clipRect.getY() + clipRect.getHeight());
            if (iNum > 0)
            {
                dstHeight -= iNum;
            }
        }

        // The source row stride is passed as length, so stretch rows follow the source's line skip
        // and not its visible width.
        final int srcLineSkip = bm.getLineSkip();
        int index = (dstY * lineSkip) + dstX;

        switch (bm.getType())
        {
        default:
            return;
        case 0:
           stretchDirectBits(((DirectBitmap)bm).pixels, ((DirectBitmap)bm).pixelOffset, xFixed, yFixed, srcLineSkip, scaleStepX, scaleStepY, dstWidth, dstHeight, index, lineSkip);
           return;
        case 2:
            {
                final IndexBitmap ibm = (IndexBitmap)bm;
                // Palette entry 0 is made transparent black in every indexed stretch path.
                setOurPalette(indexColorModel, 0);
                stretchIndexedBits(ibm.pixels, xFixed, yFixed, srcLineSkip, scaleStepX, scaleStepY, dstWidth, dstHeight, index, lineSkip);
                indexColorModel.resetPalette();
            }   
            break;
            
        case 1:
            {
                final IndexBitmap ibm = (IndexBitmap)bm;
                indexColorModel.setBytePaletteWithAlpha(ibm.getBytePalette(), 0);
                setOurPalette(indexColorModel, 0);
                stretchIndexedBits(ibm.pixels, xFixed, yFixed, srcLineSkip, scaleStepX, scaleStepY, dstWidth, dstHeight, index, lineSkip);
                indexColorModel.resetPalette();
            }   
            break;
            
        case 3:
            {
                final IndexBitmap ibm = (IndexBitmap)bm;
                indexColorModel.setIntPaletteWithAlpha(ibm.getIntPalette(), 0);
                setOurPalette(indexColorModel, 0);
                stretchIndexedBits(ibm.pixels, xFixed, yFixed, srcLineSkip, scaleStepX, scaleStepY, dstWidth, dstHeight, index, lineSkip);
                indexColorModel.resetPalette();
            }   
            break;			
        }
    }
    
    @Override
    public void dumpStats(PrintStream out)
    {
    }

    @Override public void release()
    {
    }

    /**
     * Clipped glyph draw: rows above and below the clip are dropped first by moving the start and
     * skipping whole glyph rows of bits, then columns outside the clip are masked bit by bit; a
     * glyph that sits inside the clip horizontally goes to the unclipped overload.
     */
    @Override public void glyphBltTransparent(int xStart, int yStart, final int width, int height, final byte[] bits, int bitsNdx, final Rect2 clipRect)
    {
        final int lineSkip = getLineSkip();
        // Each glyph row takes a whole number of bytes; for example width 10 gives 2.
        final int glyphLineSkip = (width + 7) / 8;

        // Clip in y first...
        int iNum = clipRect.getY() - yStart;
        if (iNum > 0)
        {
            yStart += iNum;
            height -= iNum;
            // Skipping clipped rows moves the bit index forward by whole glyph rows.
            bitsNdx += iNum * glyphLineSkip;
        }

        iNum = (yStart + height) - (clipRect.getY() + clipRect.getHeight());
        if (iNum > 0)
        {
            height -= iNum;
        }

        if (height <= 0)
        {
            return;
        }

        if (xStart < clipRect.getX() || ((xStart + width) > (clipRect.getX() + clipRect.getWidth())))
        {
            // clipStartX and clipEndX are glyph-relative columns, and an empty range means nothing
            // is visible.
            int clipStartX = Math.max(0, clipRect.getX() - xStart);
            int clipEndX = Math.min(width, (clipRect.getX() + clipRect.getWidth()) - xStart);
            if (clipStartX >= clipEndX) return;

            int index = yStart * lineSkip + xStart;

            final GraphicsContext gc = context;
            gc.useTextColor();
            final int color = gc.currentColor;
            
            while (height > 0)
            {
                // The loop starts at the byte holding clipStartX, rounded down to a multiple of 8,
                // and steps one byte at a time.
                for (int i = clipStartX & 0xFFFFFFF8; i < clipEndX; i += 8)
                {
                    int bt = bits[bitsNdx + i / 8];

                    // Mask off the bits outside the clip in the first and last byte.
                    if (i < clipStartX)
                    {
                        final int removeBitCount = clipStartX - i;
                        // Clears the leading bits, which are the leftmost pixels. Example:
                        // clipStartX 3 with i 0 masks with 0x1F, so only pixels 3 to 7 of that
                        // byte can be drawn.
                        bt &= 0xFF >>> (removeBitCount);
                    }

                    if (i > (clipEndX - 8))
                    {
                        final int removeBitCount = clipEndX - i;
                        // Clears the trailing bits past clipEndX. Example: clipEndX - i of 5 masks
                        // with 0xFFFFFF00 >> 5, whose low byte is 0xF8, keeping pixels 0 to 4; a
                        // byte that straddles both edges gets both masks.
                        bt &= 0xFFFFFF00 >> (removeBitCount);
                    }

                    convert1bppByteTransparent((byte)bt, pixels, index + i, color);
                }

                index += lineSkip;
                bitsNdx += glyphLineSkip;
                height--;
            }
        }
        else
        {
            glyphBltTransparent(xStart, yStart, width, height, bits, bitsNdx);
        }
    }

    /**
     * Applies a two-operand raster op from the rop's low nibble alone, treated as a truth table
     * over source and destination bits. Example: 12 gives src, 10 gives dest and 6 gives src ^
     * dest; nibble 0 falls through the switch and leaves 0.
     */
    private static int doROP2(byte rop, int src, int dest)
    {
        int og = 0;

        switch (rop & 0x0F)
        {
        case 1:
            og = ~(src | dest);
            break;
        case 2:
            og = ~src & dest;
            break;
        case 3:
            og = ~src;
            break;
        case 4:
            og = ~dest & src;
            break;
        case 5:
            og = ~dest;
            break;
        case 6:
            og = src ^ dest;
            break;
        case 7:
            og = ~(src & dest);
            break;
        case 8:
            og = src & dest;
            break;
        case 9:
            og = ~(src ^ dest);
            break;
        case 10:
            og = dest;
            break;
        case 11:
            og = ~src | dest;
            break;
        case 12:
            og = src;
            break;
        case 13:
            og = ~dest | src;
            break;
        case 14:
            og = src | dest;
            break;
        case 15:
            og = WHITE;
            break;
        }

        return og;
    }

    /**
     * Applies a three-operand raster op bitwise. The low nibble gives the result on bits where the
     * pattern is 0, the high nibble gives it where the pattern is 1, and both are ORed together.
     * Example: 0xcc yields src on both halves, 0xf0 yields the pattern, and 0x5a yields pattern ^
     * dest.
     */
    private static int doROP3(byte rop, int src, int pattern, int dest)
    {
        int downLevel = 0;
        int og = 0;

        int rmask = rop & 0x0F;

        // The low nibble covers the pixels where the pattern bit is clear...
        switch (rmask)
        {
        case 1:
            og = ~(src | pattern | dest);
            break;
        case 2:
            og = ~(src | pattern) & dest;
            break;
        case 3:
            og = ~(src | pattern);
            break;
        case 4:
            og = ~(pattern | dest) & src;
            break;
        case 5:
            og = ~(pattern | dest);
            break;
        case 6:
            og = (src ^ dest) & ~pattern;
            break;
        case 7:
            og = ~((src & dest) | pattern);
            break;
        case 8:
            og = (src & dest) & ~pattern;
            break;
        case 9:
            og = ~((src ^ dest) | pattern);
            break;
        case 10:
            downLevel = dest;
            og = ~pattern & downLevel;
            break;
        case 11:
            downLevel = ~src | dest;
            og = downLevel & ~pattern;
            break;
        case 12:
            downLevel = src;
            og = ~pattern & downLevel;
            break;
        case 13:
            downLevel = ~dest | src;
            og = downLevel & ~pattern;
            break;
        case 14:
            downLevel = src | dest;
            og = downLevel & ~pattern;
            break;
        case 15:
            og = ~pattern;
            break;
        default:
            break;
        }

        // ...and the high nibble the pixels where it is set.
        switch ((rop >> 4) & 0x0F)
        {
        case 1:
            downLevel = ~src & pattern;
            downLevel &= ~dest;
            break;
        case 2:
            downLevel = ~src & pattern;
            downLevel &= dest;
            break;
        case 3:
            downLevel = ~src & pattern;
            break;
        case 4:
            downLevel = ~dest & src;
            downLevel &= pattern;
            break;
        case 5:
            downLevel = ~dest;
            downLevel &= pattern;
            break;
        case 6:
            downLevel = src ^ dest;
            downLevel &= pattern;
            break;
        case 7:
            downLevel = src & dest;
            downLevel = ~downLevel & pattern;
            break;
        case 8:
            downLevel = src & pattern;
            downLevel &= dest;
            break;
        case 9:
            downLevel = src ^ dest;
            downLevel = ~downLevel & pattern;
            break;
        case 10:
            downLevel = dest;
            downLevel &= pattern;
            break;
        case 11:
            downLevel = ~src | dest;
            downLevel &= pattern;
            break;
        case 12:
            downLevel = pattern & src;
            break;
        case 13:
            downLevel = ~dest | src;
            downLevel &= pattern;
            break;
        case 14:
            downLevel = src | dest;
            downLevel &= pattern;
            break;
        case 15:
            downLevel = pattern;
            break;
        default:
            downLevel = 0;
        }

        // The two halves never both have a 1 on the same bit, because one is masked by ~pattern
        // and the other by pattern, so OR joins them.
        og |= downLevel;
        return og;
    }

    /**
     * Treats only the XOR rops 0x5a (pattern ^ dest) and 0xa5 (its inverse) on a thin, tall
     * rectangle as a caret being drawn or erased.
     */
    private boolean isCaretMove(byte rop, int width, int height)
    {
        if (rop == 0x5a || rop == (byte)0xa5)
        {
            if ((width >= CARET_WIDTH_MIN) && (width <= CARET_WIDTH_MAX))
            {
                if (height >= CARET_HEIGHT)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fills a rectangle with a rop over pattern and destination only, with no source bitmap;
     * brushes are taken at index modulo patternSize so the pattern stays fixed to screen position.
     * Nothing here calls newPixels.
     */
    @Override
    public void rop3pixels(byte rop, int destX, int destY, int width, int height)
    {
        // A caret-sized XOR blit is reported to the canvas straight away.
        DisplayCanvas canvas = m_canvas;
    	// The canvas is told about this area before the pixels change.
    	if (canvas != null && isCaretMove(rop, width, height))
    	{
    		canvas.onRegionUpdate(destX, destY, width, height, false);
    	}
    	
        final int lineSkip = getLineSkip();
    	        
        int index = destX + (destY * lineSkip);
        final int end = index + height * lineSkip;

        // A pure pattern copy takes each row straight from the brush array, starting at the row's
        // offset into the pattern.
        if (rop == (byte)0xf0)
        {
            final int[] brush = context.buildPattern(lineSkip);

            while (index < end)
            {
                System.arraycopy(brush, index % context.patternSize, pixels, index, width);

                index += lineSkip;
            }
        }
        else if (rop == (byte)0x55)
        {
            // 0x55 is the inverse of the destination, and XOR with all ones flips every bit.
            while (index < end)
            {
                final int rcEnd = index + width;
                for (int i = index; i < rcEnd; i++)
                {
                    pixels[i] ^= WHITE;
                }

                index += lineSkip;
            }
        }
        else if (rop == (byte)0xff || rop == 0x00)
        {
            // WHITENESS and BLACKNESS: the rop value itself is the fill color.
            int color = rop;
           
            // The byte widens to int with sign extension, so 0xff becomes -1, which is 0xFFFFFFFF
            // (white), and 0x00 stays 0 (black).
            final int[] patternLine = GraphicsContext.getSolidLine(color, lineSkip);
            while (index < end)
            {
                System.arraycopy(patternLine, 0, pixels, index, width);

                index += lineSkip;
            }
        }
        else
        {
            final int[] brush = context.buildPattern(lineSkip);

            while (index < end)
            {
                final int rcEnd = index + width;
                for (int i = index, b = index % context.patternSize; i < rcEnd; i++, b++)
                {
                    // Any other rop goes through the full table with black as the source.
                    pixels[i] = doROP3(rop, BLACK, brush[b], pixels[i]);
                }

                index += lineSkip;
            }
        }
    }

    /**
     * Raster-op copy within this buffer. Plain source copies go to copyPixels; other rops pick a
     * row order and a column direction so that overlapping source pixels are read before they are
     * overwritten.
     */
    @Override
    public void rop3pixels(byte rop, int dstX, int dstY, int width, int height, int srcX, int srcY)
    {
        if (rop == (byte)0xcc)
        {
            copyPixels(dstX, dstY, width, height, srcX, srcY);
            return;
        }

        final int lineSkip = getLineSkip();
        // When the destination is above the source, rows are walked top down, otherwise bottom up.
        // Example: a source at row 0 and a destination at row 1 walks bottom up, so each source
        // row is read before the row above it is written over.
        boolean srcBeforeDst = (dstY < srcY);
        final int deltaY = srcBeforeDst ? lineSkip : -lineSkip;
        int dstYStart = srcBeforeDst ? dstY : dstY + (height - 1);
        int srcYStart = srcBeforeDst ? srcY : srcY + (height - 1);
        int dstIndex = dstYStart * lineSkip + dstX;
        int srcIndex = srcYStart * lineSkip + srcX;

        // Rows are walked right to left only when source and destination share rows
        // and the destination does not lie left of the source.
        boolean srcBeforeDstX = (dstY != srcY || dstX < srcX);

        // For right-to-left walking both indexes are moved back one so the loops below, which run
        // from index + width down to index + 1, cover the original columns index + width - 1 down
        // to index.
        if (!srcBeforeDstX)
        {
            dstIndex--;
            srcIndex--;
        }

        if (GraphicsContext.isRopNonTrivial(rop))
        {
            final int[] brush = context.buildPattern(lineSkip);

            while (height-- > 0)
            {
                // Right to left, the brush index begins at the pattern offset of the last pixel,
                // (original start modulo patternSize) + width - 1, and counts down with the
                // pixels.
                int brushIndex = srcBeforeDstX ? dstIndex % context.patternSize : (dstIndex + 1) % context.patternSize + width - 1;

                if (srcBeforeDstX)
                {
                    for (int dstInd = dstIndex, srcInd = srcIndex; dstInd < dstIndex + width; dstInd++, srcInd++, brushIndex++)
                    {
                        pixels[dstInd] = doROP3(rop, pixels[srcInd], brush[brushIndex], pixels[dstInd]);
                    }
                }
                else
                {
                    for (int dstInd = dstIndex + width, srcInd = srcIndex + width; dstInd > dstIndex; dstInd--, srcInd--, brushIndex--)
                    {
                        pixels[dstInd] = doROP3(rop, pixels[srcInd], brush[brushIndex], pixels[dstInd]);
                    }
                }

                // deltaY is plus or minus one stride, matching the row order chosen above.
                srcIndex += deltaY;
                dstIndex += deltaY;
            }
        }
        else
        {
            while (height-- > 0)
            {
                if (srcBeforeDstX)
                {
                    for (int dstInd = dstIndex, srcInd = srcIndex; dstInd < dstIndex + width; dstInd++, srcInd++)
                    {
                        pixels[dstInd] = doROP2(rop, pixels[srcInd], pixels[dstInd]);
                    }
                }
                else
                {
                    for (int dstInd = dstIndex + width, srcInd = srcIndex + width; dstInd > dstIndex; dstInd--, srcInd--)
                    {
                        pixels[dstInd] = doROP2(rop, pixels[srcInd], pixels[dstInd]);
                    }
                }

                srcIndex += deltaY;
                dstIndex += deltaY;
            }
        }
    }

    /**
     * Copies an Android bitmap into this buffer through native code, after checking that the
     * requested size fits inside the bitmap and that the destination rectangle fits this buffer;
     * otherwise nothing is drawn.
     */
    @Override public void copyPixels(final android.graphics.Bitmap src, final int dstX, final int dstY, final int width, final int height)
    {
        final int lineSkip = getLineSkip();
        if (src == null || width > src.getWidth() || height > src.getHeight() || !fitsIn(pixels, 0, dstX, dstY, width, height, lineSkip))
        {
            return;
        }
        NativeDirectFrameBuffer.copyPixelsFromBitmap(src, pixels, dstX, dstY, width, height, lineSkip);
        // The changed area is marked dirty only after the native copy returns.
        newPixels(dstX, dstY, width, height);
    }
}
