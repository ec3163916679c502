package com.pelvaro.client.module.vd.thinwire.two;

import android.graphics.BitmapFactory;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.DirectBitmap;

import java.io.IOException;
import java.net.ProtocolException;

public abstract class BitmapDecoder {
    public static final int BMP_CODEC_ID_NULL = 0x00;
    public static final int BMP_CODEC_ID_2DRLE = 0x01;
    public static final int BMP_CODEC_ID_2DRLE_V2 = 0x02;
    public static final int BMP_CODEC_ID_JPEG_LOSSY = 0x03;
    public static final int BMP_CODEC_ID_PIC2_ARITHMATIC = 0x04;
    public static final int BMP_CODEC_ID_HDPHOTO = 0x05;
    public static final int BMP_CODEC_ID_H264 = 0x06;

    public static final int GCS_UNSPECIFIED = 0;

    public static final int GCS_PALETTED_1BIT = 1;	/**< Palette bitmap data. 1 bit per pixel. */
    public static final int GCS_PALETTED_4BIT = 2;	/**< Palette bitmap data. 4 bits per pixel. */
    public static final int GCS_PALETTED_8BIT = 3;	/**< Palette bitmap data. 8 bits per pixel. */
	public static final int GCS_RGB_16BIT     = 4;	/**< Raw colour data. 16 bits per pixel. */
	public static final int GCS_RGB_24BIT     = 5;	/**< Raw colour data. 24 bits per pixel. */
	public static final int GCS_RGB_32BIT     = 6;  /**< Raw colour data. 32 bits per pixel. */

    public static final int GCS_UPPERBOUND = GCS_RGB_32BIT + 1;

    // the bits per pixel mapping for each color space definition
    private static final int ColorSpaceToBitsPerPixel[] = new int[] {
        0, // Unspecified
    	1, // 1bit paletted bitmap data
    	4, // 4bit paletted bitmap data
    	8, // 8bit paletted bitmap data
    	16, // 16bit raw colour data
    	24, // 24bit raw colour data
    	32 // 32bit raw colour data
    };

    private static BitmapFactory.Options jpegDecodeOpts = new BitmapFactory.Options();
    static {
    	jpegDecodeOpts.inJustDecodeBounds = true;
    }

    public static int Tw2BitmapSpaceNeeded(int format, int width, int height) {
    	// 24-bit pixels are sized as 32 bits
    	int bytesPerPixel = (format == BitmapDecoder.GCS_RGB_24BIT) ? 32 : BitmapDecoder.ColorSpaceToBitsPerPixel[format];
        int bytesPerRow = ((bytesPerPixel * width) + 7 )>> 3;

        int paddingRequired = bytesPerRow & 3;
        int predictedCost = bytesPerRow;
        if(predictedCost < 4) predictedCost = 4;
        if(paddingRequired != 0) predictedCost +=  (4 - paddingRequired) * height;
        predictedCost += 5 * 4;
        if(bytesPerRow != 0) {
          int MAX_SIZE = 0x7fffffff;
          if(MAX_SIZE/bytesPerRow < height) return -1;
        }
        predictedCost += bytesPerRow * height;
        predictedCost = (predictedCost + 3) & ~3;
        return predictedCost;
    }

    public static boolean hasBytePixels(int initialFormat) {
    	return (initialFormat < 4);
    }

	/**
	 * Decompresses a JPEG stream into a 24-bit direct bitmap.
	 *
	 * @param defaultColorSpace
	 *            not used
	 * @param s
	 *            Input stream
	 */
	public static final Bitmap decompressJpeg(int defaultColorSpace, TwTwoReadStream s)
	throws IOException {
		DirectBitmap b = null;


		byte[] buffer;
		int offset;
		int bytesUsed;

		if ( s instanceof CacheStream )
		{
			CacheStream cs = (CacheStream)s;

			buffer    = cs.getInputData();
			offset    = cs.getInputOffset();
			bytesUsed = cs.getObjectEnd() - cs.getInputOffset();

		} else {

			bytesUsed = s.available();
			buffer = new byte[bytesUsed];
			s.readBytes(buffer, 0, bytesUsed);
			offset = 0;
		}

		if (bytesUsed < 0 || offset < 0 || offset > buffer.length - bytesUsed) {
			throw new ProtocolException("Bad JPEG data length");
		}

		// only the image bounds are decoded here
		BitmapFactory.decodeByteArray(buffer, offset, bytesUsed, jpegDecodeOpts);

		int jpegWidth = jpegDecodeOpts.outWidth;
		int jpegHeight = jpegDecodeOpts.outHeight;
		if (jpegWidth <= 0 || jpegHeight <= 0 || jpegWidth > Integer.MAX_VALUE / jpegHeight) {
			throw new ProtocolException("Bad JPEG dimensions");
		}

		b = DirectBitmap.make(jpegWidth, jpegHeight, GCS_RGB_24BIT);
		int[] rgb = b.getPixels();

		// call the routine that fills the int array data with the decoded jpeg
		NativeJPEGDecode.NativeDecodeJpeg(buffer, offset, bytesUsed, rgb, rgb.length);

		return b;
	}

	public static final void expandNullBitmap(int fmt, int width, int height, TwTwoReadStream s, int[] pxBuf) throws IOException
	{
		int i, n = width*height;

		switch(fmt)
		{
		case GCS_RGB_16BIT:
			for(i = 0; i < n; i++) {
				pxBuf[i] = s.readRGB16();
			}
			break;

		case GCS_RGB_24BIT:
			for(i = 0; i < n; i++) {
				pxBuf[i] = s.readRGB();
			}
			break;

		default:
			throw new ProtocolException("Unsupported raw image format");
		}
	}

	public static final void rleDecompress2D(int colorSpace, int width, int height, TwTwoReadStream stream, int[] pxBuf) throws IOException {
		RleDecode.decompressToInts(colorSpace, width, height, stream, pxBuf, false);
	}

	public static final void rleDecompressPhotographic(int colorSpace, int width, int height, TwTwoReadStream stream, int[] pxBuf) throws IOException {
		RleDecode.decompressToInts(colorSpace, width, height, stream, pxBuf, true);
	}

	public static final void rleDecompress2D(int colorSpace, int width, int height, TwTwoReadStream stream, byte[] pixelData) throws IOException {
		RleDecode.decompressToBytes(colorSpace, width, height, stream, pixelData);
	}

	public static final void expandNullBitmap(int fmt, int width, int height, TwTwoReadStream s, byte[] pxBuf) throws IOException
	{
		int i, bytesPerLine;
		int pixelsPerByte, bitsPerPixel, pixelMask;

		switch(fmt)
		{
		case GCS_PALETTED_1BIT: bitsPerPixel = 1; break;
		case GCS_PALETTED_4BIT: bitsPerPixel = 4; break;
		case GCS_PALETTED_8BIT:
			s.readBytes(pxBuf, 0, width*height);
			return;

		default:
			throw new ProtocolException("Unsupported raw image format");
		}
		// 1 or 4 bitsPerPixel can be expanded here
		pixelsPerByte = 8/bitsPerPixel; // 8 or 2
		bytesPerLine = (width + pixelsPerByte - 1) / pixelsPerByte; // ceil
		int rotateBits = 8 - bitsPerPixel;
		pixelMask = (1 << bitsPerPixel) - 1;
		int extraPixels = width & (pixelsPerByte - 1);
		for(int y = 0; y < height; y++) {
			int x = width*y; //output ptr
			for(int widthCounter = bytesPerLine - 1; widthCounter >= 0; widthCounter--) {
				int p = s.readUInt1();
				if(widthCounter == 0 && extraPixels != 0) {
					//handle widths which aren't multiples of 8 or 2 (for 1bpp and 4bpp, resp)
					for(int j = 0; j < extraPixels; j++) {
						pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
						p<<=bitsPerPixel;
					}
					break;
				}
				switch(bitsPerPixel) {
				case 1:
					pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
					p<<=bitsPerPixel;
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				// flow
				case 4:
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				pxBuf[x++] = (byte)((p >> rotateBits) & pixelMask);
				p<<=bitsPerPixel;
				}
			}
		}
	}
}
