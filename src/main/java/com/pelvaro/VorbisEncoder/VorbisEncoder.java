/*
 * Exposes native Vorbis encoding entry points and loads the ctxaudio library once, when the class
 * initializes. A load failure is logged and leaves isbLibLoaded false, so callers should check it
 * before any native call, which would otherwise throw UnsatisfiedLinkError.
 */
package com.pelvaro.VorbisEncoder;

import java.nio.ByteBuffer;

import app.logging2.Logger2;

// for communication between Java and Native (C) Code

public class VorbisEncoder
{
    public static boolean isbLibLoaded() {
        return m_bLibLoaded;
    }

    public native int vorbis_encoder_settailpos(int lSampCount);
	
	public native int vorbis_encoder_startencode(ByteBuffer objoutbuff, int iQuality, int iSamprate, int iChannels, int pitch);
	
	public native int vorbis_encoder_readbytes (byte[] objReadBuf, int lReadlen);
	public native int vorbis_encoder_fileencode(String szOutFileName, String szInFileName);
	public native int vorbis_encoder_forceclose();

	/**
	 * Declared before the static block, so its false initializer runs first and cannot overwrite a
	 * successful load.
	 */
	private static boolean m_bLibLoaded = false;
	
	static
	{		
		try 
		{
			System.loadLibrary("ctxaudio");
			m_bLibLoaded = true;
		} 
		catch (UnsatisfiedLinkError e)
		{
			 Logger2.error("CTX_AUDIO", "UnsatisfiedLinkError : Vorbis Encoder Library Cannot be loaded");
		}
		catch (SecurityException e) 
		{
			 Logger2.error("CTX_AUDIO", "SecurityException : Vorbis Encoder Library Cannot be loaded");
		}
	}	
}
