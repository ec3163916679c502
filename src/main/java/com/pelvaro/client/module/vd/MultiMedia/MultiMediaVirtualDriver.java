/*
 * Runs a multimedia virtual channel driver that parses little-endian commands from the host and
 * writes framed replies. processCommand reads the 4-byte packet header, joins continuation packets
 * into one body, and handleCommand passes that body to one parser per command type. Bind commands
 * negotiate capability lists, while create, control, transmit and destroy commands go to
 * MajorContext objects in a static map keyed by major id. Replies are built as lists of byte
 * streams and framed by sendCommand, or split into packets for outgoing samples. Camera permission
 * setup is posted to the main thread, at most once per driver object.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

/**
 * Constants such as MEDIATYPE_Video, FORMAT_VideoInfo and the subtype GUIDs come from
 * ProtocolConstants; they are 16-byte arrays that are compared with Arrays.equals and written
 * through write_GUID.
 */
@SuppressLint("UseValueOf")
public final class MultiMediaVirtualDriver extends VirtualDriver implements ProtocolConstants {
	private static final String LOG_CAT = "MMA: driver";
	/**
	 * Fixed channel settings handed to the base VirtualDriver constructor; every instance shares
	 * this one object.
	 */
	private static final VirtualDriverParameters MMA_MODULE_PARAMETERS =
			new VirtualDriverParameters("MultiMedia Virtual Channel",
					1,
					4,
                    "CTXMM  ", 8192,
                    1,
                    0);

	/**
	 * Set by the constructor, so getInstance returns the most recently constructed driver, or null
	 * before any driver is built.
	 */
	private static MultiMediaVirtualDriver sVirtualDriver = null;
	/**
	 * Static, so the contexts are shared by every driver instance. Entries are added in
	 * process_MMVD_CMD_CREATE_CONTEXT_REQUEST and removed by destroy, removeMajorContext and
	 * driverShutdown.
	 */
	private static Map<Long, MajorContext> sMediaContexts = new HashMap<Long, MajorContext>();

	private static final String HDX_FF_WEBCAM_KEY = "hdx-37489-webcam-redirection";
    /**
     * Default sent in the bind response before any commit; process_MMVD_CMD_BIND_COMMIT overwrites
     * this field and mMajorTypeBitMask with the values the host commits.
     */
    private long mSecondsToBuffer = 3;
	private long mMajorTypeBitMask = 3L;
	/**
	 * Capability type ids. The host list is filled from the bind request, the client list by
	 * initialize(PropertySource), and the committed list by the bind commit. Each list only grows,
	 * so a repeated bind appends the same ids again.
	 */
	private List<Integer> mHostSupportedCaps = new ArrayList<Integer>();
	private List<Integer> mClientSupportedCaps = new ArrayList<Integer>();
	private List<Integer> mCommittedCaps = new ArrayList<Integer>();
	/**
	 * Application context from initialize(Context), cleared in driverShutdown.
	 */
	private Context mAndroidContext = null;
	/**
	 * Must hold a ReceiverViewActivity, because the create and destroy handlers cast it to call
	 * setFabVisible.
	 */
	private Context mActivityContext;
	/**
	 * Main-thread handler, recreated on every create-context request and used to post the camera
	 * permission work.
	 */
	private Handler mUIHandler;
	/**
	 * Cleared by the first create-context request, so the permission helper is set up at most once
	 * per driver object.
	 */
	private boolean showCameraPermissionDialog = true;
	private boolean isCameraPermissionGrantedByUser = false;
	/**
	 * Built on the main thread by the posted task, and null until then;
	 * proceedWithWebcamVDConfiguration checks it for null before using it.
	 */
	CameraPermissionHelper cameraPermissionHelper;
	/**
	 * Held only for other classes through setWebcamPlayer and getWebcamPlayer; nothing else in
	 * this class reads it.
	 */
	private WebcamPlayer webcamPlayer = null;

	/**
	 * Registers itself as the shared instance that getInstance returns.
	 */
	public MultiMediaVirtualDriver() {
		super(MMA_MODULE_PARAMETERS);
		sVirtualDriver = this;
	}

	public static MultiMediaVirtualDriver getInstance() {
		return sVirtualDriver;
	}

	/**
	 * A missing id is logged, but the lookup still runs, so callers receive null and must check
	 * for it.
	 */
	public static MajorContext getMajorContext(long majorId) {
		if(!sMediaContexts.containsKey(majorId)) {
			Logger2.error(LOG_CAT, "getMajorContext:  MajorContext not found, majorId="+majorId);
		}
		return sMediaContexts.get(majorId);
	}

	/**
	 * The entry leaves the map before release, so the context can no longer be found by id while
	 * it is being released. An unknown id only logs an error.
	 */
	public static void removeMajorContext(long majorId) {
		if(sMediaContexts.containsKey(majorId)) {
			MajorContext majorContext = sMediaContexts.get(majorId);
			sMediaContexts.remove(Long.valueOf(majorId));
			majorContext.release();
		} else {
			Logger2.error(LOG_CAT, "removeMajorContext:  MajorContext not found, majorId="+majorId);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.client.module.vd.VirtualDriver#addInitResponseData(com.pelvaro.hdx.client.util.OffsetPatchStream)
	 */
	@Override
	public void addInitResponseData(OffsetPatchStream ps) {
	}

	/**
	 * Dispatches one reassembled command body by its type byte: 0 bind request, 1 bind commit, 2
	 * create context, 3 update context, 4 destroy, 5 transmit and 6 control. Unknown types are
	 * logged, and their bytes are dropped along with the stream that processCommand discards
	 * afterwards.
	 */
	private void handleCommand(int cmd, ByteArrayInputStream stream) throws IOException {
		switch(cmd) {
			case 0:
				process_MMVD_CMD_BIND_REQUEST(stream);
				break;
			case 1:
				process_MMVD_CMD_BIND_COMMIT(stream);
				break;
			case 3:
				process_MMVD_CMD_UPDATE_CONTEXT(stream);
				break;
			case 2:
				process_MMVD_CMD_CREATE_CONTEXT_REQUEST(stream);
				break;
			case 4:
				process_MMVD_CMD_DESTROY_CONTEXT(stream);
				break;
			case 6:
				process_MMVD_CMD_CONTROL(stream);
				break;
			case 5:
				process_MMVD_CMD_TRANSMIT(stream);
				break;
			default:
				Logger2.error(LOG_CAT, "proccessCommand: unknown command type, cmd="+cmd);
		}
	}

	/**
	 * Accepts the update-context command and consumes nothing; the body is dropped with its
	 * stream.
	 */
	private void process_MMVD_CMD_UPDATE_CONTEXT(InputStream stream)
			throws IOException {
	}

	/**
	 * Both bind commands share one body layout. It starts with a 2-byte payload size that is
	 * skipped, a 1-byte element count and a padding byte. Each element then begins with a 4-byte
	 * size and a 4-byte type. The size includes those 8 header bytes, so an unknown element with
	 * size 20 skips 12 payload bytes.
	 */
	private void process_MMVD_CMD_BIND_COMMIT(InputStream stream)
			throws IOException {
		Logger2.info(LOG_CAT, "process_MMVD_CMD_BIND_COMMIT: called");

		stream.skip(2); // payload size
		int numElements = LittleEndianCodec.readUint8(stream);
		stream.skip(1); // padding byte

		for(int i=0; i<numElements; i++) {
			long size = LittleEndianCodec.readInt32(stream);
			int type = LittleEndianCodec.readInt32(stream);
			// Known types are read by their fixed payload width, and the size field is not
			// consulted: 4 bytes for types 0 and 1, 1 byte for types 3, 4 and 5, and 2 bytes for
			// type 6. Values from types 0 and 1 replace the defaults that later bind responses
			// send.
			switch(type) {
				case 0:
					mSecondsToBuffer = LittleEndianCodec.readInt32(stream);
					mCommittedCaps.add(type);
					break;
				case 1:
					mMajorTypeBitMask = LittleEndianCodec.readInt32(stream);
					mCommittedCaps.add(type);
					break;
				case 3:
					stream.skip(1);
					mCommittedCaps.add(type);
					break;
				case 4:
				case 5:
					stream.skip(1);
					mCommittedCaps.add(type);
					break;
				case 6:
					stream.skip(2);
					mCommittedCaps.add(type);
					break;
				default:
					stream.skip(size-8);
					break;
			}
		}

		Logger2.info(LOG_CAT, "process_MMVD_CMD_BIND_COMMIT: "+
				"committedCaps="+mCommittedCaps+
				", secondsToBuffer="+mSecondsToBuffer+
				", majorTypeBitMask="+mMajorTypeBitMask);
	}

	/**
	 * Records the host's capability ids and reads the host's buffer and mask values only to log
	 * them. It then answers with the client's own list and the current mSecondsToBuffer and
	 * mMajorTypeBitMask. Parsing uses the same element layout as the bind commit.
	 */
	private void process_MMVD_CMD_BIND_REQUEST(InputStream stream) throws
			IOException {
		Logger2.info(LOG_CAT, "process_MMVD_CMD_BIND_REQUEST: called");

		stream.skip(2); // payload size
		int numElements = LittleEndianCodec.readUint8(stream);
		stream.skip(1); // padding byte

		// -1 marks a value the host did not send, and the log then shows -1.
		int Host_SecondsToBuffer = -1;
		int Host_MajorTypeBitMask = -1;

		for(int i=0; i<numElements; i++) {
			long size = LittleEndianCodec.readInt32(stream);
			int type = LittleEndianCodec.readInt32(stream);
			switch(type) {
				case 0:
					Host_SecondsToBuffer = LittleEndianCodec.readInt32(stream);
					mHostSupportedCaps.add(type);
					break;
				case 1:
					Host_MajorTypeBitMask = LittleEndianCodec.readInt32(stream);
					mHostSupportedCaps.add(type);
					break;
				case 3:
					stream.skip(1);
					mHostSupportedCaps.add(type);
					break;
				case 4:
				case 5:
					stream.skip(1);
					mHostSupportedCaps.add(type);
					break;
				case 6:
					stream.skip(2);
					mHostSupportedCaps.add(type);
					break;
				default:
					stream.skip(size-8);
					break;
			}
		}

		Logger2.info(LOG_CAT, "process_MMVD_CMD_BIND_REQUEST: "+
				"HostSupportedCaps="+mHostSupportedCaps+
				", Host_SecondsToBuffer="+Host_SecondsToBuffer+
				", Host_MajorTypeBitMask="+Host_MajorTypeBitMask);

		// The reply is built from the client capabilities alone, not from their overlap with the
		// host's list.
		send_MMVD_CMD_BIND_RESPONSE(mSecondsToBuffer, mMajorTypeBitMask, mClientSupportedCaps);
	}

	/**
	 * Parses the create-context body into a property map and hands it to the MajorContext for
	 * majorId, creating that context on first use. The body holds the major id, the minor id and
	 * one ignored 32-bit value, then the usual 4-byte element header and the elements. Several
	 * type elements can appear, and each is appended to lists in the map.
	 */
	private void process_MMVD_CMD_CREATE_CONTEXT_REQUEST(InputStream stream) throws IOException {
		mUIHandler = new Handler(Looper.getMainLooper()); //get the main thread handle
		Logger2.info(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: called");

		long majorId = LittleEndianCodec.readUint32(stream);
		long minorId = LittleEndianCodec.readUint32(stream);
		LittleEndianCodec.readUint32(stream);
		stream.skip(2); // payload size
		int numElements = LittleEndianCodec.readUint8(stream);
		stream.skip(1); // padding byte

		// The two ids are always present; every other key appears only when its element was sent,
		// so those keys may be absent.
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("Property.MajorId", new Long(majorId));
		params.put("Property.MinorId", new Long(minorId));

		for(int i=0; i<numElements; i++) {
			long size = LittleEndianCodec.readUint32(stream);
			int type = (int)LittleEndianCodec.readUint32(stream);
			switch(type) {
				case 5: // CTXMM_MEDIA_PROPERTY_FILENAME
					read_CTXMM_MEDIA_PROPERTY_FILENAME(stream, params);
					break;
				case 1: // CTXMM_MEDIA_PROPERTY_TYPE
					read_CTXMM_MEDIA_PROPERTY_TYPE(stream, params);
					break;
				case 4: // CSTI_Media_Property_Preroll
					long prerollAmount = LittleEndianCodec.readUint32(stream);
					params.put("Property.PrerollAmount", new Long(prerollAmount));
					break;
				case 2: // CSTI_Media_Property_Priority
					long priority = LittleEndianCodec.readInt32(stream);
					params.put("Property.Priority", new Long(priority));
					break;
				case 0: // CTXMM_MEDIA_PROPERTY_ALLOCATOR
					// The four allocator counts are read in wire order. Whether Property.Allocator
					// is present also decides below whether the camera permission step runs.
					ProtocolTypes.CTXMM_MEDIA_PROPERTY_ALLOCATOR alloc = new ProtocolTypes.CTXMM_MEDIA_PROPERTY_ALLOCATOR();
					alloc.BufferCount = LittleEndianCodec.readUint32(stream);
					alloc.BufferByteCount = LittleEndianCodec.readUint32(stream);
					alloc.AlignmentByteCount = LittleEndianCodec.readUint32(stream);
					alloc.PrefixByteCount = LittleEndianCodec.readUint32(stream);
					params.put("Property.Allocator", alloc);
					break;
				case 3:
					// The device element is stored and makes the activity's floating button
					// visible. This casts mActivityContext, so setActivityContext must have been
					// called before any device element arrives.
					ProtocolTypes.CTXMM_MEDIA_PROPERTY_DEVICE device = new ProtocolTypes.CTXMM_MEDIA_PROPERTY_DEVICE();
					device.deviceName = LittleEndianCodec.readUint16(stream);
					device.friendlyName = LittleEndianCodec.readUint16(stream);
					device.deviceNameByteCount = LittleEndianCodec.readInt32(stream);
					device.friendlyNameByteCount = LittleEndianCodec.readInt32(stream);
					params.put("Property.DeviceName", device);
					((ReceiverViewActivity)mActivityContext).setFabVisible(true);
					break;
				// Unknown element types are skipped by their declared size minus the 8 header
				// bytes.
				default:
					Logger2.info(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: unrecognized element, elementType="+type);
					stream.skip(size-8);
					break;
			}
		}

		Logger2.info(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: params="+params.toString());

		// redirect the actual call to appropriate media context class
		try {
			// Requests with the same majorId share one MajorContext, and each minorId is added to
			// it.
			MajorContext mc = sMediaContexts.get(majorId);
			if(mc == null ) {
				mc = new MajorContext(majorId);
				sMediaContexts.put(majorId, mc);
			}
			mc.addContext(minorId, params, mActivityContext);
			// The permission step runs only for the first create request this driver object
			// handles, and only if that request has no allocator element. A first request that
			// does carry one still clears the flag, so later requests never run the step.
			if (showCameraPermissionDialog) {
				// Dialog suppression flag turned on so that dialog does not pop up for every new webcam session created.
				showCameraPermissionDialog = false;
				if(!params.containsKey("Property.Allocator")) {
					// The helper works with the activity, so it is built in a task posted to the
					// main looper. On API level 29 and above, the stored permission status is then
					// applied.
					mUIHandler.post(() -> {
						cameraPermissionHelper = createCameraPermissionHelper();
						// Apply the stored Camera permission status to VD.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							cameraPermissionHelper.configureVDWithAccessValue();
						}});
				}
			}

		} catch(DriverException e) {
			// On failure the host still gets a create-context response, carrying a fixed error
			// status and a zero buffer size, rather than no reply.
			Logger2.error(LOG_CAT, "process_MMVD_CMD_CREATE_CONTEXT_REQUEST: Failed to add new context, error="+e.toString());
			sendCreateContextResponse(majorId, minorId, -2147467259L, 0);
		}
	}

	private void process_MMVD_CMD_DESTROY_CONTEXT(InputStream stream) throws IOException {
		// Hides the activity's floating button first, even when no context matches. Major id 0
		// removes and releases every MajorContext. Any other id removes only the given minor id
		// from its MajorContext, which stays in the map.
		Logger2.info(LOG_CAT, "process_MMVD_CMD_DESTROY_CONTEXT: called");
		((ReceiverViewActivity)mActivityContext).setFabVisible(false);

		long majorId = LittleEndianCodec.readUint32(stream);
		long minorId = LittleEndianCodec.readUint32(stream);

		if(majorId == 0) {
			//remove all major/minor contexts
			Logger2.info(LOG_CAT, "process_MMVD_CMD_DESTROY_CONTEXT:  removing all contexts");
            // Removing through the iterator avoids a ConcurrentModificationException, and it takes
            // the entry out of the map before release.
            Iterator<Map.Entry<Long, MajorContext>> iterator = sMediaContexts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, MajorContext> entry = iterator.next();
                iterator.remove();
                entry.getValue().release();
            }
		} else if(sMediaContexts.containsKey(majorId)) {
			//remove a major-minor set
			sMediaContexts.get(majorId).removeContext(new Long(minorId));
		} else {
			Logger2.error(LOG_CAT, "process_MMVD_CMD_DESTROY_CONTEXT: MajorContext not found, majorId="+majorId+", minorId="+minorId);
		}
	}

	/**
	 * Routes control elements for one minor id to its MajorContext. If the major id is unknown,
	 * the method returns before reading any element; the leftover bytes are dropped with the
	 * per-command stream, so later commands stay aligned.
	 */
	private void process_MMVD_CMD_CONTROL(InputStream stream) throws IOException {
		Logger2.info(LOG_CAT, "process_MMVD_CMD_CONTROL: called");

		long majorId = LittleEndianCodec.readUint32(stream);
		long minorId = LittleEndianCodec.readUint32(stream);

		stream.skip(2); // payload size
		int numElements = LittleEndianCodec.readUint8(stream);
		stream.skip(1); // padding byte

		MajorContext majorContext = sMediaContexts.get(majorId);
		if(majorContext == null) {
			Logger2.error(LOG_CAT, "process_MMVD_CMD_CONTROL: MajorContext not found, majorId="+majorId);
			return;
		}

		for(int i=0; i<numElements; i++) {
			long size = LittleEndianCodec.readUint32(stream);
			int type = (int)LittleEndianCodec.readUint32(stream);
			// Types 0 to 2 are queued on the context as the type number itself. Type 3 flushes, 6
			// sets the video window, 7 sets clipping, 11 and 12 carry volume and balance, and 14
			// seeks. All other types are skipped by size minus 8.
			switch(type) {
				case 0:
					majorContext.queueControlCommand(new Long(minorId), type);
					break;
				case 1:
					majorContext.queueControlCommand(new Long(minorId), type);
					break;
				case 2:
					majorContext.queueControlCommand(new Long(minorId), type);
					break;
				case 3:
					majorContext.flush(new Long(minorId));
					break;
				case 4:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType="+type);
					stream.skip(size-8);
					break;
				case 5:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType="+type);
					stream.skip(size-8);
					break;
				case 6:
					// Four unsigned 32-bit edges, kept as long values so that none of them turns
					// negative.
					long left = LittleEndianCodec.readUint32(stream);
					long top = LittleEndianCodec.readUint32(stream);
					long right = LittleEndianCodec.readUint32(stream);
					long bottom = LittleEndianCodec.readUint32(stream);
					Logger2.info(LOG_CAT, "process_MMVD_CMD_CONTROL: elementType=CTXMM_TYPE_MEDIA_CONTROL_VIDEO_WINDOW_POSITION"+", pos=("+left+","+top+","+right+","+bottom+")");
					majorContext.setVideoWindowPos(new Long(minorId), left, top, right, bottom);
					break;
				case 7:
					// A count of 0 leaves the clipping region untouched rather than clearing it.
					// Each rectangle takes 16 bytes, so a count of 3 reads 48 bytes.
					long count = LittleEndianCodec.readUint32(stream);
					if(count > 0) {
						LinkedList<ProtocolTypes.RECT> rectList = new LinkedList<ProtocolTypes.RECT>();
						for(int j=0; j<count;j++) {
							ProtocolTypes.RECT r = new ProtocolTypes.RECT();
							r.left = (int)LittleEndianCodec.readUint32(stream);
							r.top = (int)LittleEndianCodec.readUint32(stream);
							r.right = (int)LittleEndianCodec.readUint32(stream);
							r.bottom = (int)LittleEndianCodec.readUint32(stream);
							Logger2.info(LOG_CAT, "process_MMVD_CMD_CONTROL: clipping rect=("+r.left+","+r.top+","+r.right+","+r.bottom+")");
							rectList.add(r);
						}
						majorContext.setClippingRegion(new Long(minorId), rectList);
					}
					break;
				case 8:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType="+type);
					stream.skip(size-8);
					break;
				case 9:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType="+type);
					stream.skip(size-8);
					break;
				case 10:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType="+type);
					stream.skip(size-8);
					break;
				case 11:
                    int volume = LittleEndianCodec.readInt32(stream);
                    majorContext.setVolume(new Long(minorId), volume);
                    break;
                case 12:
                    int balance = LittleEndianCodec.readInt32(stream);
                    majorContext.setBalance(new Long(minorId),balance);
                    break;
				case 13:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: not implemented element, elementType="+type);
					stream.skip(size-8);
					break;
				case 14:
					// The seek element holds a 32-bit sample reference id followed by a signed
					// 64-bit timestamp, 12 payload bytes in all.
					long mediaSampleRefId = LittleEndianCodec.readUint32(stream);
					long timeStamp = LittleEndianCodec.readInt64(stream);
					Logger2.info(LOG_CAT, "process_MMVD_CMD_CONTROL: elementType=CTXMM_TYPE_MEDIA_CONTROL_SEEK"+", mediaSampleRefId="+mediaSampleRefId+", timeStamp="+timeStamp);
					majorContext.seekTo(new Long(minorId), mediaSampleRefId, timeStamp);
					break;
				default:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_CONTROL: unrecognized element, elementType="+type);
					stream.skip(size-8);
					break;
			}
		}
	}

	/**
	 * Delivers media samples or sample references to a minor id. An unknown major id returns
	 * early, as in process_MMVD_CMD_CONTROL.
	 */
	private void process_MMVD_CMD_TRANSMIT(InputStream stream) throws IOException {
		long majorId = LittleEndianCodec.readUint32(stream);
		long minorId = LittleEndianCodec.readUint32(stream);

		stream.skip(2); // payload size
		int numElements = LittleEndianCodec.readUint8(stream);
		stream.skip(1); // padding byte

		MajorContext majorContext = sMediaContexts.get(majorId);
		if(majorContext == null) {
			Logger2.error(LOG_CAT, "process_MMVD_CMD_TRANSMIT: MajorContext not found, majorId="+majorId);
			return;
		}

		for(int i=0; i<numElements; i++) {
			long size = LittleEndianCodec.readUint32(stream);
			int type = (int)LittleEndianCodec.readUint32(stream);
			switch(type) {
				case 0:
					// The sample element holds an ignored 32-bit value, the sequence number, a
					// 64-bit duration, an ignored 64-bit value, a 32-bit timestamp, and a 32-bit
					// value stored in flags. That last value also gives the length of the data
					// that follows. checkedLength rejects a length larger than the rest of the
					// command, so 5000 with 4000 bytes left throws IOException.
					ProtocolTypes.CTXMM_MEDIA_SAMPLE sample = new ProtocolTypes.CTXMM_MEDIA_SAMPLE();
					LittleEndianCodec.readUint32(stream);
					sample.sequenceNumber = LittleEndianCodec.readUint32(stream);
					sample.duration = LittleEndianCodec.readInt64(stream);
					LittleEndianCodec.readInt64(stream);
					sample.timestamp = LittleEndianCodec.readUint32(stream);
					sample.flags = LittleEndianCodec.readUint32(stream);
					sample.data = new byte[checkedLength(stream, sample.flags)];
					stream.read(sample.data);
					majorContext.transmitSample(new Long(minorId), sample);
					break;
				case 1:
					// A reference element carries only a 32-bit id, which is passed on unchanged.
					long mediaSampleRefID = LittleEndianCodec.readUint32(stream);
					majorContext.transmitSampleRef(new Long(minorId), mediaSampleRefID);
					break;
				default:
					Logger2.warn(LOG_CAT, "process_MMVD_CMD_TRANSMIT: unrecognized element, elementType="+type);
					stream.skip(size-8);
					break;
			}
		}
	}

	/**
	 * Sends command 129 with four 32-bit fields: major id, minor id, status and buffer size, 16
	 * bytes in all. A failed write is logged, not thrown.
	 */
	void sendCreateContextResponse(long majorId, long minorId, long status, int bufferSize) {
		Logger2.info(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: called, majorId="+majorId+", minorId="+minorId+", status="+status);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		LittleEndianCodec.writeInt32(data, (int) majorId);
		LittleEndianCodec.writeInt32(data, (int) minorId);
		LittleEndianCodec.writeInt32(data, (int) status);
        LittleEndianCodec.writeInt32(data, bufferSize);
		try {
			sendCommand(129, data);
		} catch (IOException e) {
			Logger2.error(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE: failed to send command, error="+e);
		}
	}

	/**
	 * Builds a successful extended create-context reply. It lists a duration element, a stream
	 * characteristics element, and one type element for each stream present, so the element count
	 * is 2, 3 or 4.
	 */
	void sendCreateContextResponseWithStreams(long majorId, long minorId, long hnsDuration, long streamCharacteristics, boolean hasVideo, boolean hasAudio, int videoWidth, int videoHeight) {
		Logger2.info(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX(CSF): called"
			+", majorId="+majorId
			+", minorId="+minorId
			+", hnsDuration="+hnsDuration
			+", characteristics="+streamCharacteristics
			+", hasVideo="+hasVideo
			+", hasAudio="+hasAudio
			+", videoWidth="+videoWidth
			+", videoHeight="+videoHeight
				);

		List<MMVdElement> elements = new ArrayList<MMVdElement>();

		// The duration payload is a 64-bit zero, the duration, and a rate of 1.0 as float bits, 20
		// bytes in all.
		MMVdElement durationElement = new MMVdElement(6L);
		ByteArrayOutputStream durationElementData = new ByteArrayOutputStream();
		LittleEndianCodec.writeInt64(durationElementData, 0L);
		LittleEndianCodec.writeInt64(durationElementData, hnsDuration);
		write_Float(durationElementData, 1.0f);
		durationElement.addData(durationElementData);
		elements.add(durationElement);

		MMVdElement streamCharacteristicsElement = new MMVdElement(7L);
		ByteArrayOutputStream streamCharacteristicsElementData = new ByteArrayOutputStream();
		LittleEndianCodec.writeInt32(streamCharacteristicsElementData, (int)streamCharacteristics);
		streamCharacteristicsElement.addData(streamCharacteristicsElementData);
		elements.add(streamCharacteristicsElement);


		// cbFormat 88 matches the bytes write_VIDEOINFOHEADER emits. Two 16-byte rectangles, two
		// 4-byte fields and an 8-byte time make 48 bytes, and the bitmap header adds 40.
		if(hasVideo) {
			MMVdElement videoTypeElement = new MMVdElement(1L);
			ByteArrayOutputStream videoTypeElementData = new ByteArrayOutputStream();
			try {
				write_CTXMM_MEDIA_PROPERTY_TYPE(videoTypeElementData, MEDIATYPE_Video, MEDIASUBTYPE_CtxProxyStream, FORMAT_VideoInfo, 88, 0, 0, 0);
			} catch (IOException e) {
				Logger2.error(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to write video CTXMM_MEDIA_PROPERTY_TYPE, error="+e);
			}
			write_VIDEOINFOHEADER(videoTypeElementData, videoWidth, videoHeight);
			videoTypeElement.addData(videoTypeElementData);
			elements.add(videoTypeElement);
		}

		// cbFormat 18 matches the block write_WAVEFORMATEX writes: five 16-bit fields and two
		// 32-bit fields.
		if(hasAudio) {
			MMVdElement audioTypeElement = new MMVdElement(1L);
			ByteArrayOutputStream audioTypeElementData = new ByteArrayOutputStream();
			try {
				write_CTXMM_MEDIA_PROPERTY_TYPE(audioTypeElementData, MEDIATYPE_Audio, MEDIASUBTYPE_CtxProxyStream, FORMAT_WaveFormatEx, 18, 0, 0, 0);
			} catch (IOException e) {
				Logger2.error(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to write audio CTXMM_MEDIA_PROPERTY_TYPE, error="+e);
			}
			write_WAVEFORMATEX(audioTypeElementData);
			audioTypeElement.addData(audioTypeElementData);
			elements.add(audioTypeElement);
		}

		// Each element's streams are flattened in element order, so the type blocks follow the
		// duration and characteristics elements on the wire.
		List<ByteArrayOutputStream> respData = new ArrayList<ByteArrayOutputStream>();
		for(MMVdElement e:elements) {
			for(ByteArrayOutputStream eData:e.getData()) {
				respData.add(eData);
			}
		}
		send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX(majorId, minorId, 0L, 0, elements.size(), respData);
	}

	/**
	 * Sends the extended create-context reply for a webcam context. It holds an allocator element
	 * asking for 8 buffers and a video type with subtype MEDIASUBTYPE_H264_U at the default webcam
	 * size. The buffer size is width times height times 3, so a 640 by 480 default gives 921600
	 * bytes, and that number is also sent as the reply's buffer size.
	 */
	void sendWebcamContextResponse(long majorId, long minorId) {
		// add webcam allocator parameters
		int bufferSize = WebcamPlayer.WEBCAM_DEFAULT_WIDTH * WebcamPlayer.WEBCAM_DEFAULT_HEIGHT *3;
		List<MMVdElement> elements = new ArrayList<MMVdElement>();
		MMVdElement allocatorElement = new MMVdElement(0L);
		ByteArrayOutputStream allocatorElementData = new ByteArrayOutputStream();
		LittleEndianCodec.writeInt32(allocatorElementData, 8); // cBuffers - Number of buffers
		LittleEndianCodec.writeInt32(allocatorElementData, bufferSize); // cbBuffer - Size of each buffer in bytes
		LittleEndianCodec.writeInt32(allocatorElementData, 1); // cbAlign - Alignment of buffers
		LittleEndianCodec.writeInt32(allocatorElementData, 0); // cbPrefix - Prefix of buffers
		allocatorElement.addData(allocatorElementData);
		elements.add(allocatorElement);

		// add media type parameters
		MMVdElement videoTypeElement = new MMVdElement(1L);
		ByteArrayOutputStream videoTypeElementData = new ByteArrayOutputStream();
		try {
			write_CTXMM_MEDIA_PROPERTY_TYPE(videoTypeElementData, MEDIATYPE_Video, MEDIASUBTYPE_H264_U, FORMAT_VideoInfo, 88, 0, 0, 0);
		} catch (IOException e) {
			Logger2.error(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to write video CTXMM_MEDIA_PROPERTY_TYPE, error="+e);
		}
		write_VIDEOINFOHEADER(videoTypeElementData, WebcamPlayer.WEBCAM_DEFAULT_WIDTH, WebcamPlayer.WEBCAM_DEFAULT_HEIGHT);
		videoTypeElement.addData(videoTypeElementData);
		elements.add(videoTypeElement);

		List<ByteArrayOutputStream> respData = new ArrayList<ByteArrayOutputStream>();
		for(MMVdElement e:elements) {
			for(ByteArrayOutputStream eData:e.getData()) {
				respData.add(eData);
			}
		}
		Logger2.debug(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX_C2H with allocator="+allocatorElement + " media type="+videoTypeElement);
		send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX(majorId, minorId, 0L, bufferSize, elements.size(), respData);
	}

	/**
	 * Frames the extended create-context reply as command 134. A 20-byte header (four 32-bit
	 * fields, a 16-bit payload size of 20, a count byte and a padding byte) is followed by the
	 * element streams. The count goes through ByteArrayOutputStream.write, so only its low 8 bits
	 * are sent.
	 */
	private void send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX(long majorId, long minorId, long status, int bufferSize, int numElements, List<ByteArrayOutputStream> elementData) {
		Logger2.info(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: called"
			+", majorId="+majorId
			+", minorId="+minorId
			+", status="+status
			+", elementCount="+numElements
				);

		List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		data.add(header);

		LittleEndianCodec.writeInt32(header, (int) majorId); // ulMajorId
		LittleEndianCodec.writeInt32(header, (int) minorId); // ulMinorId
		LittleEndianCodec.writeInt32(header, (int) status); // ulStatusCode
		LittleEndianCodec.writeInt32(header, bufferSize); // ulBufferSize
		LittleEndianCodec.writeUint16(header, 20); // usPayloadSize
		header.write(numElements); // ucElementCount
		header.write(0); // ucPaddingByte
		//rest are elements
		for(ByteArrayOutputStream e:elementData) {
			data.add(e);
		}

		try {
			sendCommand(134, data);
		} catch (IOException e) {
			Logger2.error(LOG_CAT, "send_MMVD_CMD_CREATE_CONTEXT_RESPONSE_EX: failed to send command, error="+e);
		}
	}

	/**
	 * Sends command 130 with the major id, minor id and status as 32-bit fields; the long values
	 * are narrowed to int, which keeps their low 32 bits.
	 */
	void sendContextStatus(long majorId, long minorId, long status) {
		Logger2.info(LOG_CAT, "send_MMVD_CMD_CONTEXT_STATUS: called"
				+", majorId="+majorId
				+", minorId="+minorId
				+", status="+status
				);

		ByteArrayOutputStream data  = new ByteArrayOutputStream();
		LittleEndianCodec.writeInt32(data, (int) majorId);
		LittleEndianCodec.writeInt32(data, (int) minorId);
		LittleEndianCodec.writeInt32(data, (int) status);

		try {
			sendCommand(130, data);
		} catch (IOException e) {
			Logger2.error(LOG_CAT, "send_MMVD_CMD_CONTEXT_STATUS: failed to send command, error="+e);
		}
	}


	/**
	 * Reads the 12 bytes that follow the base audio format. Payload type and profile level are
	 * kept, and the other three fields are consumed only to keep the stream aligned.
	 */
	private void read_HEAACWAVEINFO(InputStream stream, ProtocolTypes.WAVEFORMATEX format) throws IOException {
		Logger2.info(LOG_CAT, "read_HEAACWAVEINFO: called");
		/*
		  HeAacWaveFormatExt wfx
		  unsigned short  wPayloadType;
		  unsigned short  wAudioProfileLevelIndication;
		  unsigned short  wStructType;
		  unsigned short  wReserved1;
		  unsigned long   dwReserved2;
		*/
		ProtocolTypes.HEAACWAVEINFO info = new ProtocolTypes.HEAACWAVEINFO();
		info.payloadType = (short) LittleEndianCodec.readUint16(stream);
		LittleEndianCodec.readUint16(stream);
		info.profileLevelIndication = (short) LittleEndianCodec.readUint16(stream);
		LittleEndianCodec.readUint16(stream);
		LittleEndianCodec.readInt32(stream);
		format.extraData = info;
		// blockAlign holds the last 16-bit value read by read_WAVEFORMATEX. Adding 18 and
		// subtracting the 30 bytes already consumed gives the bytes still to read, so a value of
		// 14 leaves 2 bytes of config.
		if( info.profileLevelIndication == 0 ) {
			byte extraData[] = new byte[ checkedLength(stream, format.blockAlign + 18 - 30) ];
			stream.read(extraData);
			read_AudioSpecificConfig( extraData );
		}
	}

	/**
	 * Parses the head of an AAC AudioSpecificConfig bit by bit. An object type of 31 is an escape,
	 * and the real type is 32 plus the next 6 bits, so bits 11111 then 000010 give 34. A sample
	 * rate index of 15 means a 24-bit explicit rate follows, and those bits are skipped. The next
	 * 4 bits are consumed but not kept.
	 */
	private ProtocolTypes.AudioSpecificConfig read_AudioSpecificConfig(byte[] extraAudioData) throws IOException {
		// AAC Audio Specific Configuration
        Logger2.info(LOG_CAT, "read_AudioSpecificConfig: called");
		BitInputStream bs = new BitInputStream(extraAudioData);
		ProtocolTypes.AudioSpecificConfig config = new ProtocolTypes.AudioSpecificConfig();
		config.specificConfig = extraAudioData;
		config.audioObjectType = bs.readBits(5);
		if( config.audioObjectType == 31 ) {
        	config.audioObjectType = 32 + bs.readBits(6);
		}
		config.sampleRateIndex = bs.readBits(4);
		if( config.sampleRateIndex == 0xf ) {
			bs.readBits(24);
		}
		bs.readBits(4);
		return config;
	}

	/**
	 * Consumes a 16-bit and a 32-bit value, then reads a GUID through read_GUID. ext.extensionData
	 * must therefore already hold at least 16 bytes.
	 */
	private void read_WAVEFORMATEXTENSIBLE(InputStream stream, ProtocolTypes.WAVEFORMATEX format) throws IOException {
		Logger2.info(LOG_CAT, "read_WAVEFORMATEXTENSIBLE: called");
		ProtocolTypes.WAVEFORMATEXTENSIBLE ext = new ProtocolTypes.WAVEFORMATEXTENSIBLE();
		LittleEndianCodec.readUint16(stream);
		LittleEndianCodec.readInt32(stream);
		read_GUID(stream, ext.extensionData);
		format.extraData = ext;
	}
	/**
	 * Fields are stored in wire order. The first 16-bit value goes into sampleRate and drives the
	 * switch below. The last 16-bit value goes into blockAlign and gives the byte count of the
	 * extra data.
	 */
	private void read_WAVEFORMATEX(InputStream stream, ProtocolTypes.WAVEFORMATEX format) throws IOException {
		Logger2.info(LOG_CAT, "read_WAVEFORMATEX: called");
		format.sampleRate = LittleEndianCodec.readUint16(stream);
		format.channelCount = (short) LittleEndianCodec.readUint16(stream);
		format.bytesPerSecond = LittleEndianCodec.readInt32(stream);
		LittleEndianCodec.readInt32(stream);
		LittleEndianCodec.readUint16(stream);
		format.bitsPerSample = (short) LittleEndianCodec.readUint16(stream);
		format.blockAlign = (short) LittleEndianCodec.readUint16(stream);

		// With no extra bytes (zero, or a value that became negative in the short cast), the
		// format block ends here and extraData stays unset.
		if( format.blockAlign <= 0 ) {
			return;
		}
		switch (format.sampleRate) {
		case 5648:
			read_HEAACWAVEINFO(stream, format);
			break;
		case 65534:
			read_WAVEFORMATEXTENSIBLE(stream, format);
			break;
		case 255:
			// Raw AAC
			byte extraAudioData[] = new byte[ format.blockAlign ];
			stream.read(extraAudioData);
			format.extraData = read_AudioSpecificConfig(extraAudioData);
			break;
		// Unknown values skip the extra bytes so that the next element still starts at the right
		// offset.
		default:
			Logger2.error(LOG_CAT, "read_WAVEFORMATEX: unknown wFormatTag value="+format.sampleRate);
			stream.skip(format.blockAlign);
		}
	}

	/**
	 * Checks a length taken from the wire before it sizes an array; a negative value or one above
	 * stream.available() throws IOException. On the ByteArrayInputStream built by processCommand,
	 * available() is the bytes left in the command, so a length of 12 with 10 bytes left throws,
	 * while 10 passes.
	 */
	private static int checkedLength(InputStream stream, long length) throws IOException {
		if (length < 0 || length > stream.available()) {
			throw new IOException("Invalid element length: " + length);
		}
		return (int) length;
	}

	/**
	 * Writes the IEEE 754 bits little-endian: 1.0f is 0x3F800000 and goes out as 00 00 80 3F.
	 */
	private void write_Float(ByteArrayOutputStream stream, float value) {
		int bits = Float.floatToIntBits(value);
		LittleEndianCodec.writeInt32(stream, bits);
	}

	/**
	 * Writes a VIDEOINFOHEADER that is all zeros except for the width and height in its bitmap
	 * header, 88 bytes in all.
	 */
	private void write_VIDEOINFOHEADER(ByteArrayOutputStream buf, int width, int height) {
		/*
		  RECT
		  	LONG   Left;
		  	LONG   Top;
		  	LONG   Right;
		  	LONG   Bottom;
		  RECT rcSource
		  RECT rcTarget
		  DWORD  dwBitRate;
		  DWORD  dwBitErrorRate;
		  REFERENCE_TIME   AvgTimePerFrame;
		  BITMAPINFOHEADER bmiHeader
		*/
		// rcSource
		LittleEndianCodec.writeInt32(buf, 0);
		LittleEndianCodec.writeInt32(buf, 0);
		LittleEndianCodec.writeInt32(buf, 0);
		LittleEndianCodec.writeInt32(buf, 0);
		// rcTarget
		LittleEndianCodec.writeInt32(buf, 0);
		LittleEndianCodec.writeInt32(buf, 0);
		LittleEndianCodec.writeInt32(buf, 0);
		LittleEndianCodec.writeInt32(buf, 0);
		// dwBitRate
		LittleEndianCodec.writeInt32(buf, 0);
		// dwBitErrorRate
		LittleEndianCodec.writeInt32(buf, 0);
		// AvgTimePerFrame
		LittleEndianCodec.writeInt64(buf, 0L);
		// BITMAPINFOHEADER
		write_BITMAPINFOHEADER(buf, width, height);
	}

	/**
	 * Writes an 18-byte WAVEFORMATEX with every field set to zero.
	 */
	private void write_WAVEFORMATEX(ByteArrayOutputStream buf) {
		// wFormatTag
		LittleEndianCodec.writeUint16(buf, 0);
		// nChannels
		LittleEndianCodec.writeUint16(buf, 0);
		// nSamplesPerSec
		LittleEndianCodec.writeInt32(buf, 0);
		// nAverageBytesPerSec
		LittleEndianCodec.writeInt32(buf, 0);
		// wBlockAlign
		LittleEndianCodec.writeUint16(buf, 0);
		// wBitsPerSample
		LittleEndianCodec.writeUint16(buf, 0);
		// cbSize
		LittleEndianCodec.writeUint16(buf, 0);
	}

	/**
	 * Writes three GUIDs in wire order and then four 32-bit values, 64 bytes in all; the caller
	 * appends the format block after them.
	 */
	private void write_CTXMM_MEDIA_PROPERTY_TYPE(ByteArrayOutputStream buf,
			byte[] majorMediaType, byte[] minorMediaType, byte[] formatType,
			int cbFormat, int bFixedSizeSamples, int bTemporalCompression, int lSampleSize) throws IOException {
		/*
		  GUID majorMediaType;
		  GUID minorMediaType;
		  GUID formatType;
		  ULONG cbFormat;
		  BOOL  bFixedSizeSamples;
		  BOOL  bTemporalCompression;
		  ULONG lSampleSize;
		*/
		write_GUID(buf, majorMediaType);
		write_GUID(buf, minorMediaType);
		write_GUID(buf, formatType);
		LittleEndianCodec.writeInt32(buf, cbFormat);
		LittleEndianCodec.writeInt32(buf, bFixedSizeSamples);
		LittleEndianCodec.writeInt32(buf, bTemporalCompression);
		LittleEndianCodec.writeInt32(buf, lSampleSize);
	}

	/**
	 * Only width and height are set, and every other field, including biSize, is written as 0. The
	 * header is 40 bytes in all.
	 */
	private void write_BITMAPINFOHEADER(ByteArrayOutputStream buf, int width, int height) {
		/*
		  DWORD biSize;
		  LONG  biWidth;
		  LONG  biHeight;
		  WORD  biPlanes;
		  WORD  biBitCount;
		  DWORD biCompression;
		  DWORD biSizeImage;
		  LONG  biXPelsPerMeter;
		  LONG  biYPelsPerMeter;
		  DWORD biClrUsed;
		  DWORD biClrImportant;
		*/
		LittleEndianCodec.writeInt32(buf, 0); // biSize
		LittleEndianCodec.writeInt32(buf, width); // biWidth
		LittleEndianCodec.writeInt32(buf, height); // biHeight
		LittleEndianCodec.writeUint16(buf, (short) 0); // biPlanes
		LittleEndianCodec.writeUint16(buf, (short) 0); // biBitCount
		LittleEndianCodec.writeInt32(buf, 0); // biCompression
		LittleEndianCodec.writeInt32(buf, 0); // biSizeImage
		LittleEndianCodec.writeInt32(buf, 0); // biXPelsPerMeter
		LittleEndianCodec.writeInt32(buf, 0); // biYPelsPerMeter
		LittleEndianCodec.writeInt32(buf, 0); // biClrUsed
		LittleEndianCodec.writeInt32(buf, 0); // biClrImportant
	}

	/**
	 * Converts a GUID from the order held in the array to wire order. The first 4-byte field and
	 * the two 2-byte fields after it are byte-reversed, and the last 8 bytes are copied unchanged.
	 * Bytes 00 01 02 03 04 05 06 07 therefore go out as 03 02 01 00 05 04 07 06.
	 */
	private void write_GUID(ByteArrayOutputStream stream, byte[] guid) {
		stream.write(guid[3]);
		stream.write(guid[2]);
		stream.write(guid[1]);
		stream.write(guid[0]);
		stream.write(guid[5]);
		stream.write(guid[4]);
		stream.write(guid[7]);
		stream.write(guid[6]);
		stream.write(guid[8]);
		stream.write(guid[9]);
		stream.write(guid[10]);
		stream.write(guid[11]);
		stream.write(guid[12]);
		stream.write(guid[13]);
		stream.write(guid[14]);
		stream.write(guid[15]);
	}

	/**
	 * Inverse of write_GUID, so a GUID read here compares equal to the constants under
	 * Arrays.equals. guid must hold at least 16 bytes, and the last 8 are read in one call.
	 */
	private void read_GUID(InputStream stream, byte[] guid) throws IOException {
		stream.read(guid, 3, 1);
		stream.read(guid, 2, 1);
		stream.read(guid, 1, 1);
		stream.read(guid, 0, 1);
		stream.read(guid, 5, 1);
		stream.read(guid, 4, 1);
		stream.read(guid, 7, 1);
		stream.read(guid, 6, 1);
		stream.read(guid, 8, 8);
	}

	/**
	 * The filename element has 2 skipped bytes, a 32-bit byte count, 2 more skipped bytes, and
	 * then the text. The count is checked against the bytes left before the string is read.
	 */
	private void read_CTXMM_MEDIA_PROPERTY_FILENAME(InputStream stream, Map<String, Object> params) throws IOException {
		stream.skip(2);
		long length = LittleEndianCodec.readUint32(stream);
		stream.skip(2);
		params.put("Property.Filename", read_NullTerminatedString(stream, checkedLength(stream, length)));
	}

	/**
	 * The length is a byte count. The text is UTF-16LE, rebuilt from pairs of bytes and cut at the
	 * first NUL. An odd trailing byte is ignored.
	 */
	private String read_NullTerminatedString(InputStream stream, int length) throws IOException {
		String result = "";
		if(length > 0) {
			// Reads exactly length raw bytes from the underlying stream.
			byte[] chars = new byte[length];
			stream.read(chars, 0, length);
			// two bytes per character, low byte first
			for(int i=0; i+1<length; i+=2) {
				// Bytes 41 00 42 00 00 00 with length 6 give A, B and a NUL character, and the cut
				// below leaves AB.
				result = result + (char) ((chars[i] & 0xff) + ((chars[i+1] & 0xff) << 8));
			}
			int end = result.indexOf(0);
			if(end >= 0) {
				result = result.substring(0, end);
			}
		}
		return result;
	}

	/**
	 * Reads one media type block and the format block chosen by its format GUID. Known formats are
	 * read into typed objects and FORMAT_None keeps raw bytes. Unknown formats skip
	 * MediaFormatByteCount bytes and return without adding anything to params.
	 */
	@SuppressWarnings("unchecked")
	private void read_CTXMM_MEDIA_PROPERTY_TYPE(InputStream stream, Map<String, Object> params) throws IOException {
		Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: called");
		ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE type = new ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE();
		read_GUID(stream, type.MajorMediaType);
		read_GUID(stream, type.MinorMediaType);
		read_GUID(stream, type.MediaFormatType);
		type.MediaFormatByteCount = LittleEndianCodec.readUint32(stream);
		type.FixedSizeSamples = LittleEndianCodec.readInt32(stream) != 0;
		type.TemporalCompression = LittleEndianCodec.readInt32(stream) != 0;
		type.SampleByteCount = LittleEndianCodec.readUint32(stream);
		Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: majorMediaType="+Arrays.toString(type.MajorMediaType)
				+", minorMediaType="+Arrays.toString(type.MinorMediaType)
				+", mediaFormatType="+Arrays.toString(type.MediaFormatType));

		Object formatBlock = null;
		if(Arrays.equals(type.MediaFormatType, FORMAT_VideoInfo)) {
			Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_VideoInfo");
			ProtocolTypes.VIDEOINFOHEADER vih = new ProtocolTypes.VIDEOINFOHEADER();
			formatBlock = vih;
			read_VIDEOINFOHEADER(stream, vih);
		} else if(Arrays.equals(type.MediaFormatType, FORMAT_VideoInfo2)) {
			Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_VideoInfo2");
			ProtocolTypes.VIDEOINFOHEADER2 vih = new ProtocolTypes.VIDEOINFOHEADER2();
			formatBlock = vih;
			read_VIDEOINFOHEADER2(stream, vih);
		} else if(Arrays.equals(type.MediaFormatType, FORMAT_MPEGVideo)) {
			Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_MPEGVideo");
			ProtocolTypes.MPEG1VIDEOINFO info = new ProtocolTypes.MPEG1VIDEOINFO();
			formatBlock = info;
			read_MPEG1VIDEOINFO(stream, info);
		} else if(Arrays.equals(type.MediaFormatType, FORMAT_MPEG2Video)) {
			Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_MPEG2Video");
			ProtocolTypes.MPEG2VIDEOINFO info = new ProtocolTypes.MPEG2VIDEOINFO();
			formatBlock = info;
			read_MPEG2VIDEOINFO(stream, info);
		} else if(Arrays.equals(type.MediaFormatType, FORMAT_WaveFormatEx)) {
			Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_WaveFormatEx");
			ProtocolTypes.WAVEFORMATEX format = new ProtocolTypes.WAVEFORMATEX();
			formatBlock = format;
			read_WAVEFORMATEX(stream, format);
		} else {
			// For FORMAT_None with a byte count of zero, the block stays null, but the type is
			// still recorded with a null format entry, which keeps both lists the same length.
			if(!Arrays.equals(type.MediaFormatType, FORMAT_None)) {
				Logger2.warn(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: unrecognized format type guid="+Arrays.toString(type.MediaFormatType));
				stream.skip(type.MediaFormatByteCount);
				return;
			}
			Logger2.info(LOG_CAT, "read_CTXMM_MEDIA_PROPERTY_TYPE: formatType=FORMAT_None");
			long cbFormat = type.MediaFormatByteCount;
			if(cbFormat > 0) {
				byte[] formatData = new byte[checkedLength(stream, cbFormat)];
				formatBlock = formatData;
				stream.read(formatData);
			}
		}

		// Property.Type and Property.FormatBlock are parallel lists, and index i in one belongs to
		// index i in the other. That is why the two are always appended together.
		ArrayList<ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE> types = (ArrayList<ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE>) params.get("Property.Type");
		ArrayList<Object> formatBlocks = (ArrayList<Object>) params.get("Property.FormatBlock");
		if(types == null) {
			types = new ArrayList<ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE>();
			params.put("Property.Type", types);
		}
		if(formatBlocks == null) {
			formatBlocks = new ArrayList<Object>();
			params.put("Property.FormatBlock", formatBlocks);
		}
		types.add(type);
		formatBlocks.add(formatBlock);
	}

	/**
	 * Reads the VIDEOINFOHEADER2 prefix, then five 32-bit fields that are consumed but not kept.
	 * Any sequence header bytes after them are skipped.
	 */
	private void read_MPEG2VIDEOINFO(InputStream stream, ProtocolTypes.MPEG2VIDEOINFO info) throws IOException {
		Logger2.info(LOG_CAT, "read_MPEG2VIDEOINFO: called");
		/*
		  VIDEOINFOHEADER2
		  LONG  dwStartTimeCode;
		  DWORD cbSequenceHeader;
		  DWORD dwProfile;
		  DWORD dwLevel;
		  DWORD dwFlags;
		*/
		read_VIDEOINFOHEADER2(stream, info.header);
		LittleEndianCodec.readInt32(stream);
		// Masking makes the count unsigned, so a large value is skipped as a large positive number
		// instead of turning negative.
		long cbSequenceHeader = LittleEndianCodec.readInt32(stream) & 0xffffffffL;
		LittleEndianCodec.readInt32(stream);
		LittleEndianCodec.readInt32(stream);
		LittleEndianCodec.readInt32(stream);
		stream.skip(cbSequenceHeader);
	}

	/**
	 * Reads the VIDEOINFOHEADER prefix, then discards a start time code, then skips as many
	 * sequence header bytes as the next field counts.
	 */
	private void read_MPEG1VIDEOINFO(InputStream stream, ProtocolTypes.MPEG1VIDEOINFO info) throws IOException {
		Logger2.info(LOG_CAT, "read_MPEG1VIDEOINFO: called");
		/*
		  VIDEOINFOHEADER
		  DWORD dwStartTimeCode;
		  DWORD cbSequenceHeader;
		*/
		read_VIDEOINFOHEADER(stream, info.header);
		LittleEndianCodec.readInt32(stream);
		long cbSequenceHeader = LittleEndianCodec.readInt32(stream) & 0xffffffffL;
		stream.skip(cbSequenceHeader);
	}

	/**
	 * Same as read_VIDEOINFOHEADER but with six extra 32-bit fields before the bitmap header. Only
	 * the rectangles and the bitmap header are kept, and the rest are consumed to keep alignment.
	 */
	private void read_VIDEOINFOHEADER2(InputStream stream, ProtocolTypes.VIDEOINFOHEADER2 vih) throws IOException {
		Logger2.info(LOG_CAT, "read_VIDEOINFOHEADER2: called");
		/*
		  RECT
		  	LONG   Left;
		  	LONG   Top;
		  	LONG   Right;
		  	LONG   Bottom;
		  RECT rcSource
		  RECT rcTarget
		  DWORD  dwBitRate;
		  DWORD  dwBitErrorRate;
		  REFERENCE_TIME   AvgTimePerFrame;
		  DWORD dwInterlaceFlags;
		  BOOL  bCopyProtect;
		  DWORD dwPictAspectRatioX;
		  DWORD dwPictAspectRatioY;
		  DWORD dwControlFlags;
		  DWORD dwReserved2;
		  BITMAPINFOHEADER bmiHeader
		*/
		// rcSource
		vih.sourceRect.left = LittleEndianCodec.readInt32(stream);
		vih.sourceRect.top = LittleEndianCodec.readInt32(stream);
		vih.sourceRect.right = LittleEndianCodec.readInt32(stream);
		vih.sourceRect.bottom = LittleEndianCodec.readInt32(stream);
		// rcTarget
		vih.targetRect.left = LittleEndianCodec.readInt32(stream);
		vih.targetRect.top = LittleEndianCodec.readInt32(stream);
		vih.targetRect.right = LittleEndianCodec.readInt32(stream);
		vih.targetRect.bottom = LittleEndianCodec.readInt32(stream);
		// dwBitRate
		LittleEndianCodec.readInt32(stream);
		// dwBitErrorRate
		LittleEndianCodec.readInt32(stream);
		// AvgTimePerFrame
		LittleEndianCodec.readInt64(stream);
		// dwInterlaceFlags
		LittleEndianCodec.readInt32(stream);
		// bCopyProtect
		LittleEndianCodec.readInt32(stream);
		// dwPictAspectRatioX
		LittleEndianCodec.readInt32(stream);
		// dwPictAspectRatioY
		LittleEndianCodec.readInt32(stream);
		// dwControlFlags
		LittleEndianCodec.readInt32(stream);
		// dwReserved2
		LittleEndianCodec.readInt32(stream);
		// BITMAPINFOHEADER
		read_BITMAPINFOHEADER(stream, vih.bitmapInfoHeader);
	}

	/**
	 * Only the two rectangles and the bitmap header are stored; bit rate, error rate and frame
	 * time are consumed and dropped.
	 */
	private void read_VIDEOINFOHEADER(InputStream stream, ProtocolTypes.VIDEOINFOHEADER vih) throws IOException {
		Logger2.info(LOG_CAT, "read_VIDEOINFOHEADER: called");
		/*
		  RECT
		  	LONG   Left;
		  	LONG   Top;
		  	LONG   Right;
		  	LONG   Bottom;
		  RECT rcSource
		  RECT rcTarget
		  DWORD  dwBitRate;
		  DWORD  dwBitErrorRate;
		  REFERENCE_TIME   AvgTimePerFrame;
		  BITMAPINFOHEADER bmiHeader
		*/
		// rcSource
		vih.sourceRect.left = LittleEndianCodec.readInt32(stream);
		vih.sourceRect.top = LittleEndianCodec.readInt32(stream);
		vih.sourceRect.right = LittleEndianCodec.readInt32(stream);
		vih.sourceRect.bottom = LittleEndianCodec.readInt32(stream);
		// rcTarget
		vih.targetRect.left = LittleEndianCodec.readInt32(stream);
		vih.targetRect.top = LittleEndianCodec.readInt32(stream);
		vih.targetRect.right = LittleEndianCodec.readInt32(stream);
		vih.targetRect.bottom = LittleEndianCodec.readInt32(stream);
		// dwBitRate
		LittleEndianCodec.readInt32(stream);
		// dwBitErrorRate
		LittleEndianCodec.readInt32(stream);
		// AvgTimePerFrame
		LittleEndianCodec.readInt64(stream);
		// BITMAPINFOHEADER
		read_BITMAPINFOHEADER(stream, vih.bitmapInfoHeader);
	}

	/**
	 * Reads all 40 bytes of the bitmap header into bmiHeader, one field at a time.
	 */
	private void read_BITMAPINFOHEADER(InputStream stream, ProtocolTypes.BITMAPINFOHEADER bmiHeader) throws IOException {
		Logger2.info(LOG_CAT, "read_BITMAPINFOHEADER: called");
		/*
		  DWORD biSize;
		  LONG  biWidth;
		  LONG  biHeight;
		  WORD  biPlanes;
		  WORD  biBitCount;
		  DWORD biCompression;
		  DWORD biSizeImage;
		  LONG  biXPelsPerMeter;
		  LONG  biYPelsPerMeter;
		  DWORD biClrUsed;
		  DWORD biClrImportant;
		*/
		bmiHeader.biSize = LittleEndianCodec.readInt32(stream);
		bmiHeader.biWidth = LittleEndianCodec.readInt32(stream);
		bmiHeader.biHeight = LittleEndianCodec.readInt32(stream);
		bmiHeader.biPlanes = (short) LittleEndianCodec.readUint16(stream);
		bmiHeader.biBitCount = (short) LittleEndianCodec.readUint16(stream);
		bmiHeader.biCompression = LittleEndianCodec.readInt32(stream);
		bmiHeader.biSizeImage = LittleEndianCodec.readInt32(stream);
		bmiHeader.biXPelsPerMeter = LittleEndianCodec.readInt32(stream);
		bmiHeader.biYPelsPerMeter = LittleEndianCodec.readInt32(stream);
		bmiHeader.biClrUsed = LittleEndianCodec.readInt32(stream);
		bmiHeader.biClrImportant = LittleEndianCodec.readInt32(stream);
	}

    /**
     * Sends one client-to-host media sample as command 133. The 12-byte header holds the major id,
     * the minor id, a payload size of 12, an element count of 1 and padding. The sample element
     * then carries 28 zero bytes and the 32-bit payload length ahead of the payload. It is sent
     * through sendCommandWithPacketSplit, so payloads larger than one packet are allowed.
     */
    public void send_MMVD_CMD_TRANSMIT_C2H(long majorId, long minorId, byte[] payload) throws IOException {
	   List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
	   ByteArrayOutputStream header = new ByteArrayOutputStream();
	   data.add(header);

	   LittleEndianCodec.writeInt32(header, (int) majorId);
       LittleEndianCodec.writeInt32(header, (int) minorId);
       LittleEndianCodec.writeUint16(header, (short) 12);
       header.write(1);
       header.write(0);

	   int size = payload.length;
	   // sample element
	   MMVdElement sampleelement = new MMVdElement(0L);
	   ByteArrayOutputStream sampleelemData = new ByteArrayOutputStream();
	   LittleEndianCodec.writeInt32(sampleelemData, 0); //Media Sample Stuff fields
	   LittleEndianCodec.writeInt32(sampleelemData, 0); // mediaSampleRefId
	   LittleEndianCodec.writeInt64(sampleelemData, 0L); //timestamp
	   LittleEndianCodec.writeInt64(sampleelemData, 0L); //sampleDuration
	   LittleEndianCodec.writeInt32(sampleelemData, 0); //sampleFlags
	   LittleEndianCodec.writeInt32(sampleelemData, size); //size of buffer
	   sampleelemData.write(payload,0, size); //contents of the payload

	   sampleelement.addData(sampleelemData);
	   for(ByteArrayOutputStream eData:sampleelement.getData())
		   data.add(eData);

		sendCommandWithPacketSplit(133, data);

    }

	/**
	 * Joins all the streams and sends them in packets of at most 4500 data bytes. Each packet
	 * starts with a 4-byte header: a 16-bit size (data plus 4), the command byte, and a flag that
	 * stays 1 while more packets follow. For 10000 bytes it sends 4500, 4500 and 1000 bytes with
	 * sizes 4504, 4504 and 1004 and flags 1, 1, 0. Empty data sends nothing.
	 */
	private void sendCommandWithPacketSplit(int command, List<ByteArrayOutputStream> data) throws IOException {
		// split the command data into packets of at most 4500 bytes each
		ByteArrayOutputStream virtualChannelBuffer = new ByteArrayOutputStream();
		int datalen = 0;    // Variable to keep track of the payload size
		for(ByteArrayOutputStream dd:data) {
			virtualChannelBuffer.write(dd.toByteArray());//virtualChannelBuffer has the entire data(protocol headers control element headers etc)
			datalen = datalen + dd.size();
		}
		byte[] allData_byte_array = virtualChannelBuffer.toByteArray();//allData_byte_array is the entire data.
		int VCMaxTransParentPayloadSize = 4500;
        int payloadRemBytes = datalen;
        int offset = 0;
        while (payloadRemBytes > 0)
        {
            int buffer  = (payloadRemBytes > VCMaxTransParentPayloadSize)? VCMaxTransParentPayloadSize : payloadRemBytes;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            LittleEndianCodec.writeUint16(baos, (short)(buffer + 4)); // size
            baos.write(command); // command
            baos.write(payloadRemBytes > buffer ? 1 : 0); // more packets follow
            // Fill the data buffer
            baos.write(allData_byte_array,offset,buffer);
            payloadRemBytes -= buffer;
            offset += buffer;
            this.vStream.writeBytes(baos.toByteArray(),0, baos.size());
        }
	}
	/**
	 * Sends the streams as a single packet. The 16-bit size counts the 4-byte header plus all
	 * streams, and it is followed by the command byte and a flag of 0, meaning no packet follows.
	 * There is no splitting, so the whole command must fit in the 16-bit size field.
	 */
	private void sendCommand(int command, List<ByteArrayOutputStream> data) throws IOException {
		int datalen = 4; // command header size
		for(ByteArrayOutputStream dd:data) {
			datalen = datalen + dd.size();
		}

		ByteArrayOutputStream virtualChannelContentData = new ByteArrayOutputStream(datalen);
		LittleEndianCodec.writeUint16(virtualChannelContentData, (short)datalen);
		virtualChannelContentData.write(command);
		virtualChannelContentData.write(0); //last packet

		for(ByteArrayOutputStream dd:data) {
			virtualChannelContentData.write(dd.toByteArray());
		}

		vStream.writeBytes(virtualChannelContentData.toByteArray(), 0, virtualChannelContentData.size());
	}

	/**
	 * Builds command 128 from the client capability list. Types 0 and 1 carry 4-byte values, 6
	 * carries two zero bytes, and 3, 4 and 5 carry one zero byte. Any other id is skipped by
	 * continue and not counted, so with the caps from initialize, id 7 is dropped, leaving 6
	 * elements, or 4 when the feature flag is off.
	 */
	private void send_MMVD_CMD_BIND_RESPONSE(long secondsToBuffer, long majorTypeBitMask, List<Integer> supportedCaps) throws IOException {
		Logger2.info(LOG_CAT, "send_MMVD_CMD_BIND_RESPONSE: called");
		List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();

		List<MMVdElement> elements = new ArrayList<MMVdElement>();
		byte numElements = 0;
		for(int s:supportedCaps) {
			MMVdElement e = new MMVdElement(s);
			ByteArrayOutputStream eData = new ByteArrayOutputStream();
			switch(s) {
				case 0:
					LittleEndianCodec.writeInt32(eData, (int)secondsToBuffer);
					break;
				case 6:
					eData.write(0); // Reserved1
					eData.write(0); // Reserved2
					break;
				case 1:
					LittleEndianCodec.writeInt32(eData, (int)majorTypeBitMask);
					break;
				case 3:
				case 4:
				case 5:
					eData.write(0);
					break;
				default:
					//unknown supported cap
					continue;
			}

			e.addData(eData);
			elements.add(e);
			++numElements;
		}

		// The 4-byte header holds a payload size of 4, the element count and a padding byte, which
		// is the same layout the bind parsers read.
		ByteArrayOutputStream hdrData = new ByteArrayOutputStream(4);
		LittleEndianCodec.writeUint16(hdrData, (short) 4);
		hdrData.write(numElements);
		hdrData.write(0); //padding byte
		data.add(hdrData);

		for(MMVdElement e:elements) {
			for(ByteArrayOutputStream eData:e.getData()) {
				data.add(eData);
			}
		}

		sendCommand(128, data);
	}

	/**
	 * Frames command 135: major id, minor id, a payload size of 12, one byte taken from
	 * controlElementType and a padding byte, followed by the element streams.
	 * sendClientControlElement passes 1 for that byte, along with one element.
	 */
	private void send_MMVD_CMD_CONTROL_C2H(long majorId, long minorId, int controlElementType, List<ByteArrayOutputStream> elementData) {
		List<ByteArrayOutputStream> respData = new ArrayList<ByteArrayOutputStream>();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		respData.add(buf);

		LittleEndianCodec.writeInt32(buf, (int) majorId); // majorId
		LittleEndianCodec.writeInt32(buf, (int) minorId); // minorId
		LittleEndianCodec.writeUint16(buf, 12); // usPayloadSize
		buf.write(controlElementType); // ucElementCount
		buf.write(0); // ucPaddingByte

		for(ByteArrayOutputStream ed:elementData) {
			respData.add(ed);
		}

		try {
			sendCommand(135, respData);
		} catch (IOException e) {
			Logger2.error(LOG_CAT, "send_MMVD_CMD_CONTROL_C2H: failed to send command, error="+e);
		}
	}

	/**
	 * Sends one control element of type 13 carrying two signed 64-bit values, source and then
	 * target, for 16 bytes of payload.
	 */
	void sendClientControlElement(long majorId, long minorId, long source, long target) {
		List<ByteArrayOutputStream> data = new ArrayList<ByteArrayOutputStream>();
		MMVdElement controlElement = new MMVdElement(13L);
		ByteArrayOutputStream controlElementData = new ByteArrayOutputStream();
		LittleEndianCodec.writeInt64(controlElementData,source);
		LittleEndianCodec.writeInt64(controlElementData,target);
		controlElement.addData(controlElementData);
		for(ByteArrayOutputStream ed:controlElement.getData()) {
			data.add(ed);
		}
		send_MMVD_CMD_CONTROL_C2H(majorId, minorId, 1, data);
	}

	/**
	 * Reads one command from the channel. The 16-bit size includes the 4-byte header, so a size of
	 * 104 yields 100 body bytes, and a size below 4 throws. When flag bit 0 is set, more packets
	 * are read until one arrives with bit 0 clear. Their command bytes are read and ignored, and
	 * their bodies are joined in arrival order into one stream for handleCommand.
	 */
	@Override
	protected final void processCommand() throws IOException {
		int commandDataSize = vStream.readUInt2() - 4;
		int commandType = vStream.readUInt1();
		int commandFlags = vStream.readUInt1();
		ByteArrayInputStream input;
		if (commandDataSize < 0) {
			throw new IOException("Invalid command size: " + commandDataSize);
		}


		// flag bit 0 set: more packets of this command follow
		if ((commandFlags & 1) != 0) {
			List<byte[]> packets = new ArrayList<byte[]>();
			int totalSize = 0;
			byte[] packetData = new byte[commandDataSize];
			vStream.readBytes(packetData, 0, commandDataSize);
			packets.add(packetData);

			int packetSize = 0;
			totalSize += commandDataSize;
			// The loop always reads at least one continuation packet, since the first packet's
			// flag already said more would follow.
			for(boolean more=true;more;) {
				packetSize = vStream.readUInt2();
				vStream.readUInt1();
				commandFlags = vStream.readUInt1();
				packetSize -= 4; //packet header
				if (packetSize < 0) {
					throw new IOException("Invalid packet size: " + packetSize);
				}
				more = (commandFlags & 1) != 0;
				packetData = new byte[packetSize];
				totalSize += packetSize;
				vStream.readBytes(packetData, 0, packetData.length);
				packets.add(packetData);
			}

			ByteArrayOutputStream in = new ByteArrayOutputStream(totalSize);
			for(byte[] p:packets) {
				in.write(p);
			}
			input = new ByteArrayInputStream(in.toByteArray());
		} else {
			byte[] packetData = new byte[commandDataSize];
			vStream.readBytes(packetData, 0, commandDataSize);
			input = new ByteArrayInputStream(packetData);
		}

		//write commandBuffer to inputstream
		handleCommand(commandType, input);
		// Closing a ByteArrayInputStream has no effect, so any bytes a parser left unread are
		// simply dropped here.
		input.close();
	}

	@Override
	protected final void driverStart() {
        Logger2.info(LOG_CAT, "driverStart: called");
	}

	/**
	 * Removes and releases every MajorContext in the same way that major id 0 does in
	 * process_MMVD_CMD_DESTROY_CONTEXT, then clears the application context. The static map is
	 * left empty.
	 */
	@Override
	protected final void driverShutdown() {
		Logger2.info(LOG_CAT, "driverShutdown: called");
		Iterator<Map.Entry<Long, MajorContext>> iterator = sMediaContexts.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, MajorContext> entry = iterator.next();
			iterator.remove();
			entry.getValue().release();
		}
        mAndroidContext = null;
    }

	/**
	 * Builds the client capability list used in bind responses: 0, 1, 5, 6 and 7 always, plus 3
	 * and 4 when the feature flag is enabled. It must run before the first bind request, or the
	 * response lists no capabilities.
	 */
	@Override
	public final void initialize(PropertySource ps) {
		Logger2.info(LOG_CAT, "initialize: called");

        mClientSupportedCaps.add(0);
        mClientSupportedCaps.add(1);

		if(FeatureFlagManager.getInstance().isFeatureEnabled(HDX_FF_WEBCAM_KEY, Boolean.TRUE)){
			Logger2.debug(LOG_CAT, "webcam redirection feature flag (" + HDX_FF_WEBCAM_KEY + ") enabled, allow client to send video to server");
			mClientSupportedCaps.add(3);
			mClientSupportedCaps.add(4);
		}else {
			Logger2.debug(LOG_CAT, "webcam redirection feature flag(" + HDX_FF_WEBCAM_KEY + ") not enabled");
		}
        mClientSupportedCaps.add(5);
        mClientSupportedCaps.add(6);
        mClientSupportedCaps.add(7);

		Logger2.info(LOG_CAT, "initialize: clientSupportedCaps={"+mClientSupportedCaps+"}, secondsToBuffer="+mSecondsToBuffer+", majorTypeBitMask="+mMajorTypeBitMask);

	}

	/**
	 * Stores the application context, which proceedWithWebcamVDConfiguration passes to
	 * CameraPermissionHelper.isFeatureFlagEnabled.
	 */
	public void initialize(Context context) {
		Logger2.info(LOG_CAT, "initialize(Context): called");
        mAndroidContext = context;
    }

	public  Context getAndroidContext() { return mAndroidContext; }

    public void setActivityContext(ReceiverViewActivity context) { mActivityContext = context; }

    public  Context getActivityContext() {return mActivityContext; }

	@Override
	public void setStack(IcaSessionStack aStack) {
		super.setStack(aStack);
	}

	/**
	 * Single-stream form of sendCommand, with the same 4-byte header and the same 16-bit size
	 * limit.
	 */
	private void sendCommand(int command, ByteArrayOutputStream data) throws IOException {
		int totalSize = 4 + data.size();
		ByteArrayOutputStream virtualChannelContentData = new ByteArrayOutputStream(totalSize);
		LittleEndianCodec.writeUint16(virtualChannelContentData, (short) totalSize);
		virtualChannelContentData.write(command);
		virtualChannelContentData.write(0); //last packet
		virtualChannelContentData.write(data.toByteArray());
		vStream.writeBytes(virtualChannelContentData.toByteArray(), 0, virtualChannelContentData.size());
	}

	public void setWebcamPlayer(WebcamPlayer webcamPlayer) {
		this.webcamPlayer = webcamPlayer;
	}

	public WebcamPlayer getWebcamPlayer() {
		return this.webcamPlayer;
	}

	public boolean isCameraPermissionGrantedByUser() {
		return isCameraPermissionGrantedByUser;
	}

	/**
	 * Records the camera permission result, where 1 means granted and any other value means not
	 * granted. The helper is updated only when its feature flag is on, isCSTFlow is true, and the
	 * helper has already been created.
	 */
	public void proceedWithWebcamVDConfiguration(int permissionResult, boolean isCSTFlow) {
		if(permissionResult == 1) {
			isCameraPermissionGrantedByUser = true;
		}else {
			isCameraPermissionGrantedByUser = false;
		}
		if(CameraPermissionHelper.isFeatureFlagEnabled(mAndroidContext) && isCSTFlow && cameraPermissionHelper != null) {
			cameraPermissionHelper.updateCSTAccessBasedOnAndroidPermission(permissionResult);
		}
	}

	/**
	 * The helper's callback passes isCSTFlow as false, so a dialog result only records the
	 * permission and is never forwarded back to the helper.
	 */
	CameraPermissionHelper createCameraPermissionHelper() {
		return new CameraPermissionHelper(
				mActivityContext,
				getSessionInfo(),
				// Store the dialog result to be sent to VD during device creation
				(permission) -> proceedWithWebcamVDConfiguration(permission, false)
		);
	}
}
