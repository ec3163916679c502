/*
 * Holds the drawing state for one frame buffer: the current colours, the brush and brush offset,
 * the current line point and a list of clip rectangles. It turns each drawing request into
 * FrameBuffer calls clipped to those rectangles and to the frame, then calls newPixels for the
 * area touched. makeFrameBuffer or SetFrameBuffer supplies the buffer, and drawing does nothing
 * until one exists. With a clip count of 0, requests go straight to the frame; otherwise each
 * routine walks the clip rectangles from regionLastUsed and records where the last drawing ended,
 * so the next walk starts there. Solid lines and brush patterns are cached until the colour, brush
 * or brush offset changes.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.hdx.client.gui.DisplayCanvas;

import geometry.CursorPosition;
import geometry.DimSize;
import geometry.Rect2;

public final class GraphicsContext
{
	/**
	 * Zero until setColorMode accepts 4 or 5. makeFrameBuffer treats any value above 3 as deep
	 * colour, and only then creates a buffer.
	 */
	private int colorMode;
	/**
	 * Kept so that a frame buffer created later by makeFrameBuffer gets the last rate set, which
	 * is 10 by default.
	 */
	private int refreshRate = 10;
	/**
	 * Updated by makeFrameBuffer and setSize. getSize hands out this object itself.
	 */
	private DimSize size = new DimSize();
	private boolean textIsOpaque = false;
	/**
	 * Null means the solid brush colour is used. A non-null brush is released when setBrush or
	 * setSolidBrushColor replaces it.
	 */
	private Bitmap brush = null;
	/**
	 * Shifts where the brush pattern starts. buildPattern wraps it by the brush's row and column
	 * counts.
	 */
	private CursorPosition brushOffset = new CursorPosition( 0, 0 );
	private CursorPosition wireState = new CursorPosition( 0, 0 );
	/**
	 * The five stored colours are either palette entries fetched from the frame buffer or values
	 * given directly. The use... methods copy one of them into currentColor.
	 */
	private int currentLineColor;
	private int currentTextColor;
	private int currentTextBgColor;
	private int currentSolidColor;
	private int currentSolidBrushColor;
	/**
	 * The ternary raster operation 0xCC copies the source unchanged, so restorePixels and
	 * bitbltTrick place bitmap pixels as they are.
	 */
	private static final byte ROP3_SRC = (byte) 0xCC;
	
	/**
	 * Reusable backing array for brush patterns. It is reallocated to count times brush height
	 * when too small and otherwise reused.
	 */
	private int[] deepBrushCache;
	/**
	 * The pattern last returned by buildPattern; null forces a rebuild. setBrush, setBrushOffset
	 * and setSolidBrushColor clear it.
	 */
	private int[] deepPatternCache;    
	
	/**
	 * Null before a buffer is made or after close. The drawing methods read it into a local and
	 * return early when it is null.
	 */
	private FrameBuffer frameBuffer;
	
	/**
	 * Number of live entries in regionBuffer. A value of 0 means there is no clip list, so drawing
	 * is limited only by the frame edges.
	 */
	private int regionBufferSize = 0;
	/**
	 * Clip rectangles, filled through getClipRegionArea. The array starts with four entries and
	 * grows in setClipRegionSize but never shrinks. The early exits in the clip walks assume the
	 * entries are ordered top to bottom, then left to right.
	 */
	private Rect2[] regionBuffer = new Rect2[] { new Rect2(), new Rect2(), new Rect2(), new Rect2() };
	/**
	 * Index where each clip walk starts. It is set to the area that held the end of the last
	 * drawing, so consecutive requests in the same area find it first. setClipRegionSize keeps it
	 * below regionBufferSize.
	 */
	private int regionLastUsed = 0;
	
	private transient CursorPosition lineStart = new CursorPosition();
	private transient CursorPosition lineEnd = new CursorPosition();
	/**
	 * Same object as lineStart, so the clipped bitmap bitBlt moves the current line start when it
	 * sets this.
	 */
	private transient CursorPosition bitBltDest = lineStart;
	private transient Rect2 lineRectangle = new Rect2();
	private transient Rect2 clippedLine = new Rect2();
	/**
	 * clippedBlock, bitBltArea and trickClip all name the same Rect2 as lineRectangle. bitBltClip
	 * names the same object as clippedLine.
	 */
	private transient Rect2 clippedBlock = lineRectangle;
	private transient Rect2 bitBltArea = clippedBlock;
	private transient Rect2 bitBltClip = clippedLine;
	private transient Rect2 trickClip = bitBltArea;
	
	/**
	 * Active drawing colour, chosen by useSolidColor, useLineColor, useTextColor or
	 * useTextBgColor. It is package-visible, so other classes in this package can read it.
	 */
	int currentColor;

	/**
	 * Ternary raster code that setLineRop builds from a binary one.
	 */
	byte lineRop;
	
	/**
	 * Always true, so the frame-edge clamping in the line, fill and glyph routines always runs.
	 */
	private static final boolean CHECK_BOUNDS = true;
	
	/**
	 * The last double-buffer and OpenGL flags passed to makeFrameBuffer. A change in either one
	 * forces the buffer to be rebuilt.
	 */
	private boolean bDoubleBufferLvb;
	
	private boolean bOpenGlRendering;
	
	/**
	 * When true, setClipRegionSize turns a count of 0 into one area covering the whole frame.
	 */
	private final boolean isOffscreen;

	public boolean getAllowGridPainterTwo()
	{
		return false;
	}

	/**
	 * Builds a context that is not offscreen.
	 */
	public GraphicsContext()
	{
		this(false);
	}

	public GraphicsContext(boolean isOffscreen) {
		
		this.isOffscreen = isOffscreen;
	}
	
	/**
	 * Static, so every context shares these solid-line caches. Each cache is created on first use
	 * with 256 slots.
	 */
	private static byte[] colorCache[];

	private static int[][] deepColorCache;

	/**
	 * Returns an array of at least count bytes, all equal to c, from a cache holding one line per
	 * byte value. The array is shared with later callers and may be longer than count, so callers
	 * read only what they need and must not write into it.
	 */
	public static byte[] getSolidLine( final byte c, final int count )
	{
		if ( colorCache == null )
		{
			colorCache = new byte[ 256 ][];
		}

		// The cache is just a simple 256-entry cache
		byte[] cachedLine = colorCache[ c & 0xff ];
		// Rebuild only when the slot is empty or too short; a line that is long enough is returned
		// as is.
		if ( ( cachedLine == null ) || ( cachedLine.length < count ) )
		{
			byte[] newCachedLine = new byte[ count ];

			int index;
			if ( cachedLine != null )
			{
				// Copy over any values that we already had
				index = cachedLine.length;
				// The old line already holds only c, so its contents seed the longer one.
				System.arraycopy( cachedLine, 0, newCachedLine, 0, index );
			}
			else
			{
				// Set up the first entry in newCachedLine
				newCachedLine[ 0 ] = c;
				index = 1;
			}

			// Double the filled part until the line is full
			while ( index < newCachedLine.length )
			{
				// Each pass copies the filled prefix right after itself, doubling the filled part.
				// Example for count 5: 1 filled, then 2, then 4, and the last pass copies just
				// min(4, 1) = 1 byte to reach 5.
				System.arraycopy( newCachedLine, 0, newCachedLine, index, Math.min( index, newCachedLine.length - index ) );
				index = index * 2;
			}

			cachedLine = newCachedLine;
			colorCache[ c & 0xff ] = newCachedLine;
		}
		return cachedLine;
	}

	/**
	 * Int counterpart of the byte version, used for deep colour. Slots are chosen by a hash of the
	 * colour, so two colours can share a slot. Element 0 tells which colour a slot holds, and a
	 * miss replaces the slot. The result may be longer than count and is shared.
	 */
	public static int[] getSolidLine( final int c, final int count )
	{
		if ( deepColorCache == null )
		{
			deepColorCache = new int[ 256 ][];
		}

		// Hash the colour down to one of 256 slots
		int slot = ( c >>> 5 ^ c ^ c >>> 11 ^ c >>> 15 ^ c >>> 17 ) & 0xff;
		int[] cachedLine = deepColorCache[ slot ];
		if ( ( cachedLine == null ) || ( cachedLine.length < count ) || ( cachedLine[ 0 ] != c ) )
		{
			int[] newCachedLine = new int[ count ];

			int index;
			// Reuse the old contents only if they hold the same colour. A slot taken over from
			// another colour starts again from a single element.
			if ( cachedLine != null && cachedLine[ 0 ] == c )
			{
				// Copy over any values that we already had
				index = cachedLine.length;
				System.arraycopy( cachedLine, 0, newCachedLine, 0, index );
			}
			else
			{
				// Set up the first entry in newCachedLine
				newCachedLine[ 0 ] = c;
				index = 1;
			}

			// Double the filled part until the line is full
			while ( index < count )
			{
				System.arraycopy( newCachedLine, 0, newCachedLine, index, Math.min( index, count - index ) );
				index = index * 2;
			}

			deepColorCache[ slot ] = newCachedLine;
			cachedLine = newCachedLine;
		}
		return cachedLine;
	}

	/**
	 * Installs the given buffer as is. The previous buffer is not closed, and the size and clip
	 * list are left unchanged, unlike in makeFrameBuffer.
	 */
	public void SetFrameBuffer( FrameBuffer pFrameBuffer )
	{
		frameBuffer = pFrameBuffer;
	}

	/**
	 * Creates or replaces the frame buffer when the size, depth, double buffering or OpenGL
	 * rendering differs from the current state. It then records the size and flags and resets the
	 * clip list. When rebuilding, the old buffer is closed first. A new one is made only for deep
	 * colour without OpenGL, so in other cases the context is left with no buffer.
	 */
	public void makeFrameBuffer( int width, int height, DisplayCanvas canvas, boolean bOpenGlRendering, boolean bDoubleBufferLvb )
	{
		// True only after setColorMode has stored 4 or 5.
		boolean deep = colorMode > 3;
		FrameBuffer fb = frameBuffer;
		// The flag tests compare against the stored fields, which are updated only at the end of
		// this method, so a changed flag is seen here.
		if ( fb == null || width != fb.getWidth() || height != fb.getHeight() || deep != fb.isDeep()
				|| bDoubleBufferLvb != this.bDoubleBufferLvb || bOpenGlRendering != this.bOpenGlRendering )
		{
			FrameBuffer oldFrameBuffer = frameBuffer;
			if ( oldFrameBuffer != null )
			{
				oldFrameBuffer.close();
				frameBuffer = null;
			}
			// Without deep colour, or with OpenGL rendering, the old buffer stays closed and
			// frameBuffer stays null.
			if ( deep && !bOpenGlRendering )
			{
				// With double buffering, a flip-chain buffer is given two direct buffers, numbered
				// 0 and 1, and is handed to the canvas. Otherwise a single direct buffer is used
				// and the canvas's flip chain is cleared.
				if ( bDoubleBufferLvb )
				{
					FlipChainFrameBuffer buffer = new FlipChainFrameBuffer( width, height, this, canvas );
					frameBuffer = buffer;
					buffer.AddUnderlyingFrameBuffer( new DirectFrameBuffer( width, height, this, canvas, true, 0 ) );
					buffer.AddUnderlyingFrameBuffer( new DirectFrameBuffer( width, height, this, canvas, true, 1 ) );
					canvas.setFlipChainFrameBuffer( buffer );
				}
				else
				{
					frameBuffer = new DirectFrameBuffer( width, height, this, canvas, false, -1 );
					if ( canvas != null )
					{
						canvas.setFlipChainFrameBuffer( null );
					}
				}
				// Only newly made buffers get the refresh rate here; setRefreshRate forwards later
				// changes.
				frameBuffer.setRefreshRate( refreshRate );
			}
		}
		size.setSize( width, height );
		// Must come after the buffer is created: for an offscreen context this call reads the new
		// buffer's size to make one full-frame clip area.
		setClipRegionSize( 0 );
		this.bOpenGlRendering = bOpenGlRendering;
		this.bDoubleBufferLvb = bDoubleBufferLvb;
	}

	/**
	 * Element count of the last pattern built: count for a solid brush, or count times brush
	 * height for a bitmap brush.
	 */
	int patternSize;

	/**
	 * Builds, or returns the cached, fill pattern for a row width of count. With no brush, it is
	 * the shared solid line of currentSolidBrushColor. With a brush, it is height rows of count
	 * pixels each; row y holds brush row (y + by) mod height, starting at column bx, so the
	 * pattern lines up with the brush offset.
	 */
	int[] buildPattern( int count )
	{
		// A cached pattern is returned whatever count is asked for now; patternSize gives its
		// size.
		if ( deepPatternCache != null )
		{
			return deepPatternCache;
		}

		if ( brush == null )
		{
			patternSize = count;
			deepPatternCache = getSolidLine( currentSolidBrushColor, count );
			return deepPatternCache;
		}

		int index = 0;
		int[] pattern = deepBrushCache;
		int height = brush.getHeight();
		int lineSkip = brush.getLineSkip();
		int maxy = lineSkip * height;
		// Reuse the old backing array if it can hold all rows; otherwise allocate exactly count
		// times height.
		if ( pattern == null || pattern.length < count * height )
		{
			pattern = new int[ count * height ];
			deepBrushCache = pattern;
		}
		int bx = brushOffset.getX();
		int by = brushOffset.getY();
		int x;
		int y;

		// Types 1 to 3 are handled as IndexBitmap with byte pixels and type 0 as DirectBitmap with
		// int pixels. Other type values fill nothing.
		switch ( brush.getType() )
		{
			case 1:
			case 2:
			case 3:

				byte[] bitmapBytes = ( (IndexBitmap) brush ).pixels;
				byte[] newPalette = ( (IndexBitmap) brush ).getBytePalette();
				// A byte palette, when present, remaps the first lineSkip times height pixel
				// indices into a new array, leaving the brush's own pixels untouched.
				if ( newPalette != null )
				{
					byte[] newBitmapBytes = new byte[ bitmapBytes.length ];
					for ( int i = 0; i < maxy; i++ )
					{
						newBitmapBytes[ i ] = newPalette[ bitmapBytes[ i ] & 0xFF ];
					}
					bitmapBytes = newBitmapBytes;
				}

				// Pixel indices become colours through the brush's int palette when it has one,
				// otherwise through the frame buffer's translation colour model.
				ColorModel cm = frameBuffer.getTranslationColorModel();
				int[] colors = ( (IndexBitmap) brush ).getIntPalette();
				for ( y = 0; y < height; y++ )
				{
					// The source row wraps with the vertical offset. Example: with height 8 and by
					// 3, pattern row 0 comes from brush row 3 and pattern row 5 from brush row 0.
					index = ( ( ( y + by ) % height ) * lineSkip );
					int base = y * count;
					// The column starts at bx and wraps at lineSkip. With bx 5 and lineSkip 8, a
					// row reads columns 5, 6, 7, 0, 1, 2, 3, 4.
					int sx = bx;
					if ( colors != null )
					{
						for ( x = 0; x < lineSkip && x < count; x++ )
						{
							int col = sx % lineSkip;
							pattern[ base + x ] = colors[ bitmapBytes[ index + col ] & 0xFF ];
							sx = col + 1;
						}
					}
					else
					{
						for ( x = 0; x < lineSkip && x < count; x++ )
						{
							int col = sx % lineSkip;
							pattern[ base + x ] = cm.getRGB( bitmapBytes[ index + col ] );
							sx = col + 1;
						}
					}
					// Fill the rest of the row by doubling the first lineSkip pixels. Example:
					// with lineSkip 8 and count 20, 8 pixels are copied to position 8, then
					// min(16, 4) = 4 pixels to position 16.
					for ( int dx = lineSkip; dx < count; dx = dx + dx )
					{
						System.arraycopy( pattern, base, pattern, base + dx, Math.min( dx, count - dx ) );
					}
				}
				break;

			// Direct brush pixels are already int colours and are copied without conversion.
			case 0:
				int[] bitBytes = ( (DirectBitmap) brush ).pixels;
				for ( y = 0; y < height; y++ )
				{
					index = ( ( ( y + by ) % height ) * lineSkip );
					int pbase = y * count;
					int sx = bx;
					for ( x = 0; x < lineSkip && x < count; x++ )
					{
						int col = sx % lineSkip;
						pattern[ pbase + x ] = bitBytes[ index + col ];
						sx = col + 1;
					}
					for ( int dx = lineSkip; dx < count; dx = dx + dx )
					{
						System.arraycopy( pattern, pbase, pattern, pbase + dx, Math.min( dx, count - dx ) );
					}
				}
				break;
		}
		patternSize = count * height;
		deepPatternCache = pattern;
		return pattern;
	}

	/**
	 * Throws IllegalStateException once a frame buffer exists; makeFrameBuffer sets the size in
	 * that case.
	 */
	public void setSize( DimSize size )
	{
		if ( frameBuffer != null )
			throw new IllegalStateException( "Setting size of context with framebuffer" );
		this.size.copyFrom( size );
	}

	/**
	 * Accepts only modes 4 and 5 and returns whether it did; other values leave the mode
	 * unchanged. The mode takes effect on the next makeFrameBuffer.
	 */
	public boolean setColorMode( int mode )
	{
		boolean ok = ( mode == 4 || mode == 5 );
		if ( ok )
		{
			colorMode = mode;
		}
		return ok;
	}

	/**
	 * Stores the rate for buffers created later and forwards it to the current buffer if there is
	 * one.
	 */
	public void setRefreshRate( int Hz )
	{
		refreshRate = Hz;
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer != null )
		{
			pFrameBuffer.setRefreshRate( refreshRate );
		}
	}

	/**
	 * Applies a raster operation without a source bitmap to r, once per clip area that meets r. It
	 * then reports all of r as changed, even where clipping skipped pixels.
	 */
	public void bitBlt( byte rop, Rect2 r )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		int dleft = r.getX();
		int dtop = r.getY();
		int dwidth = r.getWidth();
		int dheight = r.getHeight();
		// No clip list: one call, limited only by the frame edges.
		if ( regionBufferSize == 0 )
		{
			rop3pixels( rop, dleft, dtop, dwidth, dheight );
		}
		else
		{
			final int dright = dleft + dwidth;
			final int dbottom = dtop + dheight;
			Rect2 w;

			// Clip walk shared by the routines below: visit regionLastUsed, step back to 0, then
			// go on from regionLastUsed + 1. Example: with regionLastUsed 2 and five areas, the
			// order is 2, 1, 0, 3, 4.
			final int first = regionLastUsed;
			int i = first;
			while ( i < regionBufferSize )
			{
				w = regionBuffer[ i ];
				int wl = w.getX();
				int wr = wl + w.getWidth();
				int wt = w.getY();
				int wb = wt + w.getHeight();

				visit:
				{
					// Backward phase. An area starting at or below r's bottom is skipped. An area
					// ending above r, or one starting at or above r's top while lying wholly left
					// of it, means the earlier areas cannot meet r either, so i is set to 0 to end
					// this phase.
					if ( i <= first )
					{
						if ( wt >= dbottom )
						{
							break visit;
						}
						else if ( wb <= dtop || ( wt <= dtop && wr <= dleft ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						// Forward phase. An area ending above r is skipped. An area starting at or
						// below r's bottom, or reaching r's bottom while lying wholly right of it,
						// ends the walk, because later areas lie further down or right.
						if ( wb <= dtop )
						{
							break visit;
						}
						else if ( wt >= dbottom || ( wb >= dbottom && wl >= dright ) )
						{
							break;
						}
					}

					// Only horizontal overlap is tested here, since the tests above already ensure
					// the area and r share rows.
					if ( ( wl < dright ) && ( wr > dleft ) )
					{
						intersection( r, w, bitBltClip );
						rop3pixels( rop, bitBltClip );
						// If the area covered all of r, no other area can add pixels, so remember
						// it for the next call and stop.
						if ( bitBltClip.equals( r ) )
						{
							regionLastUsed = i;
							break;
						}
					}
				}

				// Walk back from the last used area to 0, then on past it
				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
		fb.newPixels( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
	}

	/**
	 * Palette-index setters: the byte is read unsigned, 0 to 255, and looked up in the frame
	 * buffer's palette. Without a buffer the call is ignored and the old colour stays.
	 */
	public void setLineColor( byte c )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}
		currentLineColor = pFrameBuffer.getPaletteEntry( c & 0xFF );
	}

	public void setTextColor( byte c )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}
		currentTextColor = pFrameBuffer.getPaletteEntry( c & 0xFF );
	}

	public void setTextBgColor( byte c )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}
		currentTextBgColor = pFrameBuffer.getPaletteEntry( c & 0xFF );
	}

	public void setSolidColor( byte c )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}
		currentSolidColor = pFrameBuffer.getPaletteEntry( c & 0xFF );
	}

	public void setLineColor( int c )
	{
		// Int setters take a colour value directly. On Android API levels above 24 the top byte is
		// forced to 0xFF, so 0x00123456 becomes 0xFF123456 there.
		currentLineColor = android.os.Build.VERSION.SDK_INT > 24 ? c | 0xFF000000 : c;
	}

	public void setTextColor( int c )
	{
		currentTextColor = android.os.Build.VERSION.SDK_INT > 24 ? c | 0xFF000000 : c;
	}

	public void setTextBgColor( int c )
	{
		currentTextBgColor = android.os.Build.VERSION.SDK_INT > 24 ? c | 0xFF000000 : c;
	}

	public void setSolidColor( int c )
	{
		currentSolidColor = android.os.Build.VERSION.SDK_INT > 24 ? c | 0xFF000000 : c;
	}

	/**
	 * Switches to a solid brush: it drops the cached pattern and releases any bitmap brush, so the
	 * next buildPattern returns a solid line of this colour.
	 */
	public void setSolidBrushColor( int c )
	{
		currentSolidBrushColor = android.os.Build.VERSION.SDK_INT > 24 ? c | 0xFF000000 : c;
		deepPatternCache = null;
		if ( brush != null )
		{
			brush.release();
			brush = null;
		}
	}

	public void setSolidBrushColor( byte c )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}
		setSolidBrushColor( pFrameBuffer.getPaletteEntry( c & 0xFF ) );
	}

	/**
	 * Copies an Android bitmap into the frame, clipped to each area that meets r. Unlike the other
	 * blits, it makes no newPixels call of its own.
	 */
	public void copyPixels( android.graphics.Bitmap bmp, Rect2 r )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		if ( regionBufferSize == 0 )
		{
			fb.copyPixels( bmp, r.getX(), r.getY(), r.getWidth(), r.getHeight() );
		}
		else
		{
			int dleft = r.getX();
			int dtop = r.getY();
			int dwidth = r.getWidth();
			int dheight = r.getHeight();
			final int dright = dleft + dwidth;
			final int dbottom = dtop + dheight;
			int wl;
			int wr;
			int wt;
			int wb;
			Rect2 w;

			final int first = regionLastUsed;
			int i = first;
			while ( i < regionBufferSize )
			{
				w = regionBuffer[ i ];
				wl = w.getX();
				wr = wl + w.getWidth();
				wt = w.getY();
				wb = wt + w.getHeight();

				visit:
				{
					if ( i <= first )
					{
						if ( wt >= dbottom )
						{
							break visit;
						}
						else if ( wb <= dtop || ( wt <= dtop && wr <= dleft ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						if ( wb <= dtop )
						{
							break visit;
						}
						else if ( wt >= dbottom || ( wb >= dbottom && wl >= dright ) )
						{
							// Later areas cannot meet r, so the copy is finished.
							return;
						}
					}

					if ( ( wl < dright ) && ( wr > dleft ) )
					{
						intersection( r, w, clippedBlock );

						frameBuffer.copyPixels( bmp, clippedBlock.getX(), clippedBlock.getY(), clippedBlock.getWidth(), clippedBlock.getHeight() );
						if ( clippedBlock.equals( r ) )
						{
							regionLastUsed = i;
							return;
						}
					}
				}

				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
	}

	public void moveLineStartBy( int dx, int dy )
	{
		lineStart.translate( dx, dy );
	}

	public void moveLineStartTo( CursorPosition p )
	{
		lineStart.copyFrom( p );
	}

	/**
	 * Changing the offset clears the cached pattern, since the pattern's rows and columns depend
	 * on it.
	 */
	public void setBrushOffset( CursorPosition p )
	{
		brushOffset.copyFrom( p );
		deepPatternCache = null;
	}

	/**
	 * Draws length pixels along the row of lineStart, starting at lineStart and excluding the end
	 * point, then moves lineStart to the end. A negative length draws to the left. With clip
	 * areas, the line is split into one piece per area it crosses.
	 */
	public void drawHLine( int length )
	{
		lineEnd.copyFrom( lineStart );
		lineEnd.translate( length, 0 );
		if ( regionBufferSize == 0 )
		{
			drawHLine( lineStart.getX(),
					lineStart.getY(),
					lineEnd.getX() );
		}
		else
		{
			int x0 = lineStart.getX();
			int x1 = lineEnd.getX();
			int y0 = lineStart.getY();
			int xLeft;
			int xRight;
			boolean forward = length > 0;
			// Half-open column range of the pixels drawn: [x0, x1) going forward, [x1 + 1, x0 + 1)
			// going backward. Example: x0 10 and length -5 give x1 5 and columns 6 to 10.
			int left = forward ? x0 : x1 + 1;
			int right = forward ? x1 : x0 + 1;
			// The clip tests treat the line as a band one pixel tall, from row y0 up to y0 + 1.
			int bottom = y0 + 1;
			if ( !forward )
				length = -length;
			final int first = regionLastUsed;
			int i = first;
			int wl;
			int wr;
			int wt;
			int wb;
			Rect2 w;
			boolean haveX0;
			boolean haveX1;

			while ( i < regionBufferSize )
			{
				w = regionBuffer[ i ];
				wl = w.getX();
				wr = wl + w.getWidth();
				wt = w.getY();
				wb = wt + w.getHeight();

				visit:
				{
					if ( i <= first )
					{
						if ( wt >= bottom )
						{
							break visit;
						}
						else if ( wb <= y0 || ( wt <= y0 && wr <= left ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						if ( wb <= y0 )
						{
							break visit;
						}
						else if ( wt >= bottom || ( wb >= bottom && wl >= right ) )
						{
							break;
						}
					}

					if ( ( wl < right ) && ( wr > left ) )
					{
						// haveX0 means the area holds the start column. haveX1 means the area
						// reaches the end point, allowing one column either side of x1.
						haveX0 = ( wl <= x0 && wr > x0 );
						haveX1 = ( wl <= x1 + 1 && wr >= x1 );
						// A piece starts at x0 if the area holds it; otherwise it starts at the
						// edge where the line enters: wl going right, wr - 1 going left.
						if ( haveX0 )
						{
							xLeft = x0;
						}
						else if ( forward )
						{ // drawing left to right
							xLeft = wl;
						}
						else
						{
							xLeft = wr - 1;
						}
						// A piece ends at x1 if the area reaches it; otherwise it ends just past
						// the edge where the line leaves: wr going right, wl - 1 going left. The
						// helper turns a leftward piece into a rightward span. Example: x0 10 and
						// x1 30 in an area spanning 0 to 25 draw 10 to 24; the next area, 25 to
						// 40, draws 25 to 29.
						if ( haveX1 )
						{
							xRight = x1;
						}
						else if ( forward )
						{
							xRight = wr;
						}
						else
						{
							xRight = wl - 1;
						}
						drawHLine( xLeft, y0, xRight );
						// The line ends in this area, so the next walk starts here.
						if ( haveX1 )
						{
							regionLastUsed = i;
						}
						// Count down the pixels still to draw. In the example, 20 becomes 5, then
						// 0, which stops the walk.
						if ( forward )
						{
							length -= xRight - xLeft;
						}
						else
						{
							length -= xLeft - xRight;
						}

						if ( length <= 0 )
						{
							break;
						}
					}
				}

				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
		// The end point becomes the start of the next relative line, whether or not any pixel was
		// drawn.
		lineStart.copyFrom( lineEnd );
	}

	/**
	 * Vertical counterpart of drawHLine: draws length pixels down the column of lineStart (up if
	 * length is negative), excluding the end point, then moves lineStart to the end.
	 */
	public void drawVLine( int length )
	{
		lineEnd.copyFrom( lineStart );
		lineEnd.translate( 0, length );
		if ( regionBufferSize == 0 )
		{
			drawVLine( lineStart.getX(),
					lineStart.getY(),
					lineEnd.getY() );
		}
		else
		{
			int x0 = lineStart.getX();
			int y0 = lineStart.getY();
			int y1 = lineEnd.getY();
			int yTop;
			int yBottom;
			boolean forward = length > 0;
			// Half-open row range: [y0, y1) going down, [y1 + 1, y0 + 1) going up. The column is
			// treated as a band from x0 up to x0 + 1.
			int top = forward ? y0 : y1 + 1;
			int right = x0 + 1;
			int bottom = forward ? y1 : y0 + 1;
			if ( !forward )
				length = -length;
			final int first = regionLastUsed;
			int i = first;
			int wl;
			int wr;
			int wt;
			int wb;
			Rect2 w;
			boolean haveY0;
			boolean haveY1;

			while ( i < regionBufferSize )
			{
				w = regionBuffer[ i ];
				wl = w.getX();
				wr = wl + w.getWidth();
				wt = w.getY();
				wb = wt + w.getHeight();

				visit:
				{
					if ( i <= first )
					{
						if ( wt >= bottom )
						{
							break visit;
						}
						else if ( wb <= top || ( wt <= top && wr <= x0 ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						if ( wb <= top )
						{
							break visit;
						}
						else if ( wt >= bottom || ( wb >= bottom && wl >= right ) )
						{
							break;
						}
					}

					if ( ( wl < right ) && ( wr > x0 ) )
					{
						// Same piece rules as drawHLine, with rows in place of columns. A piece
						// starts at y0 or at the entry edge (wt going down, wb - 1 going up) and
						// ends at y1 or just past the exit edge (wb going down, wt - 1 going up).
						haveY0 = ( wt <= y0 && wb > y0 );
						haveY1 = ( wt <= y1 + 1 && wb >= y1 );
						if ( haveY0 )
						{
							yTop = y0;
						}
						else if ( forward )
						{ // drawing top to bottom
							yTop = wt;
						}
						else
						{
							yTop = wb - 1;
						}
						if ( haveY1 )
						{
							yBottom = y1;
						}
						else if ( forward )
						{
							yBottom = wb;
						}
						else
						{
							yBottom = wt - 1;
						}
						drawVLine( x0, yTop, yBottom );
						if ( haveY1 )
						{
							regionLastUsed = i;
						}
						if ( forward )
						{
							length -= yBottom - yTop;
						}
						else
						{
							length -= yTop - yBottom;
						}

						if ( length <= 0 )
						{
							break;
						}
					}
				}

				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
		lineStart.copyFrom( lineEnd );
	}

	/**
	 * Draws a 45-degree line from lineStart by (dx, dy), excluding the end point, and moves
	 * lineStart to the end. The clipped paths assume |dx| equals |dy|, since they treat x + y or x
	 * - y as constant along the line.
	 */
	public void drawDLine( int dx, int dy )
	{
		lineEnd.copyFrom( lineStart );
		lineEnd.translate( dx, dy );
		if ( regionBufferSize == 0 )
		{
			drawDLine( lineStart.getX(),
					lineStart.getY(),
					lineEnd.getX(),
					lineEnd.getY() );
		}
		else
		{
			// Opposite signs mean one coordinate grows as the other shrinks, so x + y is constant.
			// Otherwise, including a zero product, x - y is constant.
			if ( dx * dy < 0 )
			{
				drawSWNEline();
			}
			else
			{
				drawNWSEline();
			}
		}
		lineStart.copyFrom( lineEnd );
	}

	/**
	 * Clipped drawing for a line whose x + y stays constant. For each area the line crosses, it
	 * works out entry and exit points on the area's edges, draws that piece, and counts down ext,
	 * the number of columns still to draw.
	 */
	private void drawSWNEline()
	{
		int x1 = lineEnd.getX();
		int y1 = lineEnd.getY();
		int xStart = lineStart.getX();
		int yStart = lineStart.getY();
		int xLeft;
		int xRight;
		int yTop;
		int yBottom;
		int x0;
		int y0;
		int xEnd;
		int yEnd;
		int ext;
		int i;

		boolean forward = ( x1 > xStart );
		// Half-open bounding box of the line. Forward means moving right, which for this line also
		// means moving up. Example: start (10, 20) and end (15, 15) give columns 10 to 14 and rows
		// 16 to 20.
		if ( forward )
		{
			xLeft = xStart;
		}
		else
		{
			xLeft = x1 + 1;
		}
		if ( forward )
		{
			yTop = y1 + 1;
		}
		else
		{
			yTop = yStart;
		}
		if ( forward )
		{
			xRight = x1;
		}
		else
		{
			xRight = xStart + 1;
		}
		if ( forward )
		{
			yBottom = yStart + 1;
		}
		else
		{
			yBottom = y1;
		}
		ext = xRight - xLeft;

		final int first = regionLastUsed;
		i = first;
		int wl;
		int wr;
		int wt;
		int wb;
		Rect2 w;
		boolean haveX0;
		boolean haveX1;

		while ( i < regionBufferSize )
		{
			w = regionBuffer[ i ];
			wl = w.getX();
			wr = wl + w.getWidth();
			wt = w.getY();
			wb = wt + w.getHeight();

			visit:
			{
				if ( i <= first )
				{
					if ( wt >= yBottom )
					{
						break visit;
					}
					else if ( wb <= yTop || ( wt <= yTop && wr <= xLeft ) )
					{
						i = 0;
						break visit;
					}
				}
				else
				{
					if ( wb <= yTop )
					{
						break visit;
					}
					else if ( wt >= yBottom || ( wb >= yBottom && wl >= xRight ) )
					{
						return;
					}
				}

				if ( ( wl < xRight ) && ( wr > xLeft ) )
				{
					int sum = xStart + yStart;
					// The line meets the area only if the area's top-left corner sum is at most
					// xStart + yStart and its bottom-right sum, taken on the exclusive edges, is
					// greater.
					if ( ( wl + wt <= sum ) && ( wr + wb > sum ) )
					{
						// this part of the line crosses rectangle - ok to draw line

						haveX0 = w.contains( xStart, yStart );
						haveX1 = w.contains( x1, y1 );

						if ( haveX0 )
						{
							x0 = xStart;
							y0 = yStart;
						}
						else if ( forward )
						{ // drawing left to right
							// Moving right and up, the line enters through the bottom edge, at row
							// wb - 1, when the bottom-left corner sum is at most the line's sum;
							// otherwise it enters through the left edge, at column wl.
							if ( wl + wb <= sum )
							{
								y0 = wb - 1;
								x0 = yStart - y0 + xStart;
							}
							else
							{
								y0 = xStart - wl + yStart;
								x0 = wl;
							}
						}
						else
						{
							// Moving left and down, the line enters through the top edge, at row
							// wt, when the top-right sum exceeds the line's sum; otherwise it
							// enters through the right edge, at column wr - 1.
							if ( wr + wt > sum )
							{
								x0 = xStart + ( yStart - wt );
								y0 = wt;
							}
							else
							{
								x0 = wr - 1;
								y0 = xStart - x0 + yStart;
							}
						}

						if ( haveX1 )
						{
							xEnd = x1;
							yEnd = y1;
						}
						else if ( forward )
						{ // drawing left to right
							// The exit point is exclusive. Moving right, it is column wr if the
							// line leaves through the right edge, or else row wt - 1 past the top
							// edge. Moving left, it is column wl - 1 or row wb. These formulas use
							// x1 + y1 as the line's sum.
							if ( wr + wt <= x1 + y1 )
							{
								xEnd = wr;
								yEnd = x1 - wr + y1;
							}
							else
							{
								yEnd = wt - 1;
								xEnd = y1 - yEnd + x1;
							}
						}
						else
						{
							if ( wl + wb > x1 + y1 )
							{
								xEnd = wl - 1;
								yEnd = x1 - xEnd + y1;
							}
							else
							{
								yEnd = wb;
								xEnd = y1 - wb + x1;
							}
						}

						drawDLine( x0, y0, xEnd, yEnd );

						if ( haveX1 )
						{ // line ends in this area
							regionLastUsed = i;
						}

						// ext drops by the number of columns this piece covered; at 0 or below,
						// the line is complete.
						if ( forward )
						{
							ext -= xEnd - x0;
						}
						else
						{
							ext -= x0 - xEnd;
						}
						if ( ext <= 0 )
						{ // finished drawing line
							return;
						}
					}
				}
			}

			if ( i == 0 )
			{
				i = first + 1;
			}
			else if ( i <= first )
			{
				i--;
			}
			else
			{
				i++;
			}
		}
	}

	/**
	 * Clipped drawing for a line whose x - y stays constant, moving right and down or left and up.
	 * It draws piece by piece, with the same method as drawSWNEline.
	 */
	private void drawNWSEline()
	{
		int x1 = lineEnd.getX();
		int y1 = lineEnd.getY();
		int xStart = lineStart.getX();
		int yStart = lineStart.getY();
		int xLeft;
		int xRight;
		int yTop;
		int yBottom;
		int x0;
		int y0;
		int xEnd;
		int yEnd;
		int ext;
		int i;

		boolean forward = ( x1 > xStart );
		if ( forward )
		{
			xLeft = xStart;
		}
		else
		{
			xLeft = x1 + 1;
		}
		if ( forward )
		{
			yTop = yStart;
		}
		else
		{
			yTop = y1 + 1;
		}
		if ( forward )
		{
			xRight = x1;
		}
		else
		{
			xRight = xStart + 1;
		}
		if ( forward )
		{
			yBottom = y1;
		}
		else
		{
			yBottom = yStart + 1;
		}
		ext = xRight - xLeft;

		final int first = regionLastUsed;
		i = first;
		int wl;
		int wr;
		int wt;
		int wb;
		Rect2 w;
		boolean haveX0;
		boolean haveX1;

		while ( i < regionBufferSize )
		{
			w = regionBuffer[ i ];
			wl = w.getX();
			wr = wl + w.getWidth();
			wt = w.getY();
			wb = wt + w.getHeight();

			visit:
			{
				if ( i <= first )
				{
					if ( wt >= yBottom )
					{
						break visit;
					}
					else if ( wb <= yTop || ( wt <= yTop && wr <= xLeft ) )
					{
						i = 0;
						break visit;
					}
				}
				else
				{
					if ( wb <= yTop )
					{
						break visit;
					}
					else if ( wt >= yBottom || ( wb >= yBottom && wl >= xRight ) )
					{
						return;
					}
				}

				if ( ( wl < xRight ) && ( wr > xLeft ) )
				{
					int diff = xStart - yStart;
					// The line crosses the area only when the area's top-right difference, wr -
					// wt, exceeds the line's difference and its bottom-left difference, wl - wb,
					// is below it.
					if ( ( wr - wt > diff ) && ( wl - wb < diff ) )
					{
						// this part of the line crosses rectangle - ok to draw line

						haveX0 = w.contains( xStart, yStart );
						haveX1 = w.contains( x1, y1 );

						if ( haveX0 )
						{
							x0 = xStart;
							y0 = yStart;
						}
						else if ( forward )
						{ // drawing left to right
							// Moving right and down, the line enters through the top edge, at row
							// wt, when the top-left difference is below diff; otherwise it enters
							// through the left edge, at column wl. Moving left and up, it enters
							// through the right edge, at column wr - 1, or through the bottom
							// edge, at row wb - 1.
							if ( wl - wt < diff )
							{
								x0 = wt - yStart + xStart;
								y0 = wt;
							}
							else
							{
								y0 = wl - xStart + yStart;
								x0 = wl;
							}
						}
						else
						{
							if ( wr - wb < diff )
							{
								x0 = wr - 1;
								y0 = x0 - xStart + yStart;
							}
							else
							{
								y0 = wb - 1;
								x0 = y0 - yStart + xStart;
							}
						}

						if ( haveX1 )
						{
							xEnd = x1;
							yEnd = y1;
						}
						else if ( forward )
						{ // drawing left to right
							// The exit point is exclusive. Moving right, it is column wr through
							// the right edge or row wb through the bottom edge; moving left, it is
							// column wl - 1 or row wt - 1.
							if ( wr - wb < x1 - y1 )
							{
								xEnd = wr;
								yEnd = wr - x1 + y1;
							}
							else
							{
								yEnd = wb;
								xEnd = wb - y1 + x1;
							}
						}
						else
						{
							if ( wl - wt >= x1 - y1 )
							{
								xEnd = wl - 1;
								yEnd = xEnd - x1 + y1;
							}
							else
							{
								yEnd = wt - 1;
								xEnd = yEnd - y1 + x1;
							}
						}

						drawDLine( x0, y0, xEnd, yEnd );

						if ( haveX1 )
						{ // line ends in this area
							regionLastUsed = i;
						}

						if ( forward )
						{
							ext -= xEnd - x0;
						}
						else
						{
							ext -= x0 - xEnd;
						}
						if ( ext <= 0 )
						{ // finished drawing line
							return;
						}
					}
				}
			}

			if ( i == 0 )
			{
				i = first + 1;
			}
			else if ( i <= first )
			{
				i--;
			}
			else
			{
				i++;
			}
		}
	}

	/**
	 * Draws one diagonal piece from (x0, y0) up to but not including (x1, y1) as a run of
	 * frame-buffer indices. The piece is always drawn downward, each step adding lineSkip + 1
	 * (down-right) or lineSkip - 1 (down-left).
	 */
	private void drawDLine( final int x0, final int y0, final int x1, final int y1 )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}

		int xStart, yStart, xFinish, yFinish;

		// An upward piece is reversed: the excluded end, one step along, becomes the start, and
		// the old start, one step past, becomes the excluded end. Example: (5, 6) to (2, 3)
		// becomes (3, 4) to (6, 7), drawing the same pixels (3, 4), (4, 5) and (5, 6).
		if ( y1 < y0 )
		{ // always draw down the screen
			yStart = y1 + 1;
			yFinish = y0 + 1;
			if ( x1 < x0 )
			{
				xStart = x1 + 1;
				xFinish = x0 + 1;
			}
			else
			{
				xStart = x1 - 1;
				xFinish = x0 - 1;
			}
		}
		else
		{
			yStart = y0;
			yFinish = y1;
			xStart = x0;
			xFinish = x1;
		}

		final int lineSkip = pFrameBuffer.getLineSkip();
		final int width = pFrameBuffer.getWidth();
		final int height = pFrameBuffer.getHeight();

		// Each coordinate is clamped into the frame on its own.
		if ( CHECK_BOUNDS )
		{
			if ( xStart < 0 )
			{
				xStart = 0;
			}
			if ( xStart > width )
			{
				xStart = width;
			}
			if ( xFinish < 0 )
			{
				xFinish = 0;
			}
			if ( xFinish > width )
			{
				xFinish = width;
			}
			if ( yStart < 0 )
			{
				yStart = 0;
			}
			if ( yStart > height )
			{
				yStart = height;
			}
			if ( yFinish < 0 )
			{
				yFinish = 0;
			}
			if ( yFinish > height )
			{
				yFinish = height;
			}
		}

		// Example: with lineSkip 100, (2, 3) to (5, 6) gives indices 302 and 605 and a step of
		// 101.
		final int index1 = yStart * lineSkip + xStart;
		final int index2 = yFinish * lineSkip + xFinish;

		pFrameBuffer.drawLineInternal( index1,
				index2,
				xStart < xFinish ? lineSkip + 1 : lineSkip - 1 );

		// Reports the bounding box. For a down-left piece, the leftmost pixel is at xFinish + 1.
		if ( xStart < xFinish )
		{
			pFrameBuffer.newPixels( xStart,
					yStart,
					xFinish - xStart,
					yFinish - yStart );
		}
		else
		{
			pFrameBuffer.newPixels( xFinish + 1,
					yStart,
					xStart - xFinish,
					yFinish - yStart );
		}
	}

	/**
	 * Draws columns from x0 up to x1, excluding the end, on row y0. A leftward span is reversed
	 * the same way as in drawDLine, and the one-row area is then reported.
	 */
	private void drawHLine( final int x0, final int y0, final int x1 )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return;
		}

		int xStart;
		int xFinish;

		if ( x1 < x0 )
		{ // always draw left to right
			xStart = x1 + 1;
			xFinish = x0 + 1;
		}
		else
		{
			xStart = x0;
			xFinish = x1;
		}

		final int lineSkip = pFrameBuffer.getLineSkip();
		final int width = pFrameBuffer.getWidth();
		final int height = pFrameBuffer.getHeight();
		int yLine = y0;

		if ( CHECK_BOUNDS )
		{
			if ( xStart < 0 )
				xStart = 0;
			if ( xStart > width )
				xStart = width;
			if ( xFinish < 0 )
				xFinish = 0;
			if ( xFinish > width )
				xFinish = width;
			if ( yLine < 0 )
				yLine = 0;
			if ( yLine > height )
				yLine = height;
		}

		// Both indices lie on one row, so the run steps by 1.
		final int index1 = lineSkip * yLine + xStart;
		final int index2 = lineSkip * yLine + xFinish;

		pFrameBuffer.drawLineInternal( index1, index2, 1 );
		pFrameBuffer.newPixels( xStart,
				yLine,
				xFinish - xStart,
				1 );
	}

	/**
	 * Vertical counterpart: draws rows from y0 up to _y1, excluding the end, in column x0,
	 * stepping by lineSkip.
	 */
	private void drawVLine( final int x0, final int y0, final int _y1 )
	{
		FrameBuffer pFrameBuffer = frameBuffer;
		if ( pFrameBuffer == null )
		{
			return;
		}
		int yStart;
		int yFinish;
		if ( _y1 < y0 )
		{
			yStart = _y1 + 1;
			yFinish = y0 + 1;
		}
		else
		{
			yStart = y0;
			yFinish = _y1;
		}
		final int width = pFrameBuffer.getWidth();
		final int height = pFrameBuffer.getHeight();
		int xStart = x0;

		if ( CHECK_BOUNDS )
		{
			if ( xStart < 0 )
				xStart = 0;
			if ( xStart > width )
				xStart = width;
			if ( yStart < 0 )
				yStart = 0;
			if ( yStart > height )
				yStart = height;
			if ( yFinish < 0 )
				yFinish = 0;
			if ( yFinish > height )
				yFinish = height;
		}
		final int lineSkip = pFrameBuffer.getLineSkip();
		final int index1 = yStart * lineSkip + xStart;
		final int index2 = yFinish * lineSkip + xStart;
		pFrameBuffer.drawLineInternal( index1, index2, lineSkip );
		pFrameBuffer.newPixels( xStart, yStart, 1, yFinish - yStart );
	}

	public void setWireState( CursorPosition newWireState )
	{
		wireState.copyFrom( newWireState );
	}

	public void resetOpaqueText()
	{
		textIsOpaque = false;
	}

	public boolean isTextOpaque()
	{
		return textIsOpaque;
	}

	public void toggleOpaqueText()
	{
		textIsOpaque = !textIsOpaque;
	}

	/**
	 * Replaces the brush, releasing the previous one, and clears the cached pattern so the next
	 * buildPattern uses the new brush. Passing null returns to the solid brush colour.
	 */
	public void setBrush( Bitmap bm )
	{
		if ( brush != null )
		{
			brush.release();
		}
		brush = bm;
		deepPatternCache = null;
	}

	/**
	 * Fills r through the frame buffer's fill, once per clip area that meets r, using the same
	 * clip walk as bitBlt.
	 */
	public void blockFillClipped( Rect2 r )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
			return;
		if ( regionBufferSize == 0 )
		{
			blockFillUnclipped( r );
		}
		else
		{
			int rleft = r.getX();
			int rtop = r.getY();
			final int rright = rleft + r.getWidth();
			final int rbottom = rtop + r.getHeight();
			int wl;
			int wr;
			int wt;
			int wb;
			Rect2 w;
			final int first = regionLastUsed;
			int i = first;
			while ( i < regionBufferSize )
			{
				w = regionBuffer[ i ];
				wl = w.getX();
				wr = wl + w.getWidth();
				wt = w.getY();
				wb = wt + w.getHeight();

				visit:
				{
					if ( i <= first )
					{
						if ( wt >= rbottom )
						{
							break visit;
						}
						else if ( wb <= rtop || ( wt <= rtop && wr <= rleft ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						if ( wb <= rtop )
						{
							break visit;
						}
						else if ( wt >= rbottom || ( wb >= rbottom && wl >= rright ) )
						{
							return;
						}
					}

					if ( ( wl < rright ) && ( wr > rleft ) )
					{
						// blockFillUnclipped clamps clippedBlock in place, so the equality test
						// below compares the clamped rectangle with r.
						intersection( r, w, clippedBlock );
						blockFillUnclipped( clippedBlock );
						if ( clippedBlock.equals( r ) )
						{
							regionLastUsed = i;
							return;
						}
					}
				}

				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
	}

	/**
	 * Clamps r to the frame in place, so the caller's rectangle is changed. A negative origin
	 * moves to 0, and a width or height past the right or bottom edge is cut back.
	 */
	public void blockFillUnclipped( Rect2 r )
	{
		FrameBuffer pFrameBuffer = frameBuffer;
		if ( pFrameBuffer == null )
			return;
		int height = pFrameBuffer.getHeight();
		int width = pFrameBuffer.getWidth();
		if ( CHECK_BOUNDS )
		{
			if ( r.getX() < 0 )
				r.setX( 0 );
			if ( r.getY() < 0 )
				r.setY( 0 );
			if ( r.getX() + r.getWidth() > width )
				r.setWidth( width - r.getX() );
			if ( r.getY() + r.getHeight() > height )
				r.setHeight( height - r.getY() );
		}
		pFrameBuffer.fill( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
	}

	/**
	 * Reads a region as a bitmap, or returns null without a buffer. An index bitmap has its
	 * palette cleared before it is returned.
	 */
	public Bitmap getPixels( Rect2 r )
	{
		FrameBuffer pFrameBuffer = frameBuffer;

		if ( pFrameBuffer == null )
		{
			return null;
		}
		Bitmap b = pFrameBuffer.getPixels( r );
		if ( b instanceof IndexBitmap )
		{
			b.setPalette( (byte[]) null );
		}
		return b;
	}

	/**
	 * Draws glyph data into r. Without clip areas, the glyph rectangle is clamped to the frame;
	 * with them, each area that meets r is passed to the frame buffer's clip-taking glyph blit.
	 * All of r is reported as changed.
	 */
	public void textBitblt( Rect2 r, byte[] glyphData )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		int dleft = r.getX();
		int dtop = r.getY();
		int dwidth = r.getWidth();
		int dheight = r.getHeight();

		if ( regionBufferSize == 0 )
		{
			glyphBltTransparent( dleft, dtop, dwidth, dheight, glyphData );
		}
		else
		{
			final int dright = dleft + dwidth;
			final int dbottom = dtop + dheight;
			int wl;
			int wr;
			int wt;
			int wb;
			Rect2 w;
			final int first = regionLastUsed;
			int i = first;
			while ( i < regionBufferSize )
			{
				w = regionBuffer[ i ];
				wl = w.getX();
				wr = wl + w.getWidth();
				wt = w.getY();
				wb = wt + w.getHeight();

				visit:
				{
					if ( i <= first )
					{
						if ( wt >= dbottom )
						{
							break visit;
						}
						else if ( wb <= dtop || ( wt <= dtop && wr <= dleft ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						if ( wb <= dtop )
						{
							break visit;
						}
						else if ( wt >= dbottom || ( wb >= dbottom && wl >= dright ) )
						{
							break;
						}
					}

					if ( ( wl < dright ) && ( wr > dleft ) )
					{
						if ( r.contains( dright, dbottom ) )
						{
							regionLastUsed = i;
							if ( r.contains( dleft, dtop ) )
							{
								glyphBltTransparent( dleft, dtop, dwidth, dheight, glyphData );
								break;
							}
						}
						glyphBltTransparent( dleft, dtop, dwidth, dheight, glyphData, w );
					}
				}

				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
		fb.newPixels( dleft, dtop, dwidth, dheight );
	}

	/**
	 * Clamps the glyph rectangle to the frame, shrinking it by any negative origin, and returns
	 * when nothing is left. Example: dleft -3 with dwidth 10 becomes dleft 0, dwidth 7.
	 */
	private void glyphBltTransparent( int dleft, int dtop, int dwidth, int dheight, byte glyphData[] )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		int frameWidth = fb.getWidth();
		int frameHeight = fb.getHeight();

		if ( CHECK_BOUNDS )
		{
			if ( dleft < 0 )
			{
				dwidth += dleft;
				dleft = 0;
			}
			if ( dtop < 0 )
			{
				dheight += dtop;
				dtop = 0;
			}

			if ( dleft + dwidth > frameWidth )
			{
				dwidth = frameWidth - dleft;
			}
			if ( dtop + dheight > frameHeight )
			{
				dheight = frameHeight - dtop;
			}

			if ( dwidth <= 0 || dheight <= 0 )
				return;
		}

		fb.glyphBltTransparent( dleft, dtop, dwidth, dheight, glyphData, 0 );    
	}

	private void glyphBltTransparent( int dleft, int dtop, int dwidth, int dheight, byte glyphData[], Rect2 clip )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		fb.glyphBltTransparent( dleft, dtop, dwidth, dheight, glyphData, 0, clip );
	}

	/**
	 * Copies bits unchanged into r, reading from the bitmap's top-left corner and ignoring the
	 * clip list.
	 */
	public void restorePixels( Rect2 r, Bitmap bits )
	{
		FrameBuffer threepointfive = frameBuffer;
		if ( threepointfive == null )
		{
			return;
		}
		rop3pixels( ROP3_SRC, r.getX(), r.getY(), r.getWidth(), r.getHeight(), bits, 0, 0 );
		threepointfive.newPixels( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
	}

	public void flushDisplay()
	{
		FrameBuffer fb = frameBuffer;
		if ( fb != null )
		{
			fb.flush();
		}
	}

	/**
	 * Closes and drops the buffer. Later drawing calls then return early until a new buffer is
	 * made.
	 */
	public void close()
	{
		FrameBuffer fb = frameBuffer;
		if ( fb != null )
		{
			fb.close();
			frameBuffer = null;
		}
	}

	public void setPaletteEntry( int i, int rgb )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb != null )
		{
			fb.setPaletteEntry( i, rgb );
		}
	}

	public void paletteChanged()
	{
	}

	/**
	 * Turns a binary raster code (1 to 16) into a ternary one that ignores the source, by
	 * repeating each two-bit half of the four-bit table. Example: rop2 13 gives 12, then 12 * 20 |
	 * 0 = 240 (0xF0); rop2 6 gives 5, then 4 * 20 | 1 * 5 = 85 (0x55).
	 */
	public void setLineRop( byte rop2 )
	{
		// Subtraction binds tighter than &, so this is (rop2 - 1) & 0xF.
		int rop3 = rop2 - 1 & 0xF;
		lineRop = (byte) ( ( ( rop3 & 0xC ) * 20 ) | ( ( rop3 & 0x3 ) * 5 ) );
	}

	/**
	 * Writes the overlap of a and b into result and returns true, or returns false and leaves
	 * result unchanged when they do not overlap. All bounds are read before writing, so result may
	 * be a or b. Example: (0, 0, 10, 10) and (5, 5, 10, 10) give (5, 5, 5, 5).
	 */
	private boolean intersection( Rect2 a, Rect2 b, Rect2 result )
	{
		int l = Math.max( a.getX(), b.getX() );
		int t = Math.max( a.getY(), b.getY() );
		int r = Math.min( a.getX() + a.getWidth(), b.getX() + b.getWidth() );
		int bo = Math.min( a.getY() + a.getHeight(), b.getY() + b.getHeight() );
		if ( ( l < r ) && ( t < bo ) )
		{
			result.setBounds( l, t, r - l, bo - t );
			return true;
		}
		return false;
	}

	/**
	 * Sets how many clip areas are live. Callers then fill the areas through getClipRegionArea, so
	 * the size must be set first to grow the array. When the array grows, the existing Rect2
	 * objects are kept and new ones are added.
	 */
	public void setClipRegionSize( int size )
	{
		// An offscreen context with a buffer never runs unclipped: size 0 becomes one area
		// covering the whole frame.
		if ( ( size == 0 ) && isOffscreen )
		{
			IReadFrameBuffer fb = frameBuffer;
			if ( fb != null )
			{
				regionBuffer[ 0 ].setBounds( 0, 0, fb.getWidth(), fb.getHeight() );
				size = 1;
			}
		}
		regionBufferSize = size;

		// Keeps the walk start inside the live range; otherwise the walk loops would not run at
		// all.
		if ( regionBufferSize <= regionLastUsed )
		{
			regionLastUsed = 0;
		}
		if ( regionBuffer.length < regionBufferSize )
		{
			Rect2[] r2 = new Rect2[ regionBufferSize ];
			System.arraycopy( regionBuffer, 0, r2, 0, regionBuffer.length );
			for ( int i = regionBuffer.length; i < regionBufferSize; i++ )
				r2[ i ] = new Rect2();
			regionBuffer = r2;
		}
	}

	/**
	 * Copies from bits, or from the frame itself when bits is null, with r as the source rectangle
	 * and dest as the destination's top-left corner. The copy is clipped per area, and the full
	 * destination rectangle is then reported.
	 */
	public void bitBlt( byte rop, Rect2 r, Bitmap bits, CursorPosition dest )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		int dstX = dest.getX();
		int dstY = dest.getY();
		int w = r.getWidth();
		int h = r.getHeight();

		if ( regionBufferSize == 0 )
		{
			rop3pixels( rop, r, bits, dest );
		}
		else
		{
			// Offset from source to destination, used to map each clipped destination piece back
			// into the source.
			int blockToBitmapX = dstX - r.getX();
			int blockToBitmapY = dstY - r.getY();
			int regionLeft;
			int regionRight;
			int regionTop;
			int regionBottom;

			bitBltArea.setBounds( dstX, dstY, w, h );
			regionLeft = dstX;
			regionTop = dstY;
			regionRight = regionLeft + w;
			regionBottom = regionTop + h;

			int leftR;
			int topR;
			int rightR;
			int bottomR;

			final int first = regionLastUsed;
			int i = first;
			while ( i < regionBufferSize )
			{
				Rect2 clipArea = regionBuffer[ i ];

				leftR = clipArea.getX();
				rightR = leftR + clipArea.getWidth();
				topR = clipArea.getY();
				bottomR = topR + clipArea.getHeight();

				visit:
				{
					if ( i <= first )
					{
						if ( topR >= regionBottom )
						{
							break visit;
						}
						else if ( bottomR <= regionTop || ( topR <= regionTop && rightR <= regionLeft ) )
						{
							i = 0;
							break visit;
						}
					}
					else
					{
						if ( bottomR <= regionTop )
						{
							break visit;
						}
						else if ( topR >= regionBottom || ( bottomR >= regionBottom && leftR >= regionRight ) )
						{
							break;
						}
					}

					if ( ( leftR < regionRight ) && ( rightR > regionLeft ) )
					{
						intersection( bitBltArea, clipArea, bitBltClip );
						// The whole destination lies inside this clip area
						boolean haveClipArea = bitBltClip.equals( bitBltArea );
						// Example: r (10, 20, 30, 40) and dest (100, 200) give an offset of (90,
						// 180). Clipped to an area starting at x 110, the piece is destination
						// (110, 200, 20, 40) and source (20, 20, 20, 40).
						bitBltDest.set( bitBltClip.getX(), bitBltClip.getY() );
						bitBltClip.translate( -blockToBitmapX, -blockToBitmapY );
						rop3pixels( rop, bitBltClip, bits, bitBltDest );
						if ( haveClipArea )
						{
							regionLastUsed = i;
							break;
						}
					}
				}

				if ( i == 0 )
				{
					i = first + 1;
				}
				else if ( i <= first )
				{
					i--;
				}
				else
				{
					i++;
				}
			}
		}
		fb.newPixels( dstX, dstY, w, h );
	}

	/**
	 * Screen-to-screen copy from src to dest. With clip areas, pieces are copied in an order that
	 * never overwrites pixels another pending piece still has to read, so overlapping moves copy
	 * correctly.
	 */
	public void bitBlt( byte rop, Rect2 src, CursorPosition dest )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		int dstX = dest.getX();
		int dstY = dest.getY();
		int w = src.getWidth();
		int h = src.getHeight();

		if ( regionBufferSize == 0 )
		{
			rop3pixels( rop, dstX, dstY, w, h, src.getX(), src.getY() );
		}
		else
		{
			bitBltArea.setBounds( dstX, dstY, w, h );
			boolean[] bleeding = new boolean[ regionBufferSize ];
			// Areas that miss the destination are marked as already supplied, so they are never
			// chosen or waited on.
			for ( int i = 0; i < regionBufferSize; i++ )
			{
				bleeding[ i ] = bitBltArea.intersects( regionBuffer[ i ] );
				bleeding[ i ] = !bleeding[ i ];
			}
			// Start the search at the last area when copying down and at the first when copying
			// up, so the areas on the far side of the move are tried first.
			regionLastUsed = src.getY() <= dest.getY() ? regionBufferSize - 1 : 0;

			int srcToDestX = dstX - src.getX();
			int srcToDestY = dstY - src.getY();
			Rect2 b;
			// Example: a move down by 10 over areas A (0, 0, 100, 50) and B (0, 50, 100, 50). A
			// shifted by 10 meets pending B, which still reads from A, so B is copied first and A
			// after it.
			while ( ( b = nextArea( srcToDestX, srcToDestY, bleeding ) ) != null )
			{
				if ( intersection( bitBltArea, b, bitBltClip ) )
				{
					// The source is the clipped destination piece moved back by the offset.
					rop3pixels( rop, bitBltClip.getX(), bitBltClip.getY(), bitBltClip.getWidth(), bitBltClip.getHeight(), bitBltClip.getX() - srcToDestX, bitBltClip.getY() - srcToDestY );
				}
			}

		}
		fb.newPixels( dstX, dstY, w, h );
	}

	/**
	 * Returns the first pending area that can be copied now, searching from regionLastUsed upwards
	 * and then downwards. It returns null when none can, which ends the copy loop.
	 */
	private Rect2 nextArea( int dstMinusSrcX, int dstMinusSrcY, boolean[] supply )
	{
		int i;
		for ( i = regionLastUsed; i < regionBufferSize; i++ )
		{
			if ( canDrawRegion( i, dstMinusSrcX, dstMinusSrcY, supply ) )
			{
				return regionBuffer[ i ];
			}
		}
		for ( i = regionLastUsed - 1; i >= 0; i-- )
		{
			if ( canDrawRegion( i, dstMinusSrcX, dstMinusSrcY, supply ) )
			{
				return regionBuffer[ i ];
			}
		}
		return null;

	}

	/**
	 * Decides whether area i may be written now. Area i moved by the offset is where its current
	 * pixels are copied to. If another pending area overlaps that, it still has to read from area
	 * i, so i must wait. When nothing blocks, i is marked supplied and becomes regionLastUsed.
	 */
	private boolean canDrawRegion( int i, int deltaX, int deltaY, boolean[] supplied )
	{
		if ( supplied[ i ] )
			return false;

		// Uses bitBltClip as scratch; the caller overwrites it through intersection afterwards.
		bitBltClip.copyFrom( regionBuffer[ i ] );
		bitBltClip.translate( deltaX, deltaY );
		int left = bitBltClip.getX();
		int top = bitBltClip.getY();
		int right = left + bitBltClip.getWidth();
		int bottom = top + bitBltClip.getHeight();

		// Refuse the area while another pending area still overlaps its source
		final int first = regionLastUsed;
		int k = first;
		while ( k < regionBufferSize )
		{
			visit:
			{
				if ( k == i )
					break visit;
				if ( supplied[ k ] )
					break visit;

				Rect2 b = regionBuffer[ k ];

				int bLeft = b.getX();
				int bRight = bLeft + b.getWidth();
				int bTop = b.getY();
				int bBottom = bTop + b.getHeight();

				if ( k <= first )
				{
					if ( bTop >= bottom )
					{
						break visit;
					}
					else if ( bBottom <= top || ( bTop <= top && bRight <= left ) )
					{
						k = 0;
						break visit;
					}
				}
				else
				{
					if ( bBottom <= top )
					{
						break visit;
					}
					else if ( bTop >= bottom || ( bBottom >= bottom && bLeft >= right ) )
					{
						break;
					}
				}
				if ( bLeft < right && bRight > left )
				{
					return false;
				}
			}

			if ( k == 0 )
			{
				k = first + 1;
			}
			else if ( k <= first )
			{
				k--;
			}
			else
			{
				k++;
			}
		}
		supplied[ i ] = true;
		regionLastUsed = i;
		return true;
	}

	/**
	 * Returns the live rectangle, so callers fill a clip area by changing it.
	 */
	public Rect2 getClipRegionArea( int i )
	{
		return regionBuffer[ i ];
	}

	public int getColorMode()
	{
		return colorMode;
	}

	public DimSize getSize()
	{
		return size;
	}

	public ColorModel getCurrentColorModel()
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return null;
		}
		return fb.getTranslationColorModel();
	}

	public Bitmap getBitmap()
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return null;
		}
		return fb.asBitmap();
	}

	/**
	 * Returns the context's own object.
	 */
	public CursorPosition getWireState()
	{
		return wireState;
	}

	public FrameBuffer getFrameBuffer()
	{
		return frameBuffer;
	}

	/**
	 * Copies the whole bitmap to srcPos unchanged, clamped to the frame but not to the clip list.
	 */
	public void bitbltTrick( CursorPosition srcPos, Bitmap bits )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}
		rop3pixels( ROP3_SRC, bits, srcPos );
		fb.newPixels( srcPos.getX(), srcPos.getY(), bits.getWidth(), bits.getHeight() );
	}

	public void bitbltTrick( CursorPosition posn, Rect2 r, Bitmap bits )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
			return;
		// r is cut down to the bitmap's bounds when they overlap; otherwise r is used as given and
		// the later source clamping limits it. trickClip is the same object as bitBltArea.
		trickClip.setBounds( 0, 0, bits.getWidth(), bits.getHeight() );
		if ( intersection( r, trickClip, trickClip ) )
		{
			r = trickClip;
		}
		rop3pixels( ROP3_SRC, r, bits, posn );
		fb.newPixels( posn.getX(), posn.getY(), r.getWidth(), r.getHeight() );
	}

	/**
	 * True when the high and low nibbles of the code differ. In a ternary raster code the pattern
	 * selects the nibble, so equal nibbles mean the result does not depend on the pattern: 0xCC
	 * gives false and 0xF0 gives true.
	 */
	static boolean isRopNonTrivial( final byte rop )
	{
		return ( ( rop ^ ( rop >>> 4 ) ) & 0x0F ) != 0;
	}

	/**
	 * The source is the bitmap or, when it is null, the frame buffer itself. r is the source
	 * rectangle and dest the destination corner.
	 */
	private void rop3pixels( byte rop, Rect2 r, Bitmap b, CursorPosition dest )
	{
		if ( b == null )
		{
			// No source bitmap: the source is the frame buffer itself
			rop3pixels( rop, dest.getX(), dest.getY(), r.getWidth(), r.getHeight(), r.getX(), r.getY() );
		}
		else
		{
			rop3pixels( rop, dest.getX(), dest.getY(), r.getWidth(), r.getHeight(), b, r.getX(), r.getY() );
		}
	}

	private void rop3pixels( byte rop, Bitmap bits, CursorPosition dest )
	{
		rop3pixels( rop, dest.getX(), dest.getY(), bits.getWidth(), bits.getHeight(), bits, 0, 0 );
	}

	private void rop3pixels( byte rop, Rect2 r )
	{
		rop3pixels( rop, r.getX(), r.getY(), r.getWidth(), r.getHeight() );
	}
	
	/**
	 * Clamps a destination-only operation to the frame, trimming the width and height by any
	 * negative origin. Example: x -5 with w 20 becomes x 0, w 15.
	 */
	private void rop3pixels( final byte rop, int x, int y, int w, int h )
	{
		FrameBuffer fb = frameBuffer;
		if ( fb == null )
		{
			return;
		}

		int height = fb.getHeight();
		int width = fb.getWidth();
		{
			if ( x < 0 )
			{
				w += x;
				x = 0;
			}
			if ( y < 0 )
			{
				h += y;
				y = 0;
			}
			if ( ( x + w ) > width )
			{
				w = width - x;
			}
			if ( ( y + h ) > height )
			{
				h = height - y;
			}
			if ( w <= 0 || h <= 0 )
				return;
		}

		fb.rop3pixels( rop, x, y, w, h );
	}
	
	/**
	 * Clamps a screen-to-screen operation in two steps: first the destination to the frame, moving
	 * the source start by the same amount, then the source to the frame, moving the destination.
	 * Example: x -4, srcX 10 and w 20 become x 0, srcX 14 and w 16.
	 */
	private void rop3pixels( final byte rop, final int x, final int y, int w, int h, final int srcX, final int srcY )
	{
		FrameBuffer frameBuffer = GraphicsContext.this.frameBuffer;
		if ( frameBuffer == null )
		{
			return;
		}
		int dstH = frameBuffer.getHeight();
		int dstW = frameBuffer.getWidth();

		int rsx = srcX;
		int x1 = x;
		int w1 = w;
		int rsy = srcY;
		int y1 = y;

		{
			if ( x1 < 0 )
			{
				rsx -= x1;
				w1 += x1;
				x1 = 0;
			}
			if ( y1 < 0 )
			{
				rsy -= y1;
				h += y1;
				y1 = 0;
			}
			if ( x1 + w1 > dstW )
			{
				w1 = dstW - x1;
			}
			if ( y1 + h > dstH )
			{
				h = dstH - y1;
			}
			if ( rsx < 0 )
			{
				w1 += rsx;
				x1 -= rsx;
				rsx = 0;
			}
			if ( rsy < 0 )
			{
				h += rsy;
				y1 -= rsy;
				rsy = 0;
			}
			if ( rsx + w1 > dstW )
			{
				w1 = dstW - rsx;
			}
			if ( rsy + h > dstH )
			{
				h = dstH - rsy;
			}
			if ( w1 <= 0 || h <= 0 )
				return;
		}
		
		frameBuffer.rop3pixels( rop, x1, y1, w1, h, rsx, rsy );
	}

	/**
	 * Same two-step clamping as the screen-to-screen version, except the source is limited to the
	 * bitmap's width and height instead of the frame.
	 */
	private void rop3pixels( final byte rop, final int x, final int y, int w, int h, final Bitmap bits, final int srcX, final int srcY )
	{
		FrameBuffer frameBuffa = frameBuffer;
		if ( frameBuffa == null )
		{
			return;
		}

		int dstH = frameBuffa.getHeight();
		int dstW = frameBuffa.getWidth();
		int w2 = w;
		int h2 = h;
		int w1 = bits.getWidth();
		int h1 = bits.getHeight();

		int rsx = srcX;
		int x1 = x;
		int w3 = w2;
		int rsy = srcY;
		int y1 = y;

		{
			if ( x1 < 0 )
			{
				rsx -= x1;
				w3 += x1;
				x1 = 0;
			}
			if ( y1 < 0 )
			{
				rsy -= y1;
				h2 += y1;
				y1 = 0;
			}
			if ( x1 + w3 > dstW )
			{
				w3 = dstW - x1;
			}
			if ( y1 + h2 > dstH )
			{
				h2 = dstH - y1;
			}
			if ( rsx < 0 )
			{
				w3 += rsx;
				x1 -= rsx;
				rsx = 0;
			}
			if ( rsy < 0 )
			{
				h2 += rsy;
				y1 -= rsy;
				rsy = 0;
			}
			if ( rsx + w3 > w1 )
			{
				w3 = w1 - rsx;
			}
			if ( rsy + h2 > h1 )
			{
				h2 = h1 - rsy;
			}
			if ( w3 <= 0 || h2 <= 0 )
				return;
		}

		frameBuffa.rop3pixels( rop, x1, y1, w3, h2, bits, rsx, rsy );
	}

	/**
	 * Selects the stored solid colour as currentColor; the three methods below do the same for the
	 * line, text and text background colours.
	 */
	public void useSolidColor()
	{
		currentColor = currentSolidColor;
	}

	public void useLineColor()
	{
		currentColor = currentLineColor;
	}

	public void useTextColor()
	{
		currentColor = currentTextColor;
	}

	public void useTextBgColor()
	{
		currentColor = currentTextBgColor;
	}
}
