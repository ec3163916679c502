/*
 * Declares the native Speex entry points and loads the ctxaudio library once, when the class is
 * initialized.
 */
package com.pelvaro.speex;

import app.logging2.Logger2;

public class SpeexLib {

	private static boolean loaded;

	static {
		// Any Exception or Error from loading is logged and leaves loaded false instead of failing
		// class initialization; the init methods of both codec classes check isLoaded before any
		// native call.
		try {
			System.loadLibrary("ctxaudio");
			loaded = true;
		} catch (Exception e) {
			loaded = false;
			Logger2.logError("SpeexLib", "Error message : " + Logger2.throwableToString(e));
		} catch (Error e) {
			loaded = false;
			Logger2.logError("SpeexLib", "Error message : " + Logger2.throwableToString(e));
		}
	}

	public static final boolean isLoaded() {
		return loaded;
	}

	public native long speex_encoder_init(int mode);

	/**
	 * The value parameter is a boxed Long; the codec classes pass long values that autobox.
	 */
	public native long speex_encoder_ctl(long encoderptr, int request,
			Long value);

	public native void speex_encode(long encoderptr, short[] in,
			SpeexBits bits, int samplesize, int channels, int isStereo);

	public native long speex_decoder_init(int mode);

	public native long speex_decoder_ctl(long decoderptr, int request,
			Long value);

	public native int speex_decode(long decoderptr, SpeexBits bits, byte[] out);

	public native void speex_bits_read_from(SpeexBits bits, byte[] in, int len);

	public native int speex_bits_write(SpeexBits bits, byte[] out, int maxLen);

	public native void speex_encoder_destroy(long encoderptr);

	public native void speex_bits_init(SpeexBits bits);

	public native void speex_bits_destroy(SpeexBits bits);

	public native void speex_bits_reset(SpeexBits bits);

}
