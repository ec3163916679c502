/*
 * Turns the host's capability list into a table keyed by capability id. It then builds the
 * client's reply from that table, replacing, updating or dropping entries according to what the
 * device supports. readCap picks the parser for each id, and generateCapsFromWire skips any block
 * it has no parser for, so the stream stays aligned on the next block header. The device checks
 * ask the package manager for system features, and ask the sticky battery broadcast whether a
 * battery is present.
 */
package com.pelvaro.client.module.vd.mobilevc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.caps.*;
import com.pelvaro.client.module.vd.mobilevc.screencaps.AndroidScreenCapsProvider;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/** Capability negotiation and device checks of the mobile device channel. */
public final class MrVcUtil {

	private MrVcUtil() {
	}

	/**
	 * Reads a capability list (list header, then each block with its header) into a table keyed
	 * by capability id. A block of an unknown id is skipped by its size.
	 */
	public static Hashtable<Integer, WireCap> generateCapsFromWire(VirtualStream stream) throws EOFException {
		// Keyed by capability id: if the list repeats an id, the later block replaces the earlier
		// one.
		Hashtable<Integer, WireCap> caps = new Hashtable<>();
		VDCapList list = VDCapList.createFromWire(stream);
		for (int i = 0; i < list.getNCapBlocks(); i++) {
			VDCapHead head = VDCapHead.createFromWire(stream);
			// A known id's parser reads the block body itself, so it must consume exactly capSize
			// minus the header for the next header to line up.
			WireCap cap = readCap(head.getCapId(), stream);
			if (cap == null) {
				// For an unknown id the body is skipped: capSize 20 skips 20 - SIZEOF_CAP_HEAD
				// bytes, and a size smaller than the header skips nothing rather than a negative
				// count.
				stream.skipBytes(Math.max(0, head.getCapSize() - VDCapHead.SIZEOF_CAP_HEAD));
			} else {
				caps.put(head.getCapId(), cap);
			}
		}
		return caps;
	}

	private static WireCap readCap(int capId, VirtualStream s) throws EOFException {
		switch (capId) {
		case MrVcConstants.CAPID_INPUT: return MRVCCapInput.createFromStream(s);
		case MrVcConstants.CAPID_DISPLAY_INFO: return MRVCCapDisplayInfo.createFromStream(s);
		case MrVcConstants.CAPID_DEVICE_INFO: return MRVCCapDeviceInfo.createFromStream(s);
		case MrVcConstants.CAPID_ORIENTATION: return MRVCCapOrientation.createFromStream(s);
		case MrVcConstants.CAPID_SCROLL_MODES: return MRVCCapScrollModes.createFromStream(s);
		case MrVcConstants.CAPID_BUTTON_SET_TARGET: return MRVCCapButtonSetTarget.createFromStream(s);
		case MrVcConstants.CAPID_VIEWPORT: return MRVCCapViewPort.createFromStream(s);
		case MrVcConstants.CAPID_DYNAMIC_DISPLAY: return MRVCCapDynamicDisplay.createFromStream(s);
		case MrVcConstants.CAPID_PICKER_CONTROL: return MRVCCapPickerControl.createFromStream(s);
		case MrVcConstants.CAPID_PHONE_CALL: return MRVCCapPhoneCall.createFromStream(s);
		case MrVcConstants.CAPID_SMS: return MRVCCapSms.createFromStream(s);
		case MrVcConstants.CAPID_TAKE_PICTURE: return MRVCCapTakePicture.createFromStream(s);
		case MrVcConstants.CAPID_NOTIFICATION: return MRVCCapNotification.createFromStream(s);
		case MrVcConstants.CAPID_RECEIVER_CONTROLS: return MRVCCapReceiverControls.createFromStream(s);
		case MrVcConstants.CAPID_EVENT_FILTER: return MRVCCapEventFilter.createFromStream(s);
		case MrVcConstants.CAPID_VIRTUAL_DEVICE: return MRVCCapVirtualDevice.createFromStream(s);
		case MrVcConstants.CAPID_CAPTURE: return MRVCCapCapture.createFromStream(s);
		case MrVcConstants.CAPID_DEVICE_DEFAULTS: return MRVCCapDeviceDefaults.createFromStream(s);
		case MrVcConstants.CAPID_SUPPORTED_ORIENTATIONS: return MRVCCapSupportedOrientations.createFromStream(s);
		case MrVcConstants.CAPID_BATTERY_STATE: return MRVCCapBatteryState.createFromStream(s);
		// Null marks an id that has no parser, and the caller skips that block.
		default: return null;
		}
	}

	/**
	 * The client's answer to the host's capabilities: each host capability that this device can
	 * serve, the display and orientation ones filled from the device; phone calls, SMS, pictures
	 * and battery state only where the device has them.
	 */
	public static Hashtable<Integer, WireCap> generateClientCaps(Hashtable<Integer, WireCap> hostCaps,
			IMobileDeviceController mdc, Context context) {
		Hashtable<Integer, WireCap> caps = new Hashtable<>();
		// Only ids the host offered are considered, so the reply never holds a capability the host
		// did not send.
		for (Map.Entry<Integer, WireCap> e : hostCaps.entrySet()) {
			WireCap cap = e.getValue();
			switch (e.getKey()) {
			case MrVcConstants.CAPID_DISPLAY_INFO:
				// The host's display-info block is replaced by one built from the device's current
				// display info.
				cap = new AndroidScreenCapsProvider().getDisplayInfoCap(mdc.getDisplayInfo());
				break;
			// The orientation blocks are changed in place, so the objects in hostCaps carry the
			// device's masks afterwards too.
			case MrVcConstants.CAPID_ORIENTATION:
				((MRVCCapOrientation) cap).setOrientationFeatures(mdc.getOrientationMask());
				break;
			case MrVcConstants.CAPID_SUPPORTED_ORIENTATIONS:
				((MRVCCapSupportedOrientations) cap).setSupportedOrientationsFeatures(mdc.getSupportedOrientationsMask());
				break;
			case MrVcConstants.CAPID_PHONE_CALL:
				// Null here keeps the capability out of the reply below.
				cap = canMakePhoneCalls(context) ? cap : null;
				break;
			case MrVcConstants.CAPID_SMS:
				cap = canSendMessage(context) ? cap : null;
				break;
			case MrVcConstants.CAPID_TAKE_PICTURE:
				cap = canTakePicture(context) ? cap : null;
				break;
			case MrVcConstants.CAPID_BATTERY_STATE:
				cap = isBatteryPresent(context) ? cap : null;
				break;
			default:
				break;
			}
			// Ids the switch does not name are echoed back as the host's own objects.
			if (cap != null) {
				caps.put(e.getKey(), cap);
			}
		}
		return caps;
	}

	/** Reads byteCount bytes of UTF-8 text; a terminating NUL and what follows it are dropped. */
	public static String readUtf8(VirtualStream stream, int byteCount) throws EOFException {
		// A negative byteCount throws here; zero returns an empty string.
		byte[] b = new byte[byteCount];
		stream.readBytes(b, 0, byteCount);
		int end = 0;
		// Bytes 'a','b',0,'c' with byteCount 4 give "ab"; with no NUL, all byteCount bytes are
		// decoded.
		while (end < byteCount && b[end] != 0) {
			end++;
		}
		return new String(b, 0, end, StandardCharsets.UTF_8);
	}

	public static boolean canMakePhoneCalls(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean canSendMessage(Context context) {
		// SMS support is judged by the same telephony feature as phone calls.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean canTakePicture(Context context) {
		// True for any camera the device declares, not only a rear one.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static boolean isBatteryPresent(Context context) {
		// With a null receiver this only returns the last sticky battery broadcast, or null if
		// there is none, and registers nothing.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
	}
}
