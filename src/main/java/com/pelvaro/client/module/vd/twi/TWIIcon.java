package com.pelvaro.client.module.vd.twi;

import android.graphics.Bitmap;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.net.ProtocolException;

import app.logging2.Logger2;

public class TWIIcon
{

	private static final String TAG = "TWIIcon";

	private static final int BITMAP_SIZE_OFFSET = 0;
	private static final int BITMAP_WIDTH_OFFSET = 4;
	private static final int BITMAP_HEIGHT_OFFSET = 8;
	private static final int BITMAP_PLANES_OFFSET = 12;

	private static final int BITMAP_BITCOUNT_OFFSET = 14;
	private static final int BITMAP_COMPRESSION_OFFSET = 16;
	private static final int BITMAP_SIZEIMAGE_OFFSET = 20;
	private static final int BITMAP_XPELSPERMETER_OFFSET = 24;

	private static final int BITMAP_YPELSPERMETER_OFFSET = 28;
	private static final int BITMAP_CLRUSED_OFFSET = 32;
	private static final int BITMAP_CLRIMPORTANT_OFFSET = 36;
	private static final int BITMAP_RGBQUADS_OFFSET = 40;

	private static final int RGBQUAD_SIZE = 4;
	private Bitmap m_iconBmp;

	private byte[] m_iconData;
	private byte[] m_iconPixels;
	private int m_version;
	private int m_headerSize;

	private int m_totalSize;
	private int m_offsetMaskInfo;
	private int m_offsetMaskBits;
	private int m_offsetIconInfo;
	private int m_offsetIconBits;

	private int m_iconBitCount;
	private int m_iconWidth;
	private int m_iconHeight;

	// Writes maskColor into outBits wherever the 1bpp mask has a set bit.
	private static void cutOutMask(byte[] bits, int maskOffset, byte[] outBits, int idx, int iconWidth, int iconHeight, byte maskColor)
	{
		// mask row length in bytes, padded to a multiple of 4.
		int stride = ((iconWidth+7)/8+3) &~3;

		// mask rows are stored bottom-up, so read them in reverse order.
		for(int row=0; row<iconHeight; row++) {
			cutOutMaskRow(bits, maskOffset+stride*(iconHeight-row-1), outBits, idx+row*iconWidth, iconWidth, maskColor);
		}
	}

	private static void cutOutMaskRow(byte[] bits, int maskOffset, byte[] outBits, int idx, int width, byte maskColor)
	{
		byte bit = 0;
		int i = 0;

		for(int col=0; col < width; col++)
		{
			if((col&0x7)==0)
				bit = bits[maskOffset + col/8];
			if((bit&0x80)==0x80)
				outBits[idx + i] = maskColor;
			i++;
			bit <<= 1;
		}
	}

	private void decodeIconBitmap()
	{
		int pixelCount = m_iconWidth * m_iconHeight;
		int bytesPerPixel = Math.round(m_iconBitCount / 8.0f);
		byte[] r = new byte[256];
		byte[] g = new byte[256];
		byte[] b = new byte[256];
		byte[] a = new byte[256];

		// expand the image to one byte (palette index) per pixel, or the raw truecolor pixels, rows top-down.
		this.m_iconPixels = expandImage(m_iconData, m_offsetIconBits, m_iconWidth, m_iconHeight, m_iconBitCount);

		if(m_iconPixels == null)
			return;

		m_iconBmp = Bitmap.createBitmap( m_iconWidth, m_iconHeight, Bitmap.Config.ARGB_8888 );
		boolean bNoAlpha = true;
		try
		{
			// one byte per pixel, rows top-down; non-zero where the mask marks the pixel transparent.
			byte[] mask = new byte[pixelCount];
			cutOutMask(m_iconData, m_offsetMaskBits, mask, 0, m_iconWidth, m_iconHeight, (byte)1);
			// Create color palette from the icon's rgbquad array following the bitmap info header.
			if(m_iconBitCount <= 8)
			{
				int paletteEntryOffset = m_offsetIconInfo + BITMAP_RGBQUADS_OFFSET;
				int numPaletteEntries = 1 << m_iconBitCount;
				for(int pi = 0; pi < numPaletteEntries; pi++)
				{
					// RGBQUAD is stored BGR0
					b[pi] = m_iconData[paletteEntryOffset++];
					g[pi] = m_iconData[paletteEntryOffset++];
					r[pi] = m_iconData[paletteEntryOffset++];
					a[pi] = (byte)0xff;
					paletteEntryOffset += RGBQUAD_SIZE - 3;
				}
			}

			if(m_iconBitCount <= 8)
			{
				bNoAlpha = false;
			}

			for(int ii = 0; ii < pixelCount; ii++)
			{
				int ir = ii % m_iconWidth;
				int ic = ii / m_iconWidth;
				int ai = 0x0ff000000;
				int bi;
				int gi;
				int ri;

				if(m_iconBitCount <= 8)
				{
					// 1, 2, 4, 8 bit per pixel digested above and stored in 8bpp in iconPixels.
					// Palette is stored BGR0
					int paletteIndex = m_iconPixels[ii] & 0xff;
					bi = b[paletteIndex] & 0xff;
					gi = (g[paletteIndex] << 8) & 0xff00;
					ri = (r[paletteIndex] << 16) & 0xff0000;
					ai = (mask[ii] != 0) ? 0 : ((a[paletteIndex] << 24) & 0xff000000);
				}
				else
				{
					// Truecolor bitmap
					int imageIndex = ii * bytesPerPixel;
					// Pixels are stored BGRA
					bi = m_iconPixels[imageIndex] & 0xff;
					gi = (m_iconPixels[imageIndex + 1] << 8) & 0xff00;
					ri = (m_iconPixels[imageIndex + 2] << 16) & 0xff0000;
					// use alpha, but if it's zero everywhere, we may
					// have best luck ignoring alpha.
					ai = (bytesPerPixel > 3) ? ((m_iconPixels[imageIndex + 3] << 24) & 0xff000000) : ((mask[ii] != 0) ? 0 : 0xff000000);

					if(ai != 0 && bNoAlpha)
					{
						bNoAlpha = false;
					}
				}

				int argb = ri | gi | bi | ai;
				m_iconBmp.setPixel( ir, ic, argb );
			}

			if(bNoAlpha)
			{
				// Try assuming completely opaque.
				for(int ii = 0; ii < pixelCount; ii++)
				{
					int ri = ii % m_iconWidth;
					int rc = ii / m_iconWidth;
					int index = ii * bytesPerPixel;
					int bi = m_iconPixels[index] & 0xff;
					int gi = (m_iconPixels[index+1] << 8) & 0xff00;
					int ri0 = (m_iconPixels[index+2] << 16) & 0xff0000;
					int ai = (mask[ii] != 0) ? 0 : 0xff000000;

					int argb = ri0 | gi | bi | ai;
					m_iconBmp.setPixel( ri, rc, argb );
				}
			}
		}
		catch(Exception ex)
		{
			Logger2.logError( TAG, "Error message : " + Logger2.exceptionMessage( ex ) );
		}

	}

	private static byte[] expandImage(byte[] bits, int offset, int width, int height, int bitCount)
	{
		int tmpNumPixels;
		byte[] tmpImageBuffer;
		int tmpPixelIdx;
		int bytesPerPixel;
		if(bitCount > 8)
		{
			bytesPerPixel = (int)(bitCount / 8.0f);
			tmpImageBuffer = new byte[width*height*bytesPerPixel];
			for(int row = 0; row < height; row++)
			{
				// flip the row order when we copy, but copy in row units (assuming rowbytes=width*bytesPerPixel)
				System.arraycopy(bits, offset + (height-row-1)*width*bytesPerPixel, tmpImageBuffer, row*width*bytesPerPixel, width*bytesPerPixel);
			}
		}
		else if(bitCount == 1 || bitCount == 2 || bitCount == 4 || bitCount == 8)
		{
			// expand to one byte (palette index) per pixel
			tmpImageBuffer = new byte[width*height];
			int bitMask = (1 << bitCount) -1;
			int bytesPerRow = (width+(8/bitCount)-1) / (8/bitCount);
			int rowBytes = (bytesPerRow + 3) & ~3;
			tmpNumPixels = width & ((8/bitCount) - 1); // pixels in a partially used last byte of the row

			// if pixels per byte doesn't add evenly into a bitmap row, we have
			// trailing pixels that need to be handled.
			bytesPerRow -= (tmpNumPixels > 0) ? 1 : 0;

			for(int row=0; row < height; row++)
			{
				// get a byte from the icon bits.
				tmpPixelIdx = (height-row-1) * width;
				int rowOffset = offset + row*rowBytes;
				int shiftAmt = 8-bitCount;
				int rb = bytesPerRow;
				while(rb-- > 0)
				{
					int iconCharByte = bits[rowOffset++];
					switch(bitCount)
					{
						case 8:
						{
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							break;
						}
						case 4:
						{
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							iconCharByte = iconCharByte << bitCount;
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							break;
						}
						case 2:
						{
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							iconCharByte = iconCharByte << bitCount;
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							iconCharByte = iconCharByte << bitCount;
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							iconCharByte = iconCharByte << bitCount;
							tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
							break;
						}
						case 1:
						{
							for(int bi = 0; bi < 8; bi++)
							{
								tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
								iconCharByte = iconCharByte << bitCount;
							}
							break;
						}
					}
				}
				if(tmpNumPixels > 0)
				{
					int iconCharByte = bits[rowOffset];
					int pixIdx = tmpNumPixels;
					while(pixIdx-- > 0)
					{
						tmpImageBuffer[tmpPixelIdx++] = (byte)((iconCharByte >> shiftAmt) & bitMask);
						iconCharByte = iconCharByte << bitCount;
					}
				}
			}
		}
		else
		{   // don't know how to blit this thing.
			tmpImageBuffer = null;
		}
		return tmpImageBuffer;
	}

	public TWIIcon(byte[] rawIcon) throws ProtocolException
	{
		try
		{
			this.m_iconData = rawIcon;
			m_version = LittleEndianCodec.readUint16At(rawIcon, 0);
			m_headerSize = LittleEndianCodec.readUint16At(rawIcon, 2);
			m_totalSize = LittleEndianCodec.readInt32At(rawIcon, 4);
			m_offsetMaskInfo = LittleEndianCodec.readInt32At(rawIcon, 8);
			m_offsetMaskBits = LittleEndianCodec.readInt32At(rawIcon, 12);
			m_offsetIconInfo = LittleEndianCodec.readInt32At(rawIcon, 16);
			m_offsetIconBits = LittleEndianCodec.readInt32At(rawIcon, 20);

			int maskBitCount = LittleEndianCodec.readUint16At(rawIcon, m_offsetMaskInfo+BITMAP_BITCOUNT_OFFSET);
			this.m_iconBitCount = LittleEndianCodec.readUint16At(rawIcon, m_offsetIconInfo+BITMAP_BITCOUNT_OFFSET);
			this.m_iconWidth = LittleEndianCodec.readInt32At(rawIcon, m_offsetIconInfo+BITMAP_WIDTH_OFFSET);
			this.m_iconHeight = LittleEndianCodec.readInt32At(rawIcon, m_offsetIconInfo+BITMAP_HEIGHT_OFFSET);
			int maskWidth = LittleEndianCodec.readInt32At(rawIcon, m_offsetMaskInfo+BITMAP_WIDTH_OFFSET);
			int maskHeight = LittleEndianCodec.readInt32At(rawIcon, m_offsetMaskInfo+BITMAP_HEIGHT_OFFSET);

			if(maskBitCount != 1)
				throw new ProtocolException("Icons with >1bpp masks cannot be created");
			else if(m_iconWidth != maskWidth || m_iconHeight != maskHeight)
				throw new ProtocolException("Cannot create an icon with differently sized image and masks");
			else if(m_iconWidth <= 0 || m_iconHeight <= 0)
				throw new ProtocolException("Invalid icon dimensions");
			else if(m_offsetIconBits < 0 || m_offsetMaskBits < 0 || m_offsetIconInfo < 0 || m_offsetMaskInfo < 0)
				throw new ProtocolException("Icon data too short/corrupted");

			float pixelsPerIconCharacter = 8.0f/m_iconBitCount;
			int bytesPerRow = (int)((m_iconWidth+pixelsPerIconCharacter-1)/pixelsPerIconCharacter);
			long maskBytesPerRow = ((long)m_iconWidth+7)/8;

			// Bitmap rows are padded to a multiple of 4 bytes.
			long rowBytes = ((long)bytesPerRow+3)&~3L;
			long maskRowBytes = (maskBytesPerRow+3)&~3L;

			// Truecolor images are copied as unpadded rows of width*bytesPerPixel.
			long truecolorBytes = 0;
			if(m_iconBitCount > 8 && m_iconBitCount <= 32)
				truecolorBytes = (long)m_iconWidth * (m_iconBitCount / 8) * m_iconHeight;

			if(!(
				m_offsetIconBits > rawIcon.length ||
				m_offsetMaskBits > rawIcon.length ||
				(m_offsetIconBits+rowBytes*m_iconHeight > rawIcon.length) ||
				(m_offsetIconBits+truecolorBytes > rawIcon.length) ||
				(m_offsetMaskBits+maskRowBytes*m_iconHeight > rawIcon.length)))
			{

			}
			else
			{
				throw new ProtocolException("Incomplete icon data");
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			throw new ProtocolException("Icon data too short/corrupted");
		}
	}	// TWIicon(constructor)

	// Return the contents of this icon as a memory blob.
	public byte[] getRawIcon()
	{
		return m_iconData;
	}

	/**
	 * Get bitmap
	 * @return bitmap
	 */
	public synchronized Bitmap getIconBitmap()
	{
		if((m_iconPixels == null) && (m_iconBitCount <= 32))
		{
			this.decodeIconBitmap();
		}
		return m_iconBmp;
	}

}  // |TWIIcon|
