package com.pelvaro.client.module.vd.cvc;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.Toast;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.AppLauncher;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.cdm.CDMVirtualDriver;
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository;
import com.pelvaro.client.module.vd.euem.EuemInfo;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.gui.MediaStorageListener;
import com.pelvaro.hdx.client.gui.MediaStorageMonitor;
import com.pelvaro.hdx.client.icaprofile.IcaProfileReader;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.AppLaunchListener;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;
import com.pelvaro.hdx.client.util.Utf16Bytes;

import app.android.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import app.cas.events.CasEventHandler;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsTracker;

/**
 * The Control Virtual Channel.
 */
public class CTLVirtualDriver extends VirtualDriver implements AppLauncher, AppLaunchListener,
        MediaStorageListener {

    private static final String TAG = "CTLVC";

    private static final VirtualDriverParameters CTL_MODULE_PARAMETERS = new VirtualDriverParameters("Control", 1,
            2, "CTXCTL ", 2048, 1, 0);

    // Operations used by ICA and the client to bind and configure virtual channel modules.
    private static final byte ICACC_BIND_REQUEST = 0x00;

    private static final byte ICACC_BIND_RESPONSE = 0x01;

    // Operation used by ICA and the client to commit to the agreed upon configuration.
    private static final byte ICACC_BIND_COMMIT = 0x02;

    // Operation used by the client to launch an application on the ICA server.
    private static final byte ICACC_LAUNCH_REQUEST = 0x03;

    // Operation used by ICA to return application linking (success/fail).
    private static final byte ICACC_LAUNCH_RESPONSE = 0x04;

    private static final byte ICACC_SFTA_URL_LAUNCH_REQUEST = 0x09;

    private static final byte ICACC_SFTA_URL_RESPONSE = 0x0A;

    private static final byte ICACC_PNP_EVENT_REQUEST = 0x0B;

    private static final byte ICACC_PNP_EVENT_RESPONSE = 0x0C;

    private static final byte ICACC_SESSION_EVENT = 0x0F;
    // Capability types (various)
    private static final byte ICACC_CAPABILITY_VERSION = 0x01;

    private static final byte ICACC_CAPABILITY_ENCODING = 0x02;

    private static final byte ICACC_CAPABILITY_LAUNCH_PARAMETERS = 0x03;

    private static final byte ICACC_CAPABILITY_INITIAL_PROGRAM = 0x05;

    private static final byte ICACC_CAPABILITY_SFTA = 0x06;

    private static final byte ICACC_CAPABILITY_PNP = 0x07;

    private static final byte ICACC_CAPABILITY_SESSION_EVENT = 0x0A;

    // Possible values for ICACC_CAPABILITY_ENCODING
    private static final byte ICACC_ENCODING_UNICODE = 0x02;

    // Current version of ICACC protocol to advertise
    private static final int ICACC_CURRENT_VERSION = 0x01;

    // PNP level needed for dynamic client drive mapping.
    private static final int ICACC_PNP_LEVEL_DCDM = 2;

    // Session event element types.
    private static final int CTXCTL_EL_TYPE_SESSION_EVENT_STATE = 1;

    private static final int CTXCTL_EL_TYPE_SESSION_EVENT_GUID = 2;

    // Bind response has uint16 capabilities length followed by the capability items.
    private static final int BIND_RESPONSE_LENGTH = 4;

    // Launch request header length
    private static final int LAUNCH_REQUEST_LENGTH = 12;

    // PNP event request data length.
    private static final int PNP_EVENT_REQUEST_DATA_LENGTH = 20;

    // PNP event responsedata length
    private static final int PNP_EVENT_RESPONSE_DATA_LENGTH = 20;

    // Client generic parameter capability length
    private static final int GENERIC_PARAMETERS_CAP_LENGTH = 10;

    // SFTA url response code.
    private static final int ICACC_SFTA_URL = 0x01;

    // Response length
    private static final int SFTA_RESPONSE_LENGTH = 4;

    // Currently spec says no use, so return 0 so its defined.
    private static final int ICACC_LAUNCH_FLAGS_DEFAULT = 0x00;

    // One flag for client to tell host that initial program is supported.
    private static final byte ICACC_FLAG_INITIAL_PROGRAM_SUPPORT = 1;

    // Notifies about media storage attach and detach events.
    private MediaStorageMonitor mediaStorageManager;

    // Whether the static and dynamic CDM analytics events were already sent.
    private static boolean isSent_staticCdm = false;

    /**
     * These flags are static, so each analytics event is sent at most once per process across all
     * sessions.
     */
    private static boolean isSent_dynamicCdm = false;

    // Initial program from the ICA file.
    private String initialProgram;

    // Indicates if the a long command line property is set for initial program launch
    private String longCommandLine;

    // PNP event codes and result codes.
    public static final int CTXPNP_CONFIGCHANGECANCELED = 0xFFFF;

    public static final int CTXPNP_CONFIGCHANGED = 0x0019;

    public static final int CTXPNP_QUERYCHANGECONFIG = 0x0018;

    public static final int CTXPNP_DEVNODES_CHANGED = 0x0007;

    public static final int CTXPNP_DEVICEARRIVAL = 0x8000;

    public static final int CTXPNP_DEVICEQUERYREMOVE = 0x8001;

    public static final int CTXPNP_DEVICEQUERYREMOVEFAILED = 0x8002;

    public static final int CTXPNP_DEVICEREMOVECOMPLETE = 0x8004;

    public static final int CTXPNP_DEVICEREMOVEPENDING = 0x8003;

    public static final int CTXPNP_DEVICETYPESPECIFIC = 0x8005;

    public static final int CTXPNP_CUSTOMEVENT = 0x8006;

    private static final int CTXPNP_TYPE_STATUS_DEVICE_MAPPING = 0;

    private static final int CTXPNP_STATUS_DEVICE_MAPPING_LENGTH = 4;

    private static final int CTXPNP_S_OK = 0x0;

    private static final int CTXPNP_W_S_SIGNAL_DEVICE_CHANGE_FAILED = 0x00040002;

    private static final int CTXPNP_S_SESSION_DISCONNECT = 0x00040000;

    private static final int CTXPNP_S_SESSION_RECONNECT = 0x00040001;

    private static final int CTXPNP_E_NOTIMPL = 0x80004001;

    private static final int CTXPNP_E_NOINTERFACE = 0x80004002;

    private static final int CTXPNP_E_NO_LICENSE = 0x80040000;

    private static final int CTXPNP_E_POINTER = 0x80004003;

    private static final int CTXPNP_E_ABORT = 0x80004004;

    private static final int CTXPNP_E_FAIL = 0x80004005;

    private static final int CTXPNP_E_UNEXPECTED = 0x8000FFFF;

    private static final int CTXPNP_E_ACCESSDENIED = 0x80070005;

    private static final int CTXPNP_E_HANDLE = 0x80070006;

    private static final int CTXPNP_E_OUTOFMEMORY = 0x8007000E;

    private static final int CTXPNP_E_INVALIDARG = 0x80070057;

    private static final int CTXPNP_E_INSUFFICIENT_BUFFER = 0x8007007A;

    private static final int CTXPNP_E_DEVICE_CUSTOM_ACTION_FAILURE = 0x80040002;

    private static final int CTXPNP_E_DEVICE_MAPPING_FAILURE = 0x80040001;

    private static final int CTXPNP_DEVICE_INTERFACE_LENGTH = 32;

    private static final int CTXPNP_TYPE_DEVICE_INTERFACE = 5;

    private static final int CTXPNP_ELEMENT_HEADER_LENGTH = 8;
    private static final String CDM_FILEPATH = "\\\\Client\\C$";

    // Internal control variable to indicate if the host has indicated that it supports file open redirection
    private boolean canDoSFTA;

    // Session sharing key from the ICA file.
    private String sessionSharingkey;

    // Sequence number for PNP event requests.
    private int dcdmSequenceNumber = 100;

    // Control variable that indicates the Maximum Command Line length supported by the host.
    private int maxCmdLineLength = 0;

    // Method level variable used to track if we received the bind commit and have progressed to final state of launching ica file.
    private boolean hasCommitted = false;

    // A stack of app launch callback handlers running above this driver.
    private Stack launchCallbacks = new Stack();

    // indicates channel state
    private boolean channelActive = false;

    // The ICA session stack.
    private IcaSessionStack stack;

    // Serializes storage attach and detach handling without holding the driver lock.
    private final Object storageLock = new Object();

    public CTLVirtualDriver() {
        super(CTL_MODULE_PARAMETERS);
    }

    /**
     * Maps a local path to the client drive share. For example "/storage/emulated/0/Docs/a.txt",
     * with that directory as external storage, becomes "\\Client\C$\Docs\a.txt".
     */
    private String convertToCDMFPath(String fileName) {
        String basePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String relativePath;
        int index = fileName.indexOf(basePath);
        // Without the storage prefix, the whole path is kept and only its slashes are turned into
        // backslashes.
        if (index != -1) {
            relativePath = fileName.substring(index + basePath.length());
        } else {
            relativePath = fileName;
        }
        relativePath = relativePath.replace('/', '\\');
        return "\\\\Client\\C$" + relativePath;
    }

    /**
     * Keeps everything from "/root" onward; for example "x/root/a.doc" gives
     * "\"FileOnCloudStorage\" \"0+/root/a.doc". A path without "/root" yields an empty command
     * line.
     */
    private String convertToGDrivePath(String fileName) {
        String relativePath;
        int index = fileName.indexOf("/root");

        if (index != -1) {
            relativePath = fileName.substring(index);
        } else {
            return "";
        }

        return "\"FileOnCloudStorage\" \"0+" + relativePath;
    }

    private String generateSessionGUID(byte[] buf, int offset) {
        //Setup offsets
        String guid = null;
        int os = offset;
        int ol = os + 4;
        int ow1 = ol + 2;
        int ow2 = ow1 + 2;
        int ob = ow2;
        byte[] bs = new byte[8];

        // A GUID needs 16 bytes: a 4-byte int, two 2-byte words and 8 single bytes, so the buffer
        // must reach offset + 16.
        if (buf.length < ob + 8) {
            Logger2.info(TAG, "Buffer did not have enough bytes");
        } else {
            int l = LittleEndianCodec.readInt32At(buf, os);
            int w1 = LittleEndianCodec.readUint16At(buf, ol);
            int w2 = LittleEndianCodec.readUint16At(buf, ow1);
            int k = 0;

            for (int i = ob; i < ob + 8; i++) {
                bs[k++] = (byte) LittleEndianCodec.readUint8At(buf, i);
            }

            // Format the GUID string: {1a0649d0-90e0-11e1-b0b5-0002a5d5c51b}
            String s = "{" + String.format("%08x", l) + "-" + String.format("%04x", w1) + "-" + String.format("%04x", w2) + "-"
                    + String.format("%02x", bs[0]) + String.format("%02x", bs[1]) + "-" + String.format("%02x", bs[2])
                    + String.format("%02x", bs[3]) + String.format("%02x", bs[4]) + String.format("%02x", bs[5])
                    + String.format("%02x", bs[6]) + String.format("%02x", bs[7]) + "}";
            // The first three groups are zero-padded to 8, 4 and 4 hex digits; for example a first
            // word of 0x0a06 prints as "0a06". The last 8 bytes are always two digits each.
            guid = s;
        }
        return guid;
    }

    // Creates and returns the byte array for CTXPNP_GUID
    private ByteArrayOutputStream getCtxPnpGuid(int typedata) {
        ByteArrayOutputStream pnpGuid = new ByteArrayOutputStream();

        // The drive mapping level yields exactly 16 bytes. Any other level yields an empty stream,
        // which would leave the device element 16 bytes shorter than its declared 0x28.
        switch (typedata) {
            case ICACC_PNP_LEVEL_DCDM:

                // The ctxpnpguid for Drive Mapping.
                pnpGuid.write(Integer.parseInt("42", 16));
                pnpGuid.write(Integer.parseInt("F7", 16));
                pnpGuid.write(Integer.parseInt("EE", 16));
                pnpGuid.write(Integer.parseInt("D6", 16));
                LittleEndianCodec.writeUint16(pnpGuid, Integer.parseInt("FFE3", 16));
                LittleEndianCodec.writeUint16(pnpGuid, Integer.parseInt("4495", 16));
                pnpGuid.write(Integer.parseInt("91", 16));
                pnpGuid.write(Integer.parseInt("26", 16));
                pnpGuid.write(Integer.parseInt("B1", 16));
                pnpGuid.write(Integer.parseInt("56", 16));
                pnpGuid.write(Integer.parseInt("49", 16));
                pnpGuid.write(Integer.parseInt("3C", 16));
                pnpGuid.write(Integer.parseInt("2D", 16));
                pnpGuid.write(Integer.parseInt("C8", 16));
                break;
            default:
                Logger2.info(TAG, "Unknown pnp level");
                break;
        }

        return pnpGuid;
    }

    // Throws if the given range does not lie within the message body.
    private static void checkRange(byte[] buf, int offset, int length) throws ProtocolException {
        // Written as offset > length - len rather than offset + len > length, so a large offset
        // cannot overflow int and pass the check.
        if (offset < 0 || length < 0 || offset > buf.length - length) {
            throw new ProtocolException("Control Virtual Channel message too short");
        }
    }

    // Handle app launch response
    private synchronized void handleLaunchResponse(byte[] data) throws IOException {
        checkRange(data, 0, 4);
        long handle = LittleEndianCodec.readInt32At(data, 0);
        // Launch responses are matched to listeners by popping the most recently pushed one, so
        // responses are assumed to arrive in reverse order of requests. The first 4 body bytes are
        // the value passed to the listener.
        AppLaunchListener listener = (AppLaunchListener) launchCallbacks.pop();

        if (listener != null) {
            listener.appLaunchStatus((int) handle);
        }
    }

    // Treatment and handling of Client recieved Pnp requests ( from host ) .
    private void handlePnpEventRequest(byte[] data) {
        // Only a 60-byte request, the same size this driver sends, is parsed. The fields are read
        // and logged, and no reply is sent.
        if (data.length == 60) {
            byte[] guid = new byte[8];
            int os = 0;

            // Read guid
            for (int i = 0; i < 8; i++) {
                guid[i] = (byte) LittleEndianCodec.readUint8At(data, os + i);
            }

            // Read event level.
            os += 8;
            final int pnpLevel = LittleEndianCodec.readInt32At(data, os);

            // Read event type.
            os += 4;
            short eventType = LittleEndianCodec.readInt16At(data, os);
            Logger2.info(TAG, "Pnp request sent from Host, pnp event :" + eventType);
        }
    }

    // Treatment and handling of Client recieved Pnp Response
    private void handlePnpEventResponse(byte[] data) {
        // Only 32-byte bodies are handled; any other size is ignored silently. Layout: 8-byte
        // guid, int sequence number, short level, uint16 element offset, int flags.
        if (data.length == 32) {
            byte[] ctxPnpGuid = new byte[8];
            int os = 0;

            // Read guid
            for (int i = 0; i < 8; i++) {
                ctxPnpGuid[i] = (byte) LittleEndianCodec.readUint8At(data, os + i);
            }

            os += 8;

            // Sequence Number assigned to this request
            final int seqNumber = LittleEndianCodec.readInt32At(data, os);

            // Read event level.
            os += 4;
            final int pnpLevel = LittleEndianCodec.readInt16At(data, os);

            // Read offset of the element.
            os += 2;
            final int elementOffset = LittleEndianCodec.readUint16At(data, os);
            os += 2;
            final int flags = LittleEndianCodec.readInt32At(data, os);
            // The element needs 12 bytes (padding, type, status) from elementOffset, so offsets
            // beyond length - 12 are rejected before reading.
            if (elementOffset > data.length - 12) {
                Logger2.error(TAG, "handlePnpEventResponse: Invalid element offset: " + elementOffset);
                return;
            }
            os = elementOffset;
            final int padding = LittleEndianCodec.readInt32At(data, os);
            os += 4;
            int elementType = LittleEndianCodec.readInt32At(data, os);
            os += 4;

            switch (elementType) {
                case CTXPNP_TYPE_STATUS_DEVICE_MAPPING: {
                    break;
                }

                default: {
                    Logger2.error(TAG, "Unknown element type: " + elementType);
                }
            }

            int status = LittleEndianCodec.readInt32At(data, os);

            // Print result as a char (drive letter) along with status
            int drive = seqNumber - 1;
            // The sequence number is shown as a drive letter counting from 1 = 'A'; for example 3
            // prints 'C'.
            drive += 65;
            switch (status) {
                case CTXPNP_S_OK: {
                    Logger2.info(TAG, "device successfully mapped to/removed from drive letter : " + (char) drive);
                    break;
                }

                case CTXPNP_E_FAIL: {
                    Logger2.error(TAG, "device failed to map to/removed from drive letter : " + (char) drive);
                    break;
                }

                default: {
                    Logger2.warn(TAG, "handlePnpEventResponse: Unknown status code: " + status);
                }
            }
        }
    }

    // Treatment and handling of returned url rescode from host.
    private void handleSFTA(byte[] data) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();

        // Read String: rescode, starting at the offset given by the first field
        checkRange(data, 0, 2);
        // The first uint16 gives the offset of a null-terminated byte string. The scan stops at
        // the terminator or at the end of the body, whichever comes first.
        int os = LittleEndianCodec.readUint16At(data, 0);
        int rs = os;
        int rl = 0;

        while (os < data.length && (char) data[os] != '\0') {
            os++;
        }

        rl = os - rs;
        checkRange(data, rs, rl);
        byte[] rescode = new byte[rl];
        System.arraycopy(data, rs, rescode, 0, rl);

        // Write mssgLength
        LittleEndianCodec.writeInt16(payload, SFTA_RESPONSE_LENGTH);

        // opcode
        payload.write(ICACC_SFTA_URL_RESPONSE);

        // Reserved
        payload.write((byte) 0x00);

        // Response code
        LittleEndianCodec.writeInt32(payload, ICACC_SFTA_URL);

        // The reply is always the same fixed 4-byte body with response code ICACC_SFTA_URL,
        // whatever string was received.
        byte[] b = payload.toByteArray();
        vStream.writeBytes(b, 0, b.length);
        vStream.flush();
    }

    // Treatment and handling of Client recieved Session Events
    private void handleSessionEvent(byte[] data) throws IOException {
        // Offset of the first event element
        checkRange(data, 0, 4);
        // Session event header: a uint16 offset of the first element and a uint16 element count.
        // Both are range-checked together above.
        int os = LittleEndianCodec.readUint16At(data, 0);

        int eventElementNum = LittleEndianCodec.readUint16At(data, 2);

        // Each element has an 8-byte header (result code, element type). os moves by that header
        // only, and the GUID branch reads its 16 data bytes starting at os.
        for (int w = 0; w < eventElementNum; w++) {
            checkRange(data, os, 8);
            int eventResultCode = LittleEndianCodec.readInt32At(data, os);
            os += 4; // even result code
            int elementType = LittleEndianCodec.readInt32At(data, os);
            os += 4; // element type

            switch (elementType) {
                case CTXCTL_EL_TYPE_SESSION_EVENT_STATE: {
                    break;
                }

                case CTXCTL_EL_TYPE_SESSION_EVENT_GUID: {
                    if (FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_analytics_ws", true)) {
                        // A null result means fewer than 16 bytes followed, and no GUID is
                        // recorded. The GUID is stored only while the analytics feature flag is
                        // enabled, which is on by default.
                        String sessionId = generateSessionGUID(data, os);
                        CasEventHandler cas = new CasEventHandler();
                        if (sessionId != null) {
                            cas.setSessionGuid(sessionSharingkey, sessionId, initialProgram, stack.getContext());
                        }
                    }
                    break;
                }

                default: {
                    Logger2.info(TAG, "Unknown element type" + elementType);
                }
            }
        }
    }

    private void initializeMediaStorageInstance() {
        mediaStorageManager = MediaStorageMonitor.getInstance();
    }

    private void mapAttachedStorageDevices() {
        if (HdxUtil.isDcdmFeatureEnabled() == false) {
            return;
        }

        JSONObject sessionInfo = getSessionInfo().getMountedDriveInfo();

        if (!DeviceUtils.isPlatformVersionOk(stack.getContext()))
            return;
        if (sessionInfo == null) {
            return;
        }
        try {
            if (sessionInfo.length() == 0)
                return;
            String tempSessionDriveFilePaths = sessionInfo.get("MountedDriveFilePaths").toString();
            String[] filePathArray = tempSessionDriveFilePaths.split(";");

            //Retrieve the Android SD card state array
            String tempSessionDriveSdCardStates = sessionInfo.get("MountedDriveSdCardStates").toString();
            String[] sdCardStatesArray = tempSessionDriveSdCardStates.split(";");

            //Retrieve the Android SD card volume name array
            String tempSessionDriveSdCardVolumeNames = sessionInfo.get("MountedDriveVolumeNames").toString();
            String[] volumeNamesArray = tempSessionDriveSdCardVolumeNames.split(";");
            // The three semicolon lists are read by the same index, so the state and name lists
            // need at least as many entries as the path list.
            for (int Index = 0; Index < filePathArray.length; Index++) {
                int currDriveCount = stack.updateDriveMapping(filePathArray[Index], sdCardStatesArray[Index], volumeNamesArray[Index]);

                if (currDriveCount > 0) {
                    stack.sendPnpAddEvent(currDriveCount);
                    if (!isSent_staticCdm) {
                        AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Use_of_external_mass_storage",
                                "Static");
                        isSent_staticCdm = true;
                    }
                }
            }
        } catch (JSONException | IOException e) {
            Logger2.error(TAG, "Exception while initializing CDM VC : " + e.getMessage());
        }
    }

    //Read virtual capabilities of host ICA.
    private void readCapabilities(byte[] ica, boolean sendResponse) throws IOException {
        int os = 0;
        byte cs = 0;
        byte ls = 0;
        int cap_type = 0;
        int capDataLen = 0;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte initProgramFlag = 0;

        // The client successfully engaged in a bind request.
        channelActive = true;

        // Offset of the first capability element.
        checkRange(ica, 0, 3);
        // Bind header layout: a uint16 offset to the first capability element, then a one-byte
        // element count. The offset counts from the start of the body, so it is normally 4, just
        // past this header.
        os = LittleEndianCodec.readUint16At(ica, 0);

        // Number of capability elements.
        cs = ica[2];
        int supported_cap = 0;
        // The count byte is a signed Java byte, and the loop runs only while i is below it.
        for (int i = 0; i < cs; ++i) {
            // Each element starts with a uint16 type, a one-byte total element length and a
            // reserved byte, so its data begins 4 bytes in (dataOs).
            checkRange(ica, os, 3);
            cap_type = LittleEndianCodec.readUint16At(ica, os);
            ls = ica[os + 2];

            // Capability data follows the type, the length and a reserved byte.
            int dataOs = os + 2 + 1 + 1;
            switch (cap_type) {
                case ICACC_CAPABILITY_VERSION: {
                    // The version is a byte that we do nothing with yet.
                    checkRange(ica, dataOs, 1);
                    int version = ica[dataOs];
                    if (sendResponse) {
                        supported_cap++;
                        LittleEndianCodec.writeInt16(result, cap_type);

                        // length of the Capability element
                        result.write(ls);

                        // reserved byte
                        result.write(0);

                        // The version is always fixed since we're returning the current version of our code.
                        result.write(ICACC_CURRENT_VERSION);
                        result.write(0);
                        result.write(0);
                        result.write(0);
                    }
                    break;
                }

                case ICACC_CAPABILITY_ENCODING: {
                    // We do nothing with encoding yet until other encoding methods arise.
                    checkRange(ica, dataOs, 1);
                    byte encoding = ica[dataOs];
                    if (sendResponse) {
                        supported_cap++;
                        LittleEndianCodec.writeInt16(result, cap_type);

                        // length of the Capability element
                        result.write(ls);

                        // reserved byte
                        result.write(0);
                        result.write(ICACC_ENCODING_UNICODE);
                        result.write(0);
                        result.write(0);
                        result.write(0);

                        // Sending no flags here.
                        LittleEndianCodec.writeInt32(result, 0);
                    }
                    break;
                }

                case ICACC_CAPABILITY_LAUNCH_PARAMETERS: {
                    // The Uint16 length marks the command line length limit for host.
                    checkRange(ica, dataOs, 2);
                    capDataLen = LittleEndianCodec.readUint16At(ica, dataOs);

                    if (capDataLen != 0) {
                        maxCmdLineLength = capDataLen;

                        // Make it 16 bit Aligned.
                        maxCmdLineLength = capDataLen & 0xFFFFFFFE;

                        if (sendResponse) {
                            supported_cap++;
                            LittleEndianCodec.writeInt16(result, cap_type);

                            // length of the Capability element
                            result.write(ls);

                            // reserved byte
                            result.write(0);
                            // The reply echoes the host's element length ls. The bytes written
                            // must add up to it: 4 header bytes + 2 + 2 = 8, or 10 with the extra
                            // field below when ls is GENERIC_PARAMETERS_CAP_LENGTH.
                            LittleEndianCodec.writeInt16(result, maxCmdLineLength);

                            // Unused, so send zero.
                            LittleEndianCodec.writeInt16(result, 0);

                            // The generic parameters capability carries one more field.
                            if (ls == GENERIC_PARAMETERS_CAP_LENGTH) {
                                LittleEndianCodec.writeInt16(result, 0);
                            }
                        }
                    }
                    break;
                }

                case ICACC_CAPABILITY_INITIAL_PROGRAM: {
                    // Do we handle initial programs?
                    checkRange(ica, dataOs, 1);
                    initProgramFlag = ica[dataOs];
                    if (sendResponse) {
                        supported_cap++;
                        LittleEndianCodec.writeInt16(result, cap_type);

                        // length of the Capability element
                        result.write(ls);

                        // reserved byte
                        result.write(0);
                        result.write(HdxUtil.isNullOrEmpty(longCommandLine) ? 0 : 1);
                        result.write(0);
                        result.write(0);
                        result.write(0);
                    }
                    break;
                }

                case ICACC_CAPABILITY_SFTA: {
                    checkRange(ica, dataOs, 4);
                    int version = LittleEndianCodec.readInt32At(ica, dataOs);

                    if (sendResponse) {
                        supported_cap++;
                        LittleEndianCodec.writeInt16(result, cap_type);

                        // length of the Capability element
                        result.write(ls);

                        // reserved byte
                        result.write(0);
                        // & binds tighter than ?:, so 1 is sent only when SFTA is enabled in the
                        // properties and the host offered version 1; otherwise 0.
                        LittleEndianCodec.writeInt32(result, canDoSFTA & (version == 1) ? 1 : 0);
                    }
                    break;
                }

                case ICACC_CAPABILITY_PNP: {
                    checkRange(ica, dataOs, 4);
                    final int pnpLevel = LittleEndianCodec.readInt32At(ica, dataOs);
                    if (sendResponse) {
                        supported_cap++;
                        LittleEndianCodec.writeInt16(result, cap_type);

                        // length of the Capability element
                        result.write(ls);

                        // reserved byte
                        result.write(0);
                        // Level 2 is advertised only when dynamic drive mapping is enabled locally
                        // and the host offers at least that level. Any other combination answers
                        // 0, which turns PNP off for the session.
                        if (HdxUtil.isDcdmFeatureEnabled() && pnpLevel >= ICACC_PNP_LEVEL_DCDM) {
                            LittleEndianCodec.writeInt32(result, ICACC_PNP_LEVEL_DCDM);
                        } else {
                            LittleEndianCodec.writeInt32(result, 0);
                        }
                    }
                    break;
                }

                case ICACC_CAPABILITY_SESSION_EVENT: {
                    if (sendResponse) {
                        supported_cap++;
                        LittleEndianCodec.writeInt16(result, cap_type);

                        // length of the Capability element
                        result.write(ls);

                        // reserved byte
                        result.write(0);
                    }
                    break;
                }
            }
            // The next element is found by skipping the length the host declared, not the bytes
            // this code read or wrote. The host's own element size alone decides the layout,
            // including unknown types that fall through the switch.
            os += ls;
        }
        if (sendResponse) {
            // The bind request pass answers the host and then sets hasCommitted. The later commit
            // pass calls this method with sendResponse false, and that pass may start the initial
            // program only when hasCommitted is already true.
            sendBindResponsePacket(supported_cap, result.toByteArray());

            // So subsequent BindCommit form ICA knows this.
            hasCommitted = true;
        } else {
            // If we committed, we can try any initial program that's waiting.
            if ((initProgramFlag == ICACC_FLAG_INITIAL_PROGRAM_SUPPORT) && hasCommitted
                    && !HdxUtil.isNullOrEmpty(initialProgram)) {
                // This runs on the commit pass only. It needs the host's initial-program flag to
                // equal 1, a prior bind response and a non-empty InitialProgram. channelActive was
                // set at the top of this method, so launchApp will send the request.
                launchApp(initialProgram, longCommandLine, this, false);
            }
        }
    }

    // Function to remove the media storage device(CDM) when SDcard is unmount Event from host.
    private synchronized void removeVolumeInfo(String driveRemovedFilePath) {
        try {
            // The recorded volume count drops first, so a later attach compares against the
            // reduced count. This happens even when no drive mapping is removed.
            getSessionInfo().setStorageVolumeCount(getSessionInfo().getStorageVolumeCount() - 1);
            int currentDrive = stack.removeDriveMapping(driveRemovedFilePath);
            if (currentDrive > 0) {
                stack.sendPnpRemoveEvent(currentDrive);
            }
            if (!isSent_dynamicCdm) {
                AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Use_of_external_mass_storage",
                        "Dynamic");
                isSent_dynamicCdm = true;
            }
        } catch (IOException e) {
            Logger2.error(TAG, "Exception while removing the mass storage device(CDM)" + e);
        }
    }

    // Wrap up bind response
    private void sendBindResponsePacket(int capabilityCount, byte[] capabilities) throws IOException {
        //  Assemble the bind response.
        int bodyLength = capabilities.length + BIND_RESPONSE_LENGTH;
        // The 16-bit length comes first and covers the 4-byte bind header plus the capability
        // bytes. For example, two 8-byte capabilities give 16 + 4 = 20. The outer 4-byte message
        // header is not counted.
        ByteArrayOutputStream captureOS = new ByteArrayOutputStream();

        // Because of the length, we can't just write this sequentially, so bind to a stream then write the packet.
        LittleEndianCodec.writeInt16(captureOS, bodyLength);

        // opcode
        captureOS.write(ICACC_BIND_RESPONSE);

        // Reserved
        captureOS.write((byte) 0x00);

        // length of the Capability elements
        LittleEndianCodec.writeInt16(captureOS, BIND_RESPONSE_LENGTH);

        // number supported the Capability elements
        captureOS.write(capabilityCount);
        // Reserved byte after the count. This completes the 4-byte bind header that the offset
        // field BIND_RESPONSE_LENGTH points past.
        captureOS.write(0);

        // Write the actual bind response data.
        captureOS.write(capabilities, 0, capabilities.length);
        byte[] b = captureOS.toByteArray();
        vStream.writeBytes(b, 0, b.length);
        vStream.flush();
    }

    // Function to add the media storage device(CDM) when SDcard is mount/unmount Event from host.
    private void updateMountedDriveInfo() {
        StorageManager sm = (StorageManager) stack.getContext().getSystemService(Context.STORAGE_SERVICE);
        int timeToWait = 20000;
        int retryTime = 1000;

        try {
            // Waits up to 20 s, polling every 1 s, for the system to report more volumes than the
            // recorded count, because the new volume may appear after the attach event.
            for (int volumeWait = 20000; sm.getStorageVolumes().size() <= getSessionInfo().getStorageVolumeCount()
                    && volumeWait > 0; volumeWait -= retryTime) {
                Thread.sleep(retryTime);
            }

            List<StorageVolume> volumeList = sm.getStorageVolumes();

            // If Host side mount-unmount has added a new storage device, inform host side by updating the watcher
            if (volumeList.size() > getSessionInfo().getStorageVolumeCount()) {
                //Wait untill all storage volume state changes to other than checking
                int externalDriveCount = volumeList.size();
                // While a volume is still "checking", the same index is retried (i--). The retries
                // share one 20 s budget, after which the loop moves on.
                for (int i = 0; i < externalDriveCount; i++) {
                    if (sm.getStorageVolumes().get(i).getState().equalsIgnoreCase("checking")
                            && timeToWait > 0) {
                        Thread.sleep(retryTime);
                        timeToWait -= retryTime;
                        i--;
                    }
                }
                // The list is fetched again after the wait, and the count is recorded before
                // mapping. The next attach then compares against this size.
                volumeList = sm.getStorageVolumes();
                getSessionInfo().setStorageVolumeCount(volumeList.size());
                for (int i = 0; i < volumeList.size(); i++) {
                    StorageVolume volume = volumeList.get(i);
                    if (!volume.getState().equalsIgnoreCase("checking")) {
                        // getPath is called by reflection, and any failure lands in the catch
                        // below and aborts the remaining volumes.
                        String volumeFilePath = (String) volume.getClass().getMethod("getPath")
                                .invoke(volume);
                        String currSDCardState = volume.getState();
                        String currSDCardName = volume.getDescription(stack.getContext());
                        int currDriveCount = stack.updateDriveMapping(volumeFilePath, currSDCardState,
                                currSDCardName);

                        if (currDriveCount > 0) {
                            stack.sendPnpAddEvent(currDriveCount);
                            if (!isSent_dynamicCdm) {
                                AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping",
                                        "Use_of_external_mass_storage", "Dynamic");
                                isSent_dynamicCdm = true;
                            }
                        }

                        // Check SdCard access level and request access if user selects always deny/allow permission
                        int sdCardAccessLevel = CDMVirtualDriver.getSdcardAccessLevel();

                        // Access is requested for level 3 on every device and for level 1 only off
                        // ARC devices. The result arrives under request code 7000.
                        if (((!DeviceUtils.isArcDevice(stack.getContext()) && (sdCardAccessLevel == 1))|| sdCardAccessLevel == 3)) {
                            Intent sdCardReadwriteIntent = volume.createAccessIntent(null);
                            if (sdCardReadwriteIntent != null) {
                                Logger2.info("ActivityTest" , "ActivityTest: " + "CTLVirtualDriver");
                                ActivityForResultInterface.launchForResult(sdCardReadwriteIntent, 7000,
                                        getSessionInfo());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception while adding the mass storage device(CDM)" + e);
        }
    }

    // Writes the PNP device interface element: total length (0x28), interface id, the ctxpnpguid,
    // type specific code, OamType and an empty device name.
    private ByteArrayOutputStream writePnpDeviceElement() throws IOException {
        // 4 + 4 + 16 + 4 + 4 + 2 + 2 + 4 = 40 bytes, which must equal the 0x28 written as the
        // total length.
        ByteArrayOutputStream capture = new ByteArrayOutputStream();

        //  Total length length.
        LittleEndianCodec.writeUint32(capture, 0x28);

        //  Interface id
        LittleEndianCodec.writeUint32(capture, CTXPNP_TYPE_DEVICE_INTERFACE);

        //  ctxpnpguid 16 bytes.
        capture.write(getCtxPnpGuid(ICACC_PNP_LEVEL_DCDM).toByteArray());

        //  type specific code
        LittleEndianCodec.writeUint32(capture, 0);

        //  OamType - 0 is Client->host, 1 is host -> client
        LittleEndianCodec.writeUint32(capture, 0);

        //  Length of the device name
        LittleEndianCodec.writeUint16(capture, 0);

        //  Padding
        capture.write(0);
        capture.write(0);

        //  for memcpy of device name to be null
        LittleEndianCodec.writeUint32(capture, 0);
        return capture;
    }

    // The below function Writes the CtxPnpEventReqData
    private ByteArrayOutputStream writePnpEventReqData(int eventCode, int numberOfElements) {
        ByteArrayOutputStream eventReqData = new ByteArrayOutputStream();
        // The 8-byte signature, followed by 4 + 2 + 2 + 4 bytes of fields, gives the 20 bytes
        // stated in PNP_EVENT_REQUEST_DATA_LENGTH.
        byte[] signature = "CTXCDM \0".getBytes(StandardCharsets.UTF_8);
        for (byte element : signature) {
            eventReqData.write(element);
        }

        //  Number of elements
        LittleEndianCodec.writeUint32(eventReqData, numberOfElements);

        //  Event code
        LittleEndianCodec.writeUint16(eventReqData, eventCode);

        //  Copying pnp event request data length.
        LittleEndianCodec.writeUint16(eventReqData, PNP_EVENT_REQUEST_DATA_LENGTH);

        //  Copying sequence Number
        LittleEndianCodec.writeUint32(eventReqData, dcdmSequenceNumber++);
        // The sequence number starts at 100 and increases by one per request for the life of this
        // driver.
        return eventReqData;
    }

    //  Sends a launch request to the host. Only if the file parameter starts with a '#' do we actually launch
    boolean sendLaunchRequest(String file, String longCommandLine, boolean isEuemSessionShared) throws IOException {
        // Only launch "#" files, not exe's.
        if (file.startsWith("#")) {
            // Launch request body: a 12-byte header (file offset, command line offset, two zero
            // fields, flags), then the null-terminated UTF-16 file, then the null-terminated
            // UTF-16 command line.
            int unicodeFileSize = 0;
            int unicodeCmdLineSize = 0;
            // The leading '#' is stripped, the name is quoted if needed, then the '#' is put back
            // in front. For example "#calc" becomes "#\"calc\"\0", 8 chars.
            String unicodeFile = file.substring(1);
            String unicodeCmdLine;

            // If they didn't put a quote, we must, since it's remote.
            if (!unicodeFile.startsWith("\"")) {
                unicodeFile = "\"" + unicodeFile;
            }
            if (!unicodeFile.endsWith("\"")) {
                unicodeFile = unicodeFile + "\"";
            }

            // Put back the pound to make it specific.
            unicodeFile = "#" + unicodeFile;

            // Append the null.
            unicodeFile = unicodeFile + '\0';

            // Add the size of both strings to load it.
            unicodeFileSize = Utf16Bytes.byteSize(unicodeFile, 0);

            // This also handles null longCommandLine:
            if (HdxUtil.isNullOrEmpty(longCommandLine)) {
                unicodeCmdLine = "";
            } else {
                // Given a length limit, we truncate command line to match host allocation.
                int testLength = Utf16Bytes.byteSize(longCommandLine, 0) + 2;

                // +2 is so we can add null to string
                // Is the estimated length too long for host to handle?
                if (testLength > maxCmdLineLength) {
                    // Truncation keeps room for the terminating null. For example, a limit of 100
                    // bytes gives fitSize 98, so 49 chars are kept; with the null that is 50
                    // chars, 100 bytes.
                    int fitSize = maxCmdLineLength - 2;

                    // -2 so final string add works and reflects maxCmdLineLength.
                    unicodeCmdLine = longCommandLine.substring(0, Math.max(0, fitSize / 2));
                } else {
                    unicodeCmdLine = longCommandLine;
                }
            }

            // Append the null.
            unicodeCmdLine = unicodeCmdLine + '\0';

            // Add the size of both strings to load it.
            unicodeCmdLineSize = Utf16Bytes.byteSize(unicodeCmdLine, 0);

            // Sum the total size as offset for file string length and then path string length.
            int mssgLength = (LAUNCH_REQUEST_LENGTH + unicodeFileSize);

            // Now wrap it all up into a packet.
            ByteArrayOutputStream packet = new ByteArrayOutputStream();

            // Write mssgLength
            LittleEndianCodec.writeInt16(packet, mssgLength + unicodeCmdLineSize);

            // opcode
            packet.write(ICACC_LAUNCH_REQUEST);

            // Reserved
            packet.write((byte) 0x00);

            // offset of file
            LittleEndianCodec.writeInt16(packet, LAUNCH_REQUEST_LENGTH);

            // offset of path
            LittleEndianCodec.writeInt16(packet, mssgLength);

            // private files, not publish names
            LittleEndianCodec.writeInt16(packet, 0);

            // shared memory name
            LittleEndianCodec.writeInt16(packet, 0);

            // Flags
            LittleEndianCodec.writeInt32(packet, ICACC_LAUNCH_FLAGS_DEFAULT);

            // Write the application to run
            byte[] fileBytes = new byte[unicodeFileSize];
            Utf16Bytes.writeString(fileBytes, 0, unicodeFile);
            packet.write(fileBytes, 0, unicodeFileSize);
            byte[] cmdLngthBytes = new byte[Utf16Bytes.byteSize(unicodeCmdLine, 0)];
            Utf16Bytes.writeChars(cmdLngthBytes, 0, unicodeCmdLine, unicodeCmdLineSize);
            packet.write(cmdLngthBytes, 0, cmdLngthBytes.length);

            // With "#\"calc\"\0" (16 bytes) the command line offset is 12 + 16 = 28, and the
            // declared length is 28 plus the command line bytes.
            byte[] outBytes = packet.toByteArray();
            vStream.writeBytes(outBytes, 0, outBytes.length);

            // Flush the writes.
            vStream.flush();
            // Startup timing for a shared session is recorded only after the request is flushed.
            // The startup packet is sent only if a monitor client exists for this session id.
            if (isEuemSessionShared) {
                Logger2.debug("EUEM", "euem shared ctl vc writelaunchrequest " + new Date().getTime());
                EuemInfo.scdEndTime = new Date().getTime();
                EuemInfo.isSharedSession = true;
                if (CtxEuemMonitorClientRepository.getEuemClientForSession(
                        String.valueOf(getSessionInfo().getMode())) != null) {
                    CtxEuemMonitorClientRepository.getEuemClientForSession(String.valueOf(getSessionInfo().getMode()))
                            .prepareAndSendStartupInfoPacket();
                }
            } else {
                Logger2.debug("EUEM", "euemSession not shared in ctlvd " + new Date().getTime());
            }
            return true;
        }
        return false;
    }

    /**
     * Reports a closed connection to every pending launch callback when the
     * driver shuts down, and leaves the storage monitor it joined in initialize.
     */
    @Override
    protected void driverShutdown() {
        if (mediaStorageManager != null) {
            mediaStorageManager.removeListener(this);
        }
        // Each pending launch listener is drained and told status 6, so none waits on a response
        // that will never come after shutdown.
        while (!launchCallbacks.empty()) {
            AppLaunchListener listener = (AppLaunchListener) launchCallbacks.pop();
            if (listener != null) {
                listener.appLaunchStatus(6);
            }
        }
    }

    // Telling the stack to add the init response data.
    @Override
    public void addInitResponseData(OffsetPatchStream response) {
    }

    @Override
    public final void initialize(PropertySource properties) {
        canDoSFTA = PropertySource.PropertyReader.getBoolean(properties, "CREnabled", false);

        initialProgram = properties.getProperty("InitialProgram");
        sessionSharingkey = properties.getProperty("SessionSharingKey");
        longCommandLine = IcaProfileReader.getLongCommandLine(properties);
        Intent intent = this.getSessionInfo().getDriverSettings().getGlobalSetting();
        // A command line from the launch intent replaces the one read from the ICA properties.
        // "/externalfile:" selects the cloud path form, and anything else is treated as a local
        // file path.
        if (intent.hasExtra("LongCommandLine")) {
            String ProcessedCmdLine = intent.getStringExtra("LongCommandLine");
            if (ProcessedCmdLine.contains("/externalfile:"))
                longCommandLine = convertToGDrivePath(ProcessedCmdLine);
            else
                longCommandLine = convertToCDMFPath(ProcessedCmdLine);
        }
        // Storage attach and detach callbacks are registered only when dynamic drive mapping is
        // enabled, so no mapping work starts otherwise.
        if (HdxUtil.isDcdmFeatureEnabled())
        {
            initializeMediaStorageInstance();   //Singleton
            mediaStorageManager.addListener(this);  //For drive mapping
        }
    }

    // Invoked when the callback listener receives an appLaunchStatus message.
    @Override
    public void appLaunchStatus(int exitCode) {
    }

    // The priority this request should be given on the queue.
    @Override
    public int getAppLauncherPriority() {
        return 1;
    }

    // Invoked for application launches that are registered to be delayed.
    @Override
    public synchronized boolean launchApp(String file, String longCommandLine, AppLaunchListener listener,
                                          boolean isEuemSessionShared) {
        // Only send if channel active.
        if (channelActive) {
            // The listener is pushed only after the request was written, so each pushed listener
            // has a request in flight. A file not starting with '#' sends nothing and pushes
            // nothing.
            try {
                if (sendLaunchRequest(file, longCommandLine, isEuemSessionShared)) {
                    launchCallbacks.push(listener);
                }
            } catch (IOException e) {
                //  Can't launch, so roll the notification to say not active
                return false;
            }
        }
        // Returns whether the channel is active, not whether a request was sent. A non-'#' file on
        // an active channel still returns true; an I/O failure returns false.
        return channelActive;
    }

    @Override
    public void onMediaStorageAttachEvent() {
        if (isCurrentActivityInFocus()) {
            if (DeviceUtils.isPlatformVersionOk(stack.getContext())) {
                // Runs on a new thread because updateMountedDriveInfo sleeps for up to about 40 s.
                // Attach events are ignored while the session activity is not in focus.
                Thread t = new Thread(() -> {
                    synchronized (storageLock) {
                        updateMountedDriveInfo();
                    }
                });
                t.start();
            } else {
                int seesiondisconnect_id = R.string.storageNotSupportedMessage;
                AndroidUtil.makeToastWithText(stack.getContext(),
                        stack.getContext().getText(seesiondisconnect_id), Toast.LENGTH_SHORT, this.getSessionInfo().getSessionView()).show();
            }
        }
    }

    @Override
    public void onMediaStorageDetachEvent(String driveRemovedFilePath) {
        if (DeviceUtils.isPlatformVersionOk(stack.getContext())) {
            // Removal also runs off the calling thread, and only on supported platform versions.
            // On other versions detach events are ignored without a message.
            Thread t = new Thread(() -> {
                synchronized (storageLock) {
                    removeVolumeInfo(driveRemovedFilePath);
                }
            });
            t.start();
        }
    }

    // Extension of VirtualDriver: we process commands from input buffer.
    @Override
    protected final void processCommand() throws IOException {
        // Every message starts with an unsigned 16-bit body length (0 to 65535), then the opcode
        // and one reserved byte. The whole body is read before dispatch, so the next message
        // starts at its own header even when this one is ignored. An unknown opcode still throws
        // after its body is consumed.
        int mssgLength = vStream.readUInt2();
        byte opcode = vStream.readByte();

        vStream.readByte();

        byte[] body = new byte[mssgLength];

        // Bodies handed to the handlers below hold only the bytes after the 4-byte header, so
        // every offset read from a body counts from the first body byte.
        vStream.readBytes(body, 0, mssgLength);
        switch (opcode) {
            case ICACC_BIND_REQUEST: {
                readCapabilities(body, true);
                break;
            }

            case ICACC_BIND_COMMIT: {
                readCapabilities(body, false);

                // After receiving the agreed-upon virtual capabilities, we map external storage devices.
                mapAttachedStorageDevices();
                break;
            }

            case ICACC_LAUNCH_RESPONSE:
                handleLaunchResponse(body);
                break;

            case ICACC_SFTA_URL_LAUNCH_REQUEST:

                // This is the URL request coming from host.
                handleSFTA(body);
                break;

            case ICACC_PNP_EVENT_REQUEST: {
                handlePnpEventRequest(body);
                break;
            }

            case ICACC_PNP_EVENT_RESPONSE: {
                handlePnpEventResponse(body);
                break;
            }

            case ICACC_SESSION_EVENT: {
                handleSessionEvent(body);
                break;
            }

            default:
                throw new ProtocolException("Control Virtual Channel unknown command: " + HdxUtil.toHex(opcode));
        }
    }

    // Sends a PNP event request with one device interface element to the host.
    public void sendPnpEventRequest(int eventCode, int numberOfElements) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // 8 + 20 + 32 = 60. That matches the bytes written below: 20 bytes of request data plus
        // the 40-byte (0x28) device element.
        int bodyLength = CTXPNP_ELEMENT_HEADER_LENGTH + PNP_EVENT_REQUEST_DATA_LENGTH + CTXPNP_DEVICE_INTERFACE_LENGTH;

        //  Write the mssgLength;
        LittleEndianCodec.writeInt16(msg, bodyLength);

        //  opcode
        msg.write(ICACC_PNP_EVENT_REQUEST);

        //  Reserved
        msg.write((byte) 0x00);

        //  Write the PNP event request.
        msg.write(writePnpEventReqData(eventCode, numberOfElements).toByteArray());

        //  Write the PNP Device element.
        msg.write(writePnpDeviceElement().toByteArray());

        byte[] outBytes = msg.toByteArray();
        vStream.writeBytes(outBytes, 0, outBytes.length);
        vStream.flush();
    }

    @Override
    public void setStack(IcaSessionStack stack) {
        // Have to invoke superclass to make sure its setStack worked.
        super.setStack(stack);

        // Now save the application stack so we can invoke ica session methods.
        this.stack = stack;
    }

    //Setter function of ICAStack for unit testing of some APIs
    public void setTestingICAStack(IcaSessionStack stack) {
        // Now save the application stack so we can invoke ica session methods.
        this.stack = stack;
    }
}
