/*
 * Answers a request for one boolean device property. The constructor stores the stream,
 * transaction id, context and property id, then at once runs initialise. initialise checks the
 * property against the Android services and stores a 0/1 value and an error code. send later turns
 * those into a fixed-size response and writes it to the virtual stream. Each instance answers the
 * single property it was built with, so construct first and then call send.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.util.List;

public class MRVCCmdDeviceBoolGetResponse {
	/**
	 * The four two-byte fields written after the header take 8 of these 14 bytes, so the header
	 * must fit in the remaining 6.
	 */
	private final int COMMAND_SIZE = 14;
	private VirtualStream m_vStream;
	private int m_transactionId;
	private Context m_context;
	private int m_devicePropertyId;
	/**
	 * Wire value: 1 when the property holds and 0 otherwise, including for unrecognised ids.
	 */
	private int m_deviceBoolean;
	/**
	 * 0 on success; 1 when the property id matches no case.
	 */
	private int m_errorCode;

	/**
	 * Create a new MRVC CMD_DEVICE_BOOL_GET_RESPONSE
	 * 
	 * @param vStream
	 *            The virtual channel stream
	 * @param transactionId
	 *            The transaction id for this response
	 * @param context
	 *            Content of the application activity
	 * @param devicePropertyId
	 *            The device property id
	 */
	public MRVCCmdDeviceBoolGetResponse(VirtualStream vStream,
			int transactionId, Context context, int devicePropertyId) {
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_context = context;
		m_devicePropertyId = devicePropertyId;
		initialise();
	}

	/*
	 * Test for Orientation sensor
	 */
	private boolean hasOrientationSensor() {
		SensorManager sensorManager = (SensorManager) m_context
				.getSystemService("sensor");
		List<Sensor> gravitySensorList = sensorManager
				.getSensorList(Sensor.TYPE_GRAVITY);
		List<Sensor> accelerometerSensorList = sensorManager
				.getSensorList(1);
		List<Sensor> magnetometerSensorList = sensorManager
				.getSensorList(2);
		// we need a gravity or accelerometer sensor and a magnetometer.
		return (gravitySensorList.size() > 0 || accelerometerSensorList
				.size() > 0) && (magnetometerSensorList.size() > 0);
	}

	/*
	 * Initialise the response.
	 */
	private void initialise() {
		// Both fields are reset first, so the default branch and the no-op cases leave the value
		// at 0.
		m_errorCode = 0;
		m_deviceBoolean = 0;
		boolean deviceBoolean = false;
		PackageManager packageManager = m_context
				.getPackageManager();
		TelephonyManager telephonyManager = (TelephonyManager) m_context
				.getSystemService("phone");
		// SIM readiness is read once, because cases 4097, 4098, 4115, 4121 and 4122 all depend on
		// it.
		boolean simReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		switch (m_devicePropertyId) {
		case 4097:
			int networkType = telephonyManager.getNetworkType();
			// The network type must lie strictly between the EDGE and LTE constants. LTE itself
			// fails this test and is reported only by case 4098.
			if (simReady && networkType > TelephonyManager.NETWORK_TYPE_EDGE
					&& networkType < TelephonyManager.NETWORK_TYPE_LTE) {
				deviceBoolean = true;
			}
			break;
		case 4098:
			if (simReady
					&& telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
				deviceBoolean = true;
			}
			break;
		case 4099:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.sensor.accelerometer");
			break;
		case 4101:
			deviceBoolean = MrVcUtil.isBatteryPresent(m_context );
			break;
		case 4102:
			deviceBoolean = packageManager.hasSystemFeature("android.hardware.bluetooth");
			break;
		case 4103:
		case 4104:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.camera");
			break;
		case 4105:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.camera.front");
			break;
		case 4106:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.sensor.compass");
			break;
		// These ids are accepted but never evaluated, so they answer 0 with error code 0, unlike
		// unknown ids, which get error code 1.
		case 4100:
			// Fall through
		case 4107:
			//Fall through
		case 4108:
			//Fall through
		case 4112:
			//Fall through
		case 4116:
			break;
		case 4110:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.location.gps");
			break;
		case 4111:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.sensor.gyroscope");
			break;
		case 4113:
			String mediaState = Environment.getExternalStorageState();
			// Any of these four storage states counts as true; every other state returned by
			// getExternalStorageState leaves the value at 0.
			if (mediaState.equals("checking") || mediaState.equals("mounted")
					|| mediaState.equals("mounted_ro")
					|| mediaState.equals("shared")) {
				deviceBoolean = true;
			}
			break;
		case 4114:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.microphone");
			break;
		case 4115:
			deviceBoolean = simReady;
			break;
		case 4117:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.touchscreen.multitouch");
			break;
		case 4118:
			deviceBoolean = hasOrientationSensor();
			break;
		case 4119:
			// True only when the configuration reports no navigation device; a trackball
			// configuration is tested separately by case 4124.
			if (m_context.getResources().getConfiguration().navigation == Configuration.NAVIGATION_NONAV) {
				deviceBoolean = true;
			}
			break;
		case 4120:
			deviceBoolean = packageManager.hasSystemFeature("android.hardware.sensor.light");
			break;
		case 4121:
			//Fall through
		case 4122:
			deviceBoolean = simReady;
			break;
		case 4123:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.touchscreen");
			break;
		case 4124:
			if (m_context.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL) {
				deviceBoolean = true;
			}
			break;
		case 4125:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.wifi");
			break;
		case 4126:
			deviceBoolean = packageManager
					.hasSystemFeature("android.hardware.telephony");
			// The three feature checks are OR-ed, so any one telephony feature is enough to report
			// 1.
			deviceBoolean |= packageManager
					.hasSystemFeature("android.hardware.telephony.cdma");
			deviceBoolean |= packageManager
					.hasSystemFeature("android.hardware.telephony.gsm");
			break;
		default:
			// unknown boolean property
			m_errorCode = 1;
			break;
		}
		// Maps the boolean onto the 0/1 integer that send writes.
		if (deviceBoolean) {
			m_deviceBoolean = 1;
		}
	}

	/**
	 * Send a CMD_DEVICE_BOOL_GET_RESPONSE
	 */
	public void send() {
		// Allocate memory for the CMD_DEVICE_BOOL_GET_RESPONSE
		byte[] buffer = new byte[COMMAND_SIZE];

		// Serialise to byte array
		int position = 0;
		// The header is written first and returns the next write position. The fields then follow
		// in a fixed order: error code, the constant 4, property id and value, two bytes each.
		position = VdCommandHeader.serialize(buffer, position, buffer.length,
				MrVcConstants.CMD_DEVICE_BOOL_GET_RESPONSE, m_transactionId);
		position = ArrayWriter.writeInt2(buffer, position, m_errorCode);
		// The constant 4 is written in this slot for every property and every error code.
		position = ArrayWriter.writeInt2(buffer, position, 4);
		position = ArrayWriter.writeInt2(buffer, position, m_devicePropertyId);
		position = ArrayWriter.writeInt2(buffer, position, m_deviceBoolean);

		// Write to virtual stream
		if (m_vStream != null) {
			m_vStream.writeBytes(buffer, 0, buffer.length);
		}
	}
}
