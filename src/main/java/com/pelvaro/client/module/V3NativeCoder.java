/*
 * Loads the platform's native compression libraries when the class is first used and declares
 * their reduce, expand, initialisation and compressibility entry points. Results come back through
 * int out arrays whose slots are named by the INDEX constants. nativeHandle holds the native state
 * that the handle-taking calls operate on until free releases it.
 */
package com.pelvaro.client.module;

import com.pelvaro.util.CPUFeatureHelper;

import app.logging2.Logger2;

class V3NativeCoder
{

  // Constant definitions
  public final static int INDEX_NUMBER_OF_BYTES_GENERATED = 0;
  /**
   * Out-array slots: the generated count is at 0, the consumed count at 1 and the start offset of
   * expanded data at 2; init uses slot 0 for the history buffer length.
   */
  public final static int INDEX_NUMBER_OF_BYTES_CONSUMED  = 1;
  public final static int INDEX_START_DATA_OFFSET         = 2;
  public final static int INDEX_HISTORY_BUFFER_LENGTH     = 0;

  // Number of out parameters for each entry point
  public final static int OUT_PARAM_COUNT_REDUCER_FUNCTION  = 2;
  /**
   * Out-array sizes per entry point, matching the slot indices above: three for the expander, two
   * for the reducer and one for init.
   */
  public final static int OUT_PARAM_COUNT_EXPANDER_FUNCTION = 3;
  public final static int OUT_PARAM_COUNT_INIT_FUNCTION     = 1;

  /**
   * Picks one pair of libraries by testing 64-bit ARM first, then ARMv7 with NEON, plain ARM, x64
   * and x86. If no test matches, nothing is loaded, and calling a native method then fails with
   * UnsatisfiedLinkError.
   */
  static 
  {
    Logger2.debug ("V3NativeCoder", "Loading libraries");
    
    if (CPUFeatureHelper.isARM64())
    {
      System.loadLibrary ("ctxsjpegarm64");
      System.loadLibrary ("nativeicaarm64");
    }
    else if (CPUFeatureHelper.isARMv7Neon())
    {
      System.loadLibrary ("ctxsjpegarmv7a");
      System.loadLibrary ("nativeicaarmv7a");
    }
    else if (CPUFeatureHelper.isARM())
    {
      System.loadLibrary ("ctxsjpegarm");
      System.loadLibrary ("nativeicaarm");
    }
    else if (CPUFeatureHelper.isX64())
    {
      System.loadLibrary ("ctxsjpegx64");
      System.loadLibrary ("nativeicax64");
    }
    else if (CPUFeatureHelper.isX86())
    {
      System.loadLibrary ("ctxsjpegx86");
      System.loadLibrary ("nativeicax86");
    }

  }

  long nativeHandle;

  /**
   * Releases the native state once and zeroes the handle, so later calls do nothing.
   */
  public void free()
  {
    if (nativeHandle != 0)
    {
      v3FreeNativeResources (nativeHandle);
      nativeHandle = 0;
    }
  }
  private native void v3FreeNativeResources (long nativeHandle);
  
  public native int test  (int someval, int length, int out[]);

  public native boolean DataLooksCompressible (byte[] srcdata, int srcOffset, int srcLength);
  
  public native long v3InitReducerExpander (
                                            int       nativeWidth,
                                            int       maximumVirtualWriteLength,
                                            boolean   uselightweightParsing,
                                            int       out[]);

  public native boolean v3FinishInitialization (long nativeHandle,
                                                int maximumTotalVirtualWriteLength,
                                                int maximumVirtualWriteLength);

  public native boolean getFullyInitialized (long nativeHandle);
  
  public native void v3Reducer (long nativeHandle,
                                byte[] srcdata,
                                int srcOffset,
                                int srcLength,
                                byte[] dest,
                                int destOffset,
                                int destLength,
                                byte[] histories,
                                int histOffset,
                                int histLength,
                                int out[]) ;
  
  public native void v3SetLightObjectParsing (long nativeHandle);
  
  public native void v3SetHeavyObjectParsing (long nativeHandle);
  
  public native void v3Expander (long nativeHandle,
                                 byte srcdata[],
                                 int srcoffset,
                                 int srcLength,
                                 byte dest[],
                                 int destOffset,
                                 int destLength,
                                 int destMaxLength,
                                 int[] out)
    throws IllegalStateException;
}
