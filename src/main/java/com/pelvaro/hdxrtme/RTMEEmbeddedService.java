package com.pelvaro.hdxrtme;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pelvaro.hdxrtme.videomixingoverlayclient.AIDLClientVersionManager;
import com.pelvaro.hdxrtme.videomixingoverlayclient.IRmepMessageHandler;
import com.pelvaro.hdxrtme.videomixingoverlayclient.RmepHandlerThread;
import com.pelvaro.hdxrtme.videomixingoverlayclient.VideoMixingOverlayClient;
import com.pelvaro.hdxrtme.videomixingoverlayclient.WindowManager;
import com.pelvaro.ivcsdk.IVCCallback;
import com.pelvaro.ivcsdk.IVCService;
import com.pelvaro.rtme.CodecInfo;
import com.pelvaro.rtme.MediaEngineService;
import com.pelvaro.rtme.MediaEngineServiceDelegate;
import com.pelvaro.rtme.RmepLogger;
import com.pelvaro.rtme.RmepLoggerDelegate;
import com.pelvaro.rtme.RmepMessage;
import com.pelvaro.rtme.videorenderer.VideoSurfaceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RTMEEmbeddedService extends Service {

	class MediaEngineServiceRmepMessageHandler implements IRmepMessageHandler {
		@Override
		public void handleMessage(RmepMessage rmepMessage) {
			if (rmepMessage.msgId().equals("WindowsMonitoring_AppWindowClientPosition")) {
				return;
			}
			if (mMediaEngineService != null) {
							mMediaEngineService.processRmepMessage(rmepMessage.toString());
			}
		}
	}

	private static final String TAG = "RTMEEmbeddedService";

	private static final String STARTUP_MESSAGE = "MEHOST_STARTUP";
	private static final String EXT_STARTUP_MESSAGE = "MEHOST_EXT_STARTUP";
	private static final String SHUTDOWN_MESSAGE = "MEHOST_SHUTDOWN";

	// lists the compatible RTME versions
	private static final String EXT_STARTUP_PARAM_PREVIOUS_VERSION = "CompatibleRTMEVersions";
    // current RTME version number
    private static final String EXT_STARTUP_PARAM_CURRENT_VERSION = "CurrentVersion";
	private static final String EXT_STARTUP_PARAM_DISABLE_RTC_LOG = "DisableRTCLogging";
	private static final String EXT_STARTUP_PARAM_DISABLE_RTME_LOG = "DisableRTMELogging";

	private static final int MAX_VC_BUFFSIZE = 3584;
	private static final String VIRTUAL_CHANEL_NAME = "CTXRMEP";
	private static final String PLUGIN_DISPLAY_NAME = "RealTimeOptimizationPack";

	private RmepLogger mLogger = RmepLogger.INSTANCE;

	private IVCCallback mReceiverCallback;

	private WindowManager mWindowManager;
	private VideoMixingOverlayClient mOverlayClient;
	private MediaEngineServiceRmepMessageHandler mServiceMessageHandler;
	private volatile RmepHandlerThread mRmepHandlerThread;

	private final IVCService.Stub mBinder = new IVCService.Stub() {
		@Override
		public boolean canLoad() throws RemoteException {
			return true;
		}

		@Override
		public void driverStart(IVCCallback callback) throws RemoteException {
			mReceiverCallback = callback;
            mLogger.initialize(new RmepLoggerDelegate() {
                @Override
                public void onTerminalLogMessage(String message) {
                    sendOutputMessage(message);
                }
            });

            Log.d(TAG, "RTME Driver has started!");
		}

		@Override
		public void driverShutdown() throws RemoteException {
            mLogger.d(TAG, "RTME Driver has shutdown!");
            try {
                mLogger.deinitialize();
                deinitializeMediaEngineService();
                mReceiverCallback.confirmShutdown();
            } catch (RemoteException e) {
                Log.d(TAG, "confirmShutdown has thrown exception: " + e.toString());
            }
		}

		@Override
		public boolean initializeDriver() throws RemoteException {
            Log.d(TAG, "RTME Driver has initialized!");
			return true;
		}

		@Override
		public int getMaxVersionNumber() throws RemoteException {
			return 1;
		}

		@Override
		public int getMinVersionNumber() throws RemoteException {
			return 1;
		}

		@Override
		public String getDisplayName() throws RemoteException {
			return PLUGIN_DISPLAY_NAME;
		}

		@Override
		public String getVCName() throws RemoteException {
			return VIRTUAL_CHANEL_NAME;
		}

		@Override
		public byte[] getDriverInfo() throws RemoteException {
            Log.d(TAG, "RTME Driver driver info requested!");
            byte[] byteArray = {};
            return byteArray;
		}

		@Override
		public void icaDataArrival(byte[] data) throws RemoteException {

			String dataStr = new String(data);

			String[] messages = dataStr.split("\\u0000");
			boolean hasProcessed = false;

			for (String message : messages) {
				if (message.equals(STARTUP_MESSAGE) || message.startsWith(EXT_STARTUP_MESSAGE)) {
					onRtcStartupCommand(message);
					hasProcessed = true;
					break;
				} else if (message.equals(SHUTDOWN_MESSAGE)) {
					onRtcShutdownCommand(message);
					hasProcessed = true;
					break;
				}
			}

			RmepHandlerThread handlerThread = mRmepHandlerThread;
			if (!hasProcessed && handlerThread != null) {
				handlerThread.processRmepMessage(dataStr);
			}
		}

	};

	private MediaEngineService mMediaEngineService = new MediaEngineService(this, new MediaEngineServiceDelegate() {

		@Override
		public void onOutgoingRmepMessage(String message) {
			sendOutputMessage(message);
		}

		@Override
		public void onShutdown() {
			internalDeinitialize();
		}
	});

	/*
	 * Reports the permissions already granted and requests the missing ones
	 * through an invisible activity.
	 */
	private void checkAndRequestPermissions() {
		String[] reqPermissions = {
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CAMERA,
				"com.pelvaro.hdxsdk.video_overlay_service",
		};

		boolean askPermission = false;
		ArrayList<String> requestList = new ArrayList<String>();

		for (int i = 0; i< reqPermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, reqPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				askPermission = true;
				requestList.add(reqPermissions[i]);
			} else {
				mLogger.i(TAG, reqPermissions[i] + " permission already granted.");
				InvisibleActivity.providePermissionStatus(reqPermissions[i], true);
			}
		}

		if (askPermission) {
			Intent i = new Intent(this, InvisibleActivity.class);
			i.putExtra("permissions", requestList);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	private void deinitializeMediaEngineService() {
		if (mMediaEngineService.isInitialized()) {
            mLogger.d(TAG, "Deinitialize MediaEngineService!");
			//remove our replaceable message handlers
			if (mRmepHandlerThread != null) {
				mRmepHandlerThread.removeMessageHandler(mServiceMessageHandler);
			}

			mMediaEngineService.deinitialize();

			internalDeinitialize();
		}
	}

	private boolean initializeMediaEngineService(String versionStr, String disableRTCLog, String disableRTMELog) {
        mLogger.d(TAG, "Initialize MediaEngineService!");
        checkAndRequestPermissions();

        mOverlayClient = new VideoMixingOverlayClient(this);
		boolean result = false;
		boolean isServiceConnected = mOverlayClient.connectToReceiver();
		if (isServiceConnected) {
		    mLogger.i(TAG, "rfandroid_rtme enabled");
			try {
				result = mOverlayClient.getService().isHWDecodingSupported();
			} catch (RemoteException e) {
                mLogger.w(TAG, "Failed to call isHWDecodingSupported method!");
			}
            CodecInfo.setH264HardwareDecoderAvailable(result);

            boolean disableRTCLogBool = false;

            try {
                 disableRTCLogBool = (Integer.parseInt(disableRTCLog.trim()) != 0) ? true : false;
            } catch (NumberFormatException e) {
                mLogger.e(TAG, "Failed to parse RTC logging options.", e);
            }

            boolean disableRTMELogBool = false;

            try {
                disableRTMELogBool = (Integer.parseInt(disableRTMELog.trim()) != 0) ? true : false;
            } catch (NumberFormatException e) {
                mLogger.e(TAG, "Failed to parse RTME logging options.", e);
            }
            mLogger.setDisableRTCLogging(disableRTCLogBool);
            mLogger.setDisableRTMELogging(disableRTMELogBool);

			result = mMediaEngineService.initialize(versionStr, disableRTCLogBool, disableRTMELogBool);

			if (result) {
				mLogger.i(TAG, "Media Engine Service initialization success!");

				try {
					mOverlayClient.getService().sendClientVersion(AIDLClientVersionManager.getSupportedVersion());
					AIDLClientVersionManager.setPeerSupportedVersion(mOverlayClient.getService().getServiceVersion());
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Set Manager as default display viewer
				VideoSurfaceManager.setDefaultManager(mOverlayClient);

				mRmepHandlerThread = new RmepHandlerThread("RmepHandlerThread");
				mWindowManager = new WindowManager(mOverlayClient);
				mRmepHandlerThread.addMessageHandler(mWindowManager);

				mServiceMessageHandler = new MediaEngineServiceRmepMessageHandler();
				mRmepHandlerThread.addMessageHandler(mServiceMessageHandler);
				mRmepHandlerThread.start();
			} else {
				mOverlayClient.disconnectFromReceiver();
				mOverlayClient = null;
			}
		} else {
            mOverlayClient.disconnectFromReceiver();
		    mLogger.i(TAG, "rfandroid_rtme disabled");
		}

		return result;
	}

	private void internalDeinitialize() {
		if (mRmepHandlerThread != null) {
			mRmepHandlerThread.quitSafely();

			//remove our replaceable message handlers
			mRmepHandlerThread.removeMessageHandler(mWindowManager);
			mRmepHandlerThread.removeMessageHandler(mServiceMessageHandler);
		}

		mRmepHandlerThread = null;
		mWindowManager = null;
		mServiceMessageHandler = null;

		CodecInfo.setH264HardwareDecoderAvailable(false);

		VideoSurfaceManager.setDefaultManager(null);

		try {
			if (mOverlayClient != null) {
                mOverlayClient.disconnectFromReceiver();
				mOverlayClient = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void onRtcShutdownCommand(String message) {
        mLogger.i(TAG, "RTC shutdown MediaEngineService!");
		deinitializeMediaEngineService();
	}

	private void onRtcStartupCommand(String message) {
        mLogger.i(TAG, "RTC start MediaEngineService (params = " + message + ")");

		if (mMediaEngineService.isInitialized()) {
            mLogger.i(TAG, "MediaEngineService is already initialized!");
			return;
		}

		Map<String, String> qualityParamList = new HashMap<String, String>();
		String[] paramStrList = message.split(";");

		for (String paramStr: paramStrList) {
			String[] paramValList = paramStr.split("=");
			if (paramValList.length >= 2) {
                qualityParamList.put(paramValList[0], paramValList[1]);
			}
		}

        String currentVersionStr = qualityParamList.containsKey(EXT_STARTUP_PARAM_CURRENT_VERSION)
                ? qualityParamList.get(EXT_STARTUP_PARAM_CURRENT_VERSION) : "";
		String previousList = qualityParamList.containsKey(EXT_STARTUP_PARAM_PREVIOUS_VERSION)
				? qualityParamList.get(EXT_STARTUP_PARAM_PREVIOUS_VERSION): "";
		String disableRTCLog = qualityParamList.containsKey(EXT_STARTUP_PARAM_DISABLE_RTC_LOG)
				? qualityParamList.get(EXT_STARTUP_PARAM_DISABLE_RTC_LOG): "";
		String disableRTMELog = qualityParamList.containsKey(EXT_STARTUP_PARAM_DISABLE_RTME_LOG)
				? qualityParamList.get(EXT_STARTUP_PARAM_DISABLE_RTME_LOG): "";

        if (MediaEngineService.isCompatibleWithRtc(currentVersionStr, previousList)) {
            if (initializeMediaEngineService(currentVersionStr, disableRTCLog, disableRTMELog)) {
                final String MESSAGE = "{\"TERMINAL_CONNECTION_STATUS\":\"CTX_ON_INCOMING_CONNECTION\",\"SEAMLESS_MODE_FLAG\":false}";
                final String NOTIFICATION_MESSAGE = String.format("NOTIFY MsgId:%s PayloadSize:%d ContentType:application/json\r\n%s\r\n\r\n",
                        "Terminal_ConnectionStatus",
                        MESSAGE.length(),
                        MESSAGE);
                sendOutputMessage(NOTIFICATION_MESSAGE);
            }
        } else {
            mLogger.e(TAG, MediaEngineService.MEDIA_VERSION + " version not supported by RTC");
        }
	}

	private synchronized void sendOutputMessage(String message) {
		try {
			byte[] byteArray;
			byteArray = message.getBytes();

			for (int i = 0; i < byteArray.length; i += MAX_VC_BUFFSIZE) {
				int remaining = byteArray.length - i > MAX_VC_BUFFSIZE ? MAX_VC_BUFFSIZE : byteArray.length - i;
				mReceiverCallback.sendData(byteArray, i, remaining);
			}
		} catch (NullPointerException e) {
			Log.d(TAG, "Couldn't send output message (" + e.toString() + ")");
		} catch(RemoteException e) {
			Log.d(TAG, "Couldn't send output message (" + e.toString() + ")");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
        mLogger.d(TAG, "onCreate!!");
	}

	@Override
	public void onDestroy() {
        mLogger.d(TAG, "onDestroy");
		deinitializeMediaEngineService();
		super.onDestroy();
	}
}
