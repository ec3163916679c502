/*
 * Drives one end of an input-method virtual channel: it decodes each incoming command header,
 * answers a bind request with a capability response, and on bind commit pushes the device's
 * current keyboard layout and, for some locales, three compartment packets. processCommand
 * dispatches on the id that ImeCommandHeader reads, and the handlers read their bodies straight
 * from vStream. The writers build little-endian packets in a ByteArrayOutputStream, copy them to
 * vStream and flush after each one. setContext must run before any layout sync, because the sync
 * reads the input method manager that it stores.
 */
package com.pelvaro.client.module.vd.ime;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import display.LogUtils;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.HashMap;

import analytics.AnalyticsTracker;

public class ImeVirtualDriver extends VirtualDriver {

    private static VirtualDriverParameters IME_MODULE_PARAMETERS = new VirtualDriverParameters(//
            "Citrix IME virtual channel", // module_id
            1, // Chunk queue capacity
            1, // Priority
            "CTXIME ", // Channel name
            8192, // Preferred outgoing chunk size
            1, // Major VC version
            0);  // Minor VC version

    // Functional Constants
    private static final int MIN_CTXIME_VERSION = 2;
    private static final int CTXIME_CAPID_KBDLAYOUT = 1;
    private static final int CTXIME_CAPID_CLIENTIME = 2;

    private static final int CTXIME_CAP_SIZE = 4;

    private static final int CTXIME_PACKET_BIND_REQUEST = 1;                  // Bind-request
    private static final int CTXIME_PACKET_BIND_RESPONSE = 2;                  // Bind-response
    private static final int CTXIME_PACKET_BIND_COMMIT = 3;                  // Bind-commit
    private static final int CTXIME_PACKET_KBDLAYOUT = 4;                  // Keyboard Layout

    private static final int CTXIME_PACKET_KBDOPENCLOSE = 18;
    private static final int CTXIME_PACKET_INPUTMODECONVERSION = 19;
    private static final int CTXIME_PACKET_INPUTMODESENTENCE = 20;

    private static final int CURRENT_CTXIME_VERSION = 2;

    // KeyboardLangId type
    private static final int CTXIME_KBD_PLT_ANDROID = 4;

    /**
     * These are the fixed-size parts of outgoing packets, counting two bytes per writeInt16 and
     * one per write. For example, the compartment packet is 2+1+1+2+2 = 8 bytes.
     */
    private static final int PACKET_BIND_COMMAND_LEN = 8;
    private static final int PACKET_KBD_SYNC_COMMAND_LEN = 16;
    private static final int PACKET_COMPARTMENT_COMMAND_LEN = 8;


    protected InputMethodManager m_inputManager;
    private boolean m_keyboardLayoutSyncEnabled = false;

    public ImeVirtualDriver() {
        super(IME_MODULE_PARAMETERS);
        m_keyboardLayoutSyncEnabled = false;
    }

    @Override
    protected final void processCommand() throws Exception {
        // The header read consumes only the fixed prefix, so each handler must read or skip
        // exactly its own body bytes to leave the stream at the next header.
        ImeCommandHeader p_Header = ImeCommandHeader.createFromStream(vStream);
        int p_CommandId = p_Header.getCommandId();
        switch (p_CommandId) {
            case CTXIME_PACKET_BIND_REQUEST:
                processBindRequestCommand();
                break;

            case CTXIME_PACKET_BIND_COMMIT:
                processBindCommitCommand();
                break;

            // Unhandled ids are logged, and their body bytes are skipped.
            default:
                LogUtils.logWarning("ImeVirtualDriver", String.format("processCommand: invalid command (%d)", p_Header.getCommandId()));
                // A byte count of 12 skips 8 body bytes, so the next command is read from its own
                // header.
                vStream.skipBytes(p_Header.getByteCount() - ImeCommandHeader.HEADER_SIZE);
                break;
        }
    }

    /**
     * This must be called before syncKeyboardLayoutToServer(), including the call made on bind
     * commit. Otherwise m_inputManager is still unset when the sync reads the current subtype.
     */
    public void setContext(Context m_context) {
        m_inputManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void processBindRequestCommand() throws EOFException {
        // 1 byte: latest CtxIme version on the server
        int LatestCtxImeConnectedOnServer = vStream.readByte();
        // 2 bytes --> does not need processing
        vStream.readInt2();
        // 1 byte: number of capabilities

        int capabilityCount = vStream.readByte();
        // Each capability record is 4 bytes, so a count of 3 reads 12 bytes. The records are
        // consumed even when the server version is too low, which keeps the stream aligned.
        int numBytes = capabilityCount * CTXIME_CAP_SIZE;
        byte[] capabilityData = new byte[numBytes];
        vStream.readBytes(capabilityData, 0, numBytes);

        // Scan to see support of keyboardversion 2 and also check for client time capability
        boolean kbdCapSupportedForVer2 = false;
        boolean clientTimeCapSupportedForVer2 = false;
        if (LatestCtxImeConnectedOnServer >= MIN_CTXIME_VERSION) {
            CtxIMELion:
            for (int i = 0; i < capabilityCount; i++) {

                // The id sits at offset 2 of each record, after a 2-byte length, the same layout
                // that sendBindResponsePacketToServer writes.
                byte capabilityID = capabilityData[(i * CTXIME_CAP_SIZE) + 2];
                switch (capabilityID) {
                    case CTXIME_CAPID_KBDLAYOUT:
                        kbdCapSupportedForVer2 = true;
                        break;

                    case CTXIME_CAPID_CLIENTIME:
                        clientTimeCapSupportedForVer2 = true;
                        break;

                    default:
                        break;
                }

                // The response goes out only after both the keyboard-layout and the client
                // capability ids have been seen. The labeled break ends the scan, so at most one
                // response is sent. If either id is missing, or the server version is below 2, no
                // response is sent.
                if (kbdCapSupportedForVer2 && clientTimeCapSupportedForVer2) {
                    sendBindResponsePacketToServer();
                    break CtxIMELion;
                }
            }
        }
    }

    private void processBindCommitCommand() {
        // The flag is set before the sync, so the layout is pushed as soon as the commit arrives.
        m_keyboardLayoutSyncEnabled = true;
        syncKeyboardLayoutToServer();
    }

    private void sendBindResponsePacketToServer() {
        // 8 + 4 + 4 = 16 equals the bytes written below: 2+1+1+1+2+1 for the fixed part, plus 4
        // for each of the two capability records.
        int len = PACKET_BIND_COMMAND_LEN
                + CTXIME_CAP_SIZE
                + CTXIME_CAP_SIZE;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        LittleEndianCodec.writeInt16(bos, len);
        bos.write(CTXIME_PACKET_BIND_RESPONSE); //Packet Type
        bos.write(0x00);
        bos.write(CURRENT_CTXIME_VERSION); //Sequence NumberCmd.
        LittleEndianCodec.writeInt16(bos, PACKET_BIND_COMMAND_LEN);

        //Number of capabilities supported.
        bos.write(0x02); //Number ofCap.

        // kbd layout cap
        LittleEndianCodec.writeInt16(bos, CTXIME_CAP_SIZE); //Length
        bos.write(CTXIME_CAPID_KBDLAYOUT); //Cap Id.
        bos.write(0x00); //Cap Flag.

        // client time cap
        LittleEndianCodec.writeInt16(bos, CTXIME_CAP_SIZE); //Length
        bos.write(CTXIME_CAPID_CLIENTIME); //Cap Id.
        bos.write(0x00); //Cap Flag.

        byte[] p_data = bos.toByteArray();
        vStream.writeBytes(p_data, 0, p_data.length);

        vStream.flush();

    }

    public void syncKeyboardLayoutToServer() {
        InputMethodSubtype subtype = m_inputManager.getCurrentInputMethodSubtype();
        // A missing subtype maps to an empty locale name, which syncs the default layout.
        String locale = subtype == null ? "" : subtype.getLocale();

        int activeKeyBoardLayout = HdxUtil.getLocaleId(locale);
        // Pads the hex id to eight digits. For example, 0x1234 becomes "1234", then "    1234",
        // then "00001234".
        String activeKeyBoardLayoutString = String.format("%8s", Integer.toHexString(activeKeyBoardLayout)).replace(' ', '0');
        String p_ImeFileName = HdxUtil.getLocaleTag(locale);
        syncKeyboardLayoutToServer(activeKeyBoardLayoutString, p_ImeFileName);

        HashMap<String, String> keyboardMetaData = new HashMap<String, String>();
        // The analytics value uses the unpadded hex, e.g. "0x1234".
        keyboardMetaData.put("Mapped_Keyboard_Layout", String.format("0x%s", Integer.toHexString(activeKeyBoardLayout)));
        AnalyticsTracker.getInstance().trackEvent("Keyboard_Language_Android", keyboardMetaData);
    }

    public void syncKeyboardLayoutToServer(String p_activeKeyBoardLayoutString, String p_ImeFileName) {
        // When vStream is null nothing is encoded or sent.
        if (vStream != null) {
            byte[] pGuid = null;
            byte[] p_GUID = null;

            try {
                // p_GUID holds the padded hex layout id and pGuid holds the locale tag, both as
                // UTF-16LE, which uses two bytes per character here.
                p_GUID = p_activeKeyBoardLayoutString.getBytes("UTF-16LE");
                pGuid = p_ImeFileName.getBytes("UTF-16LE");
            } catch (Exception e) {
                LogUtils.logWarning("ImeVirtualChannel", String.format("syncKeyboardLayoutToServer could not get the byte array."));
            }
            try {
                // For the tag "ja-JP", pGuid is 10 bytes and the eight-digit id gives 16 bytes, so
                // len = 16 + 10 + 16 = 42. The fixed part written below is 7 bytes of header, four
                // 2-byte fields and the kbdType byte, which makes 16.
                int len = PACKET_KBD_SYNC_COMMAND_LEN
                        + pGuid.length
                        + p_GUID.length;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                LittleEndianCodec.writeInt16(bos, len);
                bos.write(CTXIME_PACKET_KBDLAYOUT); // Packet Type
                bos.write(0x00); // Reserved
                bos.write(0x04); // kbd layout PDU version
                bos.write(0x00); // Reserved
                bos.write(0x00);
                LittleEndianCodec.writeInt16(bos, 16); // FilenameLength     *Bytes
                // Dividing by two turns UTF-16LE byte counts into character counts, so a 10-byte
                // tag gives 5.
                LittleEndianCodec.writeInt16(bos, pGuid.length/2); // dwGuidLength     *TCHARs

                // With a 10-byte tag this writes 26, the fixed 16 plus the tag's byte length.
                LittleEndianCodec.writeInt16(bos, 16 + pGuid.length); // dwGuidSize       *Bytes
                LittleEndianCodec.writeInt16(bos, p_GUID.length / 2); // dwGuidValue      *TCHARs
                bos.write(0x00); // kbdType					Keyboard Platform Type No Use
                // The tag bytes are written before the layout id bytes, the same order as the two
                // length fields above.
                bos.write(pGuid, 0, pGuid.length);
                bos.write(p_GUID, 0, p_GUID.length);

                byte[] p_data = bos.toByteArray();
                vStream.writeBytes(p_data, 0, p_data.length);
                vStream.flush();

                // Compartment packets follow the layout packet only for these three tags, so they
                // reach the server after the layout.
                if (p_ImeFileName.equals("zh-CN") || p_ImeFileName.equals("ja-JP") || p_ImeFileName.equals("ko-KR")) {
                    SendCompartmentValuesToServer();
                }
            } catch (Exception ex) {
                LogUtils.logWarning("ImeVirtualChannel", String.format("Write Error."));
            }
        }
    }

    private void SendCompartmentCommand(int Compartment, int guidItem)
    {
        if (vStream != null)
        {
            int len = PACKET_COMPARTMENT_COMMAND_LEN;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            LittleEndianCodec.writeInt16(bos, len);
            bos.write(Compartment); // Packet Type
            bos.write(0x00); // Reserved
            // Only the low byte and the byte at bits 16–23 are kept. For example, 0x00030005
            // writes 5 and then 3, each as a 2-byte field.
            LittleEndianCodec.writeInt16(bos,  guidItem & 0x000000FF);
            LittleEndianCodec.writeInt16(bos, (guidItem >> 16) & 0x000000FF);

            byte[] p_data = bos.toByteArray();
            vStream.writeBytes(p_data, 0, p_data.length);
            vStream.flush();
        }
    }

    private void SendCompartmentValuesToServer()
    {
        // All three packets carry the value 0, so each one is its type byte followed by zero
        // fields.
        SendCompartmentCommand(CTXIME_PACKET_KBDOPENCLOSE, 0);
        SendCompartmentCommand(CTXIME_PACKET_INPUTMODECONVERSION, 0);
        SendCompartmentCommand(CTXIME_PACKET_INPUTMODESENTENCE, 0);
    }

    @Override
    public void initialize(PropertySource ps) throws ModuleException {
    }
}
