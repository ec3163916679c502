package com.pelvaro.graphics;

import android.graphics.Rect;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.ValueHolder;
import com.pelvaro.util.CPUFeatureHelper;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * This is the base for native H264 decoders and YUV-to-ARGB converters. Each instance owns at most
 * one decoder context and one CSC context, both 0 when not running. Shared static helpers copy,
 * fill and dump pixel buffers through a separately loaded utility library.
 */
public abstract class NativeGraphicsLibBase implements IH264ToYuvDecoder,
		IYuvToArgbColorSpaceConverter {

	/**
	 * This is the log category mask used for every message from this class and for the trace check
	 * on the native logging level.
	 */
	private static final long LOG_NATIVEGRAPHICSLIB = 8589934592L;
	
	/**
	 * Holds one rectangle as four ints for the single-rect copy. It is created once in the static
	 * initializer and reused by every call to CopyRgbaImageRectAlpha.
	 */
	private static final int[]	mf_aiRectScratch;

	static
	{
		// Log category registration happens once when the class is initialized, before any
		// instance or static helper can log.
		LogHelper.initializeLib("NativeGraphicsLib", LOG_NATIVEGRAPHICSLIB);

		// Allocate this scratch space only one time
		mf_aiRectScratch = new int[4];
	}
	
	/**
	 * Pointer to the native object used to manage the native H264 decoding (0
	 * if none).
	 */
	private long m_lNativeH264DecodingContext = 0;

	/**
	 * Pointer to the native object used to manage the native color-space
	 * conversion from YUV to ARGB (0 if none).
	 */
	private long m_lNativeCscContext = 0;

	/**
	 * Flag indicating whether the native implementation shared libraries have
	 * been loaded.
	 */
	private NativeLibraryState m_eNativeImplLibsLoaded = NativeLibraryState.NOT_LOADED;

	/**
	 * Flag indicating whether the native CPU features helper library has 
	 * been loaded.
	 */
	private static NativeLibraryState m_eCpuFeatureHelperLoaded = NativeLibraryState.NOT_LOADED;

	/**
	 * Flag indicating whether the native graphics utilities shared library has 
	 * been loaded.  
	 */
	private static NativeLibraryState m_eNativeGraphicsUtilsLoaded = NativeLibraryState.NOT_LOADED;

	/**
	 * Subclasses may override this to disable dumping. The base class always allows it.
	 */
	@Override
	public boolean CanDumpImagesToFile() {
		// This base-class implementation always returns true
		return true;
	}

	/**
	 * Overload of DumpIntArrayToFile to dump all of the image
	 * 
	 * @param aiArgbImageToDump         The array to dump
	 * @param strPath                   The full path of the file to dump to
	 * @return                          True if image was dumped successfully
	 */
	public static boolean DumpIntArrayToFile(int[] aiArgbImageToDump, String strPath)
	{
		// A null array throws NullPointerException here, before the null check in the
		// four-argument overload can run.
		return DumpIntArrayToFile(aiArgbImageToDump, 0, aiArgbImageToDump.length, strPath);
	}
	
	/**
	 * Dump an int array to a file
	 * 
	 * @param aiArgbImageToDump         The array to dump
	 * @param iStart                    The start index to dump from
	 * @param iLength                   The number of elements to dump
	 * @param strPath                   The full path of the file to dump to
	 * @return                          True if image was dumped successfully
	 */
	public static boolean DumpIntArrayToFile(int[] aiArgbImageToDump, int iStart, int iLength, String strPath)
	{
		if (aiArgbImageToDump == null)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntArrayToFile - invalid parameter");
			return false;
		}

		if (iStart < 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntArrayToFile - invalid parameter");
			return false;
		}

		// A zero or negative length is rejected rather than treated as an empty dump, so nothing
		// is written in that case.
		if (iLength <= 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntArrayToFile - invalid parameter");
			return false;
		}

		// The slice [iStart, iStart + iLength) must lie inside the array. For example, with length
		// 100, start 90 and length 10 pass, but start 90 and length 11 fail.
		if (iStart + iLength > aiArgbImageToDump.length)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntArrayToFile - invalid parameter");
			return false;
		}

		if (strPath == null || strPath.length() == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntArrayToFile - invalid parameter");
			return false;
		}

		// The native library loads lazily on the first dump or copy. If it cannot load, this call
		// and every later one return false.
		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}

		return NativeDumpIntArrayToFile(aiArgbImageToDump, iStart, iLength, strPath);
	}

	/**
	 * Overload of DumpIntBufferToFile to dump all of the image
	 * 
	 * @param iaArgbImageToDump         The array to dump
	 * @param strPath                   The full path of the file to dump to
	 * @return                          True if image was dumped successfully
	 */
	public static boolean DumpIntBufferToFile(IntBuffer iaArgbImageToDump, String strPath)
	{
		// This covers the whole capacity from index 0, regardless of the buffer's current
		// position. A null buffer throws here, before the null check in the four-argument overload
		// can run.
		return DumpIntBufferToFile(iaArgbImageToDump, 0, iaArgbImageToDump.capacity(), strPath);
	}
	
	/**
	 * Dump an IntBuffer to a file
	 * 
	 * @param iaArgbImageToDump         The array to dump
	 * @param iStart                    The start index to dump from
	 * @param iLength                   The number of elements to dump
	 * @param strPath                   The full path of the file to dump to
	 * @return                          True if image was dumped successfully
	 */
	public static boolean DumpIntBufferToFile(IntBuffer iaArgbImageToDump, int iStart, int iLength, String strPath)
	{
		if (iaArgbImageToDump == null)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntBufferToFile - invalid parameter");
			return false;
		}

		if (iStart < 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntBufferToFile - invalid parameter");
			return false;
		}

		if (iLength <= 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntBufferToFile - invalid parameter");
			return false;
		}

		// Bounds are checked against capacity, not position or limit, so the index range is
		// absolute within the buffer.
		if (iStart + iLength > iaArgbImageToDump.capacity())
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntBufferToFile - invalid parameter");
			return false;
		}

		if (strPath == null || strPath.length() == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "DumpIntBufferToFile - invalid parameter");
			return false;
		}

		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}

		return NativeDumpIntBufferToFile(iaArgbImageToDump, iStart, iLength, strPath);
	}
	/** @return The logging level to pass to the native code */
	private static int GetLoggingLevelForNativeCode()
	{
		// When tracing is off for this log category, native code is given the fixed level 8
		// instead of the global log level.
		if (!LogHelper.isTraceEnabled(LOG_NATIVEGRAPHICSLIB))
		{
			return 8;
		}

		return LogHelper.getLogLevel();
	}
	
	/**
	 * Copy pixels from a source image to a destination image on the specified rectangles.
	 *  
	 * @param iaSrcImage                 The source pixel array
	 * @param iaDstImage                 The destination pixel array
	 * @param iStride                    The number of pixels per line
	 * @param rects                      The rectangles to copy pixels within
	 * @return                           True if the copy was successful  
	 */
	public static boolean CopyRgbaImageRects(int[] iaSrcImage, int[] iaDstImage, int iStride, Region rects)
	{
		if (iaSrcImage == null || iaDstImage == null)			
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "CopyRgbaImage - invalid parameter");
			return false;
		}

		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}
		
		// A null Region is passed to native code as a null rectangle array. Otherwise the Region's
		// rectangles are flattened into one int array.
		int[] iaRects = rects == null? null : rects.toIntArray();

		return NativeCopyRgbaImageRects(iaSrcImage, iaDstImage, iStride, iaRects);
	}

	/**
	 * Copy pixels from a source image to a destination image on the specified rectangle.
	 * 
	 * Enables alpha setting for the copied values.
	 *  
	 * @param iaSrcImage                 The source pixel array
	 * @param rbImage                    The RGB image to copy data to, set alpha values
	 * @param iStride                    The number of pixels per line
	 * @param rect                       The rectangle to copy pixels within
	 * @param alpha                      The alpha value to set for the copied pixels
	 * @return                           True if the copy was successful  
	 */
	public static boolean CopyRgbaImageRectAlpha(int[] iaSrcImage, IntBuffer rbImage, int iStride, Rect rect, int alpha)
	{
		// Unlike the Region overloads, a null rectangle is rejected here because its fields must
		// be read.
		if (iaSrcImage == null || rbImage == null || rect == null)			
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "CopyRgbaImage - invalid parameter");
			return false;
		}

		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}
		
		// The rectangle is written into the one static scratch array rather than a new array, so
		// every call shares the same four slots until the native call returns.
		mf_aiRectScratch[0] = rect.left;
		mf_aiRectScratch[1] = rect.top;
		// The four slots follow the order left, top, right, bottom, so the native code receives
		// the same layout as a single entry of Region.toIntArray(). For example, a Rect(10, 20,
		// 110, 70) is passed as {10, 20, 110, 70}.
		mf_aiRectScratch[2] = rect.right;	// Note: Rect uses right-exclusive rects
		mf_aiRectScratch[3] = rect.bottom;

		return NativeCopyRgbaImageRectsIntArrayToIntBufferSetAlpha(iaSrcImage, rbImage, iStride, mf_aiRectScratch, alpha);
	}

	/**
	 * Copy pixels from a source image to a destination image on the specified rectangles.
	 * 
	 * Enables alpha setting for the copied values.
	 *  
	 * @param iaSrcImage                 The source pixel array
	 * @param rbImage                    The RGB image to copy data to, set alpha values
	 * @param iStride                    The number of pixels per line
	 * @param rects                      The rectangles to copy pixels within
	 * @param alpha                      The alpha value to set for the copied pixels
	 * @return                           True if the copy was successful  
	 */
	public static boolean CopyRgbaImageRectsAlpha(int[] iaSrcImage, IntBuffer rbImage, int iStride, Region rects, int alpha)
	{
		// rects may be null here. It is forwarded as a null array, and native code decides what
		// that means.
		if (iaSrcImage == null || rbImage == null)			
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "CopyRgbaImage - invalid parameter");
			return false;
		}

		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}
		
		int[] iaRects = rects == null? null : rects.toIntArray();

		return NativeCopyRgbaImageRectsIntArrayToIntBufferSetAlpha(iaSrcImage, rbImage, iStride, iaRects, alpha);
	}

	/**
	 * Copy pixels from a source image to a destination image on the specified rectangles.
	 *  
	 * @param  bbSrcImage                 The source pixel array
	 * @param  bbDstImage                 The destination pixel array
	 * @param  iStride                    The number of pixels per line
	 * @param  rects                      The rectangles to copy pixels within
	 * @return                            True if the copy was successful  
	 */
	public static boolean CopyRgbaImageRectsIntBuffers(IntBuffer bbSrcImage, IntBuffer bbDstImage, int iStride, Region rects)
	{
		if (bbSrcImage == null || bbDstImage == null)			
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "CopyRgbaImage - invalid parameter");
			return false;
		}

		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}
		
		int[] iaRects = rects == null? null : rects.toIntArray();

		return NativeCopyRgbaImageRectsIntBuffers(bbSrcImage, bbDstImage, iStride, iaRects);
	}

	/**
	 * Applies the ROP3 source brush to the destination buffer through the native graphics utilities.
	 *
	 * @return True if the native call succeeded
	 */
	public static boolean TempRop3PixelsDirectSrcRop(IntBuffer dstBuffer, int[] iaSrcBrush, int x, int y, int w, int h, int rop, int iStride)
	{
		if (!LoadNativeGraphicsUtilsLibIfNecessary())
		{
			return false;
		}

		return NativeTempRop3PixelsDirectSrcRop(dstBuffer, iaSrcBrush, x, y, w, h, rop, iStride);
	}

	/**
	 * Requests that the implementation-specific shared native code libraries (e.g. ".so" files) be loaded.  Will only load the
	 * libraries if they have not been loaded yet.
	 */
	private void LoadNativeLibsIfNecessary()
	{
		// Loading is attempted at most once per instance. After an ERROR state, later Start calls
		// skip loading and fail without retrying.
		if (m_eNativeImplLibsLoaded != NativeLibraryState.NOT_LOADED)
		{
			// Either the libraries are already loaded or they could not
			// be loaded
			return;
		}

		String		astrLibsToLoad[] = GetNativeCodeSharedLibs();
		String		strLibName = null;

		// A subclass that returns null or an empty list is treated as a load failure, so this
		// instance can never start a decoder or converter.
		if (astrLibsToLoad == null || astrLibsToLoad.length < 1)
		{
			LogHelper.logDebug(LOG_NATIVEGRAPHICSLIB, "LoadNativeLibs() - this native graphics library has no shared libraries to load?");
			m_eNativeImplLibsLoaded = NativeLibraryState.ERROR;
			return;
		}

		try
		{
			// Libraries load in the order the subclass lists them, so a library that depends on
			// another must come after it. The first failure stops the loop and leaves the later
			// entries unloaded.
			for (String strLibToLoad : astrLibsToLoad)
			{
				// The name is recorded before the load attempt so the catch block can report which
				// library threw.
				strLibName = strLibToLoad;
				LogHelper.logDebug(LOG_NATIVEGRAPHICSLIB, "LoadNativeLibs() - Attempting to load shared library \"" + strLibToLoad + "\"...");
				System.loadLibrary(strLibToLoad);
				LogHelper.logDebug(LOG_NATIVEGRAPHICSLIB, "LoadNativeLibs() - Shared library \"" + strLibToLoad + "\" loaded successfully");
			}
		}
		catch (Throwable throwable)
		{
			LogHelper.logErrorThrowable(LOG_NATIVEGRAPHICSLIB, "LoadNativeLibs() - Caught an exception attempting to load shared library \"" + strLibName + "\"", throwable);
			m_eNativeImplLibsLoaded = NativeLibraryState.ERROR;
			return;
		}

		// LOADED is set only after every listed library loaded without throwing.
		m_eNativeImplLibsLoaded = NativeLibraryState.LOADED;
	}

	/**
	 * One-time loader for the CPU feature helper library.
	 * 
	 * @return Whether the CPU feature helper shared native library has been loaded.
	 */
	private static boolean LoadCpuFeatureHelperLibIfNecessary()
	{
		// Inspect the private static variable, m_eCpuFeatureHelperLoaded, that indicates whether this code has already been run
		if (m_eCpuFeatureHelperLoaded == NativeLibraryState.LOADED)
		{
			// Library was loaded previously
			return true;
		}
		else if (m_eCpuFeatureHelperLoaded == NativeLibraryState.ERROR)
		{
			// Lib could not be loaded before; don't try again
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "CPU feature helper lib could not be loaded");
			return false;
		}

		// A successful load is recorded in a static field, so all instances and subclasses share
		// one load attempt.
		try
		{
			System.loadLibrary("cpufeatureshelper");
		}
		catch (Throwable throwable)
		{
			LogHelper.logErrorThrowable(LOG_NATIVEGRAPHICSLIB, "Aan exception was thrown when loading library \"cpufeaturehelper\":", throwable);
			m_eCpuFeatureHelperLoaded = NativeLibraryState.ERROR;
			return false;
		}

		m_eCpuFeatureHelperLoaded = NativeLibraryState.LOADED;
		return true;
	}

	/**
	 * One-time loader for the native graphics utilities library.
	 * 
	 * @return Whether the native graphics utilities shared library has been loaded.
	 */
	private static boolean LoadNativeGraphicsUtilsLibIfNecessary()
	{
		// Inspect the private static variable, m_eNativeGraphicsUtilsLoaded, that indicates whether this code has already been run
		if (m_eNativeGraphicsUtilsLoaded == NativeLibraryState.LOADED)
		{
			// Library was loaded previously
			return true;
		}
		else if (m_eNativeGraphicsUtilsLoaded == NativeLibraryState.ERROR)
		{
			// Lib could not be loaded before; don't try again
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "Native Graphics Utils lib could not be loaded");
			return false;
		}

		// This library provides the static native helpers declared here. It is loaded separately
		// from the per-implementation libraries, so those helpers work even when no decoder has
		// been started.
		try
		{
			System.loadLibrary("NativeGraphicsUtils");
		}
		catch (Throwable throwable)
		{
			LogHelper.logErrorThrowable(LOG_NATIVEGRAPHICSLIB, "An exception was thrown when loading library \"NativeGraphicsUtils\":", throwable);
			m_eNativeGraphicsUtilsLoaded = NativeLibraryState.ERROR;
			return false;
		}

		m_eNativeGraphicsUtilsLoaded = NativeLibraryState.LOADED;
		return true;
	}
	
	/** @return The filename(s) of the shared native code library or libraries to load */
	protected abstract String[] GetNativeCodeSharedLibs();
	
	/** @return A static identifier of this particular class of native graphics utils library */
	protected abstract String GetNativeLibId();

	/**
	 * Requests that a native decoder be started.
	 * 
	 * @param iWidth
	 *            The width of the video to be decoded.
	 * @param iHeight
	 *            The height of the video to be decoded.
	 * @param iLoggingLevel
	 *            The current logging level.
	 * @param strLoggingTagExtension
	 *            An additional tag to add to any messages logged by the native
	 *            code.
	 * @return A native object pointer to be used to control the native decoder
	 *         (0 if an error occurred).
	 */
	protected abstract long NativeStartH264Decoding(int iWidth, int iHeight, int iLoggingLevel, String strLoggingTagExtension);

	/**
	 * Requests that a native color-space converter be started.
	 * 
	 * @param iWidth
	 *            The width of the video to be converted.
	 * @param iHeight
	 *            The height of the video to be converted.
	 * @param iLoggingLevel
	 *            The current logging level.
	 * @param strLoggingTagExtension
	 *            An additional tag to add to any messages logged by the native
	 *            code.
	 * @return A native object pointer to be used to control the color-space
	 *         converter (0 if an error occurred).
	 */
	protected abstract long NativeStartCsc(int iWidth, int iHeight, int iLoggingLevel, String strLoggingTagExtension);

	/**
	 * Stops a native decoder.
	 * 
	 * @param lNativeH264DecodingContext
	 *            The native object pointer to stop.
	 */
	protected abstract void NativeStopH264Decoding(long lNativeH264DecodingContext);

	/**
	 * Converts the given H264 NALU bytes to an ARGB pixel array.
	 * 
	 * @param lNativeH264DecodingContext    Handle for the native H264 decoding context
	 * @param baH264NalusIn                 The H264 NALU data to decode
	 * @param iH264NalusLength              The number of bytes contained in baH264NalusIn
	 * @param iaArgbImage                   The image buffer to store the ARGB pixels to.
	 * @param dirtyRegions                  Array containing the rectangle(s) for the regions to check for changes
	 * @param strDumpYuvFile                The file to dump the YUV image to (null or "" if none)
	 * @param strDumpArgbFile               The file to dump the ARGB image to (null or "" if none)
	 */
	protected abstract boolean NativeH264ToArgbIntArray(long lNativeH264DecodingContext, byte[] baH264NalusIn, int iH264NalusLength,
			int[] iaArgbImage, int[] dirtyRegions, String strDumpYuvFile, String strDumpArgbFile);

	/**
	 * Converts the given H264 NALU bytes to ARGB pixels in an IntBuffer.
	 * 
	 * @param lNativeH264DecodingContext    Handle for the native H264 decoding context
	 * @param baH264NalusIn                 The H264 NALU data to decode
	 * @param iH264NalusLength              The number of bytes contained in baH264NalusIn
	 * @param bbArgbPixels                  The buffer to write decoded Argb data to.
	 * @param dirtyRegion                   Array containing the rectangle(s) for the regions to check for changes
	 * @param strDumpYuvFile                The file to dump the YUV image to (null or "" if none)
	 * @param strDumpArgbFile               The file to dump the ARGB image to (null or "" if none)
	 */
	protected abstract boolean NativeH264ToArgbIntBuffer(long lNativeH264DecodingContext, byte[] baH264NalusIn,
		 int iH264NalusLength, IntBuffer bbArgbPixels, int[] dirtyRegion, String strDumpYuvFile, String strDumpArgbFile);

	/**
	 * Converts the given H264 NALU bytes to a YUV pixel array.
	 * 
	 * @param lNativeH264DecodingContext    Handle for the native H264 decoding context
	 * @param baH264NalusIn                 The H264 NALU data to decode
	 * @param iH264NalusLength              The number of bytes contained in baH264NalusIn
	 * @param baYuvImageOut                 The image buffer to store the YUV pixels to.
	 * @param strDumpYuvFile                The file to dump the YUV image to (null or "" if none)
	 * @param ddDecodingDetailsOut          Receives details of the YUV image decoded
	 */
	protected abstract boolean NativeH264ToYuvByteArray(long lNativeH264DecodingContext, byte[] baH264NalusIn, int iH264NalusLength,
		byte[] baYuvImageOut, String strDumpYuvFile, DecodingDetails ddDecodingDetailsOut);

	/**
	 * Converts the given H264 NALU bytes to YUV pixels in a ByteBuffer.
	 * 
	 * @param lNativeH264DecodingContext    Handle for the native H264 decoding context
	 * @param baH264NalusIn                 The H264 NALU data to decode
	 * @param iH264NalusLength              The number of bytes contained in baH264NalusIn
	 * @param baYuvImageOut                 The buffer to write decoded Yuv data to.
	 * @param dirtyRegions                  Array containing the rectangle(s) for the regions to check for changes
	 * @param strDumpYuvFile                The file to dump the YUV image to (null or "" if none)
	 * @param ddDecodingDetailsOut          Receives details of the YUV image decoded
	 */
	protected abstract boolean NativeH264ToYuvByteBuffer(long lNativeH264DecodingContext, byte[] baH264NalusIn,
		int iH264NalusLength, ByteBuffer baYuvImageOut, int[] dirtyRegions, String strDumpYuvFile, DecodingDetails ddDecodingDetailsOut);

	/**
	 * Sets the provided color space converter to be used by the native H264 decoder. 
	 * 
	 * @param lNativeH264DecodingContext    Current codec context
 	 * @param lNativeCscContext             Current CSC context
 	 * @return                              True if the CSC was properly set 
	 */
	protected abstract boolean NativeSetCsc(long lNativeH264DecodingContext, long lNativeCscContext);

	/**
	 * Stops a native color-space converter.
	 * 
	 * @param lNativeCscContext
	 *            The native object pointer to stop.
	 */
	protected abstract void NativeStopCsc(long lNativeCscContext);

	/**
	 * Converts the given YUV pixels to ARGB pixels.
	 * 
	 * @param lNativeCscContext  Handle for the native color conversion context
	 * @param byYuvImage         The YUV-encoded pixel bytes to convert.
	 * @param iaArgbImage        Array to write the resulting Argb data to.
	 * @param dirtyRegion        Array containing the rectangle(s) for the regions to check for changes
	 * @param strDumpArgbFile    The file to dump the ARGB image to (null or "" if none)
	 */
	protected abstract boolean NativeYuvToArgb(long lNativeCscContext, byte[] byYuvImage, int[] iaArgbImage, int[] dirtyRegion, String strDumpArgbFile);

    /**
     * Writes the contents of the given int array to the provided file.
     * 
	 * @param iaArgbImageToDump         The array to dump
	 * @param iStart                    The start index to dump from
	 * @param iLength                   The number of elements to dump
	 * @param strPath                   The full path of the file to dump to
	 */
	private static native boolean NativeDumpIntArrayToFile(int[] iaArgbImageToDump, int iStart, int iLength, String strPath);

    /**
     * Writes the contents of the given int buffer to the provided file.
     * 
	 * @param bbArgbImageToDump         The array to dump
	 * @param iStart                    The start index to dump from
	 * @param iLength                   The number of elements to dump
	 * @param strPath                   The full path of the file to dump to
	 */
	private static native boolean NativeDumpIntBufferToFile(IntBuffer bbArgbImageToDump, int iStart, int iLength, String strPath);

    /**
     * Sets the specified rectangle in the provided buffer to the specified ARGB value.
     *
     * @param dstBuffer               The buffer to fill
	 * @param x                       x coordinate of the rect
	 * @param y                       y coordinate of the rect
	 * @param w                       Width
	 * @param h                       Height
	 * @param Argb                    ARGB value to set.
	 * @param iStride                 Buffer stride
	 */
	public static native boolean NativeFillRect(IntBuffer dstBuffer, int x, int y, int w, int h, int Argb, int iStride);

	/**
	 * Covers the pixels in the specified rectangle with the specified source brush and ROP3.
	 * 
	 * @param dstBuffer               Buffer to which the brush should be rendered
     * @param iaSrcBrush              Source image that will be used for ROP3
	 * @param x                       x coordinate of the rect
	 * @param y                       y coordinate of the rect
	 * @param w                       Width
	 * @param h                       Height
	 * @param rop                     ROP3 code
	 * @param iStride                 Source stride
	 */
	private static native boolean NativeTempRop3PixelsDirectSrcRop(IntBuffer dstBuffer, int[] iaSrcBrush, int x, int y, int w, int h, int rop, int iStride);

    /**
     * Sets the high-order (alpha) byte of the given pixels.
     *
	 * @param iaImage                  The image to work on
     * @param iStart                   Start index
     * @param iCount                   Pixel Count
     * @param cHigh                    The value for the high-order byte.
     *
	 * @return boolean                 true - success
     */
	private static native boolean NativeSetAlphaHigh(int[] iaImage, int iStart, int iCount, char cHigh);

	/**
	 * Copies pixels from a source image to a destination image on the specified rectangles.
 	 * 
	 * @param iaSrcArgb               The source image
	 * @param iaDstArgb               The destination image
	 * @param iStride                 The number of pixels per line
	 * @param rects                   Array containing the rectangles for the regions to copy (null if none)
 	 * @return                        True if success
 	 */
	private static native boolean NativeCopyRgbaImageRects(int[] iaSrcArgb, int[] iaDstArgb, int iStride, int[] rects);

	/**
	 * Copies pixels from a source image to a destination image on the specified rectangles.
	 * 
	 * Enables setting of alpha at the same time.
 	 * 
 	 * @param  iaSrcArgb		      The source image
 	 * @param  rbDstArgb		      The destination, alpha values set to iAlpha as copied over
 	 * @param  iStride			      The number of pixels per line
 	 * @param  rects		     	  Array containing the rectangles for the regions to copy
 	 * @param  iAlpha				  The alpha value to set
 	 * @return                        True if success
 	 */
	private static native boolean NativeCopyRgbaImageRectsIntArrayToIntBufferSetAlpha(int[] iaSrcArgb, IntBuffer rbDstArgb, int iStride, int[] rects, int iAlpha);

	/**
	 * Copies pixels from a source buffer to a destination buffer on the specified rectangles.
 	 * 
 	 * @param  rbSrcArgb		      The source image
 	 * @param  rbDstArgb		      The destination image
 	 * @param  iStride			      The number of pixels per line
 	 * @param  rects		     	  Array containing the rectangles for the regions to copy
 	 * @return                        True if success
 	 */
	private static native boolean NativeCopyRgbaImageRectsIntBuffers(IntBuffer rbSrcArgb, IntBuffer rbDstArgb, int iStride, int[] rects);

	/** An enumeration to indicate the state of the loading of a native library */
	private enum NativeLibraryState
	{
		/** Library has not been loaded */
		NOT_LOADED,

		/** Library was loaded successfully */
		LOADED,

		/** Library could not be loaded */
		ERROR
	}
	
	/** @return Whether the current device is an ARM device.  Loads the CPU feature helper library if necessary */
	protected static boolean DeviceIsArm()
	{
		// Get a reference to the CPU feature helper library (and so initialize it if necessary)
		if (!LoadCpuFeatureHelperLibIfNecessary())
		{
			return false;
		}

		return CPUFeatureHelper.isARM();
	}

	/** @return Whether the current device is an ARMv7 device.  Loads the CPU feature helper library if necessary */
	static boolean DeviceIsArmV7()
	{
		// Get a reference to the CPU feature helper library (and so initialize it if necessary)
		if (!LoadCpuFeatureHelperLibIfNecessary())
		{
			return false;
		}

		return CPUFeatureHelper.isARMv7();
	}

	/** @return Whether the current device is an ARMv7 device with Neon.  Loads the CPU feature helper library if necessary */
	protected static boolean DeviceIsArmV7Neon()
	{
		// Get a reference to the CPU feature helper library (and so initialize it if necessary)
		if (!LoadCpuFeatureHelperLibIfNecessary())
		{
			return false;
		}

		return CPUFeatureHelper.isARMv7Neon();
	}
	
	/** @return Whether the current device is an x86 device.  Loads the CPU feature helper library if necessary */
	protected static boolean DeviceIsX86()
	{
		// Get a reference to the CPU feature helper library (and so initialize it if necessary)
		if (!LoadCpuFeatureHelperLibIfNecessary())
		{
			return false;
		}

		return CPUFeatureHelper.isX86();
	}
	
	/** @return Whether the current device is a MIPS device.  Loads the CPU feature helper library if necessary */
	protected static boolean DeviceIsMips()
	{
		// Get a reference to the CPU feature helper library (and so initialize it if necessary)
		if (!LoadCpuFeatureHelperLibIfNecessary())
		{
			return false;
		}

		return CPUFeatureHelper.isMIPS();
	}

	@Override
	public boolean StartH264Decoding(int iWidth, int iHeight)
	{
		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StartH264Decoding() - top.  iWidth: " + iWidth + ", iHeight: " + iHeight);

		// Ensure that the expected object isn't already running
		if (m_lNativeH264DecodingContext != 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "StartH264Decoding() - the H264 decoder is already running.");
			return false;
		}

		// Ensure that the current device supports H264 decoding by this implementation
		if (!SupportsH264DecodingOnThisDevice(-1, iWidth, iHeight, null/*strVideoCodec*/))
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "StartH264Decoding() - This native graphics library does not support H264 decoding on this device at resolution " + iWidth + ", " + iHeight);
			return false;
		}

		LoadNativeLibsIfNecessary();

		// If loading failed, the context stays 0 and the check below reports failure.
		if (m_eNativeImplLibsLoaded == NativeLibraryState.LOADED)
		{
			// Try to start a native decoder
			m_lNativeH264DecodingContext = NativeStartH264Decoding(iWidth, iHeight, GetLoggingLevelForNativeCode(), /* strLoggingTagExt */"Receiver");
		}

		if (m_lNativeH264DecodingContext != 0)
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StartH264Decoding() bottom - returning true");
			return true;
		}

		LogHelper.logError(LOG_NATIVEGRAPHICSLIB, "StartH264Decoding() bottom - returning false");

		return false;
	}

	@Override
	public void StopH264Decoding()
	{
		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StopH264Decoding() - top");

		// Stopping when nothing is running only logs a warning, so repeated stop calls do no harm.
		if (m_lNativeH264DecodingContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "StopH264Decoding() - H264 Decoder is not running");
			return;
		}

		// Tell the native code to clean up
		NativeStopH264Decoding(m_lNativeH264DecodingContext);
		// The field is cleared after stopping so the stale pointer cannot be reused, and so a
		// later StartH264Decoding is allowed.
		m_lNativeH264DecodingContext = 0;

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StopH264Decoding() - bottom");
	}

	@Override
	public boolean H264ToArgb(byte[] baH264NalusIn, int iH264NalusLength, int[] iaArgbPixelsOut,
			Region dirtyRegions, String strDumpYuvFile, String strDumpArgbFile)
	{
		// The detailed entry log is built only when level 4 is enabled, which avoids string
		// concatenation on every frame.
		if (LogHelper.isLevelEnabled(4, LOG_NATIVEGRAPHICSLIB))
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToArgb() - top. baH264NalusIn length: " + 
					(baH264NalusIn == null ? "(null)" : baH264NalusIn.length) + ", iH264NalusLength: " + 
					iH264NalusLength + ", iaArgbImage length:" + 
					(iaArgbPixelsOut == null ? "(null)" : iaArgbPixelsOut.length) + ", strDumpYuvFile: " + 
					strDumpYuvFile + ", strDumpArgbFile: " + strDumpArgbFile);
		}

		// Decoding without a started decoder returns false without calling native code. The output
		// array is left untouched.
		if (m_lNativeH264DecodingContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "H264ToArgb() - H264 Decoder is not running");
			return false;
		}

		int[] dirtyRegionsArray = dirtyRegions == null? null : dirtyRegions.toIntArray();
		
		// Decode using this implementation
		boolean bRet = NativeH264ToArgbIntArray(m_lNativeH264DecodingContext, baH264NalusIn,
				iH264NalusLength, iaArgbPixelsOut, dirtyRegionsArray, strDumpYuvFile, strDumpArgbFile);

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToArgb() - bottom.  Returning " + bRet);

		return bRet;
	}

	@Override
	public boolean H264ToArgb(byte[] baH264NalusIn, int iH264NalusLength, IntBuffer baArgbPixelsOut,
			Region dirtyRegions, String strDumpYuvFile, String strDumpArgbFile)
	{
		if (LogHelper.isLevelEnabled(4, LOG_NATIVEGRAPHICSLIB))
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToArgb() (ByteBuffer) - top. baH264NalusIn length: " + 
					(baH264NalusIn == null ? "(null)" : baH264NalusIn.length) + ", iH264NalusLength: " + 
					iH264NalusLength + ", bbArgbImage capacity:" + 
					(baArgbPixelsOut == null ? "(null)" : baArgbPixelsOut.capacity()) + ", strDumpYuvFile: " + 
					strDumpYuvFile + ", strDumpArgbFile: " + strDumpArgbFile);
		}

		if (m_lNativeH264DecodingContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "H264ToArgb() (ByteBuffer) - H264 Decoder is not running");
			return false;
		}

		int[] dirtyRegionsArray = dirtyRegions == null? null : dirtyRegions.toIntArray();
		
		// Decode using this implementation
		boolean bRet = NativeH264ToArgbIntBuffer(m_lNativeH264DecodingContext, baH264NalusIn,
				iH264NalusLength, baArgbPixelsOut, dirtyRegionsArray, strDumpYuvFile, strDumpArgbFile);

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToArgb() (ByteBuffer)- bottom.  Returning " + bRet);

		return bRet;
	}

	@Override
	public H264ToArgbDecoder.RenderResult H264ToYuv(byte[] baH264NalusIn, int iH264NalusLength,
			byte[] baYuvImageOut, Region dirtyRegions, ValueHolder<Region> ahRegionsUpdated, String strDumpYuvFile,
			DecodingDetails ddDecodingDetailsOut)
	{
		// If this argument is provided, reset it to null in case this method does not return successfully
		if (ahRegionsUpdated != null)
		{
			ahRegionsUpdated.setValue(null);
		}
		
		if (LogHelper.isLevelEnabled(4, LOG_NATIVEGRAPHICSLIB))
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() - top. baH264NalusIn length: " + 
					(baH264NalusIn == null ? "(null)" : baH264NalusIn.length) + ", iH264NalusLength: " + 
					iH264NalusLength + ", baYuvImage length:" + 
					(baYuvImageOut == null ? "(null)" : baYuvImageOut.length) + ", strDumpYuvFile: " + 
					strDumpYuvFile);
		}

		if (m_lNativeH264DecodingContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() - H264 Decoder is not running");
			return H264ToArgbDecoder.RenderResult.ERROR;
		}

		H264ToArgbDecoder.RenderResult	eResult;
		
		// Decode using this implementation
		if (NativeH264ToYuvByteArray(m_lNativeH264DecodingContext, baH264NalusIn, iH264NalusLength, baYuvImageOut, strDumpYuvFile, ddDecodingDetailsOut)) {
			eResult = H264ToArgbDecoder.RenderResult.RENDERED;
		}
		else {
			eResult = H264ToArgbDecoder.RenderResult.ERROR;
		}
		
		// If the pixels were decoded successfully, set the updated regions of the output argument to the dirty regions
		if (eResult == H264ToArgbDecoder.RenderResult.RENDERED && ahRegionsUpdated != null)
		{
			// The reported region is the caller's own Region object, not a copy and not what the
			// decoder changed.
			ahRegionsUpdated.setValue(dirtyRegions);
		}

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() - bottom.  Returning " + eResult);

		return eResult;
	}

	@Override
	public H264ToArgbDecoder.RenderResult H264ToYuv(byte[] baH264NalusIn, int iH264NalusLength, ByteBuffer baYuvImageOut,
			Region dirtyRegions, ValueHolder<Region> ahRegionUpdated, String strDumpYuvFile,
			DecodingDetails ddDecodingDetailsOut)
	{
		int[] dirtyRegionsArray;
		
		// If this argument is provided, reset it to null in case this method does not return successfully
		if (ahRegionUpdated != null)
		{
			ahRegionUpdated.setValue(null);
		}

		if (LogHelper.isLevelEnabled(4, LOG_NATIVEGRAPHICSLIB))
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() (ByteBuffer) - top. baH264NalusIn length: " + 
					(baH264NalusIn == null ? "(null)" : baH264NalusIn.length) + ", iH264NalusLength: " + 
					iH264NalusLength + ", bbYuvPixels capacity:" + 
					(baYuvImageOut == null ? "(null)" : baYuvImageOut.capacity()) + ", strDumpYuvFile: " + 
					strDumpYuvFile);
		}

		if (m_lNativeH264DecodingContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() (ByteBuffer) - H264 Decoder is not running");
			return H264ToArgbDecoder.RenderResult.ERROR;
		}

		dirtyRegionsArray = dirtyRegions != null? dirtyRegions.toIntArray() : null;
				
		H264ToArgbDecoder.RenderResult	eResult;
		
		// Decode using this implementation
		if (NativeH264ToYuvByteBuffer(m_lNativeH264DecodingContext, baH264NalusIn, iH264NalusLength, baYuvImageOut, 
		dirtyRegionsArray, strDumpYuvFile, ddDecodingDetailsOut)) {
			eResult = H264ToArgbDecoder.RenderResult.RENDERED;
		}
		else {
			eResult = H264ToArgbDecoder.RenderResult.ERROR;
		}
		
		// If the pixels were decoded successfully, set the updated regions of the output argument to the dirty regions
		if (eResult == H264ToArgbDecoder.RenderResult.RENDERED && ahRegionUpdated != null)
		{
			ahRegionUpdated.setValue(dirtyRegions);
		}

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() - bottom.  Returning " + eResult);
		// Decoding details are logged after the call, when the native code has had the chance to
		// fill them in.
		if (ddDecodingDetailsOut != null)
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "H264ToYuv() - bottom.  Decoding details: iStride = " + ddDecodingDetailsOut.getiStride() + ", ePixelArrangement = " + ddDecodingDetailsOut.getIePixelArrangement());
		}

		return eResult;
	}

	@Override
	public boolean SetCsc(IYuvToArgbColorSpaceConverter theCsc)
	{
		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "SetCsc() - top");

		// The decoder context must exist before a converter can be attached to it, so SetCsc must
		// follow a successful StartH264Decoding.
		if (m_lNativeH264DecodingContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "SetCsc() - H264 Decoder is not running");
			return false;
		}

		// Only another NativeGraphicsLibBase has a native CSC context that can be attached to the
		// decoder. Any other converter, or null, is rejected before any native call.
		if (!(theCsc instanceof NativeGraphicsLibBase))
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "SetCsc() - The provided Color space converter cannot be used for one-step H264 ----> ARGB decoding");
			return false;
		}
		
		NativeGraphicsLibBase ngl = (NativeGraphicsLibBase)theCsc;
		
		// This passes the other instance's CSC context, not this one's. That context is 0 unless
		// StartCsc succeeded on that instance, and the value is read at call time only.
		boolean bVal = NativeSetCsc(m_lNativeH264DecodingContext, ngl.m_lNativeCscContext);

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "SetCsc() - bottom.  Returning " + bVal);

		return bVal;
		
	}
	@Override
	public boolean StartCsc(int iWidth, int iHeight)
	{
		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StartCsc() - top.  iWidth: " + iWidth + ", iHeight: " + iHeight);

		// Ensure that the expected object isn't already running
		if (m_lNativeCscContext != 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "StartCsc() - Color-space converter has already been started");
			return false;
		}

		// Ensure that the current device supports color-space conversion by this implementation
		if (!SupportsCscOnThisDevice(null, iWidth, iHeight))
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "StartCsc() - This native graphics library does not support color-space conversion on this device at resolution " + iWidth + ", " + iHeight);
			return false;
		}

		LoadNativeLibsIfNecessary();

		// CSC and decoding share the same per-instance library state, so a load failure in either
		// one disables both.
		if (m_eNativeImplLibsLoaded == NativeLibraryState.LOADED)
		{
			// Try to start a native color-space converter
			m_lNativeCscContext = NativeStartCsc(iWidth, iHeight, GetLoggingLevelForNativeCode(), /* strLoggingTagExt */"Receiver");
		}

		if (m_lNativeCscContext != 0)
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StartCsc() bottom - returning true");
			return true;
		}

		LogHelper.logError(LOG_NATIVEGRAPHICSLIB, "StartCsc() bottom - returning false");

		return false;
	}

	@Override
	public void StopCsc()
	{
		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StopCsc() - top");

		// Stopping an idle converter only logs, so StopCsc is safe to call more than once.
		if (m_lNativeCscContext == 0)
		{
			LogHelper.logWarning(LOG_NATIVEGRAPHICSLIB, "StopCsc() - top.  Color-space converter is not running");
			return;
		}

		// Tell the native code to clean up
		NativeStopCsc(m_lNativeCscContext);
		// The field is reset after the native stop so that SetCsc on a decoder no longer passes
		// this converter's old pointer, and so that StartCsc can run again.
		m_lNativeCscContext = 0;

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "StopCsc() - bottom");
	}

	@Override
	public boolean YuvToArgb(byte[] baYuvImage, int[] iaArgbPixelsOut, Region dirtyRegions, String strDumpArgbFile)
	{
		if (LogHelper.isLevelEnabled(4, LOG_NATIVEGRAPHICSLIB))
		{
			LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "YuvToArgb() - top.  baYuvImage length:" + 
					(baYuvImage == null ? "(null)" : baYuvImage.length) + ", iaArgbImage length:" + 
					(iaArgbPixelsOut == null ? "(null)" : iaArgbPixelsOut.length) + ", dirtyRects: " +
					(dirtyRegions == null ? "(null)" : dirtyRegions.toStringDetails(true)) + ", strDumpArgbFile: " +
					strDumpArgbFile);
		}

		// Unlike the decoder paths, this missing-context case is logged as an error. No native
		// call is made.
		if (m_lNativeCscContext == 0)
		{
			LogHelper.logError(LOG_NATIVEGRAPHICSLIB, "YuvToArgb() -  Color-space converter is not running");
			return false;
		}

		// A null Region becomes a null rectangle array for native code.
		int[] dirtyRegionsArray = dirtyRegions == null? null : dirtyRegions.toIntArray();
		
		boolean bRet = NativeYuvToArgb(m_lNativeCscContext, baYuvImage, iaArgbPixelsOut, dirtyRegionsArray, strDumpArgbFile);

		LogHelper.logInfo(LOG_NATIVEGRAPHICSLIB, "YuvToArgb() - bottom.  Returning " + bRet);

		return bRet;
	}

}
