/*
 * Builds a fixed-size permission response message from two permission bit masks and writes it to a
 * virtual stream. The constructor stores the stream and both masks. send() fills a buffer with the
 * command header, then the location mask, then the sensor mask. toString() decodes the same masks
 * into readable flag names.
 */
package com.pelvaro.client.module.vd.sens.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.sens.SensVcConstants;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

public class SensVCPermissionResponseCommand {

	/**
	 * Total message length, passed both to the header and to writeBytes, so it must cover the
	 * header plus both written values.
	 */
	private final static int COMMAND_SIZE = 8;

	//fields
	private int m_locationPermissions;
	private int m_sensorPermissions;

	//reference to stream
	private VirtualStream m_vStream;

	public SensVCPermissionResponseCommand(VirtualStream vStream, int locationPermissions, int sensorPermissions) {
		m_vStream = vStream;
		m_locationPermissions = locationPermissions;
		m_sensorPermissions = sensorPermissions;
	}
    
    public void send() {
            
            byte[] buffer = new byte[COMMAND_SIZE];
            int offset = 0;
            offset = SensVdCommandHeader.serialize(buffer, offset, COMMAND_SIZE, SensVcConstants.CMD_SENSVC_PERMISSION_RESPONSE);
            offset = ArrayWriter.writeInt2(buffer, offset, m_locationPermissions);
            offset = ArrayWriter.writeInt2(buffer, offset, m_sensorPermissions);
            
            // With a null stream the buffer is still built, but nothing is sent and no error is
            // raised.
            if(m_vStream != null){
            	m_vStream.writeBytes(buffer, 0, COMMAND_SIZE);
            }
            
    }
	
    @Override
    public String toString() {
    	String commandString = "CMD_SENSVC_PERMISSION_RESPONSE. Location permissions are = ";
    	// Each set bit appends one name, so location 3 with sensor 0x21 yields LATLONG, GEOLOC,
    	// BIOMETRIC and MOTION; bits not tested here are left out of the text.
    	if((m_locationPermissions & 1) != 0) {
    		commandString += "SENSVC_REQUEST_LATLONG_PERM ";
    	}
    	if((m_locationPermissions & 2) != 0) {
    		commandString += "SENSVC_REQUEST_GEOLOC_PERM ";
    	}
    	commandString += "\nSensor permissions are = ";
    	if((m_sensorPermissions & 1) != 0) {
    		commandString += "SENSVC_REQUEST_BIOMETRIC_PERM ";
    	}
       	if((m_sensorPermissions & 2) != 0) {
    		commandString += "SENSVC_REQUEST_ELECTRICAL_PERM ";
    	}
       	if((m_sensorPermissions & 4) != 0) {
    		commandString += "SENSVC_REQUEST_ENVIRON_PERM ";
    	}
       	if((m_sensorPermissions & 8) != 0) {
    		commandString += "SENSVC_REQUEST_LIGHT_PERM ";
    	}
       	if((m_sensorPermissions & 0x10) != 0) {
    		commandString += "SENSVC_REQUEST_MECH_PERM ";
    	}
       	if((m_sensorPermissions & 0x20) != 0) {
    		commandString += "SENSVC_REQUEST_MOTION_PERM ";
    	}
       	if((m_sensorPermissions & 0x40) != 0) {
    		commandString += "SENSVC_REQUEST_ORIENT_PERM ";
    	}
       	if((m_sensorPermissions & 0x80) != 0) {
    		commandString += "SENSVC_REQUEST_SCANNER_PERM ";
    	}
       	
       	return commandString;
    	    	
    }
	
}
