/*
 * Decodes Speex frames through SpeexLib native calls. init must run first: it creates the native
 * decoder, sends the enhancement, perceptual and sample-rate settings, reads back the frame size
 * and sets up the SpeexBits buffer. After that, readBits loads encoded bytes into the buffer and
 * decode writes one frame of output; native Errors come back as SpeexException.
 */
package com.pelvaro.speex;

public class SpeexDecoder {
	private int enhance = 0;
	private int perceptual = 0;
	private int frameSize = 0;
	private int sampleRate = 8000;
	private long decoderPtr = 0;
	private SpeexBits bits = new SpeexBits();
	private SpeexLib lib = new SpeexLib();

	/**
	 * The first argument becomes the sample rate sent during init, replacing the default of 8000.
	 */
	public SpeexDecoder(int mode, int modeId) {
		this.sampleRate = mode;

	}

	private void checkBits() throws SpeexException {
		if (bits.address == 0) {
			throw new SpeexException("Invalid SpeexBits Pointer.");
		}
	}

	private void checkDecoder() throws SpeexException {
		if (decoderPtr == 0) {
			throw new SpeexException("Invalid Encoder Pointer.");
		}
	}

	public void readBits(byte[] data, int num) throws SpeexException {

		checkDecoder();
		checkBits();
		try {
			lib.speex_bits_read_from(bits, data, num);
		} catch (Error e) {
			throw new SpeexException(
					"An Error occured while reading data : " + e.toString());
		}
	}

	public int decode(byte[] data) throws SpeexException {
		// The output holds two bytes per sample, so a frame size of 160 needs a 320-byte array;
		// before init frameSize is 0, so any non-empty array is rejected.
		if (data.length != 2 * frameSize) {
			throw new SpeexException(
					"byte array length must be 2*frame size!");
		}

		checkDecoder();
		checkBits();
		int ret = 0;
		try {
			ret = lib.speex_decode(decoderPtr, bits, data);
			// A return of -1 passes through to the caller; only values below -1 throw.
			if (ret < -1) {
				throw new SpeexException("decode returned " + ret);
			}
		} catch (Error e) {
			throw new SpeexException(
					"An Error occured while decoding data : " + e.toString());
		}
		return ret;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void init(int modeID) throws SpeexException {

		if (!SpeexLib.isLoaded()) {
			throw new SpeexException("jspeex is not loaded");
		}
		decoderPtr = lib.speex_decoder_init(modeID);
		checkDecoder();
		try {

			lib.speex_decoder_ctl(decoderPtr, 0,
					(long) enhance); // set enhancement
			lib.speex_decoder_ctl(decoderPtr,
					12, (long) perceptual);

			lib.speex_decoder_ctl(decoderPtr, 24,
					(long) sampleRate);

			// Sends the current frameSize (0 before init) as the value, and the ctl result becomes
			// the frame size.
			frameSize = (int) lib.speex_decoder_ctl(decoderPtr,
					3, (long) frameSize);

			lib.speex_bits_init(bits);
			checkBits();
		} catch (Error e) {
			throw new SpeexException(
					"An Error occured while initializing decoder : "
							+ e.toString());
		}
	}
}
