package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Stand-in for the thinwire 2 Java RLE decoder (2D-RLE and photographic RLE for the paletted and
 * 16-bit formats), whose codec is not in the tree. The 24 and 32-bit formats go to the native
 * decoder (NativeRleDecoder) before reaching here. A bitmap sent in one of these encodings is
 * refused as a protocol error, so the session reports it instead of drawing wrong pixels.
 */
final class RleDecode
{
	private RleDecode()
	{
	}

	static void decompressToInts(int colorSpace, int width, int height, TwTwoReadStream stream, int[] pxBuf, boolean photographic) throws IOException
	{
		throw new ProtocolException("TW2 " + (photographic ? "photographic " : "2D ") + "RLE not available for colour space " + colorSpace);
	}

	static void decompressToBytes(int colorSpace, int width, int height, TwTwoReadStream stream, byte[] pixelData) throws IOException
	{
		throw new ProtocolException("TW2 2D RLE not available for colour space " + colorSpace);
	}
}
