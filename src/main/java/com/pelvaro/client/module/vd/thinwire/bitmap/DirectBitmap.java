/*
 * Builds pixel bitmaps as int arrays, decoding them from a stream with the codec the caller picks,
 * and draws lines into them, copies rectangles out of them and dumps them to a file. Instances
 * come from a static BitmapCache through make and go back to it through release, so an array may
 * be reused across bitmaps. Decoded pixels may start partway into the array, and pixelOffset
 * records where.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.NativeRleDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;
import com.pelvaro.graphics.NativeGraphicsLibBase;
import com.pelvaro.hdx.client.LogHelper;

import java.io.IOException;
import java.net.ProtocolException;

import geometry.Rect2;

public class DirectBitmap extends Bitmap
{
	private static final int STOCK_PARTITION_POWER = 8;
	private static BitmapCache bitmapCache = BitmapCache
			.newInstance(STOCK_PARTITION_POWER);
	int pixelOffset;
	int[] pixels;
	private int m_format;

	public static void addClient()
	{
	}

	public static void removeClient()
	{
	}

	DirectBitmap(int width, int height, int format)
	{
		super(width, height);
        m_format = format;
		setType(0);
	}

	/**
	 * Codec 0 expands uncompressed data, 1 and 2 are RLE variants and 3 is JPEG; any other value
	 * throws ProtocolException. Formats 5 and 6 use the native RLE decoder, whose return value
	 * becomes the offset of the first pixel.
	 */
	static DirectBitmap decodeBitmap(int width, int height,
			TwTwoReadStream stream, int format,
			int codec)
					throws IOException
					{
		DirectBitmap bitmap = null;

		switch (codec)
		{
		case 0:
			bitmap = make(width, height, format);
			BitmapDecoder.expandNullBitmap(format, width, height, stream, bitmap.pixels);
			bitmap.pixelOffset = 0;
			break;
		case 1:
			bitmap = make(width, height, format);

			if ((format == 5) || (format == 6))
			{
				bitmap.pixelOffset = NativeRleDecoder.rleDecompressCommon(format, width, height, codec, stream, bitmap.pixels);
			}
			else
			{
				BitmapDecoder.rleDecompress2D(format, width, height, stream, bitmap.pixels);
				bitmap.pixelOffset = 0;
			}
			break;
		case 2:
			bitmap = make(width, height, format);

			if ((format == 5) || (format == 6))
			{
				bitmap.pixelOffset = NativeRleDecoder.rleDecompressCommon(format, width, height, codec, stream, bitmap.pixels);
			}
			else
			{
				BitmapDecoder.rleDecompressPhotographic(format, width, height, stream, bitmap.pixels);
				bitmap.pixelOffset = 0;
			}
			break;
		case 3:
			// The JPEG decoder supplies its own bitmap instead of one from make.
			bitmap = (DirectBitmap)BitmapDecoder.decompressJpeg(format, stream);
			bitmap.pixelOffset = 0;
			break;
		default:
			throw new ProtocolException("TW2 protocol error - invalid codec type");
		}
		return bitmap;

					}

	/**
	 * A new bitmap is only built when the cache has none to hand out for these dimensions and
	 * format.
	 */
	public static DirectBitmap make(int width, int height, int format)
	{
		DirectBitmap bitmap = (DirectBitmap)bitmapCache.grab(width, height, format);
		if (bitmap == null)
		{
			bitmap = new DirectBitmap(width, height, format);
			bitmap.pixels = bitmap.allocatePixels(width, height, format);
		}
		return bitmap;

	}

	int[] allocatePixels(int width, int height, int format)
	{
		// Format 4 takes one int per pixel, e.g. 10 by 2 gives 20 ints; other formats convert the
		// byte count from Tw2BitmapSpaceNeeded into ints.
		int arraySize = (format == 4) ? width * height : BitmapDecoder.Tw2BitmapSpaceNeeded(format, width, height) / 4;

		return new int[arraySize];
	}

	@Override
	public boolean drawHorizontalLine(int color, int y, int startX, int endX)
	{
		if ((y < 0) || (y >= getHeight())) {
			return false;
		}
		// endX is inclusive and both ends are clamped, e.g. width 100 with startX -5 and endX 120
		// fills columns 0 to 99.
		int from = startX < 0 ? 0 : startX;
		int to = endX >= getWidth() ? getWidth() - 1 : endX;

		// Rows are addressed with the bitmap width as the stride.
		int rowStart = this.pixelOffset + y * getWidth();
		int last = rowStart + to;
		for (int index = rowStart + from; index <= last; index++) {
			this.pixels[index] = color;
		}
		return true;
	}

	@Override
	public boolean drawVerticalLine(int color, int x, int startY, int endY)
	{
		int width = getWidth();
		if ((x < 0) || (x >= width)) {
			return false;
		}
		if (startY < 0) {
			startY = 0;
		}
		if (endY >= getHeight()) {
			// endY acts as an exclusive bound, so startY 2 and endY 5 fill rows 2, 3 and 4;
			// clamping to the height keeps the last row reachable.
			endY = getHeight();
		}
		if (startY > endY) {
			return false;
		}
		int end = this.pixelOffset + endY * width + x;

		for (int index = this.pixelOffset + startY * width + x; index < end; index += width) {
			this.pixels[index] = color;
		}
		return true;
	}

	@Override
	public boolean dump(String fileName)
	{
		if ((this.m_format != 5) && (this.m_format != 6))
		{
			LogHelper.logWarning(8L, "Bitmap not dumped to file " + fileName + ": Unsupported color format");

			return false;
		}
		try
		{
			// Only width times height ints from pixelOffset are written.
			if (!NativeGraphicsLibBase.DumpIntArrayToFile(this.pixels, this.pixelOffset, getWidth() * getHeight(), fileName))
			{
				LogHelper.logWarning(8L, "Failed to dump bitmap to file " + fileName);

				return false;
			}
		}
		catch (Throwable throwable)
		{
			LogHelper.logWarningThrowable(8L, "Exception when trying to dump bitmap to file " + fileName, throwable);

			return false;
		}
		return true;
	}

	@Override
	public Bitmap getPixels(Rect2 area)
	{
		if ((area.getX() < 0) || (area.getY() < 0) || (area.getX() + area.getWidth() > getWidth()) || (area.getY() + area.getHeight() > getHeight()))
		{
			throw new IllegalArgumentException();
		}
		DirectBitmap bitmap = make(area.getWidth(), area.getHeight(), this.m_format);

		int lineSkip = getLineSkip();
		// The source walks with the line skip while the copy is packed at the area width, e.g. x
		// 2, y 3, offset 0 and line skip 10 start at index 32.
		int source = this.pixelOffset + area.getX() + area.getY() * lineSkip;
		for (int row = 0; row < area.getHeight(); row++)
		{
			System.arraycopy(this.pixels, source, bitmap.pixels, row * area.getWidth(), area.getWidth());

			source += lineSkip;
		}
		return bitmap;
	}

	@Override
	public void release()
	{
		this.outlined = false;

		// The array length is passed so the cache knows the capacity it is taking back.
		bitmapCache.release(this, this.pixels.length);
	}

	@Override
	protected void resize(int width, int height)
	{
		super.resize(width, height);
        int arraySize = (m_format == 4) ? width * height : BitmapDecoder.Tw2BitmapSpaceNeeded(m_format, width, height) / 4;
		// Reallocate only when the current buffer is too small
		if (this.pixels.length < arraySize)
		{
			// Dropping the old reference first lets that array be reclaimed while the larger one
			// is allocated.
			this.pixels = null;
			this.pixels = allocatePixels(width, height, m_format);
		}
	}

	public int[] getPixels() {
		return pixels;
	}
}
