/*
 * Wraps a native Speex encoder. init(modeID) creates the encoder, reads its frame size, applies
 * the complexity, sample-rate, VBR and quality settings and sets up the SpeexBits buffer. After
 * that, encode adds one frame of samples to the buffer, writeBits drains it into a byte array and
 * resets it, and close releases both native handles. Native Errors are rethrown as SpeexException.
 */
package com.pelvaro.speex;

public class SpeexEncoder {
	private int quality;
	private int complexity;
	private int vbr;
	private int vbrQuality;
	private int frameSize;
	private int sampleRate;
	private int bitsPerSample;
	private int channels;
	private int stereo;
	/**
	 * Native encoder handle; 0 until init succeeds, and checkEncoder rejects it while it is 0.
	 */
	private long encoderPtr;
	private SpeexBits bits;
	private SpeexLib lib;
	/**
	 * Running totals: shorts passed to encode and bytes returned by writeBits.
	 */
	private int samplesEncoded;
	private int bytesWritten;

	{
		vbr = 0;
		quality = 6;
		complexity = 8;
		vbrQuality = 3;
		samplesEncoded = 0;
		bytesWritten = 0;
	}

	public SpeexEncoder(int sampleRate, int bitsPerSample, int channels,
			boolean stereo) {
		frameSize = 0;
		this.sampleRate = 16000;
		this.sampleRate = sampleRate;
		this.bitsPerSample = 16;
		this.bitsPerSample = bitsPerSample;
		this.channels = 1;
		this.channels = channels;
		this.stereo = 0;
		this.stereo = stereo ? 1 : 0;
		encoderPtr = 0;
		bits = new SpeexBits();
		lib = new SpeexLib();
	}

	private void checkBits() throws SpeexException {
		if (bits.address == 0) {
			throw new SpeexException("Invalid SpeexBits Pointer.");
		}
	}

	private void checkEncoder() throws SpeexException {
		if (encoderPtr == 0) {
			throw new SpeexException("Invalid Encoder Pointer.");
		}
	}

	public int writeBits(byte[] data) throws SpeexException {
		checkBits();
		try {
			int out = lib.speex_bits_write(bits, data, data.length);
			// Resetting after each write lets the next frames start in an empty buffer; the return
			// value is the byte count copied into data.
			lib.speex_bits_reset(bits);
			bytesWritten += out;
			return out;
		} catch (Error e) {
			throw new SpeexException(
					"An Error occured while reading data : " + e.toString());
		}
	}

	public void close() throws SpeexException {

		// Both destroy calls always run even if the first throws; only the last Error caught is
		// reported.
		Error error = null;
		try {
			lib.speex_bits_destroy(bits);
		} catch (Error e) {
			error = e;
		}
		try {
			lib.speex_encoder_destroy(encoderPtr);
		} catch (Error e) {
			error = e;
		}
		if (error != null) {
			throw new SpeexException(
					"An Error occured while destroying pointers : "
							+ error.toString());
		}
	}

	public void encode(short[] data) throws SpeexException {
		checkEncoder();
		checkBits();
		// Input must hold exactly frameSize samples, e.g. 320 shorts when frameSize is 320;
		// frameSize stays 0 until init.
		if (data.length != frameSize) {
			throw new SpeexException(
					"byte array length must be 2*frame size!");
		}
		try {
			lib.speex_encode(encoderPtr, data, bits, bitsPerSample,
					channels, stereo);
			samplesEncoded += data.length;
		} catch (Error e) {
			throw new SpeexException(
					"An Error occured while encoding data : " + e.toString());
		}
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void init(int modeID) throws SpeexException {

		if (!SpeexLib.isLoaded()) {
			throw new SpeexException("jspeex is not loaded");
		}
		encoderPtr = lib.speex_encoder_init(modeID);
		checkEncoder();
		try {
			frameSize = (int) lib.speex_encoder_ctl(encoderPtr, 3, 0L);
			lib.speex_encoder_ctl(encoderPtr, 16,
					(long) complexity);
			lib.speex_encoder_ctl(encoderPtr, 24,
					(long) sampleRate);
			// VBR and its quality are set only when VBR is enabled; the default is disabled.
			if (vbr != 0) {
				lib.speex_encoder_ctl(encoderPtr, 12, (long) vbr);
				lib.speex_encoder_ctl(encoderPtr, 14,
						(long) vbrQuality);
			}
			// A quality of 0 or less skips this call, leaving the encoder's own setting.
			if (quality > 0) {
				lib.speex_encoder_ctl(encoderPtr, 4, (long) quality);
			}
			// The bits buffer is initialized last and then checked, so a bad handle surfaces here
			// as SpeexException.
			lib.speex_bits_init(bits);
			checkBits();
		} catch (Error e) {
			throw new SpeexException(
					"An Error occured while initializing the encoder : "
							+ e.toString());
		}
	}
}
