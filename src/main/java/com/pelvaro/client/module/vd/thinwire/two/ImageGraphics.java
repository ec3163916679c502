/*
 * Decodes drawing commands from a TwTwoReadStream and applies them to a GraphicsContext: raster-op
 * blits with or without a source bitmap, blits of cached bitmaps at a position (optionally clipped
 * and added to a caller's dirty region), and pattern or solid brush setup. Each method reads its
 * command's fields in the order the stream carries them, so reads must not be reordered or
 * skipped. The scratch rectangles and points in the fields are overwritten by every command rather
 * than allocated per call. A WinstationDriver, if set, is only used to request a redraw when a
 * blit's source cannot be found.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;

import java.io.IOException;

import geometry.CursorPosition;
import geometry.Rect2;

final class ImageGraphics {
	private static final int BRUSH_OFFSET_FLAG = 1 << 1;

	/**
	 * Scratch objects reused by every command; their values only hold until the next read into
	 * them.
	 */
	private final CursorPosition trickOrigin = new CursorPosition();
	private final Rect2 trickClip = new Rect2();
	private final Rect2 bltRect = new Rect2();
	private final CursorPosition bltPoint = new CursorPosition();
	private final CursorPosition brushOffset = new CursorPosition();
	private final OffScreenGraphics offscreen;

	private WinstationDriver wd;

	public ImageGraphics(OffScreenGraphics g) {
		offscreen = g;
	}

	private void noSrcBitblt(final byte rop,
			final GraphicsContext context,
			final TwTwoReadStream stream) throws IOException {
		stream.readRectangle(bltRect);
		context.bitBlt(rop, bltRect);
	}

	/**
	 * Flag bit 1 picks a palette bitmap over a cached one, bit 2 means an explicit rectangle
	 * follows, and bit 4 means the source is an offscreen surface named by a two-byte handle; with
	 * bit 4 the palette bit is ignored.
	 */
	private void srcBitblt(final byte rop,
			final GraphicsContext in_context,
			final TwTwoReadStream stream,
			final MemoryCache cache) throws IOException {
		final int flags = stream.readUInt1();
		final boolean palette = (flags & 1) != 0;
		final boolean absRect = (flags & 2) != 0;
		final boolean handle = (flags & 4) != 0;

		Bitmap src;
		if (handle) {
			final int h = stream.readUInt2();
			final GraphicsContext source = offscreen.getGraphicsContext(h);
			if (source == null) {
				// Choose the destination size so that the destination
				// rectangle falls entirely on the destination.
				src = null;
				bltRect.setToSize(in_context.getSize());
			} else {
				src = source.getBitmap();
				if (src == null) {
					// Choose the source size so that the source
					// rectangle lies entirely in the source image.
					bltRect.setToSize(source.getSize());
				}
			}
		} else {
			if (palette) {
				src = stream.readPaletteBitmap(cache);
			} else {
				src = stream.readCachedBitmap(cache);
			}
		}
		if (absRect) {
			stream.readAbsoluteRectangle(bltRect);
		} else if (src != null) {
			// Without an explicit rectangle the whole source is blitted, e.g. a 32x16 bitmap gives
			// (0,0)-(32,16).
			bltRect.setBounds(0, 0, src.getWidth(), src.getHeight());
		}
		stream.readCoordinate(bltPoint);
		// With no source pixels, the area at bltPoint with bltRect's size is asked to be redrawn
		// instead; with no driver set, nothing is drawn.
		if (src != null) {
			in_context.bitBlt(rop, bltRect, src, bltPoint);
		} else if (wd != null) {
			wd.writePacketRedraw(bltPoint.getX(), bltPoint.getY(),
					bltRect.getWidth(), bltRect.getHeight());
		}
	}

	void cmdBitBlt(final GraphicsContext context,
			final TwTwoReadStream stream,
			final MemoryCache cache) throws IOException {
		final byte rop = stream.readByte();
		// Only source-using rops carry the flags and source fields that srcBitblt reads.
		if (ropUsesSource(rop)) {
			srcBitblt(rop, context, stream, cache);
		} else {
			noSrcBitblt(rop, context, stream);
		}
	}

	void cmdBitBltTrick2(final GraphicsContext in_context, final TwTwoReadStream stream, final MemoryCache cache, Region dirtyRegion) throws IOException {
		// read the handle
		final int nHandle = stream.readUInt2();
		// and the position at which to draw the bitmap
		stream.readCoordinate(trickOrigin);
		// The handle and origin are read before this check, so they are consumed whether or not
		// the bitmap is dropped.
		if (ReceiverConfigManager.getSettings().getTwBitmaps() == ReceiverConfigFile.TwBitmapsBehavior.DROP ||
			ReceiverConfigManager.getSettings().getTwBitmaps() == ReceiverConfigFile.TwBitmapsBehavior.TEST) {
			return; // Drop the TW bitmap
		}
		
		Bitmap bm = stream.readBitmap(cache, nHandle, true);
		if (LogHelper.isLevelEnabled(4, 8200L)) {
			LogHelper.logDebug(8200L,
					"BITBLTTRICK: cache handle: " + nHandle +
					", destination: " + trickOrigin.getX() + "x" + trickOrigin.getY() +
					", size: " + bm.getWidth() + "x" + bm.getHeight());
		}
		
		// In outline mode the outline is drawn into the bitmap before it is blitted.
		if (ReceiverConfigManager.getSettings().getTwBitmaps() == ReceiverConfigFile.TwBitmapsBehavior.OUTLINE) {
			bm.drawOutline(ReceiverConfigManager.getSettings().getTwBitmapsOutlineColorArgb(),
					ReceiverConfigManager.getSettings().getTwBitmapsOutlineWidth());
		}
		
		in_context.bitbltTrick(trickOrigin, bm);
		
		// Track the drawn area in the dirty region, when one is supplied
		if (null != dirtyRegion) {
			// The tracked area is the full bitmap at the origin: origin (10,20) with a 64x32
			// bitmap adds (10,20)-(74,52).
			dirtyRegion.Add(trickOrigin.getX(), trickOrigin.getY(),
					trickOrigin.getX() + bm.getWidth(), trickOrigin.getY() + bm.getHeight());
			if (LogHelper.isLevelEnabled(2, 8L)) {
				LogHelper.logVerbose(8L,
					"cmdBitBltTrick(): Adding rect " +
						trickOrigin.getX() + "," + trickOrigin.getY() + "-" +
						(trickOrigin.getX() + bm.getWidth()) + "," + (trickOrigin.getY() + bm.getHeight()) +
						"[" + bm.getWidth() + "x" + bm.getHeight() + "]");
			}
			
			if (LogHelper.isLevelEnabled(2, 8L)) {
				LogHelper.logVerbose(8L, "cmdBitBltTrick(): new dirty region: " + dirtyRegion.toString() +
						", " + dirtyRegion.toStringDetails(true));
			}
		}
	}
	
	
	void cmdBitBltTrickPartial(final GraphicsContext in_context, final TwTwoReadStream stream, final MemoryCache cache, Region dirtyRegion) throws IOException {
		// The clip rectangle precedes the handle and origin in the stream.
		stream.readAbsoluteRectangle(trickClip);
		final int nHandle = stream.readUInt2();
		stream.readCoordinate(trickOrigin);
	
		if (LogHelper.isLevelEnabled(3, 8L)) {
			LogHelper.logDebug(8L,
					"BitBltTrick Partial: cache handle: " + nHandle +
					", destination: " + trickOrigin.getX() + "x" + trickOrigin.getY() +
					", clipping rect: " + trickClip.getX() + "," + trickClip.getY() +
							"-" + (trickClip.getX() + trickClip.getWidth()) + "," + (trickClip.getY() + trickClip.getHeight()) +
						" (" + trickClip.getWidth() + "x" + trickClip.getHeight() + ")");
			
		}
		
		if ((ReceiverConfigManager.getSettings().getTwBitmaps() == ReceiverConfigFile.TwBitmapsBehavior.DROP) ||
				(ReceiverConfigManager.getSettings().getTwBitmaps() == ReceiverConfigFile.TwBitmapsBehavior.TEST)) {
			return; // Drop the TW bitmap
		}
		
		Bitmap bm = stream.readBitmap(cache, nHandle, true);
		
		if (ReceiverConfigManager.getSettings().getTwBitmaps() == ReceiverConfigFile.TwBitmapsBehavior.OUTLINE) {
			bm.drawOutline(ReceiverConfigManager.getSettings().getTwBitmapsOutlineColorArgb(),
					ReceiverConfigManager.getSettings().getTwBitmapsOutlineWidth());
		}
	
		in_context.bitbltTrick(trickOrigin, trickClip, bm);
		
		// Track the drawn area in the dirty region, when one is supplied
		if (dirtyRegion != null) {
			// The tracked area uses the clip's size, not the bitmap's: origin (100,50) with a 16x8
			// clip adds (100,50)-(116,58).
			dirtyRegion.Add(trickOrigin.getX(), trickOrigin.getY(),
					trickOrigin.getX() + trickClip.getWidth(), trickOrigin.getY() + trickClip.getHeight());
			if (LogHelper.isLevelEnabled(2, 8L)) {
				LogHelper.logVerbose(8L,
						"cmdBitbltTrickPartial(): Adding rect " + trickOrigin.getX() + "," + trickOrigin.getY() + 
						"-" + (trickOrigin.getX() + trickClip.getWidth()) + "," + (trickOrigin.getY() + trickClip.getHeight()) +
						"[" + trickClip.getWidth() + "x" + trickClip.getHeight() + "]");
			}
		}
	}

	public void cmdNewPatternBrush(final GraphicsContext context,
			final TwTwoReadStream stream,
			final MemoryCache cache) throws IOException {
		final int flags = stream.readUInt1();
		// Bit 0 selects a cached brush entry over an uncached bitmap, and bit 1 means an offset
		// follows the brush data.
		final boolean hasOffset = (flags & BRUSH_OFFSET_FLAG) != 0;
		final boolean brushIndex = (flags & 1) != 0;
		final Bitmap brush;
		if (brushIndex) {
			brush = stream.readBrushEntry(cache);
		} else {
			brush = stream.readUncachedBitmap(cache);
		}
		// Without the offset flag the context keeps whatever brush offset it had before.
		if (hasOffset) {
			stream.readUIntXY(brushOffset);
			context.setBrushOffset(brushOffset);
		}
		context.setBrush(brush);
	}

	public void cmdNewSolidBrush(final GraphicsContext context, final TwTwoReadStream stream) throws IOException {
		int ccm = context.getColorMode();
		// Modes 1 to 3 read one byte, mode 4 a 16-bit colour and mode 5 a full RGB value; any
		// other mode reads nothing and leaves the brush colour unchanged.
		switch (ccm) {
		case 1:
		case 2:
		case 3:
			context.setSolidBrushColor(stream.readByte());
			break;
		case 4:
			context.setSolidBrushColor(stream.readRGB16());
			break;
		case 5:
			context.setSolidBrushColor(stream.readRGB());
			break;
		default:
			break;
		}
	}

	void cmdBitBltWithPoint(final GraphicsContext context,
			final TwTwoReadStream stream,
			final MemoryCache cache) throws IOException {
				final byte rop = stream.readByte();
		stream.readRectangle(bltRect);
		stream.readCoordinate(bltPoint);
		// Unlike cmdBitBlt, the rop is not checked here; the rectangle and point are always read.
		context.bitBlt(rop, bltRect, bltPoint);
	}

	public void setWinstationDriver(WinstationDriver winstationDriver) {
		wd = winstationDriver;
	}
	
	/**
	 * Return true if and only if a particular rop code uses source data.
	 */
	private static boolean ropUsesSource(final byte bRop) {
		// Compares each masked bit with the one two places above it. For 0xF0, 0xFFFFFFF0 ^
		// 0x3FFFFFFC = 0xC000000C, and masking with 0x33 gives 0, so no source. For 0xCC,
		// 0xFFFFFFCC ^ 0x3FFFFFF3 = 0xC000003F, giving 0x33, so source. Sign extension of the byte
		// does not reach the masked bits.
		return ((bRop ^ (bRop >>> 2)) & 0x33) != 0;
	}
}
