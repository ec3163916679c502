package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host query for one boolean device property. The answer is built by MRVCCmdDeviceBoolGetResponse.
 */
public class MRVCCmdDeviceBoolGetRequest implements MRVCHost2ClientCommand {
    private VdCommandHeader m_commandHeader;
    private int             m_devicePropertyId;

    /**
     * Create a new MRVC CMD_DEVICE_BOOL_GET_REQUEST
     */
    public MRVCCmdDeviceBoolGetRequest() {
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
     * Initialise CMD_DEVICE_BOOL_GET_REQUEST
     * 
     * @param commandHeader Command header.
     * @param vStream       Virtual stream.
     */
    public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
        m_commandHeader    = commandHeader;
        // The body is just a 2-byte property id. Any id is accepted here, and unknown ids are
        // rejected only when the response is built.
        m_devicePropertyId = vStream.readInt2();
    }
    
    /**
     * Set the device property id.
     * @param devicePropertyId - The device property id.
     */
    public void setDevicePropertyId(int devicePropertyId) {
        // Lets the id be set without a stream, for example when a request is built locally.
        m_devicePropertyId = devicePropertyId;
    }
}
