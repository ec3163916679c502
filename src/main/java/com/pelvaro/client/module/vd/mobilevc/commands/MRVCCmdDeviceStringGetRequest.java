/*
 * Decodes a host query for one string-valued device property. initialise stores the header and
 * reads a single two-byte property id, and toString names the requested property for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdDeviceStringGetRequest implements MRVCHost2ClientCommand {
    private VdCommandHeader m_commandHeader;
    private int             m_devicePropertyId;

    /**
     * Create a new MRVC CMD_DEVICE_STRING_GET_REQUEST
     */
    public MRVCCmdDeviceStringGetRequest() {
    }

    /**
     * Get the device property id.
     * 
     * @return  The device property id.
     */
    public int getDevicePropertyId() {
        return m_devicePropertyId;
    }

    /**
     * Get VD command header.
     * 
     * @return  Vd command header.
     */
    public VdCommandHeader getVdCommandHeader() {
        return m_commandHeader;
    }

    /**
     * Initialise CMD_DEVICE_STRING_GET_REQUEST
     * 
     * @param commandHeader Command header.
     * @param vStream       Virtual stream.
     */
    public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
        m_commandHeader    = commandHeader;
        // Only this one value follows the header. The id is stored without a range check, so an
        // unknown id is kept as is.
        m_devicePropertyId = vStream.readInt2();
    }
    
    public String toString() {
    	String s=  "CMD_DEVICE_STRING_GET_REQUEST. Device property requested is: ";
    	// The checks are independent, but the ids are distinct, so at most one name is appended.
    	// For an id outside 1 to 6, such as 7, the text ends right after the colon and space.
    	if(m_devicePropertyId == 1) {
    		s = s + "DEVICE_MANUFACTURER";
        }
    	if(m_devicePropertyId == 2) {
    		s = s + "DEVICE_MODEL";
        }
    	if(m_devicePropertyId == 3) {
    		s = s + "DEVICE_SERIAL_NUMBER";
        }
    	if(m_devicePropertyId == 4) {
    		s = s + "DEVICE_GIVEN_NAME";
        }
    	if(m_devicePropertyId == 5) {
    		s = s + "DEVICE_WIFI_MAC_ADDRESS";
        }
    	if(m_devicePropertyId == 6) {
    		s = s + "DEVICE_BLUETOOTH_MAC_ADDRESS";
        }
        return s ;
    }
}
