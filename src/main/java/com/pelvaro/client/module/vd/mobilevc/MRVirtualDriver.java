/*
 * Implements the device side of a host-to-client command channel: the reading side parses each
 * host command from vStream, a worker thread runs it against display.display, and a callback
 * object sends device events back to the host. processCommand() reads a header, builds the
 * matching command object (which reads its own payload) and queues it under
 * m_h2cCommandsQueueLock; CommandsDequeueAndProcessThread takes commands off that queue and
 * dispatches them through processCommand(MRVCHost2ClientCommand). Until a bind commit stores
 * m_finalCaps only bind commands run, and after that each handler checks the agreed capability
 * before acting. Writes to vStream are serialized on m_vcWriteLock, and most events carry the
 * transaction id last recorded for a related host command. driverShutdown nulls the queue and the
 * stream so the worker exits and later events are dropped.
 */
package com.pelvaro.client.module.vd.mobilevc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapButtonSetTarget;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapCapture;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDeviceInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapEventFilter;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapInput;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapNotification;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapOrientation;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapPhoneCall;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapPickerControl;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapScrollModes;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapSms;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapSupportedOrientations;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapTakePicture;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapViewPort;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapVirtualDevice;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdBindCommit;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdBindRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdBindResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdButtonTargetGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdButtonTargetGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdButtonTargetSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureFilenameGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureFilenameGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureStateGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureStateGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureTakeRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceBoolGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceBoolGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceStringGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDeviceStringGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSupportedGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSupportedGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayOrientationSupportedSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayScrollModeGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayScrollModeGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayScrollModeSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplaySettingsGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplaySettingsGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportOriginGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportOriginSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdDisplayViewportSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdEventFilterRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardHideRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardStateGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdKeyboardStateGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdNotifyUserRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlHideRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlStateGetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlStateGetResponse;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCHost2ClientCommand;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventAudioCaptured;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventBatteryStateChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventButtonPressed;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventButtonTargetChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventCameraPictureRemoved;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventCameraPictureTaken;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventCaptureMediaRemoved;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventDisplaySettingsChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventFilterChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventKeyboardStateChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventOrientationChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventPhoneCallStarted;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventPickerControlStateChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventPictureCaptured;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventScrollModeChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventSmsStarted;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventSupportedOrientationChanged;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventUserNotified;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventVdoContextSwitched;
import com.pelvaro.client.module.vd.mobilevc.events.MRVCEventVideoCaptured;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.logging2.Logger2;

/**
 * Client side driver for the Mobile Receiver virtual channel.
 */
public final class MRVirtualDriver extends VirtualDriver
{
    private static final String TAG = "MRVirtualDriver";

    /**
     * Static and shared by every instance; it is handed to the VirtualDriver constructor before
     * any instance field of this class is initialised.
     */
    private static VirtualDriverParameters MRVC_VD_PARAMS =
            new VirtualDriverParameters("Mobile Receiver Virtual Channel",
					0x0001,	0x0001, "CTXMOB",
					0x2000, 0x0001, 0);

	//command id to latest transaction id
	private Hashtable<Integer, Integer> m_cmdsLatestTransactionIds;
    
    /**
     * Set only by initializeMrVcChannel. The notification, picture, phone and SMS paths, the bind
     * response and the device string and bool responses all read it, so it has to be set before
     * those commands arrive. Shutdown does not clear it.
     */
    private Context m_context = null;
    
    /**
     * The last accepted request of each capture kind. The matching captured or removed event
     * echoes this object back so the host can pair the result with its request. A newer accepted
     * request of the same kind overwrites it, so only the most recent one is echoed.
     */
    private MRVCCmdCapturePictureRequest m_capturePictureReqCmd;
    private MRVCCmdCaptureAudioRequest m_captureAudioReqCmd;
    private MRVCCmdCaptureVideoRequest m_captureVideoReqCmd;
    private MRVCCmdCaptureRemoveRequest m_captureRemoveReqCmd;
    
    /**
     * Latest accepted camera take request. Later remove, filename and state requests act only when
     * their picture id equals this request's picture id, and the taken event echoes it.
     */
    private MRVCCmdCameraPictureTakeRequest m_camPictureTakeReqCmd;
    /**
     * Reported as the state in the picture state response. It stays 0 until a taken event passes
     * the filter, becomes 1 then, and goes back to 0 when a taken event is filtered and its
     * picture deleted.
     */
    private int m_cameraPictureState = 0;
    
    /**
     * Maps an event id to the filter flags the host sent. An event is suppressed only when its
     * entry equals EVENT_FILTER_DISABLE_NOTIFICATION, and a missing entry means the event is sent.
     * The worker thread writes it, while handler and caller threads read it through isFiltered,
     * and some requests replace it with a fresh empty table.
     */
    private Hashtable<Integer, Integer> m_eventFilter = new Hashtable<Integer, Integer>();
    
	/**
	 * Capabilities agreed in the bind commit. The value is null until then, and
	 * processCommand(MRVCHost2ClientCommand) uses that null to turn away every non-bind command.
	 * Each handler looks up its own capability here and does nothing when the entry is absent.
	 */
	private Hashtable<Integer, WireCap> m_finalCaps;

	/**
	 * Every write to vStream takes this monitor, and so does the nulling of vStream in
	 * driverShutdown. One message's bytes therefore never interleave with another's, and a sender
	 * that tests vStream inside the lock sees either the live stream or null.
	 */
	private final Object  m_vcWriteLock = new Object();

    /**
     * Set by driverStart and cleared by driverShutdown. While it is false, the worker throws away
     * each command it dequeues without running it.
     */
    private boolean m_bDriverRunning;

    /**
     * The property source is ignored. Setup happens in the constructor, in initializeMrVcChannel
     * and in the bind exchange.
     */
    @Override
    public void initialize(PropertySource propertySource) throws ModuleException {
        // Nothing to do at the moment.
    }

    /**
     * Thread to process commands from host.
     */
	private class CommandsDequeueAndProcessThread extends Thread {
		/**
		 * Loops until shutdown. It takes one command under the queue lock, waiting on
		 * m_h2cCommandsNotEmpty while the queue is empty, and then releases the lock before
		 * processing, so the reader can keep queueing while a slow command runs. It returns only
		 * when it finds the queue set to null by driverShutdown.
		 */
		@Override
		public void run() {
			while (true) {
				MRVCHost2ClientCommand curCmd;
				m_h2cCommandsQueueLock.lock();
				try {
					// driverShutdown assigns null under this same lock, so this check cannot
					// interleave with that assignment. Once it sees null the thread ends for good.
					if(m_h2cCommandsQueue == null){
						// Seems like this queue got removed while we were waiting
						// for a signal
						return;
					}

					// poll returns null on an empty list instead of throwing, which is what drives
					// the wait loop below.
					curCmd = m_h2cCommandsQueue.poll();
					while(curCmd == null){
						// Queue is empty
						try {
							// await releases the queue lock while waiting and takes it back before
							// returning. This lets processCommand() add a command and signal, and
							// lets driverShutdown null the queue and signalAll.
							m_h2cCommandsNotEmpty.await();
						} catch (InterruptedException e) {
							// Interrupted exception so treat it like nothing happened and 
							// check whether our queue is empty or not
							break;
						}
						if(m_h2cCommandsQueue == null){
							// We know that the queue was removed (shutdown was called)
				            Logger2.debug(TAG,"Queue was null after the call to await - breaking out");
							// Leaves curCmd null. The outer loop then reaches the null check at
							// the top and returns.
							break;
						}
						curCmd = m_h2cCommandsQueue.poll();
					}
				} finally {
					// Unlocking in finally keeps the reader and driverShutdown from blocking
					// forever if poll or await throws.
					m_h2cCommandsQueueLock.unlock();
				}

				// Process the command outside of the queue lock
				try {
					// curCmd is null after an interrupt or a shutdown wake-up. Nothing runs in
					// that case and the outer loop starts over, either waiting again or returning.
					if (curCmd != null)
						processCommand(curCmd);
				} catch (EOFException e) {
		            Logger2.error(TAG, Logger2.getStackTraceString(e));
				} catch (IOException e) {
		            Logger2.error(TAG, Logger2.getStackTraceString(e));
				}
			}
		}

	}

    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs the driver. Most event callbacks post their filter check and write here, so those
     * writes run on that thread, in the order they were posted.
     */
    private Handler m_handler = new Handler();
	/**
	 * Protects m_h2cCommandsQueue. m_h2cCommandsNotEmpty is made from it: the reader signals it
	 * after each add, and driverShutdown signals all waiters on teardown.
	 */
	private Lock m_h2cCommandsQueueLock = new ReentrantLock();
	private Condition m_h2cCommandsNotEmpty = m_h2cCommandsQueueLock.newCondition();
	/**
	 * Parsed host commands wait here in arrival order. driverShutdown sets it to null, which both
	 * the reader and the worker treat as the end of the channel.
	 */
	private LinkedList<MRVCHost2ClientCommand> m_h2cCommandsQueue = new LinkedList<MRVCHost2ClientCommand>();


    /**
     * Starts the worker thread before driverStart is called. Any command the worker dequeues while
     * m_bDriverRunning is still false is dropped by processCommand(MRVCHost2ClientCommand).
     */
    public MRVirtualDriver()
	{
        super(MRVC_VD_PARAMS);

        new CommandsDequeueAndProcessThread().start();
	}
    
    /**
     * Handed to display.display in processBindCommit, so none of these methods is reached through
     * that path before a bind commit. Each method first returns if vStream is null. Most then post
     * to m_handler, where they check the event filter, take m_vcWriteLock, test vStream again
     * because driverShutdown may have cleared it in the meantime, and write. The viewport,
     * viewport origin and keyboard state methods do all of this on the calling thread instead.
     */
    private IMrVcEventsCallback m_iMrVcEventsCallback = new IMrVcEventsCallback()
    {
    	// Echoes m_capturePictureReqCmd, the last accepted picture request, together with the
    	// status and the file details. When the host has filtered this event, the captured files
    	// are removed instead, so files are not left behind for a result the host will never be
    	// told about.
    	@Override
    	public void sendPictureCapturedEvent(int statusCode,
    			int statusComponent,
    			final CapturedFiles capture,
    			final CapturedPictureProperties properties)
    	{
    		
    		// An early exit so no work is posted for a channel that is already gone. The same
    		// check is repeated inside the lock, where it actually settles the question.
    		if(vStream == null)
    	    {
    			return;
    	    }

			m_handler.post( () -> {
					// The filter is read when the runnable runs, not when the event was raised. A
					// filter change processed in between therefore decides whether this event goes
					// out.
					if(isFiltered(MrVcConstants.EVENT_PICTURE_CAPTURED))
					{
						//If the event is filtered, don't send it to host
						display.display.removeFilteredCapture(capture); // File no longer needed, remove it.
						return;
					}
					
					synchronized (m_vcWriteLock)
			    	{
			    		// This second check is made under the lock in which driverShutdown nulls
			    		// vStream, so the send below never starts on a stream that has already
			    		// been cleared.
			    		if(vStream == null)
						{
			    			return;
						}
						
						Logger2.debug(TAG, "PictureCaptured event statusCode=" + 
			    				statusCode + "; statusComponent=" + 
			    				statusComponent + "; capture=" +
			    				capture.getCaptureFilePath() + "; metadata=" +
			    				capture.getMetadataFilePath() + "; thumbnail=" +
			    				capture.getThumbnailFilePath() + "; cameraSelection=" +
			    				properties.getCameraSelection() + "; encoding=" +
			    				properties.getEncoding() + "; fileSize=" +
			    				properties.getFileSize() + "; quality=" +
			    				properties.getQuality() + "; height=" +
			    				properties.getHeight() + "; width=" +
			    				properties.getWidth() + "; thumbnailType=" +
			    				properties.getThumbnailType() + "; thumbnailHeight=" +
			    				properties.getThumbnailHeight() + "; thumbnailWidth=" +
			    				properties.getThumbnailWidth());
						
						// Only an encoding failure is caught here. It is logged and the event is
						// lost without being retried.
						try {
							MRVCEventPictureCaptured.send(vStream, m_capturePictureReqCmd, statusCode, statusComponent, capture, properties);
						} catch (UnsupportedEncodingException e) {
				            Logger2.error(TAG, Logger2.getStackTraceString(e));
						}
			    	}
				});
    	}
    	
    	// Follows the same sequence as the picture path but echoes m_captureVideoReqCmd. A
    	// filtered event also removes the recorded files.
    	@Override
    	public void sendVideoCapturedEvent(int statusCode,
    			int statusComponent,
    			final CapturedFiles capture,
    			final CapturedVideoProperties properties)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_VIDEO_CAPTURED))
					{
						//If the event is filtered, don't send it to host
						display.display.removeFilteredCapture(capture); // File no longer needed, remove it.
						return;
					}
					synchronized (m_vcWriteLock)
					{
						if(vStream == null)
			    	    {
			    	        return;
			    	    }
			    	
			    	    Logger2.debug(TAG, "VideoCaptured event statusCode=" + 
			    	    		statusCode + "; statusComponent=" + 
			    	    		statusComponent + "; capture=" + 
			    	    		capture.getCaptureFilePath() + "; metadata=" + 
			    	    		capture.getMetadataFilePath() + "; cameraSelection=" + 
			    	    		properties.getCameraSelection() + "; duration=" + 
			    	    		properties.getDuration() + "; encoding=" + 
			    	    		properties.getEncoding() + "; fileSize=" + 
			    	    		properties.getFileSize() + "; height=" + 
			    	    		properties.getHeight() + "; width=" + 
			    	    		properties.getWidth() + "; quality=" + 
			    	    		properties.getQuality());
					
						try {
					    	MRVCEventVideoCaptured.send(vStream, m_captureVideoReqCmd, statusCode, statusComponent, capture, properties);
						} catch (UnsupportedEncodingException e) {
				            Logger2.error(TAG, Logger2.getStackTraceString(e));
						}
					}
			});
			
    	}
    	
    	// Follows the same sequence as the picture path but echoes m_captureAudioReqCmd. Here
    	// every Exception from the send is caught and logged, not only encoding failures.
    	@Override
    	public void sendAudioCapturedEvent(int statusCode,
    			int statusComponent,
    			final CapturedFiles capture,
    			final CapturedAudioProperties properties)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_AUDIO_CAPTURED))
					{
						//If the event is filtered, don't send it to host
						display.display.removeFilteredCapture(capture); // File no longer needed, remove it.
						return;
					}
					synchronized (m_vcWriteLock)
					{
						if(vStream == null)
			    	    {
			    	        return;
			    	    }
			    	
			    	    Logger2.debug(TAG, "AudioCaptured event statusCode=" + 
			    	    		statusCode + "; statusComponent=" + 
			    	    		statusComponent + "; capture=" + 
			    	    		capture.getCaptureFilePath() + "; metadata=" + 
			    	    		capture.getMetadataFilePath() + "; duration=" + 
			    	    		properties.getDuration() + "; encoding=" + 
			    	    		properties.getEncoding() + "; fileSize=" + 
			    	    		properties.getFileSize() + "; quality=" + 
			    	    		properties.getQuality());
						
						try {
					    	MRVCEventAudioCaptured.send(vStream, m_captureAudioReqCmd, statusCode, statusComponent, capture, properties);
						} catch (Exception e) {
				            Logger2.error(TAG, Logger2.getStackTraceString(e));
						}
					}
					
			});
			
    	}
    	
    	// Echoes m_captureRemoveReqCmd with the status. There are no files to clean up, so a
    	// filtered event is simply dropped.
    	@Override
    	public void sendCaptureMediaRemovedEvent(final int statusCode,
    			final int statusComponent)
    	{
    		
    		if(vStream == null)
    	    {
    			return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_CAPTURE_MEDIA_REMOVED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					
					synchronized (m_vcWriteLock)
			    	{
			    		if(vStream == null)
						{
			    			return;
						}
						
						MRVCEventCaptureMediaRemoved.send(vStream, m_captureRemoveReqCmd, statusCode, statusComponent);
						
			    		Logger2.debug(TAG, "CaptureMediaRemoved event sent to Host.");
			    	}
				});
			
    	}
    	
    	// Reports the SMS id and phone number from the request that started the send. The
    	// transaction id comes from the table of the latest SMS send command rather than from the
    	// request object, and it is a random int if none has been recorded.
    	@Override
    	public void sendEventSmsStarted(final MRVCCmdMessageSmsSendRequest request, final int statusCode) {
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_SMS_STARTED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
	    		
					// Looked up before taking the write lock. getTransactionId synchronizes on the
					// driver instance, which is a separate monitor from m_vcWriteLock, so the two
					// locks are never held together here.
					int transactionID = getTransactionId(MrVcConstants.CMD_MESSAGE_SMS_SEND_REQUEST);
				    synchronized (m_vcWriteLock)
				    {
				    	try {
				    		if(vStream != null)
				    		{
								MRVCEventSmsStarted.send(vStream, transactionID, request.getSmsId(), request.getPhoneNumber(), statusCode);
				    		}
						} catch (UnsupportedEncodingException e) {
				            Logger2.error(TAG, Logger2.getStackTraceString(e));
						}
				    }
				});
    	}
    	
    	// Same pattern as the SMS event. It reports the call id and number from the request and
    	// uses the latest transaction id of the phone call command.
    	@Override
    	public void sendEventPhoneCallStarted(final MRVCCmdPhoneCallRequest request, final int statusCode)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_PHONE_CALL_STARTED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
    		
					int transactionID = getTransactionId(MrVcConstants.CMD_PHONE_CALL_REQUEST);
				    synchronized (m_vcWriteLock)
				    {
				    	try {
				    		if(vStream != null)
				    		{
								MRVCEventPhoneCallStarted.send(vStream, transactionID, request.getPhoneCallId(), request.getPhoneNumber(), statusCode);
				    		}
						} catch (UnsupportedEncodingException e) {
				            Logger2.error(TAG, Logger2.getStackTraceString(e));
						}
				    }
					
			});
    	}
    			
    	// Updates m_cameraPictureState before writing, and the picture state response reports that
    	// value. A filtered event resets the state to 0 and deletes the picture by id, so a later
    	// state query for that picture reports state 0.
    	@Override
    	public void sendCameraPictureTakenEvent(final int pictureId,
    			final int status,
    			final int statusComponent,
    			final long pictureFileSize,
    			final String pictureFilePath)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }
    		
			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_CAMERA_PICTURE_TAKEN))
					{
						//If the event is filtered, don't send it to host
						m_cameraPictureState = 0;
						display.display.removeCameraPicture(pictureId); // File no longer needed, remove it.
						return;
					}
					// Set before the vStream check, so the state becomes 1 even if the channel
					// closes before the event is written.
					m_cameraPictureState = 1;
					synchronized (m_vcWriteLock)
					{
						try {
					    	if(vStream != null)
							{
								MRVCEventCameraPictureTaken.send(vStream, m_camPictureTakeReqCmd, status, statusComponent, pictureFileSize, pictureFilePath);
							}
						} catch (UnsupportedEncodingException e) {
				            Logger2.error(TAG, Logger2.getStackTraceString(e));
						}
					}
			});
    	}
    	
    	// Uses the transaction id carried by the remove request itself rather than the table, so
    	// the host can match this event directly to its request.
    	@Override
    	public void sendCameraPictureRemovedEvent(final MRVCCmdCameraPictureRemoveRequest request,
														final int status)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_CAMERA_PICTURE_REMOVED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventCameraPictureRemoved.send(vStream, request.getVdCommandHeader().getTransactionId(), status, request.getPictureId());
						}
					}
			});
			
    	}
    	
    	// Sends the current orientation, read from display.display when the runnable runs. It is
    	// tagged with the last orientation set transaction id, or a random one if the host has
    	// never sent that command.
    	@Override
    	public void sendEventOrientationChanged()
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_ORIENTATION_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					int transactionID = getTransactionId(MrVcConstants.CMD_DISPLAY_ORIENTATION_SET_REQUEST);
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventOrientationChanged.send(vStream, transactionID, display.display.getOrientationInfo());
						}
					}
			});
    	}
    	
    	// Sends the supported orientations as they are when the runnable runs, tagged with the
    	// last supported-orientation set transaction id.
    	@Override
    	public void sendEventSupportedOrientationChanged()
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_SUPPORTED_ORIENTATION_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					int transactionID = getTransactionId(MrVcConstants.CMD_DISPLAY_ORIENTATION_SUPPORTED_SET_REQUEST);
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventSupportedOrientationChanged.send(vStream, transactionID, display.display.getSupportedOrientations());
						}
					}
			});
    	}
    	
    	// Sends the scroll mode current when the runnable runs, tagged with the last scroll mode
    	// set transaction id.
    	@Override
    	public void sendEventScrollModeChanged()
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_SCROLL_MODE_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					int transactionID = getTransactionId(MrVcConstants.CMD_DISPLAY_SCROLL_MODE_SET_REQUEST);
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventScrollModeChanged.send(vStream, transactionID, display.display.getScrollMode());
						}
					}
			});
    	}
    	
    	// Sends the display info current when the runnable runs. The tag is the last display
    	// settings get transaction id, because no set command exists for display settings.
    	@Override
    	public void sendEventDisplaySettingsChanged()
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_DISPLAY_SETTINGS_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					int transactionID = getTransactionId(MrVcConstants.CMD_DISPLAY_SETTINGS_GET_REQUEST);
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventDisplaySettingsChanged.send(vStream, transactionID, display.display.getDisplayInfo());
						}
					}
			});
    	}
    	
    	// Runs synchronously on the calling thread, unlike most events. It serializes the origin
    	// with the event id and the last origin set transaction id into a buffer of exactly
    	// ViewportOriginInfo.COMMAND_SIZE bytes, then writes that many bytes in one call.
    	@Override
    	public void sendEventViewportOriginChanged(final ViewportOriginInfo viewportOriginInfo)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

    		if(isFiltered(MrVcConstants.EVENT_VIEWPORT_ORIGIN_CHANGED))
			{
				//If the event is filtered, don't send it to host
				return;
			}
				
	    	int transactionID = getTransactionId(MrVcConstants.CMD_DISPLAY_VIEWPORT_ORIGIN_SET_REQUEST);
	       	synchronized (m_vcWriteLock)
	    	{
    			// The buffer is local, so only the write needs the lock. Building it inside the
    			// lock simply keeps the serialize and write steps together.
    			byte[] payload = new byte[ViewportOriginInfo.COMMAND_SIZE];
    			viewportOriginInfo.serialize(MrVcConstants.EVENT_VIEWPORT_ORIGIN_CHANGED, transactionID, payload, 0);
				if(vStream != null)
					vStream.writeBytes(payload, 0, ViewportOriginInfo.COMMAND_SIZE);
	    	}
    	}
    	
    	// Synchronous like the origin event. It serializes into ViewportInfo.COMMAND_SIZE bytes
    	// with the event id and the last viewport set transaction id; the second serialize
    	// argument is 12 here, while the get response passes 5.
    	@Override
    	public void sendEventViewportChanged(final ViewportInfo viewportInfo)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

    		if(isFiltered(MrVcConstants.EVENT_VIEWPORT_CHANGED))
			{
    			//If the event is filtered, don't send it to host
    			return;
    		}
				
    		int transactionID = getTransactionId(MrVcConstants.CMD_DISPLAY_VIEWPORT_SET_REQUEST);
    		synchronized (m_vcWriteLock)
    		{
    			byte[] payload = new byte[ViewportInfo.COMMAND_SIZE];
    			viewportInfo.serialize(MrVcConstants.EVENT_VIEWPORT_CHANGED, 12, transactionID, payload, 0);
				if(vStream != null)
					vStream.writeBytes(payload, 0, ViewportInfo.COMMAND_SIZE);
    		}
    	}
    	
    	// Raised by processNotifyUserRequest after a notification has been posted. The transaction
    	// and notification ids come straight from the host's notify request.
    	@Override
    	public void sendEventUserNotified(final int transactionId, final int notificationId)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					
					if(isFiltered(MrVcConstants.EVENT_USER_NOTIFIED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventUserNotified.send(vStream, transactionId, notificationId);
						}
						
					}
			});
    	}
    	
    	// Carries the control id, shown flag and selected indexes given by the caller, tagged with
    	// the last picker show transaction id.
    	@Override
    	public void sendEventPickerControlStateChanged(final int controlId, final int isShown, final int selectedIndex, final int selectedTimeIndex)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					
					if(isFiltered(MrVcConstants.EVENT_PICKER_CONTROL_STATE_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					
					int transactionId = getTransactionId(MrVcConstants.CMD_PICKER_CONTROL_SHOW_REQUEST);
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventPickerControlStateChanged.send(vStream, transactionId, controlId, isShown, selectedIndex, selectedTimeIndex);
						}
						
					}
			});
    	}
    	
    	// Carries the window size, position and desktop id given by the caller. No transaction id
    	// is attached to this event.
    	@Override
    	public void sendEventVdoContextSwitched(final int applicationWindowWidth, final int applicationWindowHeight, final int top, final int left, final int virtualDesktopId)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_VDO_CONTEXT_SWITCHED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventVdoContextSwitched.send(vStream, applicationWindowWidth, applicationWindowHeight, top, left, virtualDesktopId);
						}
					}
			});
    	}
    	
    	// Carries no transaction id. This callback reaches display.display only through the bind
    	// commit, and the battery receiver is registered there only when the battery capability
    	// was agreed.
    	@Override
    	public void sendBatteryStateChangedEvent(final int batteryState,
    			final int batteryPercentage)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }
    		
			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_BATTERY_STATE_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventBatteryStateChanged.send(vStream, batteryState, batteryPercentage);
							Logger2.debug(TAG, "BatteryStateChangedEvent event sent to Host.");
						}
					}
			});
		}
    	
    	// Runs synchronously on the calling thread. It combines the current device input
    	// information with the given flags into a KeyboardStateInformation, tagged with the last
    	// keyboard show transaction id.
    	@Override
    	public void sendEventKeyboardStateChanged(final int keyboardStateFlags)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }
    		if(isFiltered(MrVcConstants.EVENT_KEYBOARD_STATE_CHANGED))
			{
				//If the event is filtered, don't send it to host
				return;
			}
    		int transactionId = getTransactionId(MrVcConstants.CMD_KEYBOARD_SHOW_REQUEST);
			synchronized (m_vcWriteLock)
			{
				if(vStream != null)
					MRVCEventKeyboardStateChanged.send(vStream, transactionId,
							new KeyboardStateInformation(display.display.getDeviceInputInformation(), keyboardStateFlags));
			}
    	}    	
    	
    	// Tagged with the last button target set transaction id, since pressing a button has no
    	// request of its own.
    	@Override
    	public void sendButtonPressedEvent(final int buttonId)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }
    		
			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_BUTTON_PRESSED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					int transactionId = getTransactionId(MrVcConstants.CMD_BUTTON_TARGET_SET_REQUEST);
					synchronized (m_vcWriteLock) {
						if (vStream != null) {
							MRVCEventButtonPressed.send(vStream, transactionId, buttonId);
						}
					}
			});
    	}
    	
    	// Also tagged with the last button target set transaction id. The third send argument is
    	// always 1, and the button id and target come from the caller.
    	@Override
    	public void sendEventButtonTargetChanged(final int buttonId, final int buttonTarget)
    	{
    		
    		if(vStream == null)
    	    {
    	        return;
    	    }

			m_handler.post( () -> {
					if(isFiltered(MrVcConstants.EVENT_BUTTON_TARGET_CHANGED))
					{
						//If the event is filtered, don't send it to host
						return;
					}
					int transactionID = getTransactionId(MrVcConstants.CMD_BUTTON_TARGET_SET_REQUEST);
					synchronized (m_vcWriteLock)
					{
						if(vStream != null)
						{
							MRVCEventButtonTargetChanged.send(vStream, transactionID, 1, buttonId, buttonTarget);
						}
					}
			});
    	}
    };

	/**
	 * Stores the application context that the notification, device info and capability checks
	 * read. Nothing here clears it.
	 */
	public void initializeMrVcChannel(Context applCntxt)
	{
    	m_context = applCntxt;
	}

    /**
     * Every create method follows this pattern. It builds an empty command and lets initialise
     * read the rest of the payload from vStream on the reading side, so the stream is positioned
     * at the next header when the method returns, before the worker sees the command.
     */
    private MRVCCmdBindRequest createBindRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdBindRequest bindRequest = new MRVCCmdBindRequest();
		bindRequest.initialise(vdCommandHeader, vStream);
		
		return bindRequest;
    }
    
    /**
     * Answers with the host's offered capabilities. Negotiation is not complete until the commit
     * arrives, so m_finalCaps stays unchanged here.
     */
    private void processBindRequest(MRVCCmdBindRequest bindReqCmd) throws EOFException
    {
    	Hashtable<Integer, WireCap> hostCaps = bindReqCmd.getCaps();
    	sendBindResponse(bindReqCmd.getVdCommandHeader(), hostCaps);
    }
    
	/**
	 * The response builder receives the host caps, display.display and m_context and decides what
	 * to advertise. The whole send happens under the write lock.
	 */
	private void sendBindResponse(VdCommandHeader vdCommandHeader, Hashtable<Integer, WireCap> hostCaps)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdBindResponse bindRespCmd = new MRVCCmdBindResponse(vStream, vdCommandHeader.getTransactionId(), hostCaps, display.display, m_context);
	    	bindRespCmd.send();        
    	}
	}
    
    private MRVCCmdBindCommit createBindCommit(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdBindCommit bindCommit = new MRVCCmdBindCommit();
		bindCommit.initialise(vdCommandHeader, vStream);
		
		return bindCommit;
    }
    
    /**
     * Stores the agreed capabilities, which opens the gate for every other command. It then hands
     * display.display the events callback so device events can start flowing. The battery receiver
     * is registered only when the battery capability was agreed.
     */
    private void processBindCommit(MRVCCmdBindCommit bindCommitCmd) throws EOFException
    {
    	m_finalCaps = bindCommitCmd.getCaps();
    	
    	display.display.setMrVcEventsCallback(m_iMrVcEventsCallback);

    	if (m_finalCaps.containsKey(MrVcConstants.CAPID_BATTERY_STATE)) {
    		display.display.registerBatteryReceiver();
	    }
    }
    
    private MRVCCmdCapturePictureRequest createCapturePictureRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCapturePictureRequest capturePicReqCmd = new MRVCCmdCapturePictureRequest();
    	capturePicReqCmd.initialise(vdCommandHeader, vStream);
    	return capturePicReqCmd;
    }
    
    /**
     * Accepted only if the capture capability exists and bit 1 of its flags is set; video uses bit
     * 2 and audio uses bit 4. For example, flags 5 accept picture and audio requests but silently
     * ignore video ones. A rejected request gets no reply.
     */
    private void processCapturePictureRequest(MRVCCmdCapturePictureRequest capturePictureReqCmd) throws EOFException
    {
    	Logger2.verbose(TAG, capturePictureReqCmd.toString());
    	MRVCCapCapture captureCap = (MRVCCapCapture) m_finalCaps.get(MrVcConstants.CAPID_CAPTURE);
    	
    	if(captureCap != null && (captureCap.getCaptureFlags() & 1) > 0)
    	{
	    	// Stored before the capture starts, so the captured event can echo this request
	    	// however quickly the result comes back.
	    	m_capturePictureReqCmd = capturePictureReqCmd;
	    	display.display.capturePictureRequest(capturePictureReqCmd);   	
    	}
    }
    
    private MRVCCmdCaptureVideoRequest createCaptureVideoRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCaptureVideoRequest captureVideoReqCmd = new MRVCCmdCaptureVideoRequest();
    	captureVideoReqCmd.initialise(vdCommandHeader, vStream);
    	return captureVideoReqCmd;
    }
    
    /**
     * Gated on bit 2 of the capture flags. The accepted request is kept for the video captured
     * event to echo.
     */
    private void processCaptureVideoRequest(MRVCCmdCaptureVideoRequest captureVideoReqCommand) throws EOFException
    {
    	Logger2.verbose(TAG, captureVideoReqCommand.toString());
    	MRVCCapCapture captureCap = (MRVCCapCapture) m_finalCaps.get(MrVcConstants.CAPID_CAPTURE);
    	
    	if(captureCap != null && (captureCap.getCaptureFlags() & 2) > 0)
    	{
	    	m_captureVideoReqCmd = captureVideoReqCommand;
	    	display.display.captureVideoRequest(m_captureVideoReqCmd);   
	    }
    }

    private MRVCCmdCaptureAudioRequest createCaptureAudioRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCaptureAudioRequest captureAudioReqCmd = new MRVCCmdCaptureAudioRequest();
    	captureAudioReqCmd.initialise(vdCommandHeader, vStream);
    	return captureAudioReqCmd;
    }
    
    /**
     * Gated on bit 4 of the capture flags. The accepted request is kept for the audio captured
     * event to echo.
     */
    private void processCaptureAudioRequest(MRVCCmdCaptureAudioRequest captureAudioReqCommand) throws EOFException
    {
    	Logger2.verbose(TAG, captureAudioReqCommand.toString());
    	MRVCCapCapture captureCap = (MRVCCapCapture) m_finalCaps.get(MrVcConstants.CAPID_CAPTURE);
    	
    	if(captureCap != null && (captureCap.getCaptureFlags() & 4) > 0)
    	{
	    	m_captureAudioReqCmd = captureAudioReqCommand;
	    	display.display.captureAudioRequest(m_captureAudioReqCmd);   
    	}
    }
    
    private MRVCCmdCaptureRemoveRequest createCaptureRemoveRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCaptureRemoveRequest captureRemoveReqCmd = new MRVCCmdCaptureRemoveRequest();
    	captureRemoveReqCmd.initialise(vdCommandHeader, vStream);
    	return captureRemoveReqCmd;
    }
    
    /**
     * Needs only the capture capability and no flag bit. The stored request supplies the capture
     * id, and the media removed event echoes it.
     */
    private void processCaptureRemoveRequest(MRVCCmdCaptureRemoveRequest captureRemoveReqCommand) throws EOFException
    {
    	Logger2.verbose(TAG, captureRemoveReqCommand.toString());
    	MRVCCapCapture captureCap = (MRVCCapCapture) m_finalCaps.get(MrVcConstants.CAPID_CAPTURE);
    	
    	if(captureCap != null)
    	{
    		m_captureRemoveReqCmd = captureRemoveReqCommand;
	    	display.display.captureRemoveRequest(m_captureRemoveReqCmd.getCaptureId());
    	}
    }
    
    private MRVCCmdDisplaySettingsGetRequest createDisplaySettingsGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplaySettingsGetRequest displaySettingsGetReqCmd = new MRVCCmdDisplaySettingsGetRequest();
    	displaySettingsGetReqCmd.initialise(vdCommandHeader, vStream);
    	return displaySettingsGetReqCmd;
    }
    
    /**
     * Replies with the current display info when the display info capability was agreed. Otherwise
     * the request gets no reply.
     */
    private void processDisplaySettingsGetRequest(MRVCCmdDisplaySettingsGetRequest displaySettingsGetReqCmd)
    {
    	MRVCCapDisplayInfo dispInfoCap = (MRVCCapDisplayInfo) m_finalCaps.get(MrVcConstants.CAPID_DISPLAY_INFO);
    	
    	if(dispInfoCap != null)
    	{
	    	sendDisplaySettingsGetResponse(displaySettingsGetReqCmd.getVdCommandHeader(), display.display.getDisplayInfo());   
    	}
    }
    
    private void sendDisplaySettingsGetResponse(VdCommandHeader vdCommandHeader, MrVcDisplayInfo displayInformation)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdDisplaySettingsGetResponse displaySettingsGetRespCmd = new MRVCCmdDisplaySettingsGetResponse(vStream, vdCommandHeader.getTransactionId(), displayInformation);
			displaySettingsGetRespCmd.send();        
    	}
	}
    
    private MRVCCmdEventFilterRequest createEventFilterRequest(VdCommandHeader vdCommandHeader) throws IOException
    {
    	MRVCCmdEventFilterRequest eventFilterReqCmd = new MRVCCmdEventFilterRequest();
    	eventFilterReqCmd.initialise(vdCommandHeader, vStream);
    	return eventFilterReqCmd;
    }
    
    /**
     * Applies a host filter change only when the event filter capability includes
     * CMP_EVENT_FILTER_SUPPORT; otherwise all filters are cleared. EVENT_ALL with the disable flag
     * disables a fixed list of events, EVENT_ALL with any other flag empties the table, and a
     * single id stores its flags as given. For example, disable-all also puts EVENT_FILTER_CHANGED
     * in the table, so no filter changed event follows it, whereas a later EVENT_ALL with another
     * flag empties the table and is acknowledged.
     */
    private void processEventFilterRequest(MRVCCmdEventFilterRequest eventFilterReqCommand) throws EOFException
    {
    	MRVCCapEventFilter eventFilterCap = (MRVCCapEventFilter) m_finalCaps.get(MrVcConstants.CAPID_EVENT_FILTER);
    	
    	if(eventFilterCap != null && (eventFilterCap.getEventFilterFlags() & MrVcConstants.CMP_EVENT_FILTER_SUPPORT) == MrVcConstants.CMP_EVENT_FILTER_SUPPORT)
    	{
	    	int eventId = eventFilterReqCommand.getEventId();
	        int filterFlags = eventFilterReqCommand.getFilterFlags();
	        
	        // 0xFFFF addresses all events at once
	        if(eventId == MrVcConstants.EVENT_ALL)
	        {
	        	if(filterFlags == MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION)
	        	{
	        		// The capture, capture-removed, supported-orientation and context-switch
	        		// events are not in this list, so a bulk disable leaves whatever entries they
	        		// already had.
	        		m_eventFilter.put(MrVcConstants.EVENT_BUTTON_PRESSED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_DISPLAY_SETTINGS_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_ORIENTATION_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_SCROLL_MODE_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_KEYBOARD_STATE_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_VIEWPORT_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_VIEWPORT_ORIGIN_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_BUTTON_TARGET_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_CONTROL_STATE_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_SMS_STARTED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_PHONE_CALL_STARTED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_PICKER_CONTROL_STATE_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_CAMERA_PICTURE_TAKEN, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_FILTER_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_USER_NOTIFIED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_CAMERA_PICTURE_REMOVED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        		m_eventFilter.put(MrVcConstants.EVENT_BATTERY_STATE_CHANGED, MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	        	}
	        	else
	        	{
	        		// A fresh empty table re-enables every event, including the ones the bulk
	        		// disable does not cover.
	        		m_eventFilter = new Hashtable<Integer, Integer>();
	        	}
	        }
	        else
	        {
	        	// Flags are stored without any check. isFiltered acts only on the disable value,
	        	// so any other value behaves as enabled.
	        	m_eventFilter.put(eventId, filterFlags);
	        }
	        
	        // Looked up after the update, so a request that disables EVENT_FILTER_CHANGED itself
	        // gets no acknowledgement, and one that re-enables it does.
	        Integer filterChangedFlag = m_eventFilter.get(MrVcConstants.EVENT_FILTER_CHANGED);
    		
	        //Do not send Filter Changed if host filtered on this event
	        if (filterChangedFlag == null ||
	        		filterChangedFlag != MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION)
	        {
	        	// The status is always 0, and the event echoes the request, which carries the
	        	// host's transaction id.
	        	sendEventFilterChanged(eventFilterReqCommand, 0);
	        }
    	}
    	else
    	{
    		// Without the capability or the support flag, the request resets filtering, so every
    		// event is sent. No acknowledgement follows in this case.
    		m_eventFilter = new Hashtable<Integer, Integer>();
    	}
	        
    }
    
    private void sendEventFilterChanged(MRVCCmdEventFilterRequest eventFilterReqCommand, int statusCode)
	{
		synchronized (m_vcWriteLock)
    	{
	    	MRVCEventFilterChanged.send(vStream, eventFilterReqCommand, statusCode);
		}
	}
  
    private MRVCCmdVdoContextSetRequest createVdoContextSetRequest(VdCommandHeader vdCommandHeader) throws IOException
    {
    	MRVCCmdVdoContextSetRequest vdoContextSetReqCmd = new MRVCCmdVdoContextSetRequest();
    	vdoContextSetReqCmd.initialise(vdCommandHeader, vStream);
    	return vdoContextSetReqCmd;
    }
    
    /**
     * Passes the whole request to display.display when the virtual device capability was agreed.
     * No reply is sent from here.
     */
    private void processVdoContextSetRequest(MRVCCmdVdoContextSetRequest vdoContextSetReqCommand)
    {
    	MRVCCapVirtualDevice virtualDeviceCap = (MRVCCapVirtualDevice) m_finalCaps.get(MrVcConstants.CAPID_VIRTUAL_DEVICE);
    	
    	if(virtualDeviceCap != null)
    	{
    		display.display.handleVdoContextSetRequest(vdoContextSetReqCommand);
    	}
    }
    
    private MRVCCmdCameraPictureTakeRequest createCameraPictureTakeRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCameraPictureTakeRequest cameraPictureTakeReqCmd = new MRVCCmdCameraPictureTakeRequest();
    	cameraPictureTakeReqCmd.initialise(vdCommandHeader, vStream);
    	return cameraPictureTakeReqCmd;
    }
    
    /**
     * Requires the take picture capability and MrVcUtil.canTakePicture on m_context. The format
     * check compares bit 1 of the image mask with the requested format: mask 3 gives 1, so only
     * format 1 passes, and mask 2 gives 0, so only format 0 passes. Failing requests are ignored
     * without a reply.
     */
    private void processCameraPictureTakeRequest(MRVCCmdCameraPictureTakeRequest cameraPictureTakeReqCommand) throws EOFException
    {
    	Logger2.verbose(TAG, cameraPictureTakeReqCommand.toString());
    	MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) m_finalCaps.get(MrVcConstants.CAPID_TAKE_PICTURE);
    	
    	if(takePictureCap != null && MrVcUtil.canTakePicture(m_context))
    	{
    		if((takePictureCap.getM_imageMask() & 1) == cameraPictureTakeReqCommand.getPictureformat())
        	{
    			// Remembered so that remove, filename and state requests can be matched to it by
    			// picture id, and so the taken event can echo it.
    			m_camPictureTakeReqCmd = cameraPictureTakeReqCommand;
    			
	    		display.display.cameraPictureTakeRequest(cameraPictureTakeReqCommand.getPictureId());
        	}
    	}
    }
    
    private MRVCCmdCameraPictureRemoveRequest createCameraPictureRemoveRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCameraPictureRemoveRequest cameraPictureRemoveReqCmd = new MRVCCmdCameraPictureRemoveRequest();
    	cameraPictureRemoveReqCmd.initialise(vdCommandHeader, vStream);
    	return cameraPictureRemoveReqCmd;
    }
    
    /**
     * Uses the same capability and device checks as the take request. It acts only when the
     * picture id matches the last take request, and any other id is ignored without a reply.
     */
    private void processCameraPictureRemoveRequest(MRVCCmdCameraPictureRemoveRequest cameraPictureRemoveReqCommand) throws EOFException
    {
    	MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) m_finalCaps.get(MrVcConstants.CAPID_TAKE_PICTURE);
    	
    	if(takePictureCap != null && MrVcUtil.canTakePicture(m_context))
    	{
    		if(m_camPictureTakeReqCmd.getPictureId() == cameraPictureRemoveReqCommand.getPictureId())
        	{
	    		display.display.removeCameraPicture(cameraPictureRemoveReqCommand);
        	}
    	}
    }
    
    private MRVCCmdCameraPictureFilenameGetRequest createCameraPictureFilenameGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCameraPictureFilenameGetRequest cameraPictureDataGetReqCmd = new MRVCCmdCameraPictureFilenameGetRequest();
    	cameraPictureDataGetReqCmd.initialise(vdCommandHeader, vStream);
    	return cameraPictureDataGetReqCmd;
    }
    
    /**
     * Replies with the file location that display.display reports for the picture, but only when
     * the id matches the last take request.
     */
    private void processCameraPictureFilenameGetRequest(MRVCCmdCameraPictureFilenameGetRequest cameraPictureDataGetReqCommand) throws EOFException
    {
    	MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) m_finalCaps.get(MrVcConstants.CAPID_TAKE_PICTURE);
    	
    	if(takePictureCap != null && MrVcUtil.canTakePicture(m_context))
    	{
    		if(m_camPictureTakeReqCmd.getPictureId() == cameraPictureDataGetReqCommand.getPictureId())
        	{
	    		sendCameraPictureDataResponse(cameraPictureDataGetReqCommand.getVdCommandHeader(), display.display.getCameraImageFileLocation(cameraPictureDataGetReqCommand.getPictureId()));
        	}
    	}
    }
    
    private MRVCCmdCameraPictureStateGetRequest createCameraPictureStateGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdCameraPictureStateGetRequest cameraPictureStateGetReqCmd = new MRVCCmdCameraPictureStateGetRequest();
    	cameraPictureStateGetReqCmd.initialise(vdCommandHeader, vStream);
    	return cameraPictureStateGetReqCmd;
    }
    
    /**
     * Replies with a reserved 0, the stored picture id, m_cameraPictureState and the picture size.
     * The size is a long cast to int, so only its low 32 bits are sent.
     */
    private void processCameraPictureStateGetRequest(MRVCCmdCameraPictureStateGetRequest cameraPictureStateGetReqCommand) throws EOFException
    {
    	MRVCCapTakePicture takePictureCap = (MRVCCapTakePicture) m_finalCaps.get(MrVcConstants.CAPID_TAKE_PICTURE);
    	
    	if(takePictureCap != null && MrVcUtil.canTakePicture(m_context))
    	{
    		if(m_camPictureTakeReqCmd.getPictureId() == cameraPictureStateGetReqCommand.getPictureId())
        	{
	    		sendCameraPictureStateGetResponse(cameraPictureStateGetReqCommand.getVdCommandHeader(), 0, m_camPictureTakeReqCmd.getPictureId(), m_cameraPictureState, (int)display.display.getCameraPictureSize(cameraPictureStateGetReqCommand.getPictureId()));
        	}
    	}
    }
    
    /**
     * The picture id comes from the stored take request. The caller has just checked that it
     * equals the requested id.
     */
    private void sendCameraPictureDataResponse(VdCommandHeader vdCmdHeader, String filePath)
    {
    	synchronized (m_vcWriteLock)
    	{
			MRVCCmdCameraPictureFilenameGetResponse cameraPictureDataGetRespCmd = new MRVCCmdCameraPictureFilenameGetResponse(vStream, vdCmdHeader.getTransactionId(), m_camPictureTakeReqCmd.getPictureId(), filePath);
			cameraPictureDataGetRespCmd.send();        
    	}
    }
    
    private void sendCameraPictureStateGetResponse(VdCommandHeader vdCmdHeader, int reserved, int pictureId, int cameraPictureState, int totalBytes)
    {
    	synchronized (m_vcWriteLock)
    	{
			MRVCCmdCameraPictureStateGetResponse cameraPictureStateGetRespCmd = new MRVCCmdCameraPictureStateGetResponse(vStream, vdCmdHeader.getTransactionId(), reserved, pictureId, cameraPictureState, totalBytes);
			cameraPictureStateGetRespCmd.send();        
    	}
    }
    
    private MRVCCmdDisplayOrientationGetRequest createDisplayOrientationGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayOrientationGetRequest displayOrientationGetRequestCmd = new MRVCCmdDisplayOrientationGetRequest();
    	displayOrientationGetRequestCmd.initialise(vdCommandHeader, vStream);
    	return displayOrientationGetRequestCmd;
    }
    
    /**
     * Replies with the current orientation info when the orientation capability was agreed.
     */
    private void processDisplayOrientationGetRequest(MRVCCmdDisplayOrientationGetRequest orientationGetReqCommand)
    {
    	MRVCCapOrientation orientationCap = (MRVCCapOrientation) m_finalCaps.get(MrVcConstants.CAPID_ORIENTATION);
    	
    	if(orientationCap != null)
    	{
    		sendDisplayOrientationGetResponse(orientationGetReqCommand.getVdCommandHeader(), display.display.getOrientationInfo());
    	}
    }
    
    private void sendDisplayOrientationGetResponse(VdCommandHeader vdCommandHeader, OrientationInformation orientationInfo)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdDisplayOrientationGetResponse displayOrientationGetResponseCmd = new MRVCCmdDisplayOrientationGetResponse(vStream, vdCommandHeader.getTransactionId(), orientationInfo);
    		displayOrientationGetResponseCmd.send();        
    	}
	}

    private MRVCCmdDisplayOrientationSetRequest createDisplayOrientationSetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayOrientationSetRequest displayOrientationSetReqCmd = new MRVCCmdDisplayOrientationSetRequest();
    	displayOrientationSetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayOrientationSetReqCmd;
    }
    
    /**
     * Applies the host's orientation when the orientation capability was agreed. No response is
     * written here.
     */
    private void processDisplayOrientationSetRequest(MRVCCmdDisplayOrientationSetRequest orientationSetReqCommand) throws EOFException
    {
    	MRVCCapOrientation orientationCap = (MRVCCapOrientation) m_finalCaps.get(MrVcConstants.CAPID_ORIENTATION);
    	
    	if(orientationCap != null)
    	{
    		display.display.setOrientationInfo(orientationSetReqCommand.getOrientationInformation());
    	}
    }
    
    private MRVCCmdDisplayOrientationSupportedGetRequest createDisplayOrientationSupportedGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayOrientationSupportedGetRequest displayOrientationSupportedGetReqCmd = new MRVCCmdDisplayOrientationSupportedGetRequest();
    	displayOrientationSupportedGetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayOrientationSupportedGetReqCmd;
    }
    
    /**
     * Replies with the supported orientations as an int when that capability was agreed.
     */
    private void processDisplayOrientationSupportedGetRequest(MRVCCmdDisplayOrientationSupportedGetRequest orientationSupportedGetReqCmd)
    {
    	MRVCCapSupportedOrientations supportedOrientationsCap = (MRVCCapSupportedOrientations) m_finalCaps.get(MrVcConstants.CAPID_SUPPORTED_ORIENTATIONS);
    	
    	if(supportedOrientationsCap != null)
    	{
    		sendDisplayOrientationSupportedGetResponse(orientationSupportedGetReqCmd.getVdCommandHeader(), display.display.getSupportedOrientations());
    	}
    }
    
    private void sendDisplayOrientationSupportedGetResponse(VdCommandHeader vdCommandHeader, int supportedOrientations)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdDisplayOrientationSupportedGetResponse displayOrientationSupportedGetResponseCmd = new MRVCCmdDisplayOrientationSupportedGetResponse(vStream, vdCommandHeader.getTransactionId(), supportedOrientations);
    		displayOrientationSupportedGetResponseCmd.send();        
    	}
	}
    
    private MRVCCmdDisplayOrientationSupportedSetRequest createDisplayOrientationSupportedSetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayOrientationSupportedSetRequest displayOrientationSupportedSetReqCmd = new MRVCCmdDisplayOrientationSupportedSetRequest();
    	displayOrientationSupportedSetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayOrientationSupportedSetReqCmd;
    }
    
    /**
     * Replaces the supported orientations on display.display without replying.
     */
    private void processDisplayOrientationSupportedSetRequest(MRVCCmdDisplayOrientationSupportedSetRequest orientationSupportedSetReqCommand) throws EOFException
    {
    	MRVCCapSupportedOrientations supportedOrientationsCap = (MRVCCapSupportedOrientations) m_finalCaps.get(MrVcConstants.CAPID_SUPPORTED_ORIENTATIONS);
    	
    	if(supportedOrientationsCap != null)
    	{
    		display.display.setSupportedOrientations(orientationSupportedSetReqCommand.getSupportedOrientations());
    	}
    }
    
    private MRVCCmdDisplayScrollModeGetRequest createDisplayScrollModeGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayScrollModeGetRequest displayScrollModeGetReqCmd = new MRVCCmdDisplayScrollModeGetRequest();
    	displayScrollModeGetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayScrollModeGetReqCmd;
    }
    
    /**
     * Replies with the current scroll mode when the scroll modes capability was agreed.
     */
    private void processDisplayScrollModeGetRequest(MRVCCmdDisplayScrollModeGetRequest scrollModeGetReqCommand)
    {
    	MRVCCapScrollModes scrollModeCap = (MRVCCapScrollModes) m_finalCaps.get(MrVcConstants.CAPID_SCROLL_MODES);
    	
    	if(scrollModeCap != null)
    	{
    		sendDisplayScrollModeGetResponse(scrollModeGetReqCommand.getVdCommandHeader(), display.display.getScrollMode());
    	}
    }
    
	private void sendDisplayScrollModeGetResponse(VdCommandHeader vdCommandHeader, int scrollMode)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdDisplayScrollModeGetResponse displayScrollModeGetResponseCmd = new MRVCCmdDisplayScrollModeGetResponse(vStream, vdCommandHeader.getTransactionId(), scrollMode);
    		displayScrollModeGetResponseCmd.send();        
    	}
	}
	
    private MRVCCmdDisplayScrollModeSetRequest createDisplayScrollModeSetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayScrollModeSetRequest displayScrollModeSetReqCmd = new MRVCCmdDisplayScrollModeSetRequest();
    	displayScrollModeSetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayScrollModeSetReqCmd;
    }
    
    /**
     * Applies the requested scroll mode without replying.
     */
    private void processDisplayScrollModeSetRequest(MRVCCmdDisplayScrollModeSetRequest scrollModeSetReqCommand) throws EOFException
    {
    	MRVCCapScrollModes scrollModeCap = (MRVCCapScrollModes) m_finalCaps.get(MrVcConstants.CAPID_SCROLL_MODES);
    	
    	if(scrollModeCap != null)
    	{
    		display.display.setScrollMode(scrollModeSetReqCommand.getScrollMode());
    	}
    }
    
    private MRVCCmdDisplayViewportOriginGetRequest createDisplayViewportOriginGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayViewportOriginGetRequest displayViewportOriginGetReqCmd = new MRVCCmdDisplayViewportOriginGetRequest();
    	displayViewportOriginGetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayViewportOriginGetReqCmd;
    }
    
    /**
     * Requires bit 1 of the viewport feature flags; the other three viewport handlers check the
     * same bit. For example, flags 2 make all four requests do nothing.
     */
    private void processDisplayViewportOriginGetRequest(MRVCCmdDisplayViewportOriginGetRequest displayViewportOriginGetReqCommand)
    {
    	MRVCCapViewPort viewportCap = (MRVCCapViewPort) m_finalCaps.get(MrVcConstants.CAPID_VIEWPORT);
    	
    	if(viewportCap != null && (viewportCap.getM_viewportFeatureFlags() & 1) == 1)
    	{
    	    ViewportOriginInfo viewportOriginInfo = display.display.getViewportOriginInfo();
    		sendDisplayViewportOriginGetResponse(displayViewportOriginGetReqCommand.getVdCommandHeader(), viewportOriginInfo);
    	}
    }
    
    /**
     * Uses the same raw-buffer format as the origin changed event, but with the get response id
     * and the request's own transaction id.
     */
    private void sendDisplayViewportOriginGetResponse(VdCommandHeader vdCommandHeader, ViewportOriginInfo viewportOriginInfo)
	{    	
    	synchronized (m_vcWriteLock)
		{
			byte[] payload = new byte[ViewportOriginInfo.COMMAND_SIZE];
			viewportOriginInfo.serialize(MrVcConstants.CMD_DISPLAY_VIEWPORT_ORIGIN_GET_RESPONSE, vdCommandHeader.getTransactionId(), payload, 0);
			vStream.writeBytes(payload, 0, ViewportOriginInfo.COMMAND_SIZE);
		}
	}
    
	private MRVCCmdDisplayViewportOriginSetRequest createDisplayViewportOriginSetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayViewportOriginSetRequest displayViewportOriginSetReqCmd = new MRVCCmdDisplayViewportOriginSetRequest();
    	displayViewportOriginSetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayViewportOriginSetReqCmd;
    }
    
    /**
     * Logs the request, then applies the origin when viewport bit 1 is set. No reply is written.
     */
    private void processDisplayViewportOriginSetRequest(MRVCCmdDisplayViewportOriginSetRequest displayViewportOriginSetReqCommand) throws EOFException
    {
    	Logger2.verbose(TAG, displayViewportOriginSetReqCommand.toString());
    	MRVCCapViewPort viewportCap = (MRVCCapViewPort) m_finalCaps.get(MrVcConstants.CAPID_VIEWPORT);
    	
    	if(viewportCap != null && (viewportCap.getM_viewportFeatureFlags() & 1) == 1)
    	{
    		display.display.setViewportOriginInfo(displayViewportOriginSetReqCommand.getViewportOriginInfo());
    	}
    }
    
    private MRVCCmdDisplayViewportGetRequest createDisplayViewportGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayViewportGetRequest displayViewportGetReqCmd = new MRVCCmdDisplayViewportGetRequest();
    	displayViewportGetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayViewportGetReqCmd;
    }
    
    /**
     * Reads the current viewport from display.display and replies with it when viewport bit 1 is
     * set.
     */
    private void processDisplayViewportGetRequest(MRVCCmdDisplayViewportGetRequest displayViewportGetReqCommand)
    {
    	MRVCCapViewPort viewportCap = (MRVCCapViewPort) m_finalCaps.get(MrVcConstants.CAPID_VIEWPORT);

    	if(viewportCap != null && (viewportCap.getM_viewportFeatureFlags() & 1) == 1)
    	{
    		ViewportInfo viewportInfo = display.display.getViewportInfo();
    		sendDisplayViewportGetResponse(displayViewportGetReqCommand.getVdCommandHeader(), viewportInfo);
    	}
    }

    /**
     * Serializes into ViewportInfo.COMMAND_SIZE bytes with the get response id and the request's
     * transaction id. The second argument is 5 here, while the changed event passes 12.
     */
    private void sendDisplayViewportGetResponse(VdCommandHeader vdCommandHeader, ViewportInfo viewportInfo)
	{
		synchronized (m_vcWriteLock)
    	{
			byte[] payload = new byte[ViewportInfo.COMMAND_SIZE];
			viewportInfo.serialize(MrVcConstants.CMD_DISPLAY_VIEWPORT_GET_RESPONSE, 5, vdCommandHeader.getTransactionId(), payload, 0);
			vStream.writeBytes(payload, 0, ViewportInfo.COMMAND_SIZE);
    	}
	}
    
    private MRVCCmdDisplayViewportSetRequest createDisplayViewportSetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDisplayViewportSetRequest displayViewportSetReqCmd = new MRVCCmdDisplayViewportSetRequest();
    	displayViewportSetReqCmd.initialise(vdCommandHeader, vStream);
    	return displayViewportSetReqCmd;
    }
    
    /**
     * Logs the request, then applies the new viewport when viewport bit 1 is set, without
     * replying.
     */
    private void processDisplayViewportSetRequest(MRVCCmdDisplayViewportSetRequest displayViewportSetReqCommand)
    {
    	Logger2.verbose(TAG, displayViewportSetReqCommand.toString());
    	MRVCCapViewPort viewportCap = (MRVCCapViewPort) m_finalCaps.get(MrVcConstants.CAPID_VIEWPORT);
    	
    	if(viewportCap != null && (viewportCap.getM_viewportFeatureFlags() & 1) == 1)
    	{
    		display.display.setViewportInfo(displayViewportSetReqCommand.getViewportInfo());
    	}
    }
    
    private MRVCCmdNotifyUserRequest createNotifyUserRequest(VdCommandHeader vdCommandHeader) throws IOException
    {
    	MRVCCmdNotifyUserRequest notifyUserRequestCmd = new MRVCCmdNotifyUserRequest();
    	notifyUserRequestCmd.initialise(vdCommandHeader, vStream);
    	return notifyUserRequestCmd;
    }

    /**
     * Posts an Android notification built from the request's flags and text, then reports it with
     * a user notified event. Everything is skipped when the notification capability was not
     * agreed.
     */
    private void processNotifyUserRequest(MRVCCmdNotifyUserRequest notifyUserRequestCmd) throws EOFException
    {
    	MRVCCapNotification notificationCap = (MRVCCapNotification) m_finalCaps.get(MrVcConstants.CAPID_NOTIFICATION);

    	if(notificationCap != null)
    	{
    		Intent intent = new Intent();
    		// An empty Intent with FLAG_CANCEL_CURRENT, so any earlier pending intent for request
    		// code 0 is cancelled and replaced.
    		PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    		// Auto cancel removes the notification when the user taps it.
    		NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context).setAutoCancel(true);
    		int notificationFlags = notifyUserRequestCmd.getNotificationFlags();

    		// Bit 8 carries text, bits 2 and 4 select default alerts, bit 1 turns on the light
    		if ((notificationFlags & 8) == 8)
    		{
    			builder.setContentText(notifyUserRequestCmd.getNotificationText());
    		}
    		// Flag 2 maps to DEFAULT_VIBRATE (2) and flag 4 maps to DEFAULT_SOUND (1). For
    		// example, flags 6 give 3, both defaults, and flags 8 give 0, text only.
    		builder.setDefaults(((notificationFlags & 2) != 0 ? 2 : 0) | ((notificationFlags & 4) == 0 ? 0 : 1));
    		if ((notificationFlags & 1) == 1)
    		{
    			// The light is on for 300 ms and off for 1000 ms.
    			builder.setLights(0xFFFFFF, 300, 1000);
    		}
    		// The title always comes from the app's string resource, whatever the host sent.
    		// Notifying with the host's notification id replaces any notification already shown
    		// under that id.
    		Notification notification = builder.setContentTitle(m_context.getString(R.string.notificationTitle)).setContentIntent(pendingIntent).build();
    		((NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE))
    				.notify(notifyUserRequestCmd.getNotificationId(), notification);
    		// Goes through the callback, so the event is posted to m_handler and is still subject
    		// to the event filter.
    		m_iMrVcEventsCallback.sendEventUserNotified(notifyUserRequestCmd.getVdCommandHeader().getTransactionId(),
    				notifyUserRequestCmd.getNotificationId());
    	}
    }

    /**
     * Only button 1 can have a target. errorCode starts at 1 and drops to 0 only when button 1
     * reports a nonzero target. For example, button 1 with target 3 replies 0, 1, 3, and button 2
     * replies 1, 2, 0.
     */
    private void processButtonTargetGetRequest(MRVCCmdButtonTargetGetRequest buttonTargetGetReqCommand) throws EOFException
    {
    	MRVCCapButtonSetTarget buttonSetTargetCap = (MRVCCapButtonSetTarget) m_finalCaps.get(MrVcConstants.CAPID_BUTTON_SET_TARGET);

    	if(buttonSetTargetCap != null)
    	{
        	int buttonId = buttonTargetGetReqCommand.getButtonId();
        	int buttonTarget = 0;
        	int errorCode = 1;

        	// Only button 1 has a target; any other button is reported with error code 1
        	if (buttonId == 1)
        	{
        		buttonTarget = display.display.getButtonTarget(buttonId);
        		if (buttonTarget != 0)
        		{
        			errorCode = 0;
        		}
        	}
    		sendButtonTargetGetResponse(buttonTargetGetReqCommand.getVdCommandHeader(), errorCode, buttonId, buttonTarget);
    	}
    }

    private void sendButtonTargetGetResponse(VdCommandHeader vdCommandHeader, int errorCode, int buttonId, int buttonTarget)
    {
    	synchronized (m_vcWriteLock)
    	{
        	MRVCCmdButtonTargetGetResponse buttonTargetGetResponseCmd = new MRVCCmdButtonTargetGetResponse(vStream,
        			vdCommandHeader.getTransactionId(), errorCode, buttonId, buttonTarget);
        	buttonTargetGetResponseCmd.send();
    	}
    }

    private MRVCCmdButtonTargetGetRequest createButtonTargetGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdButtonTargetGetRequest buttonTargetGetReqCmd = new MRVCCmdButtonTargetGetRequest();
    	buttonTargetGetReqCmd.initialise(vdCommandHeader, vStream);
    	return buttonTargetGetReqCmd;
    }

    /**
     * For button 1 the requested target is applied. For any other id nothing is applied, and a
     * button target changed event is raised instead with fixed arguments 2 and 1.
     */
    private void processButtonTargetSetRequest(MRVCCmdButtonTargetSetRequest buttonTargetSetReqCommand) throws EOFException
    {
    	MRVCCapButtonSetTarget buttonSetTargetCap = (MRVCCapButtonSetTarget) m_finalCaps.get(MrVcConstants.CAPID_BUTTON_SET_TARGET);

    	if(buttonSetTargetCap != null)
    	{
    		if (buttonTargetSetReqCommand.getButtonId() == 1)
        	{
    			display.display.setButtonTarget(buttonTargetSetReqCommand.getButtonTarget());
        	}
    		else
    		{
        		m_iMrVcEventsCallback.sendEventButtonTargetChanged(2, 1);
    		}
    	}
    }

    private MRVCCmdButtonTargetSetRequest createButtonTargetSetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdButtonTargetSetRequest buttonTargetSetReqCmd = new MRVCCmdButtonTargetSetRequest();
    	buttonTargetSetReqCmd.initialise(vdCommandHeader, vStream);
    	return buttonTargetSetReqCmd;
    }  
 
    private MRVCCmdPhoneCallRequest createPhoneCallRequest(VdCommandHeader vdCommandHeader) throws IOException
    {
    	MRVCCmdPhoneCallRequest phoneCallReqCmd = new MRVCCmdPhoneCallRequest();
    	phoneCallReqCmd.initialise(vdCommandHeader, vStream);
    	return phoneCallReqCmd;
    }

    /**
     * Needs the phone call capability and MrVcUtil.canMakePhoneCalls on m_context. The request is
     * passed whole, and the callback's started event reads the call id and number from this same
     * request type.
     */
    private void processPhoneCallRequest(MRVCCmdPhoneCallRequest phoneCallRequestCmd) throws IOException
    {
    	MRVCCapPhoneCall phoneCallCap = (MRVCCapPhoneCall) m_finalCaps.get(MrVcConstants.CAPID_PHONE_CALL);
    	
    	if(phoneCallCap != null && MrVcUtil.canMakePhoneCalls(m_context))
    	{
	    	display.display.makePhoneCall(phoneCallRequestCmd);
    	}
    }
    
    private MRVCCmdMessageSmsSendRequest createMessageSmsSendRequest(VdCommandHeader vdCmdHeader) throws IOException 
    {
    	MRVCCmdMessageSmsSendRequest messageSmsSendReqCmd = new MRVCCmdMessageSmsSendRequest();
    	messageSmsSendReqCmd.initialise(vdCmdHeader, vStream);
    	return messageSmsSendReqCmd;
	}

	/**
	 * Needs the SMS capability and MrVcUtil.canSendMessage. The request is passed whole, and the
	 * SMS started event takes its id and number from this same type.
	 */
	private void processMessageSmsSendRequest(MRVCCmdMessageSmsSendRequest messageSmsSendReqCommand) throws IOException 
	{
		MRVCCapSms smsCap = (MRVCCapSms) m_finalCaps.get(MrVcConstants.CAPID_SMS);
    	
    	if(smsCap != null && MrVcUtil.canSendMessage(m_context))
    	{
	    	display.display.sendSms(messageSmsSendReqCommand);
    	}
	}


	private MRVCCmdDeviceStringGetRequest createDeviceStringGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDeviceStringGetRequest deviceStringGetRequestCmd = new MRVCCmdDeviceStringGetRequest();
    	deviceStringGetRequestCmd.initialise(vdCommandHeader, vStream);
    	return deviceStringGetRequestCmd;
    }
    
    /**
     * The response builder itself reads the property from m_context using the requested property
     * id. This handler only checks the capability.
     */
    private void processDeviceStringGetRequest(MRVCCmdDeviceStringGetRequest deviceStringGetRequest) throws EOFException
    {
    	Logger2.verbose(TAG, deviceStringGetRequest.toString());
    	MRVCCapDeviceInfo deviceInfoCap = (MRVCCapDeviceInfo) m_finalCaps.get(MrVcConstants.CAPID_DEVICE_INFO);
    	
    	if(deviceInfoCap != null)
    	{
	    	sendDeviceStringGetResponse(deviceStringGetRequest.getVdCommandHeader(), deviceStringGetRequest.getDevicePropertyId());
    	}
    }

    private void sendDeviceStringGetResponse(VdCommandHeader vdCommandHeader, int devicePropertyId)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdDeviceStringGetResponse deviceStringGetResponseCmd = new MRVCCmdDeviceStringGetResponse(vStream, vdCommandHeader.getTransactionId(), m_context, devicePropertyId);
			deviceStringGetResponseCmd.send();        
    	}
	}
   
    private MRVCCmdDeviceBoolGetRequest createDeviceBoolGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdDeviceBoolGetRequest deviceBoolGetRequestCmd = new MRVCCmdDeviceBoolGetRequest();
    	deviceBoolGetRequestCmd.initialise(vdCommandHeader, vStream);
    	return deviceBoolGetRequestCmd;
    }
    
    /**
     * Same capability check as the string query; the bool value is produced inside the response
     * builder.
     */
    private void processDeviceBoolGetRequest(MRVCCmdDeviceBoolGetRequest deviceBoolGetRequest) throws EOFException
    {
    	MRVCCapDeviceInfo deviceInfoCap = (MRVCCapDeviceInfo) m_finalCaps.get(MrVcConstants.CAPID_DEVICE_INFO);
    	
    	if(deviceInfoCap != null)
    	{
	    	sendDeviceBoolGetResponse(deviceBoolGetRequest.getVdCommandHeader(), deviceBoolGetRequest.getDevicePropertyId());
    	}
    }
    
	private void sendDeviceBoolGetResponse(VdCommandHeader vdCommandHeader, int devicePropertyId)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdDeviceBoolGetResponse deviceBoolGetResponseCmd = new MRVCCmdDeviceBoolGetResponse(vStream, vdCommandHeader.getTransactionId(), m_context, devicePropertyId);
			deviceBoolGetResponseCmd.send();        
    	}
	}
   
	private MRVCCmdPickerControlShowRequest createPickerControlShowRequest(VdCommandHeader vdCommandHeader) throws IOException
	{
		MRVCCmdPickerControlShowRequest pickerControlShowReqCmd = new MRVCCmdPickerControlShowRequest();
		pickerControlShowReqCmd.initialise(vdCommandHeader, vStream);
		return pickerControlShowReqCmd;
	}
	
	/**
	 * Hands the whole request to display.display when the picker capability was agreed.
	 */
	private void processPickerControlShowRequest(MRVCCmdPickerControlShowRequest pickerControlShowReqCommand) throws EOFException
    {
    	MRVCCapPickerControl pickerControlCap = (MRVCCapPickerControl) m_finalCaps.get(MrVcConstants.CAPID_PICKER_CONTROL);
    	
    	if(pickerControlCap != null)
    	{
    		display.display.showPickerControl(pickerControlShowReqCommand);
    	}
    }
	
	private MRVCCmdPickerControlHideRequest createPickerControlHideRequest(VdCommandHeader vdCommandHeader) throws IOException
	{
		MRVCCmdPickerControlHideRequest pickerControlHideReqCmd = new MRVCCmdPickerControlHideRequest();
		pickerControlHideReqCmd.initialise(vdCommandHeader, vStream);
		return pickerControlHideReqCmd;
	}
	
	/**
	 * Hides the control by the id taken from the request.
	 */
	private void processPickerControlHideRequest(MRVCCmdPickerControlHideRequest pickerControlHideReqCommand) throws EOFException
    {
    	MRVCCapPickerControl pickerControlCap = (MRVCCapPickerControl) m_finalCaps.get(MrVcConstants.CAPID_PICKER_CONTROL);
    	
    	if(pickerControlCap != null)
    	{
	    	display.display.hidePickerControl(pickerControlHideReqCommand.getControlId());
    	}
    }
	
	private MRVCCmdPickerControlStateGetRequest createPickerControlStateGetRequest(VdCommandHeader vdCommandHeader) throws IOException
	{
		MRVCCmdPickerControlStateGetRequest pickerControlStateGetReqCmd = new MRVCCmdPickerControlStateGetRequest();
		pickerControlStateGetReqCmd.initialise(vdCommandHeader, vStream);
		return pickerControlStateGetReqCmd;
	}
	
	/**
	 * Replies with the requested control id but with the single state display.display reports,
	 * whichever id was asked for.
	 */
	private void processPickerControlStateGetRequest(MRVCCmdPickerControlStateGetRequest pickerControlStateGetRequest) throws EOFException
    {
    	MRVCCapPickerControl pickerControlCap = (MRVCCapPickerControl) m_finalCaps.get(MrVcConstants.CAPID_PICKER_CONTROL);
    	
    	if(pickerControlCap != null)
    	{
	    	sendPickerControlStateGetResponse(pickerControlStateGetRequest.getVdCommandHeader(), pickerControlStateGetRequest.getControlId(), display.display.getPickerControlState());
    	}
    }

	private void sendPickerControlStateGetResponse(VdCommandHeader vdCommandHeader, int pickerControlId, int pickerControlState)
	{
		synchronized (m_vcWriteLock)
		{
			MRVCCmdPickerControlStateGetResponse pickerControlStateGetResponseCmd = new MRVCCmdPickerControlStateGetResponse(vStream, vdCommandHeader.getTransactionId(), pickerControlId, pickerControlState);
			pickerControlStateGetResponseCmd.send();        
		}
	}
	
	private MRVCCmdKeyboardShowRequest createKeyboardShowRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdKeyboardShowRequest keyboardShowRequestCmd = new MRVCCmdKeyboardShowRequest();
    	keyboardShowRequestCmd.initialise(vdCommandHeader, vStream);
    	return keyboardShowRequestCmd;
    }
	
	/**
	 * Has no capability check, unlike the keyboard state query, which needs the input capability.
	 * It passes the flags and the edit field rectangle straight through.
	 */
	@SuppressLint("NewApi")
    private void processKeyboardShowRequest(MRVCCmdKeyboardShowRequest keyboardShowRequestCmd) throws EOFException 
	{
		display.display.showKeyboard(keyboardShowRequestCmd.getKeyboardStateFlags(), keyboardShowRequestCmd.getEditFieldRectangle());
	}
	
	private MRVCCmdKeyboardHideRequest createKeyboardHideRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdKeyboardHideRequest keyboardHideRequestCmd = new MRVCCmdKeyboardHideRequest();
    	keyboardHideRequestCmd.initialise(vdCommandHeader, vStream);
    	return keyboardHideRequestCmd;
    }
	
	/**
	 * Has no capability check either. The request carries nothing beyond its header that is used
	 * here.
	 */
	private void processKeyboardHideRequest(MRVCCmdKeyboardHideRequest keyboardHideRequestCmd) throws EOFException 
	{
		display.display.hideKeyboard();
	}
    
	private MRVCCmdKeyboardStateGetRequest createKeyboardStateGetRequest(VdCommandHeader vdCommandHeader) throws EOFException
    {
    	MRVCCmdKeyboardStateGetRequest keyboardStateGetRequestCmd = new MRVCCmdKeyboardStateGetRequest();
    	keyboardStateGetRequestCmd.initialise(vdCommandHeader, vStream);
    	return keyboardStateGetRequestCmd;
    }
    
    /**
     * Replies with the keyboard state read from display.display when the input capability was
     * agreed.
     */
    private void processKeyboardStateGetRequest(MRVCCmdKeyboardStateGetRequest keyboardStateGetReqCommand)
    {
    	MRVCCapInput inputCap = (MRVCCapInput) m_finalCaps.get(MrVcConstants.CAPID_INPUT);

    	if(inputCap != null)
    	{
    		KeyboardStateInformation keyboardState = display.display.getKeyboardStateInformation();
    		sendKeyboardStateGetResponse(keyboardStateGetReqCommand.getVdCommandHeader(), keyboardState);
    	}
    }

    /**
     * The status field is always 0.
     */
    private void sendKeyboardStateGetResponse(VdCommandHeader vdCommandHeader, KeyboardStateInformation keyboardState)
	{
		synchronized (m_vcWriteLock)
    	{
			MRVCCmdKeyboardStateGetResponse keyboardStateGetResponseCmd = new MRVCCmdKeyboardStateGetResponse(vStream, vdCommandHeader.getTransactionId(), 0, keyboardState);
			keyboardStateGetResponseCmd.send();        
    	}
	}
    
    /**
     * Synchronized on the driver instance, as is putTransactionId. It returns the id of the last
     * handled command with this id, or a new random int whenever none is recorded, so two events
     * sent before that command arrives carry different ids.
     */
    private synchronized int  getTransactionId(int commandId)
	{
    	int ret;
		Integer latestId = m_cmdsLatestTransactionIds.get(commandId);
		if(latestId != null)
		{
			ret = latestId;
		}
		else
		{
			ret = HdxUtil.nextRandomInt();
		}
		
    	return ret;
	}
    
    /**
     * Called after a command matched a case in the dispatch switch, even one whose capability
     * check did nothing. A queued bind replaces the whole map with an empty one.
     */
    private synchronized void putTransactionId(int commandId, int val)
    {
    	m_cmdsLatestTransactionIds.put(commandId, val);
	}

	/**
	 * A missing entry or any flag other than the disable value lets the event through.
	 */
	private boolean isFiltered(int eventId) {
		
		Integer evtValue = m_eventFilter.get(eventId);
		
		return (evtValue != null && evtValue == MrVcConstants.EVENT_FILTER_DISABLE_NOTIFICATION);
	}

    /**
     * The order matters: stop processing, end the worker, then cut the stream. Any command still
     * queued is discarded along with the queue.
     */
    @Override
    protected void driverShutdown()
    {
        // Cleared first, so a command the worker has already taken but not yet started is dropped.
        m_bDriverRunning = false;
        m_h2cCommandsQueueLock.lock();
        try {
            // Both the worker and the reader treat a null queue as shutdown, and the worker's null
            // check happens under this lock.
            m_h2cCommandsQueue = null;
            // Wake the command thread so it can see the queue is gone and exit
            m_h2cCommandsNotEmpty.signalAll();
        } finally {
            m_h2cCommandsQueueLock.unlock();
        }
        // Taken under the write lock, so a send already in progress finishes before the stream is
        // cleared, and later senders that test vStream in the lock see null.
        synchronized (m_vcWriteLock)
        {
            vStream = null;
        }
    }

    /**
     * Lets the worker run queued commands. Any command dequeued before this was set has already
     * been dropped.
     */
    @Override
    protected void driverStart()
    {
        m_bDriverRunning = true;
    }
	
    /**
     * Runs on the reading side: it reads one header, lets the matching create method read the
     * payload, and queues the command for the worker. Unknown and receiver-controls commands have
     * their payload skipped so the next read starts at a header. Only the queueing step takes the
     * queue lock.
     */
    @Override
    protected void processCommand() throws Exception
    {        
        VdCommandHeader vdCmdHeader = VdCommandHeader.createFromStream(vStream);
        int commandId=vdCmdHeader.getCommandId();

        Logger2.debug(TAG, "processCommand() command id: 0x" + Integer.toHexString(commandId));
        
        MRVCHost2ClientCommand cmd = null;

		switch (commandId)
        {
	        case MrVcConstants.CMD_BIND_REQUEST:
        		cmd = createBindRequest(vdCmdHeader);
        		break;
	        case MrVcConstants.CMD_BIND_COMMIT:
	        	cmd = createBindCommit(vdCmdHeader);
	        	break;
    		case MrVcConstants.CMD_CAMERA_PICTURE_TAKE_REQUEST:
    			cmd = createCameraPictureTakeRequest(vdCmdHeader);
    			break;
    		case MrVcConstants.CMD_CAMERA_PICTURE_REMOVE_REQUEST:
    			cmd = createCameraPictureRemoveRequest(vdCmdHeader);
    			break;
    		case MrVcConstants.CMD_CAMERA_PICTURE_FILENAME_GET_REQUEST:
    			cmd = createCameraPictureFilenameGetRequest(vdCmdHeader);
    			break;
    		case MrVcConstants.CMD_CAMERA_PICTURE_STATE_GET_REQUEST:
    			cmd = createCameraPictureStateGetRequest(vdCmdHeader);
    			break;
    		// Recognized but not run. cmd stays null, so these ids are never queued and never
    		// reach the worker.
    		case MrVcConstants.CMD_RECEIVER_CONTROLS_GET_REQUEST:
    		case MrVcConstants.CMD_RECEIVER_CONTROLS_DISABLE_REQUEST:
    		case MrVcConstants.CMD_RECEIVER_CONTROLS_ENABLE_REQUEST:
    		{
    			// Not handled: skip the payload
    			int skipBytes=vdCmdHeader.getByteCount() - VdCommandHeader.HEADER_SIZE;
    			// Guards against a byteCount no larger than the header, which would give a zero or
    			// negative skip.
    			if(skipBytes>0){
    				vStream.skipBytes(skipBytes);
    			}
    			break;
    		}
	        case MrVcConstants.CMD_EVENT_FILTER_REQUEST:
	        	cmd = createEventFilterRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_SETTINGS_GET_REQUEST:
	        	cmd = createDisplaySettingsGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_CAPTURE_PICTURE_REQUEST:
	        	cmd = createCapturePictureRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_CAPTURE_VIDEO_REQUEST:
	        	cmd = createCaptureVideoRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_CAPTURE_AUDIO_REQUEST:
	        	cmd = createCaptureAudioRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_CAPTURE_REMOVE_REQUEST:
	        	cmd = createCaptureRemoveRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_VDO_CONTEXT_SET_REQUEST:
	        	cmd = createVdoContextSetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_PHONE_CALL_REQUEST:
	        	cmd = createPhoneCallRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_MESSAGE_SMS_SEND_REQUEST:
	        	cmd = createMessageSmsSendRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DEVICE_STRING_GET_REQUEST:
	        	cmd = createDeviceStringGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DEVICE_BOOL_GET_REQUEST:
	        	cmd = createDeviceBoolGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_NOTIFY_USER_REQUEST:
	        	cmd = createNotifyUserRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_VIEWPORT_SET_REQUEST:
	        	cmd = createDisplayViewportSetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_VIEWPORT_GET_REQUEST:
	        	cmd = createDisplayViewportGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_VIEWPORT_ORIGIN_SET_REQUEST:
	        	cmd = createDisplayViewportOriginSetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_VIEWPORT_ORIGIN_GET_REQUEST:
	        	cmd = createDisplayViewportOriginGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_SCROLL_MODE_SET_REQUEST:
	        	cmd = createDisplayScrollModeSetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_SCROLL_MODE_GET_REQUEST:
	        	cmd = createDisplayScrollModeGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_ORIENTATION_SUPPORTED_SET_REQUEST:
	        	cmd = createDisplayOrientationSupportedSetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_ORIENTATION_SUPPORTED_GET_REQUEST:
	        	cmd = createDisplayOrientationSupportedGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_ORIENTATION_SET_REQUEST:
	        	cmd = createDisplayOrientationSetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_DISPLAY_ORIENTATION_GET_REQUEST:
	        	cmd = createDisplayOrientationGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_KEYBOARD_STATE_GET_REQUEST:
	        	cmd = createKeyboardStateGetRequest(vdCmdHeader);
	        	break;
	        case MrVcConstants.CMD_KEYBOARD_HIDE_REQUEST:
	            cmd = createKeyboardHideRequest(vdCmdHeader);
	            break;
	        case MrVcConstants.CMD_KEYBOARD_SHOW_REQUEST:
	        	// Requests client to display an on-screen keyboard.
	            cmd = createKeyboardShowRequest(vdCmdHeader);
	            break;
        	case MrVcConstants.CMD_PICKER_CONTROL_SHOW_REQUEST:
	        	// Server to Client - Show picker control on client device
        		cmd = createPickerControlShowRequest(vdCmdHeader);
        		break;
        	case MrVcConstants.CMD_PICKER_CONTROL_HIDE_REQUEST:
	        	// Server to Client - Hide picker control on client device
        		cmd = createPickerControlHideRequest(vdCmdHeader);
        		break;
        	case MrVcConstants.CMD_PICKER_CONTROL_STATE_GET_REQUEST:
	        	// Server to Client - Get picker control state on client device
        		cmd = createPickerControlStateGetRequest(vdCmdHeader);
        		break;
        	case MrVcConstants.CMD_BUTTON_TARGET_GET_REQUEST:
	        	// Server to Client - Get button target on client device
        		cmd = createButtonTargetGetRequest(vdCmdHeader);
        		break;
        	case MrVcConstants.CMD_BUTTON_TARGET_SET_REQUEST:
	        	// Server to Client - Set button target on client device
        		cmd = createButtonTargetSetRequest(vdCmdHeader);
        		break;
	        default:
	        {
	            // Read over the unsupported command
	            int skipBytes=vdCmdHeader.getByteCount() - VdCommandHeader.HEADER_SIZE;
	            // Logged with the decimal id. The payload is skipped so an unsupported command
	            // does not break the stream alignment for the commands after it.
	            Logger2.error(TAG, "processCommand, received unknown command: "+commandId+", skipping: " + skipBytes + " bytes");
	            if(skipBytes>0){
	                vStream.skipBytes(skipBytes);
	            }
	            break;
	        }
        }
        // cmd is null only for commands whose payload was skipped.
        if(cmd!=null){
        	m_h2cCommandsQueueLock.lock();
        	try {

        		// The comment below treats id 1 as a bind. Queued commands are discarded and
        		// transaction ids are forgotten before the bind is added, so nothing from an
        		// earlier exchange runs after it.
        		if(commandId == 1){
            		// We are in the middle of a Bind - remove all the pending commands (even though
            		// there might not be more than the bind commands
            		m_h2cCommandsQueue.removeAll(m_h2cCommandsQueue);

            		// Also remove all the cached Transaction + cmd information
            		m_cmdsLatestTransactionIds = new Hashtable<Integer, Integer>();
            	}

				// Added after the purge, so the bind itself is kept.
				m_h2cCommandsQueue.add(cmd);

				// Signal someone that we added so there is something on the queue
				m_h2cCommandsNotEmpty.signal();
			} finally {
				m_h2cCommandsQueueLock.unlock();
			}

        }
    }

    /**
     * Worker-side dispatch. It drops everything while the driver is not running, lets only bind
     * commands through while m_finalCaps is null, casts the command to the type created for its id
     * and calls the handler. Every throwable is logged and swallowed, so one failing command does
     * not stop the worker.
     */
    private void processCommand(MRVCHost2ClientCommand command) throws IOException
    {
    	if (!m_bDriverRunning)
    	{
    		return;
    	}
    	try {
    		Logger2.debug(TAG, "processCommand(MRVCHost2ClientCommand cmd) command id: 0x"
    				+ Integer.toHexString(command.getVdCommandHeader().getCommandId()));
    		VdCommandHeader vdCommandHeader = command.getVdCommandHeader();
    		int commandId = vdCommandHeader.getCommandId();
    		// A snapshot used only for the gate below. Bind commits are handled on this same
    		// worker thread, so m_finalCaps changes only between commands.
    		Hashtable<Integer, WireCap> finalCaps = m_finalCaps;
    		// Set to false only by the default case, which keeps unknown ids out of the
    		// transaction table.
    		boolean handled = true;

    		// Only bind request and bind commit are accepted before the capabilities are negotiated
    		if (finalCaps == null && (commandId == MrVcConstants.CMD_BIND_REQUEST || commandId == MrVcConstants.CMD_BIND_COMMIT) || finalCaps != null)
    		{
    			// The casts hold because processCommand() built each command's type from the same
    			// id.
    			switch (commandId)
    			{
    				case MrVcConstants.CMD_BIND_REQUEST:
    					processBindRequest((MRVCCmdBindRequest) command);
    					break;
    				case MrVcConstants.CMD_BIND_COMMIT:
    					processBindCommit((MRVCCmdBindCommit) command);
    					break;
    				case MrVcConstants.CMD_CAMERA_PICTURE_REMOVE_REQUEST:
    					processCameraPictureRemoveRequest((MRVCCmdCameraPictureRemoveRequest) command);
    					break;
    				case MrVcConstants.CMD_MESSAGE_SMS_SEND_REQUEST:
    					processMessageSmsSendRequest((MRVCCmdMessageSmsSendRequest) command);
    					break;
    				case MrVcConstants.CMD_PHONE_CALL_REQUEST:
    					processPhoneCallRequest((MRVCCmdPhoneCallRequest) command);
    					break;
    				case MrVcConstants.CMD_EVENT_FILTER_REQUEST:
    					processEventFilterRequest((MRVCCmdEventFilterRequest) command);
    					break;
    				case MrVcConstants.CMD_NOTIFY_USER_REQUEST:
    					processNotifyUserRequest((MRVCCmdNotifyUserRequest) command);
    					break;
    				case MrVcConstants.CMD_VDO_CONTEXT_SET_REQUEST:
    					processVdoContextSetRequest((MRVCCmdVdoContextSetRequest) command);
    					break;
    				case MrVcConstants.CMD_BUTTON_TARGET_GET_REQUEST:
    					processButtonTargetGetRequest((MRVCCmdButtonTargetGetRequest) command);
    					break;
    				case MrVcConstants.CMD_BUTTON_TARGET_SET_REQUEST:
    					processButtonTargetSetRequest((MRVCCmdButtonTargetSetRequest) command);
    					break;
    				case MrVcConstants.CMD_DEVICE_STRING_GET_REQUEST:
    					processDeviceStringGetRequest((MRVCCmdDeviceStringGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DEVICE_BOOL_GET_REQUEST:
    					processDeviceBoolGetRequest((MRVCCmdDeviceBoolGetRequest) command);
    					break;
    				case MrVcConstants.CMD_CAMERA_PICTURE_TAKE_REQUEST:
    					processCameraPictureTakeRequest((MRVCCmdCameraPictureTakeRequest) command);
    					break;
    				case MrVcConstants.CMD_CAMERA_PICTURE_FILENAME_GET_REQUEST:
    					processCameraPictureFilenameGetRequest((MRVCCmdCameraPictureFilenameGetRequest) command);
    					break;
    				case MrVcConstants.CMD_CAMERA_PICTURE_STATE_GET_REQUEST:
    					processCameraPictureStateGetRequest((MRVCCmdCameraPictureStateGetRequest) command);
    					break;
    				case MrVcConstants.CMD_RECEIVER_CONTROLS_GET_REQUEST:
    				case MrVcConstants.CMD_RECEIVER_CONTROLS_DISABLE_REQUEST:
    				case MrVcConstants.CMD_RECEIVER_CONTROLS_ENABLE_REQUEST:
    					break;
    				case MrVcConstants.CMD_DISPLAY_ORIENTATION_GET_REQUEST:
    					processDisplayOrientationGetRequest((MRVCCmdDisplayOrientationGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_ORIENTATION_SET_REQUEST:
    					processDisplayOrientationSetRequest((MRVCCmdDisplayOrientationSetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_SCROLL_MODE_GET_REQUEST:
    					processDisplayScrollModeGetRequest((MRVCCmdDisplayScrollModeGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_SCROLL_MODE_SET_REQUEST:
    					processDisplayScrollModeSetRequest((MRVCCmdDisplayScrollModeSetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_SETTINGS_GET_REQUEST:
    					processDisplaySettingsGetRequest((MRVCCmdDisplaySettingsGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_VIEWPORT_ORIGIN_GET_REQUEST:
    					processDisplayViewportOriginGetRequest((MRVCCmdDisplayViewportOriginGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_VIEWPORT_ORIGIN_SET_REQUEST:
    					processDisplayViewportOriginSetRequest((MRVCCmdDisplayViewportOriginSetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_VIEWPORT_GET_REQUEST:
    					processDisplayViewportGetRequest((MRVCCmdDisplayViewportGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_VIEWPORT_SET_REQUEST:
    					processDisplayViewportSetRequest((MRVCCmdDisplayViewportSetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_ORIENTATION_SUPPORTED_GET_REQUEST:
    					processDisplayOrientationSupportedGetRequest((MRVCCmdDisplayOrientationSupportedGetRequest) command);
    					break;
    				case MrVcConstants.CMD_DISPLAY_ORIENTATION_SUPPORTED_SET_REQUEST:
    					processDisplayOrientationSupportedSetRequest((MRVCCmdDisplayOrientationSupportedSetRequest) command);
    					break;
    				case MrVcConstants.CMD_KEYBOARD_STATE_GET_REQUEST:
    					processKeyboardStateGetRequest((MRVCCmdKeyboardStateGetRequest) command);
    					break;
    				case MrVcConstants.CMD_KEYBOARD_SHOW_REQUEST:
    					processKeyboardShowRequest((MRVCCmdKeyboardShowRequest) command);
    					break;
    				case MrVcConstants.CMD_KEYBOARD_HIDE_REQUEST:
    					processKeyboardHideRequest((MRVCCmdKeyboardHideRequest) command);
    					break;
    				case MrVcConstants.CMD_PICKER_CONTROL_SHOW_REQUEST:
    					processPickerControlShowRequest((MRVCCmdPickerControlShowRequest) command);
    					break;
    				case MrVcConstants.CMD_PICKER_CONTROL_HIDE_REQUEST:
    					processPickerControlHideRequest((MRVCCmdPickerControlHideRequest) command);
    					break;
    				case MrVcConstants.CMD_PICKER_CONTROL_STATE_GET_REQUEST:
    					processPickerControlStateGetRequest((MRVCCmdPickerControlStateGetRequest) command);
    					break;
    				case MrVcConstants.CMD_CAPTURE_PICTURE_REQUEST:
    					processCapturePictureRequest((MRVCCmdCapturePictureRequest) command);
    					break;
    				case MrVcConstants.CMD_CAPTURE_VIDEO_REQUEST:
    					processCaptureVideoRequest((MRVCCmdCaptureVideoRequest) command);
    					break;
    				case MrVcConstants.CMD_CAPTURE_AUDIO_REQUEST:
    					processCaptureAudioRequest((MRVCCmdCaptureAudioRequest) command);
    					break;
    				case MrVcConstants.CMD_CAPTURE_REMOVE_REQUEST:
    					processCaptureRemoveRequest((MRVCCmdCaptureRemoveRequest) command);
    					break;
    				default:
    					handled = false;
    					break;
    			}
    			// Recorded after the handler returns. An event runnable that reads this command's
    			// id before this point still sees the earlier value or a random one.
    			if (handled)
    			{
    				putTransactionId(commandId, vdCommandHeader.getTransactionId());
    			}
    		}
    		else
    		{
    			// The payload was already read on the reading side, so dropping the command here
    			// leaves the stream aligned.
    			Logger2.info(TAG, "Rejecting command id " + commandId + " since capabilities negotiation is incomplete");
    		}
    	} catch (RuntimeException e) {
    		// Logged and swallowed. The next queued command is still processed.
    		Logger2.error(TAG, Logger2.getStackTraceString(e));
    	} catch (Exception e) {
    		Logger2.error(TAG, Logger2.getStackTraceString(e));
    	} catch (Throwable e) {
    		Logger2.error(TAG, Logger2.getStackTraceString(e));
    	}
    }
}
