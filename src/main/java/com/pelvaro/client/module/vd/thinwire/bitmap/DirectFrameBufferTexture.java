/*
 * Keeps a width-by-height frame of 32-bit pixels in a direct, native-order IntBuffer and supports
 * only part of the FrameBuffer contract: solid fills, plain source copies from a direct bitmap,
 * and size queries. Both drawing paths clip their rectangles in Java and then pass the buffer,
 * start offsets and strides to NativeGraphicsLibBase. The other methods go through
 * UnsupportedMethod, and a per-method flag decides whether the call throws an assertion error or
 * only logs. Callers read or upload the frame through getIntBufferPixels.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.DebugAssert;
import com.pelvaro.hdx.client.LogHelper;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import geometry.Rect2;

public class DirectFrameBufferTexture implements FrameBuffer
{
	private final GraphicsContext m_context;
	private final int m_iHeight;
	/**
	 * Row-major with one int per pixel, so pixel (x, y) sits at y * m_iWidth + x; the row stride
	 * equals the width, which is what getLineSkip reports.
	 */
	private final IntBuffer m_ibPixels;
	private final int m_iWidth;
	
	public DirectFrameBufferTexture(final int iWidth,
	                               final int iHeight, 
	                               final GraphicsContext context)
	{
		LogHelper.logInfo( 8L, "DirectFrameBufferTexture.ctor() - top.  width: " + iWidth +
				              ", height:" + iHeight );
		m_iWidth = iWidth;
		m_iHeight = iHeight;
		m_context = context;
		
		// Four bytes per pixel, so a 1920x1080 frame takes 8,294,400 bytes; native byte order lets
		// the native routines read each int in the platform's own layout.
		m_ibPixels = ByteBuffer.allocateDirect(4 * iWidth * iHeight)
			                   .order(ByteOrder.nativeOrder()).asIntBuffer();
	}
	
	private void UnsupportedMethod( final String methodName, 
			                        final boolean shouldBreakInDebugger )
	{
		UnsupportedOperation( methodName, "this method is unsupported by DirectFrameBufferTexture", shouldBreakInDebugger );
	}
	
	/**
	 * Returns early when the flag is false and the 1024 category is disabled, which skips building
	 * the message; a true flag always throws, so code after such a call does not run.
	 */
	private void UnsupportedOperation( final String methodName, 
			                           final String description, 
			                           final boolean shouldBreakInDebugger )
	{
		if ( !shouldBreakInDebugger && !LogHelper.isLevelEnabled( 4, 1024L ) )
		{
			return;
		}

		final String completeDescription = "DirectFrameBuffer." + methodName + "() - " + description;
		if ( shouldBreakInDebugger )
		{
			throw DebugAssert.newAssertionError( completeDescription );
		}

		LogHelper.logInfo( 1024L, completeDescription );
	}
	

	@Override
	public Region GetDirtyRegion()
	{
		// The true flag makes this call throw, so the return below is never reached.
		UnsupportedMethod( "GetDirtyRegion", true );
		return null;
	}
	
	@Override
	public boolean GetContentDrawnToScreen()
	{
		UnsupportedMethod( "GetContentDrawnToScreen", true );
		return false;
	}

	@Override
	public void SetContentDrawnToScreen(boolean contentDrawnToScreen)
	{		
		UnsupportedMethod( "SetContentDrawnToScreen", true );

	}

	@Override
	public void SetDirtyRects(Region invalidMap)
	{		
		UnsupportedMethod( "SetDirtyRects", true );
	}
	
	@Override
	public boolean GetMustRenderToScreen()
	{
		UnsupportedMethod( "GetMustRenderToScreen", true );
		return false;
	}
	
	@Override
	public void SetMustRenderToScreen(boolean mustRenderToScreen)
	{
		UnsupportedMethod( "SetMustRenderToScreen", true );
	}
	
	@Override
	public int GetFlipId()
	{
		UnsupportedMethod( "GetFlipId", true );
		return 0;
	}

	@Override
	public void close()
	{
		// close, dumpStats, flush, newPixels and setRefreshRate pass false, so they only log (when
		// enabled) and can be called routinely without failing.
		UnsupportedMethod( "close", false );
	}

	@Override
	public void copyPixels(android.graphics.Bitmap aBitmap, int srcX, int srcY, int x, int y)
	{
		UnsupportedMethod( "copyPixels", true );
	}

	@Override
	public void copyPixels(int srcX, int srcY, int x, int y, int width, int height)
	{
		UnsupportedMethod( "copyPixels", true );
	}

	@Override
	public void drawLineInternal(int code, int Xa, int Ya)
	{
		UnsupportedMethod( "drawLineInternal", true );
	}

	@Override
	public void dumpStats(PrintStream out)
	{
		UnsupportedMethod( "dumpStats", false );
	}

	
	@Override
	public void fill(final int x, 
			         final int y, 
			         final int w, 
			         final int h)
	{
		// The level check avoids String.format and boxing on every fill when debug logging is off.
		if ( LogHelper.isLevelEnabled( 3, 8L ) )
		{
			LogHelper.logDebug( 8L,
		                String.format( "DirectFrameBufferTexture.fill() - top.  x: %d, y: %d, w: %d, h: %d, color: 0x%08x",
		                               Integer.valueOf( x ),
		                               Integer.valueOf( y ),
		                               Integer.valueOf( w ),
		                               Integer.valueOf( h ),
		                               Integer.valueOf( m_context.currentColor ) ) );
		}
		
		// Clips to the buffer, with right and bottom exclusive; for example x = -10, w = 30 on a
		// 100-wide buffer gives left 0, right 20. The long sums stop x + w from overflowing when
		// both are large.
		final int left = Math.max( x, 0 );
		final int top = Math.max( y, 0 );
		final int right = (int) Math.min( (long) x + w, (long) m_iWidth );
		final int bottom = (int) Math.min( (long) y + h, (long) m_iHeight );
		// An empty or fully off-screen rectangle leaves the native call out.
		if ( right <= left || bottom <= top )
		{
			return;
		}
		
		// OR-ing 0xFF000000 forces the alpha byte to fully opaque whatever the current colour
		// holds.
		if ( !NativeGraphicsLibBase.NativeFillRect( m_ibPixels, 
				                              m_iWidth,
				                              0xFF000000 | m_context.currentColor, 
				                              left,
				                              top,
				                              right,		
				                              bottom) )
		{
			// This warning is logged only when the native call reports a failure.
			LogHelper.logWarning( 8L, "NativeGraphicsLibBase.NativeFillRect() failed" );
		}
	}

	@Override
	public void flush()
	{
		UnsupportedMethod( "flush", false );
	}

	@Override
	public Bitmap getPixels(Rect2 aRect2)
	{
		UnsupportedMethod( "getPixels", true );
		return null;
	}

	@Override
	public boolean isDeep()
	{
		// Always reports deep pixels, which fits the one-int-per-pixel layout.
		return true;
	}

	@Override
	public void newPixels(int i, int j, int k, int l)
	{
		UnsupportedMethod( "newPixels", false );
	}

	@Override
	public void rop3pixels(byte rop3, int x, int y, int w, int h, Bitmap src, int srcX, int srcY)
	{
		if ( LogHelper.isLevelEnabled( 3, 8L ) )
		{
			LogHelper.logDebug( 8L, "DirectFrameBufferTexture.rop3pixels() - top.  rop3: " + 
			          (int) rop3 + 
			          "(" + RopToString(rop3) + ")" +
			          ", x:" + x +
			          ", y:" + y +
			          ", w: " + w +
			          ", h:" + h + 
			          ", src: " + src.toString() + 
			          ", sx: " + srcX +
			          ", sy:" + srcY );
		}
		
		// Only direct bitmaps with a plain source copy are handled here
		if ( src.getType() != 0 )
		{
			UnsupportedOperation( "rop3pixels", "The bitmap type is not supported", true );
		}
		
		// SRC_ROP is the int 204, so it is cast to byte (-52) to match the signed rop3 argument.
		if ( rop3 != (byte)SRC_ROP )
		{
			UnsupportedOperation( "rop3pixels", "The rop3 operation is not supported", true );
		}

		// The cast relies on the type check above having thrown for any other bitmap type.
		DirectBitmap dbmp = (DirectBitmap) src;
		int stride = src.getLineSkip();
		
		// Clip the operation to the source origin and the frame buffer bounds
		int dx = x, dy = y, sx = srcX, sy = srcY, cw = w, ch = h;
		// Negative source or destination origins move both origins inward and shrink the size to
		// match; for example x = 5, srcX = -3, w = 10 becomes dx 8, sx 0, cw 7. Only the frame
		// buffer's right and bottom edges limit the size here, and the source extent is checked
		// next.
		if ( sx < 0 ) { dx -= sx; cw += sx; sx = 0; }
		if ( sy < 0 ) { dy -= sy; ch += sy; sy = 0; }
		if ( dx < 0 ) { sx -= dx; cw += dx; dx = 0; }
		if ( dy < 0 ) { sy -= dy; ch += dy; dy = 0; }
		if ( cw > m_iWidth - dx ) { cw = m_iWidth - dx; }
		if ( ch > m_iHeight - dy ) { ch = m_iHeight - dy; }
		if ( cw <= 0 || ch <= 0 )
		{
			return;
		}
		
		int[] src_pixels = dbmp.pixels;
		// Index of the first clipped source pixel, computed in long; for example stride 100, sy 2,
		// sx 3, offset 0 gives 203, and ch 4 puts the last row at 503. Taking min and max keeps
		// the check correct for a negative stride, where the last row lies below the first.
		long firstRow = ((long) stride * sy) + sx + dbmp.pixelOffset;
		long lastRow = firstRow + ((long) stride * (ch - 1));
		long lowest = Math.min( firstRow, lastRow );
		long highest = Math.max( firstRow, lastRow ) + cw - 1;
		// With cw 10 in the example above, the highest index touched is 512, and it must fit
		// inside the pixel array, or the copy is skipped with a warning.
		if ( src_pixels == null || lowest < 0 || highest >= src_pixels.length )
		{
			LogHelper.logWarning( 8L, "DirectFrameBufferTexture.rop3pixels() - source rectangle outside of bitmap" );
			return;
		}
		int src_index = (int) firstRow;
		
		IntBuffer dst_pixels = m_ibPixels;
		int dst_index = (dy * m_iWidth) + dx;
		// Start of the row after the last destination row, in the same column; for example dx 8,
		// dy 2, width 100, ch 3 gives 208 and 508.
		int dst_lastPixel = dst_index + (m_iWidth * ch);
		
		if (!NativeGraphicsLibBase.TempRop3PixelsDirectSrcRop( dst_pixels, 
				                               src_pixels, 
				                               dst_index, 
				                               src_index, 
				                               dst_lastPixel,
				                               cw, 
  			                                   m_iWidth, 
  			                                   stride))
		{
			// A failed native copy is raised as a tagged assertion error, whereas a failed fill
			// only logs a warning.
			throw DebugAssert.newTaggedAssertionError( 
					"DirectFrameBufferTexture.rop3pixels - " + 
							"NativeGraphicsLibBase.TempRop3PixelsDirectSrcRop() failed", 
							8L);
		}
	}

	@Override
	public void rop3pixels(byte rop3, int x, int y, int w, int h)
	{
		UnsupportedMethod( "rop3pixels", true );
	}

	@Override
	public void rop3pixels(byte rop3, int x, int y, int w, int h, int sx, int sy)
	{
		UnsupportedMethod( "rop3pixels", true );
	}

	@Override
	public void stretchBits(Bitmap bitmap, Rect2 src, Rect2 dest, Rect2 boundingRect)
	{
		UnsupportedMethod( "stretchBits", true );
	}

	@Override
	public Bitmap asBitmap()
	{
		UnsupportedMethod( "asBitmap", true );
		return null;
	}

	@Override
	public int[] getBasePixels()
	{
		UnsupportedMethod( "getBasePixels", true );
		return null;
	}
	
	/**
	 * Returns the live buffer itself, so pixels written here or by the caller are shared.
	 */
	public IntBuffer getIntBufferPixels()
	{
		return m_ibPixels;
	}

	@Override
	public int getHeight()
	{
		return m_iHeight;
	}

	@Override
	public int getLineSkip()
	{
		// No row padding is kept, so the line skip in pixels is just the width.
		return m_iWidth;
	}

	@Override
	public int getPaletteEntry(int index)
	{
		UnsupportedMethod( "getPaletteEntry", true );
		return 0;
	}

	@Override
	public int getWidth()
	{
		return m_iWidth;
	}

	@Override
	public void glyphBltTransparent(int x, int y, int w, int h, byte[] glyphData, int offset)
	{
		UnsupportedMethod( "glyphBltTransparent", true );
	}

	@Override
	public void glyphBltTransparent(int x, int y, int w, int h, byte[] glyphData, int offset, Rect2 clipRect)
	{
		UnsupportedMethod( "glyphBltTransparent", true );
	}

	@Override
	public void restorePixels(int x, int y, int w, int h, byte[] bitBuffer, int byteOffset)
	{
		UnsupportedMethod( "restorePixels", true );
	}

	@Override
	public int savePixels(int x, int y, int w, int h, byte[] bitBuffer, int byteOffset)
	{
		UnsupportedMethod( "savePixels", true );
		return 0;
	}

	@Override
	public void setPaletteEntry(int index, int value)
	{
		UnsupportedMethod( "setPaletteEntry", true );
	}

	@Override
	public void setRefreshRate(int rate)
	{
		UnsupportedMethod( "setRefreshRate", false );
	}
	
	/**
	 * Used only to label debug output; cases whose constants exceed 127 are cast to byte so they
	 * match the signed switch value.
	 */
	static private String RopToString( final byte rop3 )
	{
		switch ( rop3 )
		{
			case NOTXORPEN_ROP:
				return "NOTXORPEN_ROP";
				
			case INVERT_ROP:
				return "INVERT_ROP";

			case XORPEN_ROP:
				return "XORPEN_ROP";
				
			case (byte)PEN_ROP:
				return "PEN_ROP";
				
			case SRC_ROP2:
				return "SRC_ROP2";

			case (byte)SRC_ROP:
				return "SRC_ROP";
				
			case BLACK_ROP:
				return "BLACK_ROP";
			
			case (byte)WHITE_ROP:
				return "WHITE_ROP";
			
			default:
				return "(unrecognized)";
		}
	}

	@Override
	public ColorModel getTranslationColorModel()
	{
		// Returns null without logging, unlike the unsupported methods.
		return null;
	}
	
	/**
	 * Raster operation codes; SRC_ROP, PEN_ROP and WHITE_ROP are ints because their values exceed
	 * the byte range, and they are cast to byte wherever they are compared.
	 */
	private static final byte BLACK_ROP = 0;
	private static final byte XORPEN_ROP = 90;
	private static final int SRC_ROP = 204;
	private static final byte INVERT_ROP = 85;
	private static final int PEN_ROP = 240; // 0x000000F0
	private static final byte SRC_ROP2 = 12;
	private static final byte NOTXORPEN_ROP = (byte)165;
	private static final int WHITE_ROP = 255; // 0x000000ff;

}
