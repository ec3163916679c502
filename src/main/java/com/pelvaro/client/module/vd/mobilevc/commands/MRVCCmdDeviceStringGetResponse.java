package com.pelvaro.client.module.vd.mobilevc.commands;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.DeviceIdentity;

import sessionservice.SessionManager;

import app.logging2.Logger2;

import java.io.UnsupportedEncodingException;

/**
 * Builds and sends the answer to a string property query. The string goes after a fixed 16-byte
 * block and is located by a length and offset pair.
 */
public class MRVCCmdDeviceStringGetResponse {
	private final int COMMAND_SIZE = 16;
	private VirtualStream m_vStream;
	private int m_transactionId;
	private Context m_context;
	private int m_devicePropertyId;
	private BluetoothAdapter m_BluetoothAdapter = null;
	private int m_errorCode;
	private byte[] m_deviceString;
	private int m_deviceStringOffset;
	private int m_deviceStringLength;

	/**
	 * Resolved once per instance and used to encode the reply string.
	 */
	private final String UTF8_CHARSET = DeviceUtils.getCharsetName("UTF8");
	private static final String TAG = "MRVCCmdDeviceStringGetR";
	/**
	 * Both MAC address properties always return this fixed value. The real address is never read.
	 */
	private final String CONSTANT_MAC_ADDRESS = "02:00:00:00:00:00";

	/**
	 * Create a new MRVC CMD_DEVICE_STRING_GET_RESPONSE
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
	public MRVCCmdDeviceStringGetResponse(VirtualStream vStream,
			int transactionId, Context context, int devicePropertyId) {
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_context = context;
		m_devicePropertyId = devicePropertyId;
		initialise();
	}

	/**
	 * Get default bluetooth adapter.
	 * 
	 * @return Default bluetooth adapter.
	 */
	private synchronized BluetoothAdapter getDefaultBluetoothAdapter() {
		final boolean[] ready = { false };

		// The adapter is obtained on a new thread that has its own Looper.
		new Thread() {

			public void run() {

				Looper.prepare();

				m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// releases ready lock, notifies the waiting thread
				synchronized (ready) {
					ready[0] = true;
					ready.notify();
				}

				// quit() is called first, so the loop returns and the thread ends
				Looper.myLooper().quit();
				Looper.loop();
			}

		}.start();

		// holds lock, blocks until notification of completion is received
		synchronized (ready) {

			// another thread could have called notify and released lock
			if (!ready[0]) {
				try {

					// holds lock, blocks until notification of completion is
					// received
					ready.wait();
				} catch (InterruptedException ie) {

				}
			}
		}
		return m_BluetoothAdapter;
	}

	/*
	 * Get size of the response.
	 * 
	 * @return Size of the response.
	 */
	private int getSize() {
		// The fixed 16 bytes plus the UTF-8 byte length, not the character count. For example,
		// "Pixel" gives 16 + 5 = 21.
		return COMMAND_SIZE + m_deviceStringLength;
	}

	/*
	 * Initialise the response
	 */
	private void initialise() {
		m_errorCode = 0;
		String deviceString = null;
		if (m_devicePropertyId == 1) {
			deviceString = Build.MANUFACTURER;
		} else if (m_devicePropertyId == 2) {
			deviceString = Build.MODEL;
		} else if (m_devicePropertyId == 3) {
			deviceString = DeviceIdentity.getDeviceUuid(SessionManager
					.getInstance().getContext());
		} else if (m_devicePropertyId == 4) {
			BluetoothAdapter bluetoothAdapter;
			bluetoothAdapter = getDefaultBluetoothAdapter();
			// The name is reported only while Bluetooth is enabled. Otherwise no string is set and
			// error 7 follows.
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				deviceString = bluetoothAdapter.getName();
			}
		} else if (m_devicePropertyId==5 ||
				m_devicePropertyId==6) {
			deviceString = CONSTANT_MAC_ADDRESS;
		} else {
			// unknown string property
			m_errorCode = 1;
		}
		// The string always starts right after the fixed block, even when it is empty.
		m_deviceStringOffset = COMMAND_SIZE;
		m_deviceStringLength = 0;
		byte[] data = null;
		if (deviceString != null) {
			try {
				data = deviceString.getBytes(UTF8_CHARSET);
				m_deviceString = data;
				m_deviceStringLength = m_deviceString.length;
			} catch (UnsupportedEncodingException e) {
				Logger2.error(TAG, Logger2.stackTraceOf(e));
			}
		} else if (m_errorCode == 0) {
			// the value could not be obtained
			m_errorCode = 7;
		}
	}

	/**
	 * Send a CMD_DEVICE_STRING_GET_RESPONSE
	 */
	public void send() {
		// Allocate memory for the CMD_DEVICE_STRING_GET_RESPONSE
		byte[] buffer = new byte[getSize()];

		// Serialise to byte array
		int position = 0;
		position = VdCommandHeader.serialize(buffer, position, buffer.length,
				MrVcConstants.CMD_DEVICE_STRING_GET_RESPONSE, m_transactionId);
		position = ArrayWriter.writeInt2(buffer, position, m_errorCode);
		position = ArrayWriter.writeInt2(buffer, position, 4);
		position = ArrayWriter.writeInt2(buffer, position, m_devicePropertyId);
		// Length and offset are each written as 2 bytes, so a string of 65536 bytes or more does
		// not fit.
		position = ArrayWriter.writeInt2(buffer, position, m_deviceStringLength);
		position = ArrayWriter.writeInt2(buffer, position, m_deviceStringOffset);
		if (m_deviceStringLength > 0) {
			System.arraycopy(m_deviceString, 0, buffer, position,
					m_deviceStringLength);
		}
		// Write to virtual stream
		if (m_vStream != null) {
			m_vStream.writeBytes(buffer, 0, buffer.length);
		}
	}
}
