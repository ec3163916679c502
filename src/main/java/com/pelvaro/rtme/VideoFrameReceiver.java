/*
 * Turns video frames delivered to a SurfaceTexture into a packed YUV 4:2:0 byte buffer on the GPU
 * and hands it to an IVideoFrameConsumer. configure builds an offscreen EGL context with a 1x1
 * pbuffer, an external OES texture with its SurfaceTexture and Surface, and a shader program.
 * getSurface then exposes the producer end. Each onFrameAvailable latches the frame and renders it
 * three times, with luma and chroma weights, into regions of one RGBA framebuffer. It reads that
 * back into a consumer-allocated buffer and slices it into Y, U and V planes. release tears all of
 * it down, EGL last.
 */
package com.pelvaro.rtme;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class VideoFrameReceiver implements VideoCapturer.IFrameReceiver, SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = "VideoFrameReceiver";
	/**
	 * Used as the key in contextAttribs, paired with the value 2, so eglCreateContext yields an
	 * OpenGL ES 2 context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/**
	 * Passes each vertex straight through and moves its texture coordinate through mtx, the
	 * SurfaceTexture transform set in configureProgram.
	 */
	private static final String VERTEX_SHADER =
			"varying vec2 tc;\n"
			+ "attribute vec4 in_pos;\n"
			+ "attribute vec4 in_tc;\n"
			+ "uniform mat4 mtx;\n"
			+ "void main() {\n"
			+ "  gl_Position = in_pos;\n"
			+ "  tc = (mtx * in_tc).xy;\n"
			+ "}\n"; 
	/**
	 * Packs four horizontally adjacent samples, one per RGBA channel, taken at -1.5, -0.5, +0.5
	 * and +1.5 steps of unit around the fragment's coordinate. Each sample is rgb dotted with
	 * coeffs.rgb plus coeffs.a. So one output texel holds four bytes of a single plane.
	 */
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 tc;\n"
			+ "uniform samplerExternalOES texture;\n"
			+ "uniform vec2 unit;\n"
			+ "uniform vec4 coeffs;\n"
			+ "void main() {\n"
			+ "  gl_FragColor.r = coeffs.a + dot(coeffs.rgb, texture2D(texture, tc - 1.5 * unit).rgb);\n"
			+ "  gl_FragColor.g = coeffs.a + dot(coeffs.rgb, texture2D(texture, tc - 0.5 * unit).rgb);\n"
			+ "  gl_FragColor.b = coeffs.a + dot(coeffs.rgb, texture2D(texture, tc + 0.5 * unit).rgb);\n"
			+ "  gl_FragColor.a = coeffs.a + dot(coeffs.rgb, texture2D(texture, tc + 1.5 * unit).rgb);\n"
			+ "}\n";
	private static final int [] EGL_CONFIG_ATTR = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE,  EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
        };		

	/**
	 * Full-viewport quad as a triangle strip in clip space. Its paired texture coordinates flip y,
	 * so clip-space top (+1) takes texture y 0.
	 */
	private static final FloatBuffer VERTEX_COORDINATES = glAllocateFloatBuffer(new float[] {
				-1.0f, +1.0f, -1.0f, -1.0f, 
				+1.0f, +1.0f, +1.0f, -1.0f});
	private static final FloatBuffer TEXTURE_COORDINATES = glAllocateFloatBuffer(new float[] {
				0.0f, 0.0f, 0.0f, 1.0f,
				1.0f, 0.0f, 1.0f, 1.0f});

	/**
	 * Weights for rgb in the first three entries and a constant offset in the fourth. The 0.5
	 * offset for U and V shifts their signed result into the 0..1 range that the unsigned byte
	 * output can hold.
	 */
	private static final float[] Y_COEFFS = { 0.2987856f, 0.5871095f, 0.1141049f, 0.0f };
	private static final float[] U_COEFFS = { -0.16880542f, -0.3317003f, 0.5005057f, 0.5f };
	private static final float[] V_COEFFS = { 0.4997964f, -0.4184672f, -0.0813292f, 0.5f };

	private final RmepLogger mLog = RmepLogger.INSTANCE;
	private int mShaderProgram;
	private int mUnitLocation = 0;
	private int mCoeffsLocation = 0;
	private int mInPosLocation = 0;
	private int mInTcLocation = 0;
	private int mMatrixLocation = 0;
	private int mWidth;
	private int mHeight;
	private int mTextureId;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLSurface mEglSurface;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
	/**
	 * Zero means not yet created. prepareDestinationYUVBuffer creates both on first use, and
	 * destroyDestinationYUVBuffer resets them to zero.
	 */
	private int mYUVTexture = 0;
	private int mYUVFrameBuffer = 0;
	private IVideoFrameConsumer mConsumer;

	/**
	 * consumer may be null; onFrameAvailable and onCapturingFailed check for that before using it.
	 */
	public VideoFrameReceiver(IVideoFrameConsumer consumer) {
		mConsumer = consumer;
	}

	@Override
	public boolean configure(int videoWidth, int videoHeight) {
		boolean result = true;
		try {
			mWidth = videoWidth;
			mHeight = videoHeight;
			// Order matters: every GL call in createSurfaceTexture and createShaderProgram needs
			// the context made current first. The 1x1 pbuffer exists only to allow that, since
			// drawing goes to an offscreen framebuffer.
			eglInitialize();
			eglCreateSurface(1, 1);
			eglMakeCurrent();
			createSurfaceTexture(videoWidth, videoHeight);
			createShaderProgram();
			mSurface = new Surface(mSurfaceTexture);
		} catch (RuntimeException e) {
			mLog.e(TAG, e.getMessage());
			// Each cleanup checks for null or zero, so it copes with whichever step threw.
			removeShaderProgram();
			destroySurfaceTexture();
			eglDeinitialize();
			result = false;
		}
		return result;
	}

	@Override
	public Surface getSurface() {
		// Stays null until configure gets through all its steps.
		return mSurface;
	}

	@Override
	public void onCapturingFailed(final String message) {
		mLog.e(TAG, message);
		if (mConsumer != null)
			mConsumer.processError(message);
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {		
		if (mSurfaceTexture == null) {
			mLog.d(TAG, "SurfaceTexture has already released (thread = " + Thread.currentThread().getName() + ")!");
			return;
		}
		// Latches the newest frame into mTextureId. It needs the EGL context from configure
		// current on this thread, and it runs even when there is no consumer.
		mSurfaceTexture.updateTexImage();
		if (mConsumer == null) {
			mLog.e(TAG, "There is now captured frame consumer!");
			return;
		}
		float[] sttm = new float[16];
		mSurfaceTexture.getTransformMatrix(sttm);
		IVideoFrameConsumer.VideoFrame videoFrame = null;
		int frameWidth = mWidth;
		int frameHeight = mHeight;
		// Offsets are zero, so the planes start at the framebuffer's origin.
		if ((videoFrame = createYuvVideoFrame(mTextureId, sttm, 0, 0, frameWidth, frameHeight, 
					surfaceTexture.getTimestamp())) == null) {
			mLog.e(TAG, "Couldn't convert to YUV (timestamp = " + 
					surfaceTexture.getTimestamp() + ")!");
			return;
		}

		mConsumer.processVideoFrame(videoFrame);
		// Runs right after processVideoFrame; the Runnable built in createYuvVideoFrame returns fb
		// through releaseBuffer.
		videoFrame.release();
	}

	@Override
	public void release() {
		// Releases in reverse order of creation. EGL goes last, so the GL deletes before it still
		// have a context.
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		destroySurfaceTexture();
		removeShaderProgram();
		destroyDestinationYUVBuffer();
		eglDeinitialize();
	}

	private void configureProgram(float[] coeffs, float unitScale, float[] stm, int videoWidth, int videoHeight) {
		GLES20.glUseProgram(mShaderProgram);
		GLES20.glEnableVertexAttribArray(mInPosLocation);
		GLES20.glVertexAttribPointer(mInPosLocation, 2, GLES20.GL_FLOAT, false, 0, VERTEX_COORDINATES);
		GLES20.glEnableVertexAttribArray(mInTcLocation);
		GLES20.glVertexAttribPointer(mInTcLocation, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDINATES);
		GLES20.glUniformMatrix4fv(mMatrixLocation, 1, false, stm, 0);
		GLES20.glUniform4fv(mCoeffsLocation, 1, coeffs, 0);
		// Step of one source pixel, times unitScale, through the x column of the transform.
		// Example: identity matrix, width 640, unitScale 1 gives unit (1/640, 0); with unitScale 2
		// for chroma, each tap steps two pixels.
		GLES20.glUniform2f(mUnitLocation, unitScale * stm[0] / videoWidth, unitScale * stm[1] / videoWidth);
	}

	private void createShaderProgram() {
		mShaderProgram = GLES20.glCreateProgram();
		int[] status = new int[] {0};
		int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vertexShader, VERTEX_SHADER);
		GLES20.glCompileShader(vertexShader);
		GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			throw new RuntimeException("Could not create VERTEX_SHADER error = " + 
					GLES20.glGetShaderInfoLog(vertexShader));
		}
		GLES20.glAttachShader(mShaderProgram, vertexShader);
		// GL only marks an attached shader for deletion; it is freed with the program.
		GLES20.glDeleteShader(vertexShader);
		int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(fragmentShader, FRAGMENT_SHADER);
		GLES20.glCompileShader(fragmentShader);
		GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			throw new RuntimeException("Could not create FRAGMENT_SHADER error = " +
					GLES20.glGetShaderInfoLog(fragmentShader));
		}
		GLES20.glAttachShader(mShaderProgram, fragmentShader);
		GLES20.glDeleteShader(fragmentShader);
		GLES20.glLinkProgram(mShaderProgram);
		GLES20.glGetProgramiv(mShaderProgram, GLES20.GL_LINK_STATUS, status, 0);
		// On any throw the program stays in mShaderProgram, so configure's catch can delete it.
		if (status[0] == 0) {
			throw new RuntimeException("Could Link program = " + GLES20.glGetProgramInfoLog(mShaderProgram));
		}
		// The program must be in use for glUniform1i. Sampler unit 0 matches the GL_TEXTURE0 that
		// drawTexture binds.
		GLES20.glUseProgram(mShaderProgram);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mShaderProgram, "texture"), 0);
		mInTcLocation = GLES20.glGetAttribLocation(mShaderProgram, "in_tc");
		mInPosLocation = GLES20.glGetAttribLocation(mShaderProgram, "in_pos");
		mMatrixLocation = GLES20.glGetUniformLocation(mShaderProgram, "mtx");
		mUnitLocation = GLES20.glGetUniformLocation(mShaderProgram, "unit");
		mCoeffsLocation = GLES20.glGetUniformLocation(mShaderProgram, "coeffs");
	}

	private void createSurfaceTexture(int videoWidth, int videoHeight) {
		// Refuses a second texture, so release must run before configuring again.
		if (mSurfaceTexture != null)
			throw new RuntimeException("Surface texture is exists!");
		mTextureId = generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		mSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
		mSurfaceTexture.setOnFrameAvailableListener(this);
	}

	private IVideoFrameConsumer.VideoFrame createYuvVideoFrame(int textureId, float[] stm, int frameOffsetWidth, int frameOffsetHeight, 
			int videoWidth, int videoHeight, long timestamp) {
		// Chroma row count, rounded up for odd heights. Rounding strideY to a multiple of 8 keeps
		// strideY/4 and strideUv/4 whole texel counts. Example 640x480: timestampUv 240, strideY
		// 640, strideUv 320, buffer 640 * 720 = 460800 bytes.
		int timestampUv = (videoHeight + 1) / 2;
		int strideY = (videoWidth + 7) / 8 * 8;
		int strideUv = (strideY + 1) / 2;
		// A null buffer from the consumer skips the frame, and onFrameAvailable logs it.
		ByteBuffer fb = mConsumer.allocateBuffer(strideY * (videoHeight + timestampUv));
		if (fb == null)
			return null;
		prepareDestinationYUVBuffer(strideY, videoHeight + timestampUv);		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mYUVFrameBuffer);

		// For 640x480 the Y viewport is (0,0,160,480). U is (0,480,80,240) and V is
		// (80,480,80,240). The half-height viewports and the doubled unit together give two-by-two
		// chroma subsampling.
		configureProgram(Y_COEFFS, 1.0f, stm, videoWidth, videoHeight);
		drawTexture(textureId, frameOffsetWidth, frameOffsetHeight, strideY / 4, videoHeight);

		configureProgram(U_COEFFS, 2.0f, stm, videoWidth, videoHeight);
		drawTexture(textureId, frameOffsetWidth, videoHeight + frameOffsetHeight, strideUv / 4, timestampUv);

		configureProgram(V_COEFFS, 2.0f, stm, videoWidth, videoHeight);
		drawTexture(textureId, strideUv / 4 + frameOffsetWidth, videoHeight + frameOffsetHeight, strideUv / 4, timestampUv);

		// Reads strideY/4 RGBA texels per row, which is strideY bytes. So framebuffer row r lands
		// at byte r * strideY, Y rows first, then the chroma rows.
		GLES20.glReadPixels(0, 0, strideY / 4, videoHeight + timestampUv, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, fb);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// U and V share the rows below Y: U in the left half, V in the right half, both with stride strideY
		int sizeUv = (timestampUv - 1) * strideY + strideY / 2;
		// For 640x480, sizeUv is 239 * 640 + 320 = 153280. dataU spans 307200 to 460480 and dataV
		// spans 307520 to 460800, so V's last half row ends exactly at the buffer's end.
		int position = 0;
		int limit = strideY * videoHeight + position;
		fb.position(position);
		fb.limit(limit);
		ByteBuffer dataY = fb.slice();
		position = limit;
		limit = position + sizeUv;
		fb.position(position);
		fb.limit(limit);
		ByteBuffer dataU = fb.slice();
		position = position + strideY / 2;
		limit = position + sizeUv;
		fb.position(position);
		fb.limit(limit);
		ByteBuffer dataV = fb.slice();
		// Copied into a final local so the anonymous Runnable can hand the whole buffer, not a
		// slice, back to the consumer.
		final ByteBuffer frameBuffer = fb;
		return new IVideoFrameConsumer.VideoFrame(dataY, dataU, dataV, strideY, strideY, videoWidth, videoHeight, timestamp, 
				new Runnable() {
					@Override
					public void run() {
						mConsumer.releaseBuffer(frameBuffer);
					}
				});
	}

	private void destroyDestinationYUVBuffer() {
		if (mYUVTexture != 0) {
			GLES20.glDeleteTextures(1, new int[] {mYUVTexture}, 0);
			mYUVTexture = 0;
		}
		if (mYUVFrameBuffer != 0) {
			GLES20.glDeleteFramebuffers(1, new int[] {mYUVFrameBuffer}, 0);
			mYUVFrameBuffer = 0;
		}
	}

	private void destroySurfaceTexture() {
		if (mSurfaceTexture != null) {
			// The listener is dropped first, so no further callback reaches this receiver while
			// the texture is released.
			mSurfaceTexture.setOnFrameAvailableListener(null);
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}

		if (mTextureId != 0) {
			GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
			mTextureId = 0;
		}
	}

	private void drawTexture(int textureId, int x, int y, int width, int height) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Unit 0 is the one the program's texture sampler was set to in createShaderProgram.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		// The viewport picks the target rectangle.
		GLES20.glViewport(x, y, width, height);
		// Four vertices cover the strip from VERTEX_COORDINATES, so the quad fills the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
	}

	private void eglCreateSurface(int w, int h) {
		// Reuses an existing surface, so a repeat call is a no-op.
		if (mEglSurface == null) {
			int[] surfaceAttribs = {
				EGL14.EGL_WIDTH, w,
				EGL14.EGL_HEIGHT, h,
				EGL14.EGL_NONE
			};
			mEglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, surfaceAttribs);
			if (mEglSurface == EGL10.EGL_NO_SURFACE)
				throw new RuntimeException("Could not create EGL surface");		
		}
	}

	private void eglDeinitialize() {
		if (mEgl == null ||
				mEglDisplay == null) {
			mLog.w(TAG, "EGL already deinitialized!");
			return;
		}
		// Unbinds everything first, so the surface and context are not current when they are
		// destroyed.
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (mEglSurface != null)
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		if (mEglContext != null)
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		mEgl.eglTerminate(mEglDisplay);
		mEglSurface = null;
		mEglDisplay = null;
		mEglContext = null;
		mEglConfig = null;
		mEgl = null;
	}

	private void eglInitialize() {
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!mEgl.eglInitialize(mEglDisplay, version))
			throw new RuntimeException("Could not initialize EGL");
		EGLConfig[] configs = new EGLConfig[1];
		int[] attributes = new int[1];
		// Asks for at most one config; attributes[0] receives how many matched, and zero counts as
		// failure.
		if (!mEgl.eglChooseConfig(mEglDisplay, EGL_CONFIG_ATTR, configs, 1, attributes))
			throw new RuntimeException("Could not chouse EGL configuration!");
		if (attributes[0] <= 0 || configs[0] == null)
			throw new RuntimeException("Invalid EGLConfig object!");
		mEglConfig = configs[0];
		int[] contextAttribs = {
				EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE
		};
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
		if (mEglContext == EGL10.EGL_NO_CONTEXT)
			throw new RuntimeException("Could not create EGL context");
	}

	private void eglMakeCurrent() {
		if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
			throw new RuntimeException("Could not make current");
	}

	private static int generateTexture(int target) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(target, textures[0]);
		// Linear filtering lets a chroma tap that falls between two texels blend both.
		GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	private static FloatBuffer glAllocateFloatBuffer(float[] data) {
		// Direct, native-order memory is needed to hand client-side vertex data to
		// glVertexAttribPointer. Position is reset to 0 so GL reads from the first float.
		ByteBuffer bb = ByteBuffer.allocateDirect(4 * data.length).order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(data);
		fb.position(0);
		return fb;
	}

	private void prepareDestinationYUVBuffer(int frameWidth, int frameHeight) {
		if (mYUVTexture == 0) {
			mYUVTexture = generateTexture(GLES20.GL_TEXTURE_2D);
			int[] frameBuffers = new int[1];
			GLES20.glGenFramebuffers(1, frameBuffers, 0);
			mYUVFrameBuffer = frameBuffers[0];
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYUVTexture);
		// Storage is reallocated on every call with no initial data, sized to the current frame.
		// frameWidth is bytes, so the width is frameWidth / 4 RGBA texels.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 
				frameWidth / 4, frameHeight, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mYUVFrameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, mYUVTexture, 0);
		// Leaves the default framebuffer bound; createYuvVideoFrame binds mYUVFrameBuffer itself
		// before drawing.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	private void removeShaderProgram() {
		// Zero marks no program, so repeat calls, and calls after a failed configure, are safe
		// no-ops.
		if (mShaderProgram != 0) {
			GLES20.glDeleteProgram(mShaderProgram);
			mShaderProgram = 0;
		}
	}
}
