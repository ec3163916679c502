/*
 * Runs one overlay's video pipeline on its own looper thread, where a Handler dispatches
 * integer-coded messages: 0 sets the format, 1 the layout, 2 starts rendering, 3 stops it, 4
 * creates a frame buffer, 5 appends bytes to it and 6 renders it. Format, layout and start may
 * arrive in any order. The renderer is built once start, a layout and a nonzero size are all
 * present, and an H264 decoder is built only after that renderer exists, because it decodes into
 * the renderer's surface. A black ARGB renderer covers the layout region until the first buffer is
 * rendered. The handler exists only after onLooperPrepared, so callers wait on the latch before
 * sending messages.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

import app.logging2.Logger2;

public class VideoMixingHandlerThread extends HandlerThread implements IHandlerThread {
	private Activity mActivity;
	/**
	 * Assigned on the looper thread and read from caller threads through getHandler and
	 * sendMessage.
	 */
	private volatile Handler mHandler;
	private IDecoderFactory mDecoderFactory;
	private IVideoRendererFactory mVideoRendererFactory;
	private IVideoRenderer mVideoRenderer;
	private IVideoRenderer mBlackRenderer = null;
	private IDecoder mDecoder;
	private int mWidth = 0;
	private int mHeight = 0;
	private PixelFormat mPixelFormat;
	private LayoutRects mCurrentLayoutRects = null;
	/**
	 * Released once, after onLooperPrepared has assigned mHandler.
	 */
	private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
	/**
	 * Set by message 2 and left true by message 3, so after a stop a new format plus layout
	 * rebuilds the renderer without another start.
	 */
	private boolean mStartRendering = false;
	private SurfaceTextureListener mSurfaceListner;
	private final String TAG;
	private VideoBuffer mVideoBuffer;

	public VideoMixingHandlerThread(int threadId, Activity activity, IVideoRendererFactory videoRendererFactory,
			IDecoderFactory decoderFactory) {
		super("VideoMixingHandler" + "-" + threadId);
		TAG = "VideoMixingHandler" + "-" + threadId;
		mActivity = activity;
		mVideoRendererFactory = videoRendererFactory;
		mDecoderFactory = decoderFactory;
	}


	private void createBlackRenderer() {
		RTOPLogger.i(TAG, "createBlackRenderer");
		if (mCurrentLayoutRects != null) {
			// Math.abs keeps the size positive even if edges are swapped; for example, left 100
			// and right 740 give a width of 640.
			int width = Math.abs(mCurrentLayoutRects.bounds.right - mCurrentLayoutRects.bounds.left);
			int height = Math.abs(mCurrentLayoutRects.bounds.top - mCurrentLayoutRects.bounds.bottom);
			mBlackRenderer = mVideoRendererFactory.createArgbRenderer(mActivity, width, height);
			mBlackRenderer.setLayout(mCurrentLayoutRects.bounds);
			mBlackRenderer.setVisibleRects(mCurrentLayoutRects.regions);
		}
	}

	private void createDecoder() {
		RTOPLogger.i(TAG, "Creating Decoder");
		// The decoder writes its output into the surface that createRenderer set up for the H264
		// renderer.
		mDecoder = mDecoderFactory.createDecoder(mWidth, mHeight, new H264DecoderCallback() {
			@Override
			public void handleDecoderFormatChange(int width, int height) {
				if (mVideoRenderer != null) {
					RTOPLogger.i(TAG, "handleDecoderFormatChange");
					mVideoRenderer.setVideoParams(width, height);
				}
			}

			@Override
			public void handleDecoderStopped() {
				// For H264 the video renderer and its surface are torn down here, when the decoder
				// reports it has stopped, rather than in message 3.
				if (mVideoRenderer != null) {
					RTOPLogger.i(TAG, "decoderStopped");
					mVideoRenderer.stopRendering();
					mVideoRenderer = null;

					mSurfaceListner.releaseSurface();
					mSurfaceListner = null;
				}
			}
		}, mSurfaceListner.getSurface());
		mDecoder.startDecoder();
	}

	private void createRenderer() {
		RTOPLogger.i(TAG, "createRenderer");
		if (mCurrentLayoutRects != null) {
			int width = Math.abs(mCurrentLayoutRects.bounds.right - mCurrentLayoutRects.bounds.left);
			int height = Math.abs(mCurrentLayoutRects.bounds.top - mCurrentLayoutRects.bounds.bottom);
			RTOPLogger.d(TAG, "Layout Width = " + width + " Height = " + height);
			// The H264 renderer gets a surface texture listener for the decoder to write into,
			// while the YUV renderer receives I420 frames directly in message 6.
			if(mPixelFormat == PixelFormat.H264) {
				mVideoRenderer = mVideoRendererFactory.createRenderer(mActivity, width, height, PixelFormat.H264);
				mSurfaceListner = new SurfaceTextureListener();
				mSurfaceListner.setUpSurface(mVideoRenderer);
			} else {
				mVideoRenderer = mVideoRendererFactory.createRenderer(mActivity, width, height, PixelFormat.YUV);
			}
			// Video params carry the stream size, while the layout calls carry the on-screen
			// bounds and visible regions.
			mVideoRenderer.setVideoParams(mWidth, mHeight);
			mVideoRenderer.setLayout(mCurrentLayoutRects.bounds);
			mVideoRenderer.setVisibleRects(mCurrentLayoutRects.regions);
		}
	}

	private boolean decoderConfigReady() {
		// Requires an existing renderer because the decoder needs its surface.
		return ((mVideoRenderer != null) && mStartRendering && (mPixelFormat == PixelFormat.H264) && mWidth > 0 && mHeight > 0);
	}

	private boolean rendererConfigReady() {
		return mStartRendering && (mCurrentLayoutRects != null) && mWidth > 0 && mHeight > 0;
	}

	@Override
	public int getDecoderState() {
		// Formats other than H264 use no decoder, so they report success.
		if(mDecoder == null && (mPixelFormat == PixelFormat.H264))
			return IDecoder.DecoderState.DECODER_ERROR_NOT_CREATED.toInt();
		else if(mDecoder != null && (mPixelFormat == PixelFormat.H264)) {
			return mDecoder.getDecoderState().toInt();
		} else {
			return IDecoder.DecoderState.DECODER_SUCCESS.toInt();
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public double getRenderingFPS() {
		if (mVideoRenderer != null) {
			return mVideoRenderer.getRenderingFPS();
		}
		return 0.0;
	}

	@Override
	public String getThreadName() {
		return getName();
	}

	@Override
	public boolean isDecodingStopped() {
		// Also true before any decoder was created and throughout YUV playback.
		return mDecoder == null;
	}

	@Override
	public boolean isRenderingStopped() {
		return mVideoRenderer == null;
	}

	@Override
	protected void onLooperPrepared() {
		mHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					RTOPLogger.i(TAG, "SET FORMAT");
					mPixelFormat = (PixelFormat) msg.obj;
					mWidth = msg.arg1;
					mHeight = msg.arg2;
					RTOPLogger.i(TAG, "width = " + mWidth + ", height = " + mHeight
							+ ", aspect ratio = " + ((float) mWidth) / ((float) mHeight));
					// An existing renderer is resized in place rather than rebuilt.
					if (mVideoRenderer != null) {
						mVideoRenderer.setVideoParams(mWidth, mHeight);
					}
					if (mVideoRenderer == null && rendererConfigReady()) {
						createRenderer();
					}
					if (mDecoder == null && decoderConfigReady()) {
						createDecoder();
					}
					break;
				case 1:
					RTOPLogger.i(TAG, "SET LAYOUT");
					mCurrentLayoutRects = (LayoutRects)msg.obj;
					RTOPLogger.i(TAG, "dest rect = " + mCurrentLayoutRects.bounds);

					// The black placeholder is created only while nothing else exists yet: no
					// video renderer and no format, so size is 0x0. Later layouts only move it.
					if (mBlackRenderer == null && mVideoRenderer == null && mWidth == 0 && mHeight == 0) {
						createBlackRenderer();
					} else if (mVideoRenderer == null && mBlackRenderer != null) {
						mBlackRenderer.setLayout(mCurrentLayoutRects.bounds);
						mBlackRenderer.setVisibleRects(mCurrentLayoutRects.regions);
					}

					if (mVideoRenderer != null) {
						mVideoRenderer.setLayout(mCurrentLayoutRects.bounds);
						mVideoRenderer.setVisibleRects(mCurrentLayoutRects.regions);
					}

					if (mVideoRenderer == null && rendererConfigReady()) {
						createRenderer();
					}
					break;
				case 2:
					RTOPLogger.i(TAG, "START RENDERING");
					mStartRendering = true;
					if (mVideoRenderer == null && rendererConfigReady()) {
						createRenderer();
					}
					if (mDecoder == null && decoderConfigReady()) {
						createDecoder();
					}
					break;
				case 3:
					RTOPLogger.i(TAG, "STOP RENDERING");
					// Stopping an H264 decoder ends in handleDecoderStopped, which releases the
					// video renderer and surface.
					if (mDecoder != null) {
						mDecoder.stopDecoder();
						mDecoder = null;
					}
					// msg.obj tells whether the black renderer is released even without a video renderer
					if (mBlackRenderer != null && (mVideoRenderer != null || (Boolean) msg.obj)) {
						mBlackRenderer.stopRendering();
						mBlackRenderer = null;
					}
					if (mVideoRenderer != null && (mPixelFormat == PixelFormat.YUV)) {
						mVideoRenderer.stopRendering();
						mVideoRenderer = null;
					}
					// Clearing the format and size means a new setFormat is required before the
					// renderer or decoder can be built again.
					mPixelFormat = null;
					mWidth = 0;
					mHeight = 0;
					break;
				case 4:
					// A negative size leaves no buffer, so following 5 and 6 messages only log an
					// error.
					if (msg.arg1 < 0) {
						RTOPLogger.e(TAG, "cannot create video buffer: invalid buffer size " + msg.arg1);
						mVideoBuffer = null;
						break;
					}
					try {
						mVideoBuffer = new VideoBuffer(msg.arg1, (Long)msg.obj);
					} catch (OutOfMemoryError e) {
						RTOPLogger.e(TAG, "cannot create video buffer of size " + msg.arg1);
						mVideoBuffer = null;
					}
					break;
				case 5:
					if (mVideoBuffer == null) {
						RTOPLogger.e(TAG, "cannot send buffer: video buffer was not created");
					} else {
						mVideoBuffer.append((byte[]) msg.obj);
					}
					break;
				case 6:
					if (mVideoBuffer == null) {
						RTOPLogger.e(TAG, "cannot render buffer: video buffer was not created");
					} else {
						if (mPixelFormat == PixelFormat.YUV) {
							if (mVideoRenderer != null) {
								// The whole buffer is read as one I420 frame of the stream's size.
								mVideoRenderer.renderFrame(new I420Frame(mWidth, mHeight, mVideoBuffer.getBuffer()));
							}
						} else {
							if (mDecoder != null) {
								mDecoder.putEncodedBuffer(mVideoBuffer);
							} else {
								RTOPLogger.d(TAG, "Cannot Render Buffer...for what ever reason");
							}
						}
					}
					// The first render replaces the black placeholder.
					if (mBlackRenderer != null) {
						mBlackRenderer.stopRendering();
						mBlackRenderer = null;
					}

					// Each buffer is used for one render, so every frame needs a new message 4
					// before its message 5 data.
					mVideoBuffer = null;
					break;
				default:
					break;
				}
			}
		};
		// Counted down only after mHandler is assigned, so waiters never see a null handler.
		mCountDownLatch.countDown();
	}

	@Override
	public void quitThreadSafely() {
		quitSafely();
	}

	@Override
	public void sendMessage(Message msg) {
		// mHandler stays null until onLooperPrepared runs, so waitUntilHandlerReady must come
		// first.
		mHandler.sendMessage(msg);
	}

	@Override
	public void waitUntilHandlerReady() {
		RTOPLogger.i(TAG, "waiting for mHandler to be initialized");
		try {
			// On interrupt the error is logged and the method returns, possibly before the handler
			// exists.
			mCountDownLatch.await();
		} catch (InterruptedException e) {
			Logger2.error(TAG, Logger2.stackTraceToString(e));
		}
		RTOPLogger.i(TAG, "DONE waiting for mHandler to be initialized");
	}
}
