/*
 * Implements the client side of an audio channel. Host commands are parsed from vStream: INIT,
 * OPEN and CLOSE run at once on the reading thread, and the rest are queued for a background
 * thread that dispatches them to decoders (playback, device 1) or encoders (recording, device 2).
 * Every outgoing packet (acks, capability replies, read data, open replies and device add/remove
 * notices) is posted to one handler thread and written under m_vcWriteLock, so writes never
 * interleave and are skipped once shutdown nulls vStream. A broadcast receiver reacts to headset,
 * USB and Bluetooth changes by announcing or withdrawing devices, but only after INIT has set a
 * version-4 protocol. Opening the recording device waits on a separate thread until the
 * microphone-permission flow signals its outcome.
 */
package com.pelvaro.client.module.vd.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import app.logging2.Logger2;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdCapInfoRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdCloseRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdInitRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdOpenRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdReadRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdRecordPacketRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdResetAckRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCmdWriteRequest;
import com.pelvaro.client.module.vd.audio.commands.AudioCommandHeader;
import com.pelvaro.client.module.vd.audio.commands.AudioHost2ClientCommand;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class CAM based Audio Virtual Driver
 */
public class AudioVirtualDriverV2 extends VirtualDriver
{

	/**
	 * Activity handed to MicrophonePermissionHelper when the recording device is opened; set
	 * through setActivityContext.
	 */
	ReceiverViewActivity activity;

	/**
	 * Created on the UI thread for each recording open, and used again by
	 * proceedWithAudioVDConfiguration when the outcome comes from the UI.
	 */
	MicrophonePermissionHelper microphonePermissionHelper;

	/**
	 * Set by proceedWithAudioVDConfiguration when the access value is 1, and forced to true in
	 * sendOpenPacketResponse when the feature flag is off.
	 */
	boolean audioAllowed = false;

	private static final String TAG = "AudioVirtualDriverV2";
	private static final int SIZEOF_ACK_PACKET = 5;
	private static final int CAM_AUDIO_CAPABILITIES = 1;
	private static final String CAM_DEVICE_IN = "CAM_DEVICE_PCM_IN";
	private static final String CAM_DEVICE_OUT = "CAM_DEVICE_PCM_OUT";
	private static final int CAM_FLOW_CONTROL_VERSION = 1;
	/**
	 * Static, so this state and the protocol state below are shared by every instance of the
	 * driver; they are set by processInitCommand and read by the device receiver.
	 */
	private static boolean mIsVCInitialized = false;
	/**
	 * CAM version reported by the host in INIT; -1 until INIT arrives. Device re-announcing on
	 * re-INIT needs at least VERSION_VDCAM_V4, and the device receiver needs exactly that value.
	 */
	private static int maxCamVersion = -1;
	private boolean m_audioHandlerRegistered = false;
	private Context m_context = null;
	/**
	 * Parameters used by the VirtualDriver framework, required
	 * by super class
	 */
	private static final VirtualDriverParameters AU_MODULE_PARAMETERS =
			new VirtualDriverParameters("Audio", 1, 2, "CTXCAM ", 4096, 0, 0);

	/**
	 * Ack data related members
	 */
	private static final int SIZEOF_ACK_BUFFER = SIZEOF_ACK_PACKET * 128;
	/**
	 * The ack buffer holds 128 five-byte packets (640 bytes). sendFlowControl starts a fresh array
	 * when the next packet would not fit.
	 */
	private static final int COUNT_ACK_PACKETS = 128;
	/**
	 * Number of ack packets written into the current m_ackBuffer. It is reset to 0 together with
	 * m_ackBufferOffset.
	 */
	private int m_nAcks;
	private byte[] m_ackBuffer;
	/**
	 * Next free byte in m_ackBuffer; always m_nAcks * 5 after each packet is written.
	 */
	private int m_ackBufferOffset;

	/**
	 * Set by driverStart and cleared by driverShutdown. Queued commands are dropped while it is
	 * false.
	 */
	private boolean m_bDriverRunning;

	private Handler mUIHandler;
	/**
	 * Protocol state
	 */
	private enum ProtocolState {
		INIT,
		OPERATING
	}

	/**
	 * Starts at INIT, where only command id 0 is accepted. processInitCommand moves it to
	 * OPERATING, and it never goes back.
	 */
	private static ProtocolState mProtocolState = ProtocolState.INIT;

	/**
	 * Handler thread that serialises every write to vStream (acks, replies, read data), each under
	 * m_vcWriteLock.
	 */
	private HandlerThread mHandlerThread = null;
	private Handler m_handler;
	/**
	 * Guards mOpenResponseSignalled and carries the wait/notify between the microphone-permission
	 * callback and the open-response thread.
	 */
	private final Object mSendOpenResponseLock = new Object();
	/**
	 * Latches a permission signal, so a signal that arrives before the open-response thread starts
	 * waiting is not lost. It is cleared before each recording open and after each use.
	 */
	private boolean mOpenResponseSignalled = false;
	private HandlerThread mHandlerSendOpenResponseThread = null;
	private Handler mSendOpenResponseHandler;

	/**
	 * Separate thread that feeds write payloads to the current decoder, so decoding does not hold
	 * up command dispatch.
	 */
	private HandlerThread mWrtiteHandlerThread = null;
	private Handler m_writehandler;

	/**
	 * Format and subformat from the last OPEN. addDevice reuses them to reopen codecs when
	 * hardware reappears.
	 */
	private int m_iFormat = 0;
	private int m_wSubFormat = 0;

	/**
	 * This flag indicates if we are recording or not
	 */
	private static boolean m_bEnableRecording = false;

	/**
	 * Available audio decoders, keyed by format
	 */
	private SparseArray<AudioDecoder> m_availableDecoders;

	/**
	 * Available audio encoders, keyed by format
	 */
	private SparseArray<AudioEncoder> m_availableEncoders;

	/**
	 * Per-device state (1 = output/sink, 2 = input/source) including the open flag. It is read by
	 * the close and read paths on other threads, hence the concurrent map.
	 */
	private ConcurrentHashMap<Integer, AudioInfo> mDeviceMap = new ConcurrentHashMap<>();
	/**
	 * Ids already announced to the host. addDevice and removeDevice check it so that each device
	 * is added or removed only once per state change.
	 */
	private List<Integer> deviceidList = new ArrayList<>();
	/**
	 * True while writeCmdBuffer is passing data to the decoder. processCloseCmd waits on
	 * m_writeLockObject while it is set before closing the decoder.
	 */
	private boolean m_writeInProgress = false;
	private Object m_writeLockObject = new Object();
	private boolean m_readInProgress = false;
	private Object m_readLockObject = new Object();
	/**
	 * Raised for the length of processCloseCmd. Write and read tasks check it both before posting
	 * and when they run, and return early.
	 */
	private AtomicBoolean m_closeInProgress = new AtomicBoolean(false);
	/**
	 * Largest encoded chunk in bytes. It sizes m_encodedBuff, caps read sizes, and is sent to the
	 * host in the init and open responses.
	 */
	private static final int MAX_DATA_SIZE = 2047;

	/**
	 * Locks used to handle sequencing of commands
	 */
	private final Object m_vcWriteLock = new Object();

	/**
	 * Lock and condition for the host-to-client command queue. Setting the queue to null under
	 * this lock is the signal for the dequeue thread to stop.
	 */
	private Lock m_h2cCommandsQueueLock;
	private Condition m_h2cCommandsHasElementsCond;
	private LinkedList<AudioHost2ClientCommand> m_h2cCommandsQueue;
	/**
	 * encoder member reference
	 */
	private AudioEncoder m_currEncoder;
	private AudioDecoder m_currDecoder;

	/**
	 * variable to track audio focus
	 */
	private boolean m_bHaveAudioFocus = false;

	/**
	 * Static scratch buffer shared by all read tasks; they use it only while holding
	 * m_readLockObject.
	 */
	private static byte[] m_encodedBuff = new byte[MAX_DATA_SIZE];
	private AudioManager m_audioManager;

	/**
	 * lets the decoders query the focus state
	 */
	private IAudioFocusQueryCallback m_focusQueryCallback = () -> m_bHaveAudioFocus;

	/**
	 * Only AUDIOFOCUS_GAIN counts as holding focus, so any loss, transient or not, clears
	 * m_bHaveAudioFocus until focus is gained again.
	 */
	private AudioManager.OnAudioFocusChangeListener m_audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			m_bHaveAudioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
		}
	};

	/**
	 * Translates headset, USB and Bluetooth broadcasts into addDevice/removeDevice calls, which
	 * send add/remove notices to the host.
	 */
	private class AudioDeviceHandler extends BroadcastReceiver
	{
		private static final String TAG = "AudioDeviceHandler";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored until INIT has been handled and the host reported exactly
			// VERSION_VDCAM_V4.
			if (!(mIsVCInitialized == true && maxCamVersion == AudioConstant.VERSION_VDCAM_V4))
				return;

			String action = intent.getAction();
			if (AudioManager.ACTION_HEADSET_PLUG.equals(action))
			{
				// The headset broadcast carries state 0 for unplug and 1 for plug; -1 is the
				// default used when the extra is missing, and it falls to the default branch.
				int state = intent.getIntExtra("state", -1);
				switch (state)
				{
					case 0:
						Logger2.debug(TAG, "AudioDevice is unplugged");
						removeDevice();
						break;
					case 1:
						Logger2.debug(TAG, "AudioDevice is plugged");
						addDevice();
						break;
					default:
						Logger2.debug(TAG, "Invalid state");
				}
			}

			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				if (isAudioDevice(intent))
				{
					addDevice();
				}
			}

			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				if (isAudioDevice(intent))
				{
					removeDevice();
				}
			}

			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
					BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
					BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				try
				{
					// Waits 500 ms on the receiving thread before querying A2DP. The query result
					// alone then decides whether devices are added or removed.
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					Logger2.error(TAG, "Error message : " + Logger2.stackTrace(e));
				}
				// With A2DP on, addDevice announces any output or input not yet registered. With
				// A2DP off, removeDevice withdraws a registered device only if the matching output
				// or input list is now empty.
				boolean a2dpActive = m_audioManager.isBluetoothA2dpOn() ? true : false;

				if (a2dpActive)
				{
					addDevice();
				} else
				{
					removeDevice();
				}
			}
		}
	};

	private AudioDeviceHandler mAudioDeviceHandler = new AudioDeviceHandler();

	/**
	 * Requests permanent focus on the music stream. Only a granted result sets the flag; later
	 * changes arrive through m_audioFocusListener.
	 */
	void requestAudioFocus()
	{
		int focusState = m_audioManager.requestAudioFocus(m_audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		m_bHaveAudioFocus = (focusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}

	/**
	 * Default constructor
	 */
	public AudioVirtualDriverV2()
	{
		super(AU_MODULE_PARAMETERS);
		m_availableDecoders = null;
		m_availableEncoders = null;
		mUIHandler = new Handler(Looper.getMainLooper());
		// Three handler threads are started here, together with the queue consumer started below,
		// so all of them exist before initialize is called; driverShutdown quits them.
		mHandlerThread = new HandlerThread("ReadHandlerThread");
		mHandlerThread.start();
		m_handler = new Handler(mHandlerThread.getLooper());
		mHandlerSendOpenResponseThread = new HandlerThread("SendOpenResponseThread");
		mHandlerSendOpenResponseThread.start();
		mSendOpenResponseHandler = new Handler(mHandlerSendOpenResponseThread.getLooper());
		mWrtiteHandlerThread = new HandlerThread("WriteHandlerThread");
		mWrtiteHandlerThread.start();
		m_writehandler = new Handler(mWrtiteHandlerThread.getLooper());
		m_h2cCommandsQueueLock = new ReentrantLock();
		m_h2cCommandsHasElementsCond = m_h2cCommandsQueueLock.newCondition();
		m_h2cCommandsQueue = new LinkedList<AudioHost2ClientCommand>();
		// background thread, handles queued commands one at a time
		new CommandsDequeueAndProcessThread().start();
	}

	/**
	 * Decoder factory
	 *
	 * @param iFormat     format
	 * @param wSubFormat sub format
	 * @return true, if successful
	 */
	public final boolean openDecoder(int iFormat, int wSubFormat)
	{

		Logger2.debug("SpeakerLatencyTrack", "openDecoder: " + System.currentTimeMillis());
		// Decoders are looked up by format number alone. The result is false when no decoder is
		// registered for the format or when its open call fails.
		m_currDecoder = m_availableDecoders.get((int) Integer.valueOf(iFormat));
		return (null != m_currDecoder && m_currDecoder.open(iFormat, wSubFormat));
	}

	/**
	 * The in-progress flag brackets the decoder write, letting processCloseCmd wait for it. The
	 * caller holds m_writeLockObject and notifies after this returns.
	 */
	protected void writeCmdBuffer(AudioCmdWriteRequest cmdWrite, AudioDecoder currDecoder)
	{
		m_writeInProgress = true;
		if (currDecoder != null)
		{
			currDecoder.write(cmdWrite.getdecoderBuff(), 0, cmdWrite.getdecoderBufferSize());
			Logger2.debug("SpeakerLatencyTrack", "DecoderBufferSize: " + cmdWrite.getdecoderBufferSize() + " time: " + System.currentTimeMillis());
		}
		m_writeInProgress = false;
	}

	/**
	 * Device 1 maps to the playback decoder and device 2 to the recording encoder; any other id
	 * does nothing.
	 */
	public void doClose(int deviceid)
	{
		if (deviceid == 1)
		{
			closeDecoder();
		}
		if (deviceid == 2)
		{
			closeEncoder();
		}

	}

	/**
	 * Process a single command, type specific
	 *
	 * @param cmd the data
	 * @throws Exception the exception
	 */
	private void processCommand(AudioHost2ClientCommand cmd) throws Exception
	{

		// Checks the running flag under the write lock; after driverShutdown clears it, commands
		// still in the queue are discarded without effect.
		synchronized (m_vcWriteLock)
		{
			if (!m_bDriverRunning)
			{
				return;
			}
		}
		//
		// process only if the driver is running
		//
		try
		{
			// Dispatches queued commands by header id. The casts hold because processCommand()
			// builds the request class that matches each id before queueing it.
			byte cmdId = cmd.getVdCommandHeader().getCommandId();

			switch (cmdId)
			{
				case AudioConstant.INIT:
					processInitCommand((AudioCmdInitRequest) cmd);
					break;
				case AudioConstant.OPEN:
					processOpenCmd((AudioCmdOpenRequest) cmd);
					break;
				case AudioConstant.CLOSE:
					processCloseCmd((AudioCmdCloseRequest) cmd);
					break;
				case AudioConstant.WRITE:
					processWriteCmd((AudioCmdWriteRequest) cmd);
					break;
				case AudioConstant.RESET_ACK:
					processResetAckCmd((AudioCmdResetAckRequest) cmd);
					break;
				case AudioConstant.REQUEST_CAPINFO:
					processRequestCapInfoCmd((AudioCmdCapInfoRequest) cmd);
					break;
				case AudioConstant.CAM_COMMAND_READ:
					processReadCmd((AudioCmdReadRequest) cmd);
					break;
				case AudioConstant.CAM_COMMAND_START_RECORD:
				case AudioConstant.CAM_COMMAND_STOP_RECORD:
					processRecordCmd((AudioCmdRecordPacketRequest) cmd);
					break;
				default:
					break;
			}
		} catch (final RuntimeException ex)
		{
			Logger2.error(TAG, Logger2.stackTrace(ex));

		} catch (final Exception ex)
		{
			Logger2.error(TAG, Logger2.stackTrace(ex));

		} catch (final Throwable ex)
		{
			Logger2.error(TAG, Logger2.stackTrace(ex));
		}
	}

	/**
	 * Background thread that dequeues and processes commands
	 */
	private class CommandsDequeueAndProcessThread extends Thread
	{

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			// Runs for the life of the driver, taking one command at a time so that queued
			// commands are handled strictly in arrival order.
			while (true)
			{
				AudioHost2ClientCommand element = null;
				m_h2cCommandsQueueLock.lock();
				try
				{
					// A null queue means driverShutdown has run, and the thread exits.
					if (m_h2cCommandsQueue == null)
					{
						return;
					}
					element = m_h2cCommandsQueue.poll();
					while (element == null)
					{
						try
						{
							// Waits for signal() from processCommand() or signalAll() from
							// driverShutdown, and then checks again whether the queue has been
							// nulled.
							m_h2cCommandsHasElementsCond.await();
							if (m_h2cCommandsQueue == null)
							{
								Logger2.debug(TAG, "Queue was null after the call to await - breaking out");
								break;
							}
							element = m_h2cCommandsQueue.poll();
						} catch (final InterruptedException e)
						{
							// On interrupt the wait loop ends with element still null, so the
							// outer loop takes the lock again and retries.
							break;
						}
					}
				} finally
				{
					m_h2cCommandsQueueLock.unlock();
				}

				// The command is processed after the lock is released, so new commands can be
				// queued while this one runs.
				if (element != null)
				{
					try
					{
						processCommand(element);
					} catch (final EOFException e)
					{
						Logger2.error(TAG, "Error message : " + Logger2.stackTrace(e));
					} catch (final IOException e)
					{
						Logger2.error(TAG, Logger2.stackTrace(e));
					} catch (final Exception e)
					{
						Logger2.error(TAG, Logger2.stackTrace(e));
					}
				}
			}
		}
	}

	@Override
	protected final void driverShutdown()
	{
		// Focus is abandoned first; the flag is cleared only when the abandon call is granted.
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == m_audioManager.abandonAudioFocus(m_audioFocusListener))
		{
			m_bHaveAudioFocus = false;
		}

		// Codecs are closed before the running flag drops, so queued commands arriving now are
		// ignored instead of reopening them.
		closeDriver();
		m_bDriverRunning = false;
		// Setting the queue to null under the lock and signalling the condition is what makes the
		// dequeue thread exit.
		m_h2cCommandsQueueLock.lock();
		try
		{
			m_h2cCommandsQueue = null;
			m_h2cCommandsHasElementsCond.signalAll();
		} finally
		{
			m_h2cCommandsQueueLock.unlock();
		}

		// Clearing vStream under the write lock makes every task already posted to the handler
		// find null and skip its write.
		synchronized (m_vcWriteLock)
		{
			vStream = null;
		}

		// Unregisters only when setContext did register the receiver, so shutdown works without a
		// context.
		if (m_context != null && m_audioHandlerRegistered)
		{
			m_context.unregisterReceiver(mAudioDeviceHandler);
		}

		if (mWrtiteHandlerThread != null)
		{
			mWrtiteHandlerThread.quit();
		}

		if (mHandlerThread != null)
		{
			mHandlerThread.quit();
		}

		if (mHandlerSendOpenResponseThread != null)
		{
			mHandlerSendOpenResponseThread.quit();
		}
	}

	@Override
	protected final void driverStart()
	{
		m_bDriverRunning = true;
	}

	/**
	 * Allocates the ack buffer, reads the recording setting (any nonzero value enables it), and
	 * builds the codec tables keyed by format 4 and 5. Encoders exist only when recording is
	 * enabled.
	 */
	@Override
	public void initialize(final PropertySource allProperties) throws VirtualDriverException
	{

		/*
		 * Prepare ack array
		 */
		m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
		//
		// client side recording needs to be enabled
		//
		m_bEnableRecording = (PropertySource.PropertyReader.getInt(allProperties, ICAProfile.audioSettingKey, 10, 2) != 0);

		m_availableDecoders = new SparseArray<AudioDecoder>()
		{
			{
				put(4, new VorbisAudioDecoder(m_focusQueryCallback));
				put(5, new SpeexAudioDecoder(m_focusQueryCallback));
			}
		};
		if (m_bEnableRecording)
		{
			m_availableEncoders = new SparseArray<AudioEncoder>()
			{
				{
					put(4, new VorbisAudioEncoder());
					put(5, new SpeexAudioEncoderV2());
				}
			};
		}

	}

	/**
	 * Write initialise response data
	 *
	 * @param outStream Patched output stream
	 */
	@Override
	public void addInitResponseData(final OffsetPatchStream outStream)
	{
		// Init response layout: int16 max data size (2047), one byte flow-control version (1),
		// int32 recording flag (1 or 0), seven bytes in total.
		LittleEndianCodec.writeInt16(outStream, MAX_DATA_SIZE);

		outStream.write(CAM_FLOW_CONTROL_VERSION);
		LittleEndianCodec.writeInt32(outStream, (m_bEnableRecording ? 1 : 0));
	}

	/**
	 * Flow Control : Send Ack notifications
	 */

	final void sendFlowControl(final int nAcks, final int nAcks2)
	{
		// Both ack counts are written as single bytes. With nAcks2 = 0 only a commands ack is
		// sent; with both positive, a commands ack and a data ack.
		if (vStream == null)
		{
			return;
		}
		// Posted to the write handler, so acks keep their order relative to the other packets this
		// driver sends.
		m_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (m_vcWriteLock)
				{
					if (vStream == null)
					{
						return;
					}
					if (nAcks > 0 && nAcks2 > 0)
					{
						// A pair is written only if both packets fit. For example, at m_nAcks =
						// 127 the check 129 > 128 starts a new 640-byte array at offset 0.
						if (m_nAcks + 2 > COUNT_ACK_PACKETS)
						{
							m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
							m_nAcks = 0;
							m_ackBufferOffset = 0;
						}
						m_nAcks += 2;
						int offset = m_ackBufferOffset;
						byte[] ackBuffer = m_ackBuffer;
						// Ack packet layout: RESOURCE_ACK, resource id, 0, count, 0. With nAcks =
						// 64 the commands packet is [ACK, COMMANDS, 0, 64, 0].
						ackBuffer[m_ackBufferOffset++] = (byte) AudioConstant.RESOURCE_ACK;
						ackBuffer[m_ackBufferOffset++] = (byte) AudioConstant.RESOURCE_COMMANDS;
						ackBuffer[m_ackBufferOffset++] = (byte) 0;
						ackBuffer[m_ackBufferOffset++] = (byte) nAcks;
						ackBuffer[m_ackBufferOffset++] = (byte) 0;

						vStream.writeBytes(ackBuffer, offset, SIZEOF_ACK_PACKET);

						int offset2 = m_ackBufferOffset;
						ackBuffer[m_ackBufferOffset++] = (byte) AudioConstant.RESOURCE_ACK;
						ackBuffer[m_ackBufferOffset++] = (byte) AudioConstant.RESOURCE_DATA;
						ackBuffer[m_ackBufferOffset++] = (byte) 0;
						ackBuffer[m_ackBufferOffset++] = (byte) nAcks2;
						ackBuffer[m_ackBufferOffset++] = (byte) 0;

						vStream.writeBytes(ackBuffer, offset2, SIZEOF_ACK_PACKET);
					} else if (nAcks > 0)
					{
						// A single packet fits while m_nAcks < 128, so the buffer is replaced only
						// when it is exactly full.
						if (m_nAcks == COUNT_ACK_PACKETS)
						{
							m_ackBuffer = new byte[SIZEOF_ACK_BUFFER];
							m_nAcks = 0;
							m_ackBufferOffset = 0;
						}
						m_nAcks += 1;
						int offset = m_ackBufferOffset;
						byte[] ackBuffer = m_ackBuffer;
						ackBuffer[m_ackBufferOffset++] = (byte) AudioConstant.RESOURCE_ACK;
						ackBuffer[m_ackBufferOffset++] = (byte) AudioConstant.RESOURCE_COMMANDS;
						ackBuffer[m_ackBufferOffset++] = (byte) 0;
						ackBuffer[m_ackBufferOffset++] = (byte) nAcks;
						ackBuffer[m_ackBufferOffset++] = (byte) 0;

						vStream.writeBytes(ackBuffer, offset, SIZEOF_ACK_PACKET);
					}
				}
			}
		});
	}

	/**
	 * Create the specific audio command request object requested by the server
	 *
	 * @param cmdHeader Command header
	 * @return CPM command class instance
	 */
	private AudioCmdCapInfoRequest createCapInfoRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		// Each factory parses the rest of its command from vStream right away, on the reading
		// thread, so the stream is positioned at the next header before the command is queued.
		AudioCmdCapInfoRequest cmd = new AudioCmdCapInfoRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	private AudioCmdCloseRequest createCloseRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		Logger2.debug("SpeakerLatencyTrack", "createCloseRequest: " + System.currentTimeMillis());
		AudioCmdCloseRequest cmd = new AudioCmdCloseRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	private AudioCmdInitRequest createInitRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		AudioCmdInitRequest cmd = new AudioCmdInitRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	private AudioCmdOpenRequest createOpenRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		Logger2.debug("SpeakerLatencyTrack", "createOpenRequest: " + System.currentTimeMillis());
		AudioCmdOpenRequest cmd = new AudioCmdOpenRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	private AudioCmdReadRequest createReadRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		AudioCmdReadRequest cmd = new AudioCmdReadRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	private AudioCmdRecordPacketRequest createRecordPacketRequest(final AudioCommandHeader cmdHeader, boolean isRecording) throws Exception
	{
		AudioCmdRecordPacketRequest cmd = new AudioCmdRecordPacketRequest();
		cmd.initialise(cmdHeader, vStream, isRecording);
		return cmd;
	}

	private AudioCmdResetAckRequest createResetAckRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		AudioCmdResetAckRequest cmd = new AudioCmdResetAckRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	private AudioCmdWriteRequest createWriteRequest(final AudioCommandHeader cmdHeader) throws Exception
	{
		AudioCmdWriteRequest cmd = new AudioCmdWriteRequest();
		cmd.initialise(cmdHeader, vStream);
		return cmd;
	}

	/**
	 * Process the audio command
	 *
	 * @throws Exception
	 */
	@Override
	protected final void processCommand() throws Exception
	{

		// Reads one command header from the stream; the matching factory below then consumes the
		// body.
		final AudioCommandHeader audioCmdHeader = AudioCommandHeader.createFromStream(vStream);
		byte commandId = audioCmdHeader.getCommandId();
		//
		// Validate that the command an be processed taking into account the
		// protocol
		// state
		//
		if ((mProtocolState == ProtocolState.INIT) && (commandId != 0))
		{
			// Before INIT, a command other than id 0 returns without reading its body.
			return;
		} else if (mProtocolState == ProtocolState.OPERATING && commandId == AudioConstant.INIT)
		{
			// A repeated INIT discards pending commands, and for version 4 or later re-registers
			// the default devices before INIT runs again.
			clearCommandsQueue();
			if (maxCamVersion >= AudioConstant.VERSION_VDCAM_V4)
				addDefaultDevices();
		}
		/*
		 * Init, open and close are handled right away, the other commands
		 * are added to the queue of command objects to be processed
		 */
		AudioHost2ClientCommand queueElement = null;
		// INIT, OPEN and CLOSE are handled at once on this thread. The others are parsed here and
		// handed to the dequeue thread.
		switch (commandId)
		{
			case AudioConstant.INIT:
				processInitCommand(createInitRequest(audioCmdHeader));
				return;
			case AudioConstant.OPEN:
				processOpenCmd(createOpenRequest(audioCmdHeader));
				return;
			case AudioConstant.CLOSE:
				processCloseCmd(createCloseRequest(audioCmdHeader));
				return;
			case AudioConstant.WRITE:
				queueElement = createWriteRequest(audioCmdHeader);
				break;
			case AudioConstant.RESET_ACK:
				queueElement = createResetAckRequest(audioCmdHeader);
				break;
			case AudioConstant.REQUEST_CAPINFO:
				queueElement = createCapInfoRequest(audioCmdHeader);
				break;
			case AudioConstant.CAM_COMMAND_READ:
			Logger2.debug("RecordLatencyTrack", "processCommandRead: " + System.currentTimeMillis());
				queueElement = createReadRequest(audioCmdHeader);
				break;
			case AudioConstant.CAM_COMMAND_START_RECORD:
				Logger2.debug("RecordLatencyTrack", "processCommandRecord: " + System.currentTimeMillis());
				queueElement = createRecordPacketRequest(audioCmdHeader, true);
				break;
			case AudioConstant.CAM_COMMAND_STOP_RECORD:
				queueElement = createRecordPacketRequest(audioCmdHeader, false);
				break;
			// These two are answered with one commands ack and nothing else; queueElement stays
			// null, so nothing is queued.
			case AudioConstant.CAM_COMMAND_RESET_RECORD:
			case AudioConstant.CAM_COMMAND_SET_CONTROL:
				sendFlowControl(1, 0);
				break;
			default:
				// An unknown id throws; the body of that command is left unread in the stream.
				throw new ProtocolException("Audio unknown command: " + HdxUtil.toHex(commandId));
		}
		// signal() wakes the dequeue thread if it is waiting on an empty queue.
		if (queueElement != null)
		{
			m_h2cCommandsQueueLock.lock();
			try
			{
				if (commandId == AudioConstant.INIT)
				{
					m_h2cCommandsQueue.removeAll(m_h2cCommandsQueue);
				}
				m_h2cCommandsQueue.add(queueElement);
				m_h2cCommandsHasElementsCond.signal();
			} finally
			{
				m_h2cCommandsQueueLock.unlock();
			}
		}
	}

	private void closeDriver()
	{
		closeDecoder();
		closeEncoder();
	}

	/**
	 * Drops pending commands under the queue lock. Used on re-INIT and when a device disappears,
	 * so stale writes and reads are not played or answered.
	 */
	private void clearCommandsQueue()
	{
		m_h2cCommandsQueueLock.lock();
		try
		{
			m_h2cCommandsQueue.clear();
		} finally
		{
			m_h2cCommandsQueueLock.unlock();
		}
	}

	public void setActivityContext(ReceiverViewActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Gets the AudioManager used for focus and device queries and registers the device receiver.
	 * It must be called before any command needs audio focus, and before shutdown, which uses
	 * m_audioManager.
	 */
	public void setContext(Context context)
	{
		m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.m_context = context;

		IntentFilter blueToothIntentFilter = new IntentFilter();
		blueToothIntentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		blueToothIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		blueToothIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		blueToothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		blueToothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		blueToothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		context.registerReceiver(mAudioDeviceHandler, blueToothIntentFilter);
		m_audioHandlerRegistered = true;
	}

	/**
	 * True when any interface of the USB device in the intent has the USB audio class. For
	 * example, a composite device whose second interface is audio returns true.
	 */
	private boolean isAudioDevice(Intent chargedData)
	{
		UsbDevice mUSBDevice = chargedData.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		boolean isAudioDevice = false;
		for (int i = 0; i < mUSBDevice.getInterfaceCount(); i++)
		{
			UsbInterface usbInterface = mUSBDevice.getInterface(i);
			if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
			{
				isAudioDevice = true;
				break;
			}
		}
		return isAudioDevice;
	}

	/**
	 * For each direction, a device is announced only if the system lists at least one device of
	 * that kind and the id is not yet registered. Because INIT pre-registers ids 1 and 2, this
	 * acts only after removeDevice has withdrawn them.
	 */
	private void addDevice()
	{
		AudioDeviceInfo[] devices = m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		// Reopens the decoder with the last OPEN format before telling the host the output exists.
		if (devices.length > 0 && !deviceidList.contains(1))
			{
				openDecoder(m_iFormat, m_wSubFormat);
				addOutputDevice();
			}

		devices = m_audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		if (devices.length > 0 && !deviceidList.contains(2))
		{
			openEncoder(m_iFormat, m_wSubFormat);
			addInputDevice();
		}
	}

	/**
	 * For each direction, a device is withdrawn only when the system lists no device of that kind
	 * and the id is still registered. Pending commands are cleared and the codec is closed before
	 * the host is told.
	 */
	private void removeDevice()
	{

		AudioDeviceInfo[] devices = m_audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		if (devices.length == 0)
			{
				try
				{
					if (deviceidList.contains(1))
					{
							 clearCommandsQueue();
							closeDecoder();
						removeOutputDevices();
						}
				} catch (Exception e)
				{
					Logger2.error(TAG, "Error message : " + Logger2.stackTrace(e));
				}
			}

		devices = m_audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		if (devices.length == 0)
			{
				try
				{
					if (deviceidList.contains(2))
					{
                         clearCommandsQueue();
							closeEncoder();
						removeInputDevices();
					}
				} catch (Exception e)
				{
					Logger2.error(TAG, "Error message : " + Logger2.stackTrace(e));
				}
			}

		}

	/**
	 * Registers input id 2 as a closed source, and sends an add notice with default flags 1 and 1,
	 * zero channels and zero sample rate.
	 */
	private void addInputDevice()
	{
		deviceidList.add(2);
		mDeviceMap.put(2, new AudioInfo(2, CAM_DEVICE_IN, 2, true));
		try
		{
			SendAddDevice(2, true, 1, 1, 0, 0, CAM_DEVICE_IN);
		} catch (Exception e)
		{
			Logger2.error(TAG, Logger2.stackTrace(e));
		}

	}

	private void addOutputDevice()
	{
		deviceidList.add(1);
		mDeviceMap.put(1, new AudioInfo(1, CAM_DEVICE_OUT, 1, false));
		try
		{
			int defaultValue = 1;

			SendAddDevice(1, false, defaultValue, 1, 0, 0, CAM_DEVICE_OUT);
		} catch (Exception e)
		{
			Logger2.error(TAG, "Error message : " + Logger2.stackTrace(e));
		}

	}

	/**
	 * The add notice is written later by the handler thread, but the ack below is queued right
	 * away and is sent even when vStream is null.
	 */
	private void SendAddDevice(int localDeviceId, boolean source, int defaultFlagFirstByte, int defaultFlagSecondByte, int numChannels, int sampleRate, String logtag) throws Exception
	{
		if (vStream != null)
		{
			m_handler.post(() -> {
				synchronized (m_vcWriteLock)
				{
					if (vStream != null)
					{
						sendAddDeviceRequest(localDeviceId, source, defaultFlagFirstByte, defaultFlagSecondByte, numChannels, sampleRate, logtag);
					}
				}
			});
		}
		sendFlowControl(1, 0);
	}

	/**
	 * Per-device record. Only the open flag changes after construction; it is set by OPEN and
	 * CLOSE through setDeviceState.
	 */
	class AudioInfo
	{
		private String mDeviceName;
		private int mDeviceType;
		private boolean mIsDeviceOpen;
		private int mLocalDeviceId;
		private boolean mSource;

		AudioInfo(int localDeviceId, String deviceName, int deviceType, boolean source)
		{
			mLocalDeviceId = localDeviceId;
			mDeviceName = deviceName;
			mDeviceType = deviceType;
			mSource = source;
			mIsDeviceOpen = false;
		}

		public int getDeviceId()
		{
			return mLocalDeviceId;
		}

		public int getDeviceType()
		{
			return mDeviceType;
		}

		boolean isDeviceOpen()
		{
			return mIsDeviceOpen;
		}

		boolean isSource()
		{
			return mSource;
		}

		void setDeviceOpen(boolean openDevice)
		{
			mIsDeviceOpen = openDevice;
		}
	}

	/**
	 * Registers ids 1 and 2 without notifying the host. The map entries are replaced, which resets
	 * both open flags to false.
	 */
	private void addDefaultDevices() throws Exception
	{
		if (!deviceidList.contains(2))
			deviceidList.add(2);
		mDeviceMap.put(2, new AudioInfo(2, CAM_DEVICE_IN, 2, true));

		if (!deviceidList.contains(1))
			deviceidList.add(1);
		mDeviceMap.put(1, new AudioInfo(1, CAM_DEVICE_OUT, 1, false));

	}

	private void removeOutputDevices() throws Exception
	{
		// List.remove(int) removes by index, so the index of value 1 is looked up first. Callers
		// check that 1 is present, so the index is not -1.
		deviceidList.remove(deviceidList.indexOf(1));
		sendDeviceRemoved(1);
		mDeviceMap.remove(1);
	}

	private void removeInputDevices() throws Exception
	{
		deviceidList.remove(deviceidList.indexOf(2));
		sendDeviceRemoved(2);
		mDeviceMap.remove(2);
	}

	/**
	 * Posts a remove notice for the device and acks one command, in the same way SendAddDevice
	 * does.
	 */
	private void sendDeviceRemoved(int deviceId) throws Exception
	{
		if (vStream != null)
		{
			m_handler.post(() -> {
				synchronized (m_vcWriteLock)
				{
					if (vStream != null)
					{
						removeDeviceRequest(deviceId);
					}
				}
			});
		}
		sendFlowControl(1, 0);
	}

	/**
	 * Closing twice is harmless, because the reference is cleared after the first close.
	 */
	private void closeDecoder()
	{
		if (null != m_currDecoder)
		{
			m_currDecoder.close();
			m_currDecoder = null;
		}

	}

	private void closeEncoder()
	{
		Logger2.debug("RecordLatencyTrack", "closeEncoder: " + System.currentTimeMillis());
		if (null != m_currEncoder)
		{
			m_currEncoder.close();
			m_currEncoder = null;
		}
	}

	public static boolean getRecordingEnabled()
	{
		return m_bEnableRecording;
	}

	/**
	 * The helper reports its result through proceedWithAudioVDConfiguration with isUIFeedback
	 * false.
	 */
	MicrophonePermissionHelper createMicrophoneHelper()
	{
		return new MicrophonePermissionHelper(activity, getSessionInfo(), permission -> proceedWithAudioVDConfiguration(permission, false));
	}

	public void proceedWithAudioVDConfiguration(int audioAccessValue, boolean isUIFeedback)
	{
		// An access value of 1 allows audio; any other value denies it.
		audioAllowed = audioAccessValue == 1;
		if (MicrophonePermissionHelper.isFeatureFlagEnabled(m_context) && isUIFeedback)
			microphonePermissionHelper.updateCSTAccessBasedOnAndroidPermission(audioAccessValue);
		// Wakes the open-response thread, which opens the encoder and sends the reply.
		signalOpenResponse();
	}

	void signalOpenResponse()
	{
		synchronized (mSendOpenResponseLock)
		{
			mOpenResponseSignalled = true;
			mSendOpenResponseLock.notify();
		}
	}

	/**
	 * Process the open command
	 *
	 * @param cmd Open command / arguments
	 */
	void processOpenCmd(AudioCmdOpenRequest cmd)
	{

		// Opening either device first tries to gain audio focus if it is not already held.
		if (!m_bHaveAudioFocus)
		{
			requestAudioFocus();
		}
		int iDevice = cmd.getDeviceId();
		m_iFormat = cmd.getFormat();
		m_wSubFormat = cmd.getSubFormat();
		Logger2.debug(TAG, "Open " + iDevice);
		setDeviceState(iDevice, true);

		if (1 == iDevice)
		{
			openDecoder(m_iFormat, m_wSubFormat);
			sendFlowControl(1, 0);
		}

		// For the recording device, the reply must wait for the permission outcome, so the reply
		// is moved to its own thread instead of blocking the reading thread.
		if (2 == iDevice)
		{
			synchronized (mSendOpenResponseLock)
			{
				// Clears any earlier signal before starting the permission flow, so that only this
				// open's outcome releases the waiting thread.
				mOpenResponseSignalled = false;
			}
			mUIHandler.post(() -> {
				microphonePermissionHelper = createMicrophoneHelper();
				microphonePermissionHelper.configureVDWithAccessValue();
			});
			delegateSendOpenPacketResponseToDifferentThread(iDevice);
		}
	}

	private void delegateSendOpenPacketResponseToDifferentThread(int iDevice)
	{
		mSendOpenResponseHandler.post(() -> {
			synchronized (mSendOpenResponseLock)
			{
				try
				{
					// Blocks until proceedWithAudioVDConfiguration calls signalOpenResponse after
					// the microphone permission outcome. Only then is the encoder opened and the
					// open response sent. A signal that fires before this wait starts is kept in
					// mOpenResponseSignalled, so it is not lost.
					while (!mOpenResponseSignalled)
					{
						mSendOpenResponseLock.wait();
					}
					mOpenResponseSignalled = false;
					sendOpenPacketResponse(iDevice, openEncoder(m_iFormat, m_wSubFormat));
				} catch (Exception e)
				{
					Logger2.error(TAG, "Exception occurred while sending open packet response: " + Logger2.stackTrace(e));
					// On any failure, including a failed encoder lookup or open, an error reply is
					// still sent, so the host gets an answer to its open.
					sendOpenPacketResponse(iDevice, false);
				}
			}

		});
	}

	/**
	 * Unknown ids and an empty map are ignored, so OPEN or CLOSE for an unregistered device
	 * changes nothing.
	 */
	private void setDeviceState(int deviceid, boolean open)
	{
		if (mDeviceMap != null && !mDeviceMap.isEmpty())
		{
			AudioInfo audioinfo = mDeviceMap.get(deviceid);
			if (audioinfo != null)
				audioinfo.setDeviceOpen(open);
		}
	}

	/**
	 * Process the read command
	 *
	 * @param cmd Read command / arguments
	 */
	private void processReadCmd(AudioCmdReadRequest cmd) throws Exception
	{
		// Sends up to six packets of recorded data; see sendReadResponse for the caps.
		sendReadResponse(cmd.getDeviceId(), cmd.getRequestedBytes(), cmd.getRequestedPackets());
	}

	/**
	 * Starts or stops the current encoder if there is one; the ack is sent either way.
	 */
	private void processRecordCmd(AudioCmdRecordPacketRequest cmd) throws Exception
	{
		if (m_currEncoder != null)
		{
			if (cmd.getRecordingState())
				m_currEncoder.startRecording();
			else
				m_currEncoder.stopRecording();
		}
		sendFlowControl(1, 0);
	}

	/**
	 * Process the request capabilities command
	 *
	 * @param cmd Request capabilities command
	 */
	private void processRequestCapInfoCmd(final AudioCmdCapInfoRequest cmd) throws Exception
	{
		// Builds the capability reply on the write thread, where the request's fields are read.
		if (vStream != null)
		{
			m_handler.post(() -> {
				synchronized (m_vcWriteLock)
				{
					if (vStream != null)
					{
						int deviceid = cmd.getDeviceId();
						OffsetPatchStream data = new OffsetPatchStream();
						data.write(AudioConstant.CAPABILITY_INFO);
						data.write(deviceid);
						int count = cmd.getCount();
						LittleEndianCodec.writeInt16(data, AudioConstant.MAX_PCMIN_PACKET_REQUEST);
						// Check for codec support
						int[] formatarray = cmd.getFormatArray();
						int[] subformatarray = cmd.getSubFormatArray();
						// Clamps the host's count to both array lengths and to zero. For example,
						// count 5 with 3 formats and 2 subformats checks 2 pairs; a negative count
						// checks none.
						count = Math.max(0, Math.min(count, Math.min(formatarray.length, subformatarray.length)));
						int finalcount = 0;
						for (int i = 0; i < count; i++)
						{
							if (isSupportedFormat(deviceid, formatarray[i], subformatarray[i]))
							{
								finalcount++;
							}
						}

						// The reply lists the number of supported pairs first. Two passes over the
						// same pairs keep the count and the list in step: with formats [4, 5, 9],
						// if only 4 and 5 are supported, it writes 2 and then the two pairs.
						LittleEndianCodec.writeInt16(data, finalcount);
						for (int i = 0; i < count; i++)
						{
							if (isSupportedFormat(deviceid, formatarray[i], subformatarray[i]))
							{
								LittleEndianCodec.writeInt16(data, formatarray[i]);
								LittleEndianCodec.writeInt16(data, subformatarray[i]);
							}
						}
						byte[] buffer = data.toByteArray();
						vStream.writeBytes(buffer, 0, buffer.length);
						vStream.flush();
					}
				}
			});
		}
		sendFlowControl(1, 1);

	}

	private boolean isSupportedFormat(int deviceId, int format, int subFormat)
	{
		AudioCodec codec = null;

		switch (deviceId)
		{
			// Device 1 checks the decoder table and device 2 the encoder table; any other device
			// id finds no codec and reports every format as unsupported.
			case 0x0001:
				codec = m_availableDecoders.get((int) Integer.valueOf(format));
				break;

			case 0x0002:
				// The encoder table exists only when recording is enabled in initialize. For
				// device 2 with recording off, no codec is found.
				if (m_availableEncoders != null)
					codec = m_availableEncoders.get((int) Integer.valueOf(format));
				break;
		}

		return (null != codec && codec.isSupported(format, subFormat));
	}

	/**
	 * Process the reset ack command
	 *
	 * @param cmd Reset ack command
	 */
	private final void processResetAckCmd(AudioCmdResetAckRequest cmd) throws Exception
	{
		sendFlowControl(1, 0);
	}

	/**
	 * Process the init command
	 *
	 * @param cmd Init command
	 */
	private final void processInitCommand(AudioCmdInitRequest cmd) throws Exception
	{
		//
		// change the state to operating, allows other commands to be processed
		//
		mProtocolState = ProtocolState.OPERATING;
		// Also records the host CAM version, which gates the device receiver and device
		// re-announcing.
		maxCamVersion = cmd.getCamVersion();
		addDefaultDevices();
		// Grants the host 64 commands and 64 data acks to start its flow control.
		sendFlowControl(64, 64);
		// Set last, so the device receiver stays inactive until the default devices are
		// registered.
		mIsVCInitialized = true;
	}

	/**
	 * Process the close command
	 *
	 * @param cmd Close command
	 * @throws Exception
	 */
	private final void processCloseCmd(final AudioCmdCloseRequest cmd) throws Exception
	{
		// On a Close command close the standard decoder
		int iDevice = cmd.getDeviceId();
		Logger2.debug(TAG, "Close " + iDevice);
		// Marks this device closed first, so the checks below see whether any device in each
		// direction is still open.
		setDeviceState(iDevice, false);
		try
		{
			m_closeInProgress.set(true);

			// The encoder closes only when no source device is still open. A read in progress is
			// waited for first, since the read task notifies m_readLockObject when it finishes.
			if (!isOpenInputDeviceAvailable())
			{
				synchronized (m_readLockObject)
				{
					if (m_readInProgress == true)
					{
						try
						{
							m_readLockObject.wait();
						} catch (Exception e)
						{
						}
					}
				}
				closeEncoder();
			}

			// The decoder closes only when no sink device is still open, after any decoder write
			// in progress finishes.
			if (!isOpenOutputDeviceAvailable())
			{
				synchronized (m_writeLockObject)
				{
					if (m_writeInProgress == true)
					{
						try
						{
							m_writeLockObject.wait();
						} catch (Exception e)
						{
						}
					}
				}
				closeDecoder();
			}
		} catch (Exception e)
		{
			Logger2.error(TAG, Logger2.stackTrace(e));
		}

		finally
		{
			m_closeInProgress.set(false);
		}
		// Acks the CLOSE with one commands ack.
		sendFlowControl(CAM_AUDIO_CAPABILITIES, 0);
	}

	/**
	 * Returns true if any sink entry is open; an empty map gives false.
	 */
	private boolean isOpenOutputDeviceAvailable()
	{
		boolean isOpen = false;
		if (mDeviceMap.keySet().size() <= 0)
			return isOpen;
		for (Map.Entry<Integer, AudioInfo> entry : mDeviceMap.entrySet())
		{
			if (!entry.getValue().isSource())
			{
				isOpen = entry.getValue().isDeviceOpen();
				if (isOpen)
					break;
			}
		}
		return isOpen;
	}

	private boolean isOpenInputDeviceAvailable()
	{
		boolean isOpen = false;
		if (mDeviceMap.keySet().size() <= 0)
			return isOpen;
		for (Map.Entry<Integer, AudioInfo> entry : mDeviceMap.entrySet())
		{
			if (entry.getValue().isSource())
			{
				isOpen = entry.getValue().isDeviceOpen();
				if (isOpen)
					break;
			}

		}
		return isOpen;
	}

	/**
	 * Encoders are looked up by format alone; the result is false when none matches or its open
	 * fails.
	 */
	private boolean openEncoder(int iFormat, int wSubFormat)
	{
		Logger2.debug("RecordLatencyTrack", "openEncoder: " + System.currentTimeMillis());

		m_currEncoder = m_availableEncoders.get((int) Integer.valueOf(iFormat));
		return (null != m_currEncoder && m_currEncoder.open(iFormat, wSubFormat));
	}

	/**
	 * Process the write command
	 *
	 * @param cmd Write command
	 * @throws Exception
	 */
	private void processWriteCmd(final AudioCmdWriteRequest cmd) throws Exception
	{
		// A write without focus requests it only when the activity is in focus, so playback does
		// not take focus while the app is in the background.
		if (!m_bHaveAudioFocus)
		{
			if (isCurrentActivityInFocus())
			{
				requestAudioFocus();
			}

		}
		// During a close, the write is dropped and no ack is sent for it.
		if (m_closeInProgress.get())
			return;

		m_writehandler.post(() -> {
			try
			{
				// Checked again when the task runs, because a close may have started after the
				// task was posted.
				if (m_closeInProgress.get())
					return;

				synchronized (m_writeLockObject)
				{
					writeCmdBuffer(cmd, m_currDecoder);
					m_writeLockObject.notify();
				}
			}

			catch (final Exception ex)
			{
				Logger2.error(TAG, Logger2.stackTrace(ex));
			}
		});
		// Each accepted write returns one commands ack and one data ack.
		sendFlowControl(CAM_AUDIO_CAPABILITIES, 1);

	}

	/**
	 * Send the recorded data for a read command
	 *
	 * @param deviceId         device to read from
	 * @param requestedBytes   bytes requested per packet
	 * @param requestedPackets packets requested, at most 6 are sent
	 * @throws Exception
	 */

	private void sendReadResponse(final int deviceId, int requestedBytes, int requestedPackets) throws Exception
	{
		if (m_closeInProgress.get())
			return;

		// At most six packets are sent; for example, a request for 10 sends 6, each followed by
		// its own ack pair.
		if (requestedPackets > 6)
			requestedPackets = 6;

		// Limits each packet to 0..2047 bytes; a request of 4000 reads at most 2047, and a
		// negative request reads 0.
		final int readSize = Math.max(0, Math.min(requestedBytes, m_encodedBuff.length));

		Logger2.debug("RecordLatencyTrack", "requestedbytes: " + requestedBytes + " requestedPackets: " + requestedPackets + " time: " + System.currentTimeMillis());

		for (int sentpackets = 0; sentpackets < requestedPackets; sentpackets++)
		{
			if (vStream != null)
			{
				m_handler.post(() -> {
					if (m_closeInProgress.get())
						return;
					synchronized (m_readLockObject)
					{
						m_readInProgress = true;
						int readLen;
						// A read from an unregistered device, or with no encoder open, sends a
						// packet of length 0 instead of failing.
						if (mDeviceMap.keySet().size() == 0 || !(mDeviceMap.keySet().contains(deviceId)) || m_currEncoder == null)
							readLen = 0;
						else
							readLen = m_currEncoder.read(m_encodedBuff, 0, readSize);
						Logger2.debug("RecordLatencyTrack", "len: " + readLen + " time: " + System.currentTimeMillis());
						synchronized (m_vcWriteLock)
						{
							if (vStream != null)
							{

								OffsetPatchStream data = new OffsetPatchStream();
								data.write(AudioConstant.CAM_READ_RESPONSE);
								data.write(deviceId);

								LittleEndianCodec.writeInt16(data, AudioConstant.MAX_PCMIN_PACKET_REQUEST);
								// Read response layout: CAM_READ_RESPONSE, device id, int16
								// MAX_PCMIN_PACKET_REQUEST, int16 length, then the encoded bytes.
								LittleEndianCodec.writeInt16(data, readLen);

								if (readLen > m_encodedBuff.length)
									readLen = m_encodedBuff.length;
								if (readLen > 0)
									data.write(m_encodedBuff, 0, readLen);

								byte[] buffer = data.toByteArray();
								vStream.writeBytes(buffer, 0, buffer.length);
								vStream.flush();

							}
						}
						// Clearing the flag and notifying releases processCloseCmd if it is
						// waiting to close the encoder.
						m_readInProgress = false;
						m_readLockObject.notify();
					}
				});

			}
			sendFlowControl(CAM_AUDIO_CAPABILITIES, 1);
		}
	}

	/**
	 * Constructs and sends RemoveDevice request I : deviceId : deviceId for the
	 * device to be removed
	 **/
	protected void removeDeviceRequest(int deviceId)
	{
		// The remove notice is two bytes, CAM_REMOVE_DEVICE and the device id. The caller holds
		// m_vcWriteLock and has checked vStream.
		OffsetPatchStream data = new OffsetPatchStream();
		data.write(AudioConstant.CAM_REMOVE_DEVICE);
		data.write(deviceId);

		byte[] buffer = data.toByteArray();
		vStream.writeBytes(buffer, 0, buffer.length);
		vStream.flush();
	}

	/**
	 * Constructs and sends AddDevice request
	 **/
	protected void sendAddDeviceRequest(int iDevice, boolean source, int defaultFlagFirstByte, int defaultFlagSecondByte, int numChannels, int sampleRate, String logTag)
	{
		// Add notice layout: command, device id, direction (2 = source, 1 = sink), second flag
		// byte, first flag byte, then int16 channels, int16 sample rate and int16 zero, 11 bytes
		// in total.
		OffsetPatchStream data = new OffsetPatchStream();
		data.write(AudioConstant.CAM_ADD_DEVICE);
		data.write(iDevice);

		if (source)
			data.write(2);
		else
			data.write(1);

		// The second flag byte goes out before the first; keep this order, since it is the order
		// the host reads them in.
		data.write(defaultFlagSecondByte);
		data.write(defaultFlagFirstByte);

		LittleEndianCodec.writeInt16(data, numChannels);
		LittleEndianCodec.writeInt16(data, sampleRate);
		LittleEndianCodec.writeInt16(data, 0);

		byte[] buffer = data.toByteArray();
		vStream.writeBytes(buffer, 0, buffer.length);
		vStream.flush();
	}

	/**
	 * Send the response to an open command for the recording device
	 *
	 * @param iDevice        device that was opened
	 * @param encoderOpened  whether the encoder could be opened
	 */
	private void sendOpenPacketResponse(final int iDevice, boolean encoderOpened)
	{

		if (vStream != null)
		{
			m_handler.post(() -> {
				synchronized (m_vcWriteLock)
				{
					if (vStream != null)
					{
						OffsetPatchStream data = new OffsetPatchStream();
						data.write(AudioConstant.CAM_COMMAND_OPEN_RESPONSE);
						data.write(AudioConstant.CAM_DEVICE_PCM_IN);
						LittleEndianCodec.writeInt16(data, MAX_DATA_SIZE);
						LittleEndianCodec.writeInt16(data, AudioConstant.MAX_PCMIN_PACKET_REQUEST);
						// With the feature flag off, permission is not consulted, and success
						// depends only on whether the encoder opened.
						if (!MicrophonePermissionHelper.isFeatureFlagEnabled(m_context))
							audioAllowed = true;
						if (encoderOpened && audioAllowed)
							data.write(AudioConstant.CAM_OPEN_SUCCESS);
						else
							data.write(AudioConstant.CAM_OPEN_ERROR);

						byte[] buffer = data.toByteArray();
						vStream.writeBytes(buffer, 0, buffer.length);
						vStream.flush();
					}
				}
			});

		}
		// One commands ack is queued for the OPEN when the reply is posted.
		sendFlowControl(CAM_AUDIO_CAPABILITIES, 0);

	}

}
