/*
 * Builds a fixed-size keyboard-state reply from a KeyboardStateInformation and writes it to a
 * VirtualStream. The constructor derives the keyboard type and state flags once, through
 * initialise, so later changes to the information object do not reach the reply. Each call to send
 * packs a header and the stored values into a new buffer.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.DeviceInputInformation;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdKeyboardStateGetResponse
{

    /**
     * The fields after the header take 28 bytes (six 2-byte values and four 4-byte reserved
     * words), so any field added to or widened in send must be matched here.
     */
    private final int COMMAND_SIZE = 34;
    private VirtualStream m_vStream;
    private KeyboardStateInformation m_keyboardStateInformation;
    private int m_transactionId;
    private int m_errorCode;
    private int m_keyboardType;
    private int m_keyboardStateFlags;
    private int m_keyboardCapitalization;             
    private int m_keyboardReturnKeyType;    
    
    public MRVCCmdKeyboardStateGetResponse(VirtualStream vStream, int transactionId, int errorCode, KeyboardStateInformation keyboardStateInformation)
    {
        m_vStream = vStream;
        m_transactionId = transactionId;
        m_errorCode= errorCode;
        m_keyboardStateInformation = keyboardStateInformation;
        // Use keyboard state information to fill in possible values for parameters in Keyboard State GetResponse
        initialise();
    }
    
    /**
     * Requires a non-null KeyboardStateInformation whose device input information is also
     * non-null, otherwise the constructor fails with a NullPointerException.
     */
    private void initialise()
    {
        DeviceInputInformation deviceInputInformation = m_keyboardStateInformation.getDeviceInputInformation();
        // Initialise keyboard type
        m_keyboardType = 2;
        // Bit 0 is added to the base value of 2, so the type is 3 when input flag 2 is set and 2
        // otherwise.
        if (deviceInputInformation.isSet(2))
            m_keyboardType |= 1;
        // Initialise keyboard state flags
        m_keyboardStateFlags = m_keyboardStateInformation.getAsInt();
        // Set the rest of the properties immediately
        m_keyboardCapitalization = 0; 
        m_keyboardReturnKeyType  = 1;
    }
    
    public void send()
    {
        byte[] buffer = new byte[COMMAND_SIZE];
        int offset = 0;
        
        offset = VdCommandHeader.serialize(buffer,
                offset, COMMAND_SIZE, MrVcConstants.CMD_KEYBOARD_STATE_GET_RESPONSE, m_transactionId);
        offset = ArrayWriter.writeInt2(buffer, offset, m_errorCode);
        offset = ArrayWriter.writeInt2(buffer, offset, 7);  
        offset = ArrayWriter.writeInt2(buffer, offset, m_keyboardType);  
        offset = ArrayWriter.writeInt2(buffer, offset, m_keyboardStateFlags);  
        offset = ArrayWriter.writeInt2(buffer, offset, m_keyboardCapitalization);  
        offset = ArrayWriter.writeInt2(buffer, offset, m_keyboardReturnKeyType );  
        offset = ArrayWriter.writeInt4(buffer, offset, 0);  // Reserved
        offset = ArrayWriter.writeInt4(buffer, offset, 0);  // Reserved
        offset = ArrayWriter.writeInt4(buffer, offset, 0);  // Reserved      
        offset = ArrayWriter.writeInt4(buffer, offset, 0);  // Reserved

        // With a null stream the buffer is still built but nothing is sent.
        if (m_vStream != null)
            m_vStream.writeBytes(buffer, 0, COMMAND_SIZE);
    }
}
