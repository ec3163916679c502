/*
 * Wraps a MediaCodec encoder fed through ByteBuffers rather than a Surface. Callers run init and
 * start, then for each frame take a slot from dequeueInputBuffer, fill the buffer from
 * getInputBuffer and queue it with encodeBuffer, and drain output with dequeueOutputBuffer and
 * then releaseOutputBuffer; deinit frees the codec. The mEncoder field is the only state, non-null
 * from a successful init until deinit. Codec exceptions are logged and turned into negative
 * indices, false or placeholder values.
 */
package com.pelvaro.rtme;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/*
    wrapper for MediaCodec class
    operates with ByteBuffers
    encoders configures for surfaceless input 
    supports setting up bitrate limitation
 */
public class H264Encoder {

	private static final String mTag = "H264Encoder";
	private MediaCodec 			mEncoder;
	private RmepLogger 			mLogger;
	
	public H264Encoder() {
		mLogger = RmepLogger.INSTANCE;
	}
	
	private String getString(Exception ex) {
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}

	/**
	 * Asks the running codec for a sync frame soon; the key carries the request and 0 is the
	 * expected value. Failures here surface in encodeBuffer's handlers, because this is called
	 * inside its try.
	 */
	private void requestIFrame() {
		Bundle params = new Bundle();
		params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
		mEncoder.setParameters(params);
		mLogger.d(mTag, "request i-frame");
	}

	/**
	 * A second call does nothing. A failing stop is only logged; release still runs and the field
	 * is cleared.
	 */
	public void deinit() {
		if (isInitialized()) {
			try {
			    mEncoder.stop();
			    mLogger.d(mTag, "encoder stopped");
			} catch (IllegalStateException ex) {
				mLogger.w(mTag, "invalid state: " + ex.getMessage());
				mLogger.e(mTag, getString(ex));
			}
		    mEncoder.release();
			mEncoder = null;
			mLogger.d(mTag, "encoder released");
		}
	}

	/**
	 * Polls for a free input slot without waiting. A non-negative result is a slot to fill, and -1
	 * is the platform's try-again-later code; this method adds -2 for a codec error and -3 for a
	 * wrong state.
	 */
	public int dequeueInputBuffer() {
		int index;
		try {
			// CodecException extends IllegalStateException, so it must be caught first to keep its
			// own code.
			index = mEncoder.dequeueInputBuffer(0);
		} catch (MediaCodec.CodecException ex) {
			index = -2;
			mLogger.e(mTag, "encoder error: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));	
		} catch (IllegalStateException ex) {
			index = -3;
			mLogger.e(mTag, "encoder in invalid state: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		}
		return index;
		
	}
	
	/**
	 * Polls for encoded output without waiting. A ready slot yields its index and a slice that
	 * shares the codec's memory, so the caller must be done with the slice before calling
	 * releaseOutputBuffer. Anything else yields index -1 and a null buffer.
	 */
	public OutputBufferInfo dequeueOutputBuffer() {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int index;
		try {
			index = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
		} catch (MediaCodec.CodecException ex) {
			index = -1;
			mLogger.e(mTag, "encoder dequeueOutputBuffer error: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (IllegalStateException ex) {
			index = -1;
			mLogger.e(mTag, "encoder in invalid state: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		}
		OutputBufferInfo outBufferInfo;
		if (index >= 0) {
			ByteBuffer buffer = mEncoder.getOutputBuffer(index);
			boolean isKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
			((Buffer) buffer).position(bufferInfo.offset);
			((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
			// The position and limit calls above frame the payload. Offset 16 and size 1200 give
			// the window 16 to 1216, and slice() makes byte 16 its index 0, with capacity 1200.
			outBufferInfo = new OutputBufferInfo(index, buffer.slice(), isKeyFrame, bufferInfo.presentationTimeUs);
		} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat outputFormat = mEncoder.getOutputFormat();
			mLogger.i(mTag, "output format changed:" + outputFormat.toString() + ", try one more time!");
			// A format change carries no data, so the method polls again at once and callers never
			// see that code.
			outBufferInfo = this.dequeueOutputBuffer();
		} else {
			outBufferInfo = new OutputBufferInfo(-1, null, false, -1);
		}
		return outBufferInfo;
	}

	/**
	 * Queues the first size bytes of a dequeued, filled input slot, with timestamp as the
	 * presentation time in microseconds. A key frame request goes to the codec before this frame
	 * is queued.
	 */
	public boolean encodeBuffer(int indexInput, int size, long timestamp, boolean requestKeyFrame) {
		try {
			if (requestKeyFrame) {
				requestIFrame();
			}
			mEncoder.queueInputBuffer(indexInput, 0, size, timestamp, 0);
			return true;
		} catch (MediaCodec.CodecException ex) {
			mLogger.e(mTag, "encoder error: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (IllegalStateException ex) {
			mLogger.e(mTag, "encoder in invalid state: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		}
		return false;
	}

	/**
	 * On a caught exception, the empty direct buffer allocated up front is returned instead of a
	 * codec buffer.
	 */
	public ByteBuffer getInputBuffer(int iBufferIndex) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(0);
		try {
			byteBuffer = mEncoder.getInputBuffer(iBufferIndex);
		} catch (MediaCodec.CodecException ex) {
			mLogger.e(mTag, "encoder error: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (IllegalStateException ex) {
			mLogger.e(mTag, "encoder in invalid state: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		}
		return byteBuffer;
	}


	/**
	 * Creates the codec by its exact component name and configures a constant-bitrate encoder,
	 * with frameRate in frames per second, bpsTarget in bits per second and keyFrameInterval in
	 * seconds. The codec is only configured, so start must follow. Any failure releases what was
	 * created.
	 */
	public boolean init(String codecName, String mime, int width, int height, int frameRate, int bpsTarget, int colorFormat, int keyFrameInterval) {
		boolean success = true;
		try {
			// create mEncoder by name
			mLogger.d(mTag, "creating... " + codecName + " " + mime + " " + width + " " + height);
			mEncoder = MediaCodec.createByCodecName(codecName);
			mLogger.d(mTag, "created!!!");

			// configure it
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, mime);
			format.setInteger(MediaFormat.KEY_WIDTH, width);
			format.setInteger(MediaFormat.KEY_HEIGHT, height);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bpsTarget);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
			mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			MediaFormat outputFormat = mEncoder.getOutputFormat();
			mLogger.i(mTag, "encoder configured with output format: " + outputFormat.toString());
		} catch (IOException ex) {
			success = false;
			mLogger.e(mTag, "can't create encoder: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (MediaCodec.CodecException ex) {
			success = false;
			mLogger.e(mTag, "can't configure encoder: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (IllegalStateException ex) {
			success = false;
			mLogger.e(mTag, "encoder in invalid state: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (RuntimeException ex) {
			// Catches the remaining runtime exceptions, such as IllegalArgumentException for an
			// unknown codec name; the narrower handlers must stay above it.
			success = false;
			mLogger.e(mTag, "invalid parameter: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		}

		if (success) {
			mLogger.i(mTag, "encoder intialized successfully");
		}
		else {
			if (mEncoder != null) {
			    mEncoder.release();
				mEncoder = null;
			}
		}
		return isInitialized();
	}

	public boolean isInitialized() {
		return mEncoder != null;
	}

	/**
	 * Returns an output slot to the codec without rendering, since no output surface is
	 * configured.
	 */
	public boolean releaseOutputBuffer(int index) {
		try {
			mEncoder.releaseOutputBuffer(index, false);
			return true;
		} catch (MediaCodec.CodecException ex) {
			mLogger.e(mTag, "encoder error: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		} catch (IllegalStateException ex) {
			mLogger.e(mTag, "encoder in invalid state: " + ex.getMessage());
			mLogger.e(mTag, getString(ex));
		}
		return false;
	}
	
	public boolean start() {
		try {
			mEncoder.start();
			mLogger.d(mTag, "encoder started");
			return true;
		} catch (IllegalStateException ex) {
			mLogger.e(mTag, "encoder error: " + ex.getMessage());
		}
		return false;
	}
}
