package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

import geometry.CursorPosition;
import geometry.DimSize;
import geometry.Rect2;

/**
 * Text of the thinwire 2 driver (TW2_CMD_TEXT_OUT and the text colours). A text out names a glyph
 * set in the memory cache (type MemoryCache.ID_GLYPH): its glyphs are drawn in the text colour at
 * their offsets from the text's position, over an opaque background first when the text mode is
 * opaque.
 */
final class TextGraphics {
	private final Rect2 background = new Rect2();
	private final Rect2 glyphArea = new Rect2();
	private final CursorPosition origin = new CursorPosition();
	private final CursorPosition offset = new CursorPosition();
	private final DimSize glyphSize = new DimSize();

	void cmdChangeTextColor(final GraphicsContext context, final TwTwoReadStream input) throws IOException {
		switch (context.getColorMode()) {
		case BitmapDecoder.GCS_PALETTED_1BIT:
		case BitmapDecoder.GCS_PALETTED_4BIT:
		case BitmapDecoder.GCS_PALETTED_8BIT:
			context.setTextColor(input.readByte());
			break;
		case BitmapDecoder.GCS_RGB_16BIT:
			context.setTextColor(input.readRGB16());
			break;
		case BitmapDecoder.GCS_RGB_24BIT:
			context.setTextColor(input.readRGB());
			break;
		}
	}

	void cmdChangeTextBackgroundColor(final GraphicsContext context, final TwTwoReadStream input) throws IOException {
		switch (context.getColorMode()) {
		case BitmapDecoder.GCS_PALETTED_1BIT:
		case BitmapDecoder.GCS_PALETTED_4BIT:
		case BitmapDecoder.GCS_PALETTED_8BIT:
			context.setTextBgColor(input.readByte());
			break;
		case BitmapDecoder.GCS_RGB_16BIT:
			context.setTextBgColor(input.readRGB16());
			break;
		case BitmapDecoder.GCS_RGB_24BIT:
			context.setTextBgColor(input.readRGB());
			break;
		}
	}

	/**
	 * Opaque background rectangle (opaque mode only), glyph set handle, text position. The glyph
	 * set: type (1 byte), glyph count - 1 (1 byte), then each glyph's offset, size - 1 and
	 * 1-bit rows of (width + 7) / 8 bytes.
	 */
	void cmdTextOut(final GraphicsContext context, final TwTwoReadStream input, final MemoryCache cache) throws IOException {
		if (context.isTextOpaque()) {
			input.readRectangle(background);
			context.useTextBgColor();
			context.blockFillClipped(background);
		}
		final int handle = input.readVarUInt();
		input.readCoordinate(origin);

		final TwTwoReadStream glyphs = cache.openObjectStream(handle);
		final int type = glyphs.readUInt1();
		if (type != MemoryCache.ID_GLYPH)
			throw new IOException("entry " + handle + " is type " + type + "; expected " + MemoryCache.ID_GLYPH);
		final int count = glyphs.readUInt1() + 1;
		for (int i = 0; i < count; i++) {
			glyphs.readIntXY(offset);
			glyphs.readUIntXY(glyphSize);
			final int width = glyphSize.getWidth() + 1;
			final int height = glyphSize.getHeight() + 1;
			final byte[] bits = new byte[((width + 7) / 8) * height];
			glyphs.readBytes(bits, 0, bits.length);
			glyphArea.setBounds(origin.getX() + offset.getX(), origin.getY() + offset.getY(), width, height);
			context.textBitblt(glyphArea, bits);
		}
	}
}
