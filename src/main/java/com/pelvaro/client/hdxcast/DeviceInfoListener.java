/*
 * Receives the outcome of a device details lookup along with its fields.
 */
package com.pelvaro.client.hdxcast;

public interface DeviceInfoListener {
	void onDeviceInfo(boolean success, String sslPort, String specVersion,
			String uuid);
}
