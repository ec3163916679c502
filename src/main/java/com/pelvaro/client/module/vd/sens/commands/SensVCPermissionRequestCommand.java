/*
 * Parses a permission request from the host. The payload is two readInt2 values, location
 * permissions first and sensor permissions second, exposed through getters once initialise has
 * run.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SensVCPermissionRequestCommand implements SensVcHost2ClientCommand {

	private SensVdCommandHeader m_commandHeader;
	private int m_sensorPermissions;
	private int m_locationPermissions;

	public int getLocationPermissions() {
		return m_locationPermissions;
	}

	public int getSensorPermissions() {
		return m_sensorPermissions;
	}

	@Override
	public SensVdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	@Override
	public void initialise(SensVdCommandHeader header, VirtualStream vstream) throws EOFException {
		m_commandHeader = header;
		// The read order fixes the meaning. Swapping these two lines would swap the location and
		// sensor values.
		m_locationPermissions = vstream.readInt2();
		m_sensorPermissions = vstream.readInt2();
	}
}
