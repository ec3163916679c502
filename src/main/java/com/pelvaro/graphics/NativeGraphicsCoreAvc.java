/*
 * Supplies the CoreAVC variant of the native graphics library: its decoder and CSC type tags, its
 * two shared library names, its buffer geometry and its device checks, with the decoding and
 * colour-conversion work declared as native methods. Both support checks require an ARMv7 device.
 * Decoding also requires a width of at most 4064 and no :BlockCoreAVC: flag in the device
 * edge-case list.
 */
package com.pelvaro.graphics;

import android.os.Build;

import app.logging2.Logger2;

import com.pelvaro.hdx.client.capability.DeviceEdgeCase;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

/**
 * Native graphics lib supporting H264 and YUV pixel formats
 */
public class NativeGraphicsCoreAvc extends NativeGraphicsLibBase {

	@Override
	public H264ToArgbDecoder.H264Csc GetH264CscType()
	{
		return H264ToArgbDecoder.H264Csc.CORE_AVC;
	}

	@Override
	public H264ToArgbDecoder.H264DecoderType GetH264DecoderType()
	{
		return H264ToArgbDecoder.H264DecoderType.CORE_AVC;
	}

	@Override
	protected String[] GetNativeCodeSharedLibs()
	{
		return new String[] {"coreavc_sdk", "NativeGraphicsCoreAvc"};
	}

	/**
	 * For example, width 1000 rounds up to 1008 and gives a stride of 1072, while width 1920 is
	 * already aligned and gives 1984.
	 */
	@Override
	public int GetStride(int width) {

		return getDecodedWidth(width) + 64; // Stride on CoreAVC is 64 greater than max width of the image
	}

	/**
	 * Adding 15 and then clearing the low four bits rounds up to the next multiple of 16, and 0
	 * stays 0.
	 */
	private int getDecodedWidth(int width) {
		// This decoder handles frame sizes which are 16 pixels aligned in width
		// Stride = max width + 64

		return (width + 15) & ~15;
	}

	@Override
	public int GetYuvHeightAllignment() {
		return 2;
	}

	/**
	 * A null decoder is accepted the same as CORE_AVC, and width and height are not examined.
	 */
	@Override
	public boolean SupportsCscOnThisDevice(H264ToArgbDecoder.H264DecoderType decoder, int width, int height)
	{
		return NativeGraphicsLibBase.DeviceIsArmV7()
				&& (decoder == H264ToArgbDecoder.H264DecoderType.CORE_AVC || decoder == null);
	}

	/**
	 * Checks width, then ISA, then the edge-case flag, and stops at the first failure, so at most
	 * one reason is appended. The profile and height are never examined, and a width of 4064
	 * passes while 4065 fails.
	 */
	@Override
	public boolean SupportsH264DecodingOnThisDevice(
			int iH264Profile, int width, int height, List<String> out_strReasons)
	{
		if (width > 4064)
		{
			if (out_strReasons != null)
				out_strReasons.add("CoreAVC: Width is greater than 4064");
			return false;
		}
		if (!NativeGraphicsLibBase.DeviceIsArmV7())
		{
			if (out_strReasons != null)
				out_strReasons.add("CoreAVC: ISA is not ArmV7");
			return false;
		}
		if (!isCoreAvcAvailable())
		{
			if (out_strReasons != null)
				out_strReasons.add("CoreAVC: Not available on this device");
			return false;
		}
		return true;
	}

    /**
     * Returns false only when the edge-case list contains :BlockCoreAVC:, and logs the device
     * make, model, SDK version and codename in that case.
     */
    private boolean isCoreAvcAvailable() {

		if (DeviceEdgeCase.EDGE_CASES.contains(":BlockCoreAVC:"))
		{
			Logger2.info("CoreAvcTest", "Detected device manufacturer is " + Build.MANUFACTURER + ", model is " + Build.MODEL + ", SDK version is " + Build.VERSION.SDK_INT + ", codename is " + Build.VERSION.CODENAME +", forcing it NOT to use CoreAVC");
			return false;
		}
   		
    	return true;
	}

	@Override
	protected native boolean NativeH264ToArgbIntArray(long pContext, byte[] pbyInputBuffer, int cbInputBuffer, int[] pintOutputBuffer, int[] pintBufferDimensions, String strSource, String strSession);

	@Override
	protected native boolean NativeH264ToArgbIntBuffer(long pContext, byte[] pbyInputBuffer, int cbInputBuffer, IntBuffer pintOutputBuffer, int[] pintBufferDimensions, String strSource, String strSession);

	/**
	 * The start methods return a long context that the other native methods take back as pContext,
	 * and NativeSetCsc links a CSC context to a decoder context.
	 */
	@Override
	protected native long NativeStartH264Decoding(int pintWidthHeight, int pintBufferDimensions, int pintColorSpace, String strSession);

	@Override
	protected native void NativeStopH264Decoding(long pContext);

	@Override
	protected native boolean NativeH264ToYuvByteBuffer(long pContext, byte[] pbyInputBuffer, int cbInputBuffer, ByteBuffer pyuvDecodedFrame, int[] pDimension, String strSource, IH264ToYuvDecoder.DecodingDetails details);

	@Override
	protected native boolean NativeH264ToYuvByteArray(long pContext, byte[] pbyInputBuffer, int cbInputBuffer, byte[] pyuvDecodedFrame, String strSource, IH264ToYuvDecoder.DecodingDetails details);

	@Override
	protected native long NativeStartCsc(int iPixelsPerDecodedLine, int iPixelFormat, int iDecodedBufferStride, String strSession);

	@Override
	protected native boolean NativeSetCsc(long pCscContext, long pH264DecoderContext);

	@Override
	protected native void NativeStopCsc(long pContext);

	@Override
	protected native boolean NativeYuvToArgb(long pContext, byte[] pbyInputBuffer, int[] pintOutputBuffer, int[] pintBufferDimensions, String strSource);

	@Override
	protected String GetNativeLibId() {
		return "CoreAvc";
	}
}
