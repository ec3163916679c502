/*
 * Handles the client end of the TUI virtual channel. processCommand reads each command's 4-byte
 * header and picks a handler by id. A bind request has its capabilities read and is answered with
 * an empty capability list. A bind commit only has its capabilities read. A UI message is parsed
 * and passed to the logon dialog callback, which is also started and stopped with the driver when
 * one is set.
 */
package com.pelvaro.client.module.vd.tui;

import logon.LogonDialogCallback;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

import app.logging2.Logger2;

public final class TuiVirtualDriver extends VirtualDriver {
    private static final String TAG = "TuiVirtualDriver";
    
    private static final int TUICIVD_CMD_BIND_REQUEST = 0;
    private static final int TUICIVD_CMD_BIND_COMMIT = 1;
    private static final int TUICIVD_CMD_BIND_RESPONSE = 128;
    private static final int TUICIVD_CMD_UI_MSG_REQUEST = 2;
    public static final int PACKET_HEADER_SIZE = 4;
    private static final String CTXTUI_VIRTUAL_CHANNEL_NAME = "CTXTUI\0";
    private LogonDialogCallback m_logonDialogCallback;
    /**
     * Channel settings handed to the superclass constructor; the name is passed with its trailing
     * NUL.
     */
    private static VirtualDriverParameters m_vdParameters = new VirtualDriverParameters("Transparent User Interface Virtual Channel",
            1, 1, CTXTUI_VIRTUAL_CHANNEL_NAME, 8192, 
                    1, 0 );

    

    @Override
    public void initialize(PropertySource vdPropertySource) throws ModuleException {
    }

    /**
     * Reads the capability list header and skips getSize() minus getOCapBlocks() bytes. It then
     * reads getNCapBlocks() capability heads, skipping each one's cap size less 4, so the stream
     * ends after the packet.
     */
    private void consumeCapabilitiesPacket() throws EOFException {
        VDCapList capList = VDCapList.createFromWire(vStream);
        vStream.skipBytes(capList.getSize() - capList.getOCapBlocks());
        for (int i = 0; i < capList.getNCapBlocks(); ++i) {
            VDCapHead capHead = VDCapHead.createFromWire(vStream);
            //skip rest of the cap
            vStream.skipBytes(capHead.getCapSize() - 4);
        }
    }

    private void processBindCommit(TuiCommandHeader commandHeader) throws EOFException {
        consumeCapabilitiesPacket();		
    }

    /**
     * Replies only after the request's capabilities are consumed, so the stream is left at the
     * next command.
     */
    private void processBindRequest(TuiCommandHeader commandHeader) throws EOFException {
        consumeCapabilitiesPacket();
        sendBindResponse();
    }

    /**
     * Needs setLogonDialogCallback to have been called first. A message without a progress bar
     * reports position 100, and one without status text reports null. Parse and encoding errors
     * become EOFException, the only checked type this method declares.
     */
    private void processUiMessage(TuiCommandHeader commandHeader) throws EOFException {
        try {
            TuiUiMessage uiMessage = TuiUiMessage.createFromStream(vStream, commandHeader);
            StringElementBlock statusInfo = uiMessage.getStatusStringInformation();
            ProgressBarElementBlock progressInfo = uiMessage.getProgressBarInformation();

            m_logonDialogCallback.update(uiMessage.getAppName(), statusInfo != null ? statusInfo.getStatusString() : null, 
                    progressInfo != null ? progressInfo.getCurrentPos() : 100);

        } catch (UnsupportedEncodingException e) {
        	Logger2.logError(TAG, "Error message : " + Logger2.getStackTrace(e));
            throw new EOFException();
        } catch (VirtualChannelParseException f){
            throw new EOFException();
        }
    }

    @Override
    protected void processCommand() throws Exception {
        TuiCommandHeader commandHeader = TuiCommandHeader.createFromStream(vStream);

        switch (commandHeader.getCommandId()) {
            case TUICIVD_CMD_BIND_REQUEST:
                processBindRequest(commandHeader);
                break;

            case TUICIVD_CMD_BIND_COMMIT:
                processBindCommit(commandHeader);
                break;

            case TUICIVD_CMD_UI_MSG_REQUEST:
                processUiMessage(commandHeader);
                break;
        }
    }

    /**
     * Header and empty capability list share one array: the header at offset 0 carries the list
     * size and command id 128, and its serialize result is the offset where the list is written.
     */
    private void sendBindResponse() {
    	VDCapList capList = new VDCapList(0);
    	byte[] rspArray = new byte[capList.getSize() + PACKET_HEADER_SIZE];
    	capList.serialize(rspArray, new TuiCommandHeader(capList.getSize(), TUICIVD_CMD_BIND_RESPONSE).serialize(rspArray, 0));
        vStream.writeBytes(rspArray, 0, rspArray.length);
        vStream.flush();
    }

    public void setLogonDialogCallback(LogonDialogCallback logonDialogCallback) {
        m_logonDialogCallback = logonDialogCallback;
    }

    /**
     * Start and stop reach the callback only when one has been set.
     */
    @Override
    protected void driverStart() {
        if (m_logonDialogCallback != null)
            m_logonDialogCallback.start();
    }

    @Override
    protected void driverShutdown() {
        if (m_logonDialogCallback != null)
            m_logonDialogCallback.stop();
    }

    public TuiVirtualDriver() {
        super(m_vdParameters);
    }
}
