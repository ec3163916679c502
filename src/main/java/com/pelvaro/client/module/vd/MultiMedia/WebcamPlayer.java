package com.pelvaro.client.module.vd.MultiMedia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.sdk.webcam.YuvUtils;
import com.pelvaro.sdk.webcam.entities.YuvFrame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging2.Logger2;

import analytics.AnalyticsTracker;

public class WebcamPlayer extends Player {
	private static final String TAG = "MMA: WebcamPlayer";

	/**
	 * Read once from the receiver config at class load; the capture, scaling and encoder all use these
	 * sizes.
	 */
	public final static int WEBCAM_DEFAULT_WIDTH = ReceiverConfigManager.getSettings().getWebcamWidth();
	public final static int WEBCAM_DEFAULT_HEIGHT = ReceiverConfigManager.getSettings().getWebcamHeight();
	public final static int FRAMERATE = ReceiverConfigManager.getSettings().getWebcamFrameRate();
	public final static int BITRATE = ReceiverConfigManager.getSettings().getWebcamBitRate();
	static boolean encodingEnabled = true;

	private Context mAndroidContext = null;
	/**
	 * "1" is treated as the front camera and "0" as the back camera in rotation and analytics.
	 */
	private String mCameraId = "1"; // camera id
	private boolean isRecording = false;
	private CameraManager cameraManager;//摄像头管理器
	private CameraDevice cameraDevice;//摄像头设备
	private Handler mHandler;//子线程
	private Openh264UtilsWrapper openh264UtilsWrapper;
	private long pEncoder;
	private int totalBytes = 0;
	private int totalUncompressBytes = 0;
	private HandlerThread mThreadHandler;//在子线程中运行的HandlerThread
	private CaptureRequest.Builder mCaptureRequest;
	private EncodedH264DataProcessor h264Processor;
	private long beginTime;
	private int rotateDegree = 0;
	private DisplayManager displayManager;


	public WebcamPlayer(long majorId, long minorId)
	{
		super(majorId, minorId);

		if (encodingEnabled) {
			openh264UtilsWrapper = new Openh264UtilsWrapper();
		}
	}

	private void initLooper() {

		mThreadHandler = new HandlerThread("CAMERA2");

		mThreadHandler.start();

		mHandler = new Handler(mThreadHandler.getLooper());
	}

	private void startPreview(CameraDevice camera) {
		try {

			// The encoder is made on each camera open with the configured size, rate and bitrate.
			pEncoder = openh264UtilsWrapper.createEncoder(WEBCAM_DEFAULT_WIDTH, WEBCAM_DEFAULT_HEIGHT, FRAMERATE, BITRATE);
			YuvUtils utils = null;
			if (encodingEnabled) {
				utils = new YuvUtils();
			}

			// Holds one image, so handleImage must close each image or no new frames arrive.
			mImageReader = ImageReader.newInstance(WEBCAM_DEFAULT_WIDTH, WEBCAM_DEFAULT_HEIGHT, ImageFormat.YUV_420_888, 1);
			Logger2.info(TAG, "calculated camera image needed(not Zebra Device) rotation degree=" + rotateDegree);

			YuvUtils finalUtils = utils;
			mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					handleImage(reader, finalUtils);
				}
			},mHandler);

			mCaptureRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mCaptureRequest.addTarget(mImageReader.getSurface());

			camera.createCaptureSession(Arrays.asList(mImageReader.getSurface()),mSessionStateCallback,mHandler);

		} catch (CameraAccessException e) {
			Logger2.error(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage(), e);
		}
	}

	public int handleImage(ImageReader reader, YuvUtils utils) {

		// Takes the newest frame and drops any older queued ones.
		Image image = reader.acquireLatestImage();

		if (image == null) {
			return 0;
		}

		try {

			if (isRecording) {

				YuvFrame frame = utils.convertToI420(image);

				// A 90/270 display rotation is corrected per camera: Zebra back 180, other back
				// the computed angle, others 270.
				if (rotateDegree == 90 || rotateDegree == 270) {

					// The back camera of Zebra devices needs a fixed 180 degree rotation.
					if (DeviceEdgeCase.isZebraDevice() && "0".equals(mCameraId)) {
						frame = utils.rotate(frame, 180);
					} else if ("0".equals(mCameraId)) {
						frame = utils.rotate(frame, rotateDegree);
					} else {
						frame = utils.rotate(frame, 270);
					}
				}
				else if (rotateDegree == 180)
				{
					frame = utils.rotate(frame, 180);
				}

				// scale the frame to the webcam size before encoding.
				byte[] scaledFrame = utils.scale(frame,
						WEBCAM_DEFAULT_WIDTH, WEBCAM_DEFAULT_HEIGHT, 3).asArray();

				byte[] buf = openh264UtilsWrapper.encode(pEncoder, scaledFrame, WEBCAM_DEFAULT_WIDTH, WEBCAM_DEFAULT_HEIGHT);

				if (buf != null && buf.length > 0) {
					if (h264Processor!=null) {
						h264Processor.pushBuf(buf, buf.length);
					}
				}

				totalUncompressBytes += scaledFrame.length;
			}
			// Skipped when an exception is thrown above, leaving the single reader slot held.
			image.close();
		} catch (Exception e) {
			Logger2.error(TAG, e.getMessage(), e);
		}

		// The running total of raw bytes fed to the encoder, not the size of this frame.
		return totalUncompressBytes;
	}

	public List<String> filterCameraIdsFacing(List<String> cameraIds, int facing) {

		List<String> filteredCameraIds = new ArrayList<String>();

		try {

			for (String camId : cameraIds) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
				Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
				// Compares an Integer with an int by unboxing; a null LENS_FACING would throw.
				if (cameraFacing == facing) {
					filteredCameraIds.add(camId);
				}
			}
		} catch (CameraAccessException e) {
			Logger2.warn(TAG, "filterCameraIdsFacing: " + e.getMessage());
		}

		return filteredCameraIds;
	}

	public List<String> filterCompatibleCameras(String[] cameraIds) {

		List<String> filteredCameraIds = new ArrayList<String>();

		try {

			for (String camId : cameraIds) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
				int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
				// A camera is added once per matching capability entry.
				for (int cap : capabilities) {
					if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
						filteredCameraIds.add(camId);
					}
				}
			}
		} catch (CameraAccessException e) {
			Logger2.warn(TAG, "filterCompatibleCameras: " + e.getMessage());
		}

		return filteredCameraIds;
	}

	public String getNextCameraId(String currentCameraId) {

		String nextCameraId = null;

		try {

			String[] deviceCameraIds = cameraManager.getCameraIdList();
			List<String> compatibleCameraIds = filterCompatibleCameras(deviceCameraIds);
			List<String> backCameraIds = filterCameraIdsFacing(compatibleCameraIds, CameraCharacteristics.LENS_FACING_BACK);
			List<String> frontCameraIds = filterCameraIdsFacing(compatibleCameraIds, CameraCharacteristics.LENS_FACING_FRONT);
			List<String> externalCameraIds = filterCameraIdsFacing(compatibleCameraIds, CameraCharacteristics.LENS_FACING_EXTERNAL);

			// Create a custom camera array order to switch cameras as per choice.
			List<String> someCameraIds = new ArrayList<String>();

			// Cycle order is first front, first back, then every external camera.
			if (!frontCameraIds.isEmpty())
				someCameraIds.add(frontCameraIds.get(0));

			if (!backCameraIds.isEmpty())
				someCameraIds.add(backCameraIds.get(0));

			if (!externalCameraIds.isEmpty())
				someCameraIds.addAll(externalCameraIds);

			int currentCameraIndex = someCameraIds.indexOf(currentCameraId);

			// An unknown current id restarts at the first entry; with no cameras the result is
			// null.
			if (currentCameraIndex == -1) {
				// go back to first camera
				if (!someCameraIds.isEmpty())
					nextCameraId = someCameraIds.get(0);
			} else {
				// go to next camera
				if (!someCameraIds.isEmpty())
					nextCameraId = someCameraIds.get((currentCameraIndex + 1) % someCameraIds.size());
			}
		} catch (CameraAccessException e) {
			Logger2.warn(TAG, "getNextCameraId: " + e.getMessage());
		}

		return nextCameraId;
	}

	@Override
	public int getVideoHeight() {
		return WEBCAM_DEFAULT_HEIGHT;
	}

	@Override
	public int getVideoWidth() {
		return WEBCAM_DEFAULT_WIDTH;
	}

	public String getmCameraId() {
		return mCameraId;
	}

	void closeCamera()
	{
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}

		isRecording = false;

		Logger2.info(TAG, "close camera called");
	}

	int calculateRotation(int screenRotation, boolean isFrontCamera) {

		int rotateDegree;
		switch (screenRotation) {
			case Surface.ROTATION_0:
				rotateDegree = 0;
				break;
			case Surface.ROTATION_90:
				rotateDegree = 90;
				break;
			case Surface.ROTATION_180:
				rotateDegree = 180;
				break;
			case Surface.ROTATION_270:
				rotateDegree = 270;
				break;
			default:
				// Any other value is taken as a quarter-turn count.
				rotateDegree = screenRotation * 90;
		}

		if (isFrontCamera) {
			// Front camera: 0 gives 90, 90 gives 0, 180 gives 270, 270 gives 180.
			rotateDegree = (360 - ((270 + rotateDegree) % 360)) % 360;

		} else {
			// Back camera: 0 gives 90, 90 gives 0, 180 gives 270, 270 gives 180.
			rotateDegree = (90 - rotateDegree + 360) % 360;
		}

		return rotateDegree;
	}

	@Override
	public void initialize(Context context) throws DriverException
	{
		mAndroidContext = context;
		cameraManager = ((CameraManager) mAndroidContext.getSystemService(Context.CAMERA_SERVICE));

		displayManager = (DisplayManager)mAndroidContext.getSystemService(Context.DISPLAY_SERVICE);

		initLooper();

		Logger2.info(TAG, "initialize: videoWidth=" + WEBCAM_DEFAULT_WIDTH + ", videoHeight=" + WEBCAM_DEFAULT_HEIGHT + ", framerate=" + FRAMERATE + ",bitRate=" + BITRATE + ",displayRotation=" + displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation());
	}

	@Override
	public void initializeView(Context context) {
		mAndroidContext = context;
	}

	public long getCharacteristics()
	{
		return 1;
	}

	/**
	 * how much the content has played
	 * unsupported
	 */
	@Override
	public long getCurrentPosition()
	{
		return 0;
	}

	@Override
	public View getView()
	{
		return null;
	}

	CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;
			// Capture runs only after the camera opens asynchronously on the handler thread.
			startPreview(camera);
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			camera.close();
			cameraDevice = null;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			camera.close();
			cameraDevice = null;
		}
	};

	/**
	 * opencameraDevice
	 */
	void openCameraDevice()
	{
		try
		{
			Map<String, String> eventInfo = new HashMap<>();

			if ("1".equals(mCameraId)) {
				eventInfo.put("Device_Type", "Internal front webcam");
			} else if ("0".equals(mCameraId)) {
				eventInfo.put("Device_Type", "Internal back webcam");
			} else {
				eventInfo.put("Device_Type", "External webcam");
			}

			AnalyticsTracker.getInstance().trackEvent("webcam_redirection_device_type", eventInfo);

			boolean hasCameraPermission = mAndroidContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

			// Let's not open camera until the user has granted permission.
			if (hasCameraPermission && MultiMediaVirtualDriver.getInstance().isCameraPermissionGrantedByUser()) {

				cameraManager.openCamera(mCameraId, cameraStateCallback, mHandler);
			}
		}
		catch (CameraAccessException e)
		{
			Logger2.error(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void pause()
	{
		state = PlayerState.PAUSED;

		isRecording = false;

		closeCamera();
	}

	@Override
	public void play()
	{
			state = Player.PlayerState.PLAYING;

			isRecording = true;

			openCameraDevice();

			// Rotation is fixed at play time; later display turns apply only after a later play.
			rotateDegree = calculateRotation(displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation(), ("1".equals(mCameraId)));

			// A new sender thread starts on every play; the old one exits when isRecording goes
			// false.
			h264Processor = new EncodedH264DataProcessor();

			h264Processor.start();

			beginTime = System.currentTimeMillis();
	}

	@Override
	public void release()
	{
		isRecording = false;

		mAndroidContext = null;

		super.release();

		Logger2.info(TAG, "release called, video bytes=" + (totalUncompressBytes) / 1024 + "k, data send=" + (totalBytes) / 1024 + "k,duration=" + ((System.currentTimeMillis() - beginTime)) / 1000 + "s");
	}

	/**
	 * seeking not supported
	 */
	@Override
	public void seekTo(long flags, long posMsec) {
		throw new UnsupportedOperationException("webcam player doesn't support seekTo");
	}

	@Override
	public void setClippingRegion(List<ProtocolTypes.RECT> regions)
	{
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	protected void setPlayerVolume()
	{
		super.setPlayerVolume();
	}

	@ Override
	/**webcam player doesn't support setVideoWindowpos. */
	public void setVideoWindowPos(long pX, long pY, long pbottom, long pright) {
	}

	@Override
	public void stop()
	{
		state = PlayerState.STOPPED;

		isRecording = false;

		closeCamera();
	}

	@Override
	public boolean isAudio() {
		return false;
	}

	@Override
	public boolean isVideo() {
		return true;
	}

	public void switchCamera() {

		closeCamera();

		// A null next id is stored as is, and play still runs.
		mCameraId = getNextCameraId(mCameraId);

		Logger2.debug(TAG, "switch camera called: current cameraId=" + mCameraId);

		play();
	}

	public ImageReader mImageReader;
	private CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			try {

				session.setRepeatingRequest(mCaptureRequest.build(), null, mHandler);

				} catch (CameraAccessException e) {
					Logger2.error(TAG, e.getMessage(), e);
				} catch (Exception e) {
					Logger2.error(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession session) {
				Logger2.warn(TAG, "onConfigureFailed and close capture session" + session.toString());
				session.close();
			}
	};

	public class EncodedH264DataProcessor extends Thread {
		/**
		 * Filled from the camera handler thread and drained by this thread with no lock.
		 */
		private ArrayList<ByteBuffer> mList = new ArrayList();

		public EncodedH264DataProcessor() {
		}

		public void pushBuf(byte[] buf, int size) {
			ByteBuffer bb = ByteBuffer.allocate(size);
			bb.put(buf, 0, size);

			mList.add(bb);
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {

			MultiMediaVirtualDriver driver = MultiMediaVirtualDriver.getInstance();

			// Runs until isRecording turns false; a send failure also stops recording and closes
			// the camera.
			while(isRecording)
			{
				if (mList.size() <= 0) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						Logger2.error(TAG,e.getMessage(),e);
						Thread.currentThread().interrupt();
					}
				}

				while (mList.size() > 0) {

					ByteBuffer bb = mList.get(0);

					try
					{
						totalBytes += bb.capacity();
						// Each buffer is allocated to the exact encoded size, so array() holds
						// just the frame bytes.
						driver.send_MMVD_CMD_TRANSMIT_C2H(majorId, minorId, bb.array());
					}
					catch (Exception e)
					{
						Logger2.error(TAG, e.getMessage(), e);
						isRecording = false;
						closeCamera();
					}

					mList.remove(0);

				}
			}
		}
	}

}
