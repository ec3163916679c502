package com.pelvaro.client.hdxcast;

/**
 * What the hub's device description gives: whether it was read, the TLS port ("0" for plain
 * http), the spec version and the device uuid.
 */
class DeviceInfo {
	final boolean success;
	final String sslPort;
	final String specVersion;
	final String uuid;

	DeviceInfo(boolean success, String sslPort, String specVersion, String uuid) {
		this.success = success;
		this.sslPort = sslPort;
		this.specVersion = specVersion;
		this.uuid = uuid;
	}
}
