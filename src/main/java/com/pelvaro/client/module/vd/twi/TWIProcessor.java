/*
 * Handles the client side of a seamless-window virtual channel. dispatchPacket reads each host
 * command from the virtual stream and routes it to a handler that parses the body through TwiWire,
 * updates the shared TwiContextInfo, forwards window and process changes to TwiSeamlessManager and
 * raises events through seamlessCallbacks. Replies go back through twiSendVcPacket, which frames
 * each command with a one-byte code and a two-byte length. The host info packet triggers the
 * handshake reply that negotiates client flags and turns the app switcher on or off. A paused
 * flag, set by the close packet and cleared by the open packet, suppresses window, process and
 * server-name updates and most outgoing commands, while icons and preview images that may arrive
 * split over several packets are reassembled in maps keyed by host IDs.
 */
package com.pelvaro.client.module.vd.twi;

import android.graphics.Bitmap;

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiContextInfo;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiExtData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV1;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.module.vd.twi.TwiWire.TwiWire;
import com.pelvaro.client.module.vd.twi.appswitcher.TwiAppSwitcherContext;
import com.pelvaro.client.module.vd.twi.appswitcher.TwiPreviewPacket;
import com.pelvaro.client.module.vd.twi.appswitcher.TwiPreviewRawData;
import com.pelvaro.client.module.vd.twi.callbacks.ISeamlessCallbacks;
import com.pelvaro.client.module.vd.twi.callbacks.SeamlessCallbacks;
import com.pelvaro.client.module.vd.twi.callbacks.SeamlessVCCallbackClasses;
import com.pelvaro.client.module.vd.twi.client.AppSwitchFeatureHandler;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HClientInfoData;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HClientInfoDataEx;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HClientInfoDataV2;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HCloseWindow;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HPreviewControl;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HResendWin;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HRestore;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSetFocus;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HSetPosData;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiC2HStartACKData;
import com.pelvaro.client.module.vd.twi.twiReplyCmd.TwiReplyCmdInterface;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiSeamlessManager;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.session.IcaSessionStack;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.concurrent.ConcurrentHashMap;

import app.logging2.Logger2;

public class TWIProcessor {
    private static final String TAG = "Seamless-TWIProcessor";
    private static final String TWI_MODE_SETTING = "TWIMode";
    private String appName;
    /**
     * Holds the most recently decoded icon, whichever window it belonged to; each icon handler
     * overwrites it before raising its change event.
     */
    private Bitmap m_iconImageBitmap;
    private IcaSessionStack m_stack;
    /**
     * Source of incoming packet bodies and sink for replies; it stays null until dispatchPacket
     * fetches it from the driver or a subclass sets it.
     */
    protected VirtualStream vStream;
    private TWIVirtualDriver vd;
    private WinstationDriver wd;
    /**
     * Reassembly state for fragmented V2 icons, keyed by "windowId/processId/iconType" (for
     * example "12/34/1"); entries stay after reassembly completes and are replaced when a new
     * first fragment arrives for the same key.
     */
    private ConcurrentHashMap<String, Object> iconCache = new ConcurrentHashMap<>();
    /**
     * Per host window, the largest icon bitmap seen so far by byte count, served by
     * getIconImageBitmap.
     */
    private ConcurrentHashMap<Long, Object> iconBitmapSet = new ConcurrentHashMap<>();
    /**
     * Shared negotiation state: host flags and resolution, client config, code pages and the
     * paused and waiting-for-login flags that nearly every method reads.
     */
    private TwiContextInfo contextInfo = new TwiContextInfo();
    /**
     * Receives this processor at construction; the window and process handlers forward parsed data
     * to it.
     */
    protected TwiSeamlessManager seamlessManager = new TwiSeamlessManager(this);
    ISeamlessCallbacks seamlessCallbacks = new SeamlessCallbacks();

    /**
     * ORs icon-related bits into the start ACK flags only when the client config enables extra V2
     * icons: 0x80 on its own, 0x100 if the host also sets 0x1000, and 0x800 if the host sets
     * 0x8000 and icon caching is enabled. For example, host flags with 0x1000 but no 0x8000 add
     * 0x80 | 0x100 = 0x180 to whatever is already set.
     */
    private void checkIconV2Flags(TwiC2HStartACKData startACKData) {
        if (contextInfo.getClientConfig().isExtraIconV2()) {
            int extraFlags = startACKData.getClientAgentFlags();
            extraFlags |= 0x80;
            startACKData.setClientAgentFlags(extraFlags);
        }
        if (((contextInfo.getHostInfo().hostAgentFlags & 0x1000) != 0) && (contextInfo.getClientConfig().isExtraIconV2())) {
            int clientAgentFlags = startACKData.getClientAgentFlags();
            clientAgentFlags |= 0x100;
            startACKData.setClientAgentFlags(clientAgentFlags);
        }
        if (((contextInfo.getHostInfo().hostAgentFlags & 0x8000) != 0) && (contextInfo.getClientConfig().isExtraIconV2()) && contextInfo.getClientConfig().isCacheIcon()) {
            int clientAgentFlags = startACKData.getClientAgentFlags();
            clientAgentFlags |= 0x800;
            startACKData.setClientAgentFlags(clientAgentFlags);
        }
    }

    /**
     * Returns the reassembly entry for this window, process and icon type, or null when none was
     * stored; the key format must match addIconDataToMap.
     */
    private TwiIconData getIconDataFromMap(long windowId, long processId, long iconType ) {
        TwiIconData iconData = null;
        String hashKey = windowId+"/" + processId +"/"+iconType;
        if (iconCache.containsKey(hashKey)) {
            iconData = (TwiIconData) iconCache.get(hashKey);
        }
        return iconData;
    }

    /**
     * Appends length bytes from the start of src at the entry's current offset and advances the
     * offset, so fragments must arrive in order. Bounds are checked first so a bad fragment raises
     * ProtocolException instead of an array exception: with a 1000-byte buffer and offset 600, a
     * 500-byte fragment fails because 500 > 400.
     */
    private static void copyIconFragment(TwiIconData iconObj, byte[] src, int length) throws ProtocolException {
        int offset = iconObj.currentOffset;
        if (src == null || iconObj.buffer == null || length < 0 || length > src.length
                || offset < 0 || length > iconObj.buffer.length - offset) {
            throw new ProtocolException("icon fragment exceeds icon buffer");
        }
        System.arraycopy(src, 0, iconObj.buffer, offset, length);
        iconObj.currentOffset += length;
    }

    /**
     * Sets the paused flag that makes the update handlers drop their results and the C2H senders
     * return early until handleOpenPacket clears it.
     */
    private void handleClosePacket(int packetLen) {
        contextInfo.getHostInfo().hostPausedFlag = true;
    }

    /**
     * Parses the body before checking the paused flag so the stream is positioned at the next
     * packet even when the update is dropped.
     */
    private void handleCreateWindowPacket(int packetLen, boolean updateExisitng) throws EOFException {
        TwiNewWindowData winData = new TwiNewWindowData();
        TwiWire.marshallReadTwiNewWindowData( vStream, winData, packetLen , contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag) {
            return;
        }
        seamlessManager.createWindow(winData, updateExisitng);
        SeamlessVCCallbackClasses.CreateWindow createWindow = new SeamlessVCCallbackClasses.CreateWindow(winData.hostID);
        seamlessCallbacks.onDataChanged(createWindow);
    }

    /**
     * Reassembles preview images that may span several packets, with bit 0x80 of the extra flags
     * marking an extended transfer and 0x40 its first packet. Per host ID, a packet with 0x40|0x80
     * stores a new raw-data entry sized by the extended total, packets with only 0x80 append to
     * it, and the closing packet without 0x80 appends, marks the merge complete and starts async
     * parsing.
     */
    private void handlePreviewData(int packetLen) throws EOFException {
        TwiPreviewPacket previewPacket = new TwiPreviewPacket();
        TwiAppSwitcherContext.Companion.parseTwiPreviewPacketFromWire(vStream, previewPacket, packetLen);
        Logger2.debug(TAG, "get preview data from server for id=" + previewPacket.getHostID()+" isDifferential="+previewPacket.isDifferentialBitmap()+" packetSize="+packetLen);
        // Without bit 0x80 the packet is either a whole preview, stored and parsed at once, or the
        // last piece of a merge already in progress for the same host ID.
        if ((previewPacket.getExtraFlags() & 0x80) == 0x00) {
            if (!TwiAppSwitcherContext.Companion.isPreviewRawDataBeingMerged(previewPacket.getHostID())) {
                TwiPreviewRawData rawData = new TwiPreviewRawData();
                rawData.setHostID(previewPacket.getHostID());
                rawData.setDifferentialBitmap(previewPacket.isDifferentialBitmap());
                rawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                rawData.setTotalRawDataByteCount(previewPacket.getPreviewInfoByteCount());
                rawData.setPacketExtended(false);
                TwiAppSwitcherContext.Companion.addRawDataToMap(rawData);
                TwiAppSwitcherContext.Companion.parseBitmapRawDataAsync(rawData);
            } else {
                TwiPreviewRawData existingRawData = TwiAppSwitcherContext.Companion.getRawDataFromMap(previewPacket.getHostID());
                if(existingRawData != null) {
                    existingRawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                    existingRawData.setPacketMergeComplete(true);
                    TwiAppSwitcherContext.Companion.parseBitmapRawDataAsync(existingRawData);
                } else {
                    Logger2.info(TAG,"existingRawData is null when Last Packet is being combined!");
                }
            }
        } else {
            // Bit 0x80 is known to be set here, so this tests for 0x40, the first packet of an
            // extended transfer; nothing is parsed until the final packet arrives.
            if ((previewPacket.getExtraFlags() & 0x40) != 0 && (previewPacket.getExtraFlags() & 0x80) != 0) {
                TwiPreviewRawData rawData = new TwiPreviewRawData();
                rawData.setHostID(previewPacket.getHostID());
                rawData.setDifferentialBitmap(previewPacket.isDifferentialBitmap());
                rawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                rawData.setTotalRawDataByteCount(previewPacket.getExtendedDataTotalByteCount());
                rawData.setPacketExtended(true);
                rawData.setPacketMergeComplete(false);
                TwiAppSwitcherContext.Companion.addRawDataToMap(rawData);
            } else if ((previewPacket.getExtraFlags() & 0x80) != 0) {
                TwiPreviewRawData rawData = TwiAppSwitcherContext.Companion.getRawDataFromMap(previewPacket.getHostID());
                if (rawData != null) {
                    rawData.appendRawPreviewData(previewPacket.getCurrentPacketPreviewData());
                } else {
                    Logger2.info(TAG,"rawData is null for fragmented extended command with hostID " + previewPacket.getHostID());
                }
            }
        }
    }

    /**
     * Enabled when the global IcaResourceType setting is "APPLICATION" in any case, otherwise when
     * the session's TWIMode property is "On" in any case; with no driver attached it returns
     * false.
     */
    private boolean isAppSwitcherEnabled() {
        boolean isEnabled = false;

        if(vd != null) {
            isEnabled = "APPLICATION".equalsIgnoreCase(vd.getSessionInfo().getDriverSettings().getGlobalSetting().getStringExtra("IcaResourceType"));
        }
        if (!isEnabled && vd != null) {
            String TWIModeSetting = vd.getSessionInfo().getSessionParams().getProperty(TWI_MODE_SETTING);
            if (TWIModeSetting != null) {
                isEnabled = TWIModeSetting.equalsIgnoreCase("On");
            }
        }

        return isEnabled;
    }

    /**
     * Reports the whole host resolution as the work area, from (0,0) to (xRes,yRes), using
     * whatever the last host info packet set.
     */
    private void twiGetWorkArea(TwiRect twiArea) {
        twiArea.setLeft(0);
        twiArea.setTop(0);
        twiArea.setRight(contextInfo.getHostInfo().xRes);
        twiArea.setBottom(contextInfo.getHostInfo().yRes);
    }

    /**
     * Keeps only the larger bitmap per window by byte count: a 32x32 ARGB_8888 icon (4096 bytes)
     * replaces a stored 16x16 one (1024 bytes), while an equal or smaller one is ignored even
     * though the change event has already been raised with it.
     */
    private void updateIconBitmap(long hostWindowId, Bitmap iconBitmap) {
        Logger2.debug(TAG, "incoming icon bitmap size is " + iconBitmap.getHeight() + "x" + iconBitmap.getWidth());
        Bitmap existingIconBitmap = (Bitmap) iconBitmapSet.get(hostWindowId);

        if (existingIconBitmap == null) {
            iconBitmapSet.put(hostWindowId, iconBitmap);
        } else if (existingIconBitmap.getByteCount() < iconBitmap.getByteCount()) {
            iconBitmapSet.put(hostWindowId, iconBitmap);
            Logger2.debug(TAG, "New icon bitmap is bigger, update it!");
        }
    }

    /**
     * Builds the start ACK that answers the host info packet. Preview and seamless mode start from
     * isAppSwitcherEnabled, but both are switched off unless the host sets 0x20000, so action 0
     * and an enabled app switcher need both sides to agree. Example: host flags 0x20000 with the
     * app switcher enabled yield client flags 0x2000 | 0x0c = 0x200c and action 0; host flags 0
     * yield 0x0c and action 1.
     */
    private void writeInitReplyPacket() {
        TwiC2HStartACKData startACKData = new TwiC2HStartACKData();

        startACKData.setClientType((byte) 0);
        startACKData.setClientVersion(contextInfo.getClientConfig().getClientversion());
        startACKData.settWIVersion(contextInfo.getClientConfig().getProtocolversion());
        startACKData.setClientAgentFlags(0);

        boolean isTwiEnabled = isAppSwitcherEnabled();
        contextInfo.getClientConfig().setPreviewEnabled(isTwiEnabled);
        contextInfo.getClientConfig().setSeamlessMode(isTwiEnabled);

        if ((contextInfo.getHostInfo().hostAgentFlags & 0x800) != 0) {
            checkIconV2Flags(startACKData);
        }
        // When the host sets 0x10000 the client code page becomes 65001, which later packet
        // parsing reads through getG_dwClientCP.
        if ((contextInfo.getHostInfo().hostAgentFlags & 0x10000) != 0) {
            contextInfo.setG_dwClientCP(65001);
            int clientAgentFlags = startACKData.getClientAgentFlags();
            clientAgentFlags |= 0x1000;
            startACKData.setClientAgentFlags(clientAgentFlags);
        }
        if ((contextInfo.getHostInfo().hostAgentFlags & 0x20000) != 0 && (contextInfo.getClientConfig().isPreviewEnabled())) {
            int clientAgentFlags = startACKData.getClientAgentFlags();
            clientAgentFlags |= 0x2000;
            startACKData.setClientAgentFlags(clientAgentFlags);
        } else {
            contextInfo.getClientConfig().setSeamlessMode(false);
            contextInfo.getClientConfig().setPreviewEnabled(false);
        }
        if (contextInfo.getClientConfig().isSeamlessMode() && contextInfo.getClientConfig().isPreviewEnabled()) {
            startACKData.setAction((byte) 0);
            AppSwitchFeatureHandler.INSTANCE.enableAppSwitcher();
        } else {
            startACKData.setAction((byte) 1);
            AppSwitchFeatureHandler.INSTANCE.disableAppSwitcher();
        }

        // Bits 0x0c are set in every start ACK, regardless of host flags.
        int clientAgentFlags = startACKData.getClientAgentFlags();
        clientAgentFlags |= 0x0c;
        startACKData.setClientAgentFlags(clientAgentFlags);

        // Client info goes out before the start ACK and only if the host is not paused; the ACK
        // itself is sent without that check.
        twiSendClientInfo(true);
        twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_START_ACK, startACKData, startACKData.size());
    }

    /**
     * Sends a bare command in the same three-byte frame as twiSendVcPacket with a zero length, so
     * code 51 gives {51, 0, 0}; it writes through the driver's stream rather than vStream.
     */
    private void writeSimpleCommand(int code) throws IOException {
        byte[] commandBuffer = new byte[3];
        commandBuffer[0] = (byte) code;
        commandBuffer[1] = commandBuffer[2] = 0;

        vd.getVirtualStream().writeBytes(commandBuffer, 0, 3);
    }

    /**
     * Returns a fresh empty V1 icon record on each call for handleChangeIconV1 to fill.
     */
    TwiIconDataV1 newIconDataV1() {
        return new TwiIconDataV1();
    }

    /**
     * Stores or replaces the reassembly entry under the same "windowId/processId/iconType" key
     * that getIconDataFromMap reads.
     */
    protected void addIconDataToMap(long windowId, long processId, long iconType, TwiIconData iconData) {
        String hashKey = windowId+"/" + processId+"/" + iconType;

        iconCache.put(hashKey, iconData);
    }

    /**
     * Decodes a single-packet icon; only icon types 0 and 1 produce a bitmap and events, while
     * other types are read from the stream and dropped.
     */
    void handleChangeIconV1(int packetLen) throws EOFException, ProtocolException {
        TwiIconDataV1 icon = newIconDataV1();
        TwiWire.marshallReadIconV1(vStream, icon, packetLen);
        if (icon == null)
            return;

        long iconType = icon.iconType;

        if ((iconType == 0 || iconType == 1)) {
            TWIIcon twiIcon = new TWIIcon(icon.iconInfo);
            m_iconImageBitmap = twiIcon.getIconBitmap();

            SeamlessVCCallbackClasses.ChangeIcon changeIconEvent = new SeamlessVCCallbackClasses.ChangeIcon(icon.hostID, m_iconImageBitmap);
            seamlessCallbacks.onDataChanged(changeIconEvent);
            updateIconBitmap(icon.hostID, m_iconImageBitmap);
        }
    }

    /**
     * Handles V2 icons, which may be split across packets. Bits in extraFlags choose the path:
     * 0x40|0x80 starts a new buffer sized by the extended total, 0x80 alone appends to the stored
     * entry, and without 0x80 the packet either completes a pending reassembly, decoding the whole
     * buffer for any icon type, or, for icon types 0 and 1, is a complete icon on its own.
     * Fragments whose key has no stored entry are logged and dropped.
     */
    void handleChangeIconV2(int packetLen) throws EOFException, ProtocolException {
        TwiIconDataV2 iconData = getIconDataV2();
        if(iconData == null) {
            return;
        }
        TwiWire.marshallReadIconV2(vStream, iconData, packetLen);

        // A packet without icon bytes is dropped after parsing, so it neither starts nor advances
        // a reassembly.
        if (iconData.iconInfo == null) {
            return;
        }

        Logger2.debug(TAG, "icon data for winId=["
                + iconData.hostID + "] process=[" + iconData.processID + "] len=" + iconData.iconInfoByteCount +
                " type=" + iconData.iconType);

        int packetFragmentLength = iconData.iconInfoByteCount;

        int extraFlags = iconData.extraFlags;
        TwiExtData large = iconData.pExtendedData;
        TwiIconData iconObj = null;
        byte[] iconBufferData = iconData.iconInfo;

        //on a fragmented packet check if data is present if "append" flag is set
        if ((iconData.extraFlags & 0x80) != 0x00) {
            boolean isFragment = false;
            // Checking for Fragmentation Start
            if ((iconData.extraFlags & 0x40) != 0 && (iconData.extraFlags & 0x80) != 0) {
                isFragment = true;
            }

            if (isFragment) {
                // The total size becomes a Java array length, so anything outside
                // 0..Integer.MAX_VALUE is rejected before allocation.
                if (large == null || large.totalByteCount < 0 || large.totalByteCount > Integer.MAX_VALUE) {
                    throw new ProtocolException("invalid icon size");
                }
                iconObj = new TwiIconData();

                iconObj.iconBufferSize = large.totalByteCount;
                iconObj.bDefragCompleted = false;
                iconObj.currentOffset = 0;
                // Bit 0x100 of the extra flags records whether this icon is marked for caching.
                iconObj.bCacheIcon = ((extraFlags & 0x00000100) != 0);

                iconObj.buffer = new byte[(int) iconObj.iconBufferSize];

                // Copy the data and increment the offset
                copyIconFragment(iconObj, iconBufferData, packetFragmentLength);
                // Add the reference to the map
                addIconDataToMap(iconData.hostID, iconData.processID, iconData.iconType, iconObj);
            } else {
                iconObj = getIconDataFromMap(iconData.hostID, iconData.processID, iconData.iconType);
                if (iconObj != null) {
                    copyIconFragment(iconObj, iconBufferData, packetFragmentLength);
                } else {
                    Logger2.debug(TAG, "handleChangeIconV2 : iconData is null");
                }
            }
        } else {
            //check if a defrag for the same packet is pending
            if (isIconDefragPending(iconData.hostID, iconData.processID, iconData.iconType)) {
                //get the info object
                if ((iconObj = getIconDataFromMap(iconData.hostID, iconData.processID, iconData.iconType)) != null) {
                    // The last fragment is bounds-checked like the others; the entry is then
                    // marked complete, so a later unfragmented packet for the same key takes the
                    // whole-icon path instead.
                    copyIconFragment(iconObj, iconBufferData, packetFragmentLength);
                    iconObj.bDefragCompleted=true;
                    // construct the icon
                    TWIIcon icon = new TWIIcon(iconObj.buffer);

                    m_iconImageBitmap = icon.getIconBitmap();

                    SeamlessVCCallbackClasses.ChangeIcon changeIconEvent = new SeamlessVCCallbackClasses.ChangeIcon(iconData.hostID, m_iconImageBitmap);
                    seamlessCallbacks.onDataChanged(changeIconEvent);

                    updateIconBitmap(iconData.hostID, m_iconImageBitmap);
                } else {
                    Logger2.debug("TWIProcessor", "handleChangeIconV2 : iconData is null");
                }
            }
            else if (((iconData.iconType == 0) || (iconData.iconType == 1))) {
                // construct the icon
                TWIIcon icon = new TWIIcon(iconBufferData);

                m_iconImageBitmap = icon.getIconBitmap();

                SeamlessVCCallbackClasses.ChangeIcon changeIconEvent = new SeamlessVCCallbackClasses.ChangeIcon(iconData.hostID, m_iconImageBitmap);
                seamlessCallbacks.onDataChanged(changeIconEvent);

                updateIconBitmap(iconData.hostID, m_iconImageBitmap);
            }
        }
    }

    /**
     * Asks the host to close a window; nothing is sent while paused.
     */
    public void closeC2HWindow(long windowID) {
        if (contextInfo.getHostInfo().hostPausedFlag)
            return;

        TwiC2HCloseWindow closeWindow = new TwiC2HCloseWindow(windowID);
        twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_CLOSEWND, closeWindow, closeWindow.size());
    }

    /**
     * Skips a packet body one byte at a time so the next command header is read from the right
     * position; a stream that ends early fails inside readByte.
     */
    protected void consumeData(int packetLen) throws IOException {
        for (int i = 0; i < packetLen; i++) {
            vStream.readByte();
        }
    }

    /**
     * As with window creation, the body is parsed before the paused check; when not paused the
     * manager updates the window and listeners receive its new name.
     */
    protected void handleChangeWindow(int packetLen) throws IOException {
        TwiChangeWindowData winData = new TwiChangeWindowData();
        TwiWire.marshallReadTwiChangeWindowData( vStream, winData, packetLen , contextInfo.getG_dwClientCP());

        if (contextInfo.getHostInfo().hostPausedFlag) {
            return;
        }

        seamlessManager.changeWindow(winData);
        SeamlessVCCallbackClasses.ChangeWindowName changeWindow = new SeamlessVCCallbackClasses.ChangeWindowName(winData.getHostID(), winData.getWindowName());
        seamlessCallbacks.onDataChanged(changeWindow);
    }

    /**
     * Parsed even when paused to keep the stream aligned; only the manager is updated and no
     * callback event is raised.
     */
    void handleChangeWindowRegion(int packetLen) throws EOFException {
        TwiWindowRegion winRegion = new TwiWindowRegion();
        TwiWire.marshallReadTwiWindowRegion( vStream, winRegion, packetLen);

        if (contextInfo.getHostInfo().hostPausedFlag) {
            return;
        }

        seamlessManager.changeWindowRegion(winRegion);
    }

    /**
     * Receives the command byte and body length already taken from the header. The stream is
     * fetched from the driver on first use, so initialize must have supplied a driver before the
     * first packet. Ignored and unknown commands are skipped with consumeData so their bodies are
     * not read as the next header.
     */
    void dispatchPacket(byte cmd, int packetLen) throws IOException {
        if (vStream == null) vStream = vd.getVirtualStream();

        switch (cmd) {
            case TwiConstants.TWI_PACKET_START:
                handleHostInfoPacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_OPEN:
                handleOpenPacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_CLOSE:
                handleClosePacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_SYSINFO:
                handleSysInfoPacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_LOGIN_SUCCEEDED:
                handleLoginPacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_FOREGROUNDW:
                handleFocusPacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_CREATEW:
            case TwiConstants.TWI_PACKET_CREATEMENU:
                // 23 updates an existing window
                handleCreateWindowPacket(packetLen, cmd == TwiConstants.TWI_PACKET_CREATEMENU);
                break;
            case TwiConstants.TWI_PACKET_CHANGEW:
                handleChangeWindow(packetLen);
                break;
            case TwiConstants.TWI_PACKET_DELETEW:
                handleDeleteWindowPacket(packetLen);
                break;
            case TwiConstants.TWI_PACKET_CREATEW_V2:
                parseCreateWindowV2(packetLen);
                break;
            case TwiConstants.TWI_PACKET_PREVIEW_DATA:
                handlePreviewData(packetLen);
                break;
            case TwiConstants.TWI_PACKET_WINDOW_REGION:
                handleChangeWindowRegion(packetLen);
                break;
            case TwiConstants.TWI_PACKET_ICON_V2:
                handleChangeIconV2(packetLen);
                break;
            case TwiConstants.TWI_PACKET_ICON:
                handleChangeIconV1(packetLen);
                break;
            case TwiConstants.TWI_PACKET_DELETEP:
                handleDeleteProcess(packetLen);
                break;
            case TwiConstants.TWI_PACKET_CREATEP:
                handleCreateProcess(packetLen);
                break;
            case TwiConstants.TWI_PACKET_SERVER_CODEPAGE:
               // The host code page is read directly as a four-byte integer, independent of
               // packetLen.
               contextInfo.setG_dwHostCP(vStream.readInt4());
                break;
            case TwiConstants.TWI_PACKET_SIZEBOX:
            case TwiConstants.TWI_PACKET_SYSTRAY_CMD:
            default:
                consumeData(packetLen);
                break;
        }
    }

    /**
     * Parses with the client code page and forwards to the manager unless paused; no callback
     * event is raised.
     */
    void handleCreateProcess(int packetLen) throws EOFException {
        TwiNewProcessData procData = new TwiNewProcessData();
        TwiWire.marshallReadTwiNewProcessData( vStream, procData, packetLen , contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag) { return; }
        seamlessManager.createProcess(procData);
    }

    /**
     * Parsed before the paused check like the other handlers; when not paused only the manager is
     * told.
     */
    void handleDeleteProcess(int packetLen) throws EOFException {

        TwiDeleteProcessData procData = new TwiDeleteProcessData();
        TwiWire.marshallReadTwiDeleteProcessData(vStream, procData, packetLen);
        if (contextInfo.getHostInfo().hostPausedFlag) { return; }
        seamlessManager.deleteProcess(procData);
    }

    /**
     * Reads the four-byte window ID even when paused so the stream stays aligned; the int is
     * sign-extended when widened to the long host ID.
     */
    void handleDeleteWindowPacket(int packetLen) throws EOFException {
        int windowId = vStream.readInt4();

        Logger2.debug(TAG, "handleDeleteWindowPacket: "+windowId);
        if (contextInfo.getHostInfo().hostPausedFlag) {
            return;
        }
        long hostWindowId = windowId;
        // The manager removes the window first, then listeners receive the close event for the
        // same ID.
        seamlessManager.deleteWindow(hostWindowId);
        SeamlessVCCallbackClasses.CloseWindow closeWindow = new SeamlessVCCallbackClasses.CloseWindow(hostWindowId);
        seamlessCallbacks.onDataChanged(closeWindow);
    }

    /**
     * Records the focused window even while paused; an ID of 0 updates lastFocused but leaves
     * lastHostFocusedApp at the previous nonzero value, which sendC2HFocus compares against.
     */
    void handleFocusPacket(int packetLen) throws EOFException {
        int windowId = vStream.readInt4();
        contextInfo.getHostInfo().lastFocused = windowId;
        if (windowId!= 0) {
            contextInfo.getHostInfo().lastHostFocusedApp = windowId;
        }

        if (contextInfo.getHostInfo().hostPausedFlag) { return; }
    }

    /**
     * Supplies the driver that dispatchPacket takes its stream from, that isAppSwitcherEnabled
     * reads settings from and that writeSimpleCommand writes through.
     */
    protected void initialize(TWIVirtualDriver inputVd) {
        this.vd = inputVd;
    }

    /**
     * Starts the handshake: fills the host info in contextInfo, passes the resolution to
     * setResolution, which subclasses can override, then writes the start ACK whose flags depend
     * on the host flags just read.
     */
    void handleHostInfoPacket(int packetLen) throws IOException {
        TwiWire.marshallReadTwiHostInfo(vStream, contextInfo.getHostInfo(),packetLen);
        setResolution(contextInfo.getHostInfo().xRes, contextInfo.getHostInfo().yRes);
        writeInitReplyPacket();
    }

    /**
     * Clients at version 3 or above resend their client info; the waiting flag is then cleared,
     * after which only forced twiSendClientInfo calls send anything.
     */
    void handleLoginPacket(int packetLen) {
        if (contextInfo.getClientConfig().getClientversion() >= 3) {
            twiSendClientInfo(true);
        }
        contextInfo.getHostInfo().g_fWaitingForLogin = false;
    }

    /**
     * Clears the paused flag before sending client info, because twiSendClientInfo returns early
     * while paused.
     */
    void handleOpenPacket(int packetLen) {
        Logger2.debug(TAG, "open packet ");
        contextInfo.getHostInfo().hostPausedFlag = false;
        twiSendClientInfo(true);
    }

    /**
     * Always updates the stored system info, even while paused; only the server-name event is
     * skipped.
     */
    void handleSysInfoPacket(int packetLen) throws EOFException {
        TwiWire.marshallReadTwiSysInfoData( vStream, contextInfo.getSysInfo(), packetLen, contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag) {
            return;
        }
        SeamlessVCCallbackClasses.ChangeServerName changeServerName = new SeamlessVCCallbackClasses.ChangeServerName(contextInfo.getSysInfo().serverName);
        seamlessCallbacks.onDataChanged(changeServerName);
    }

    /**
     * True only when an entry exists and its reassembly is unfinished; an absent or completed
     * entry gives false.
     */
    boolean isIconDefragPending(long windowId, long processId, long iconType) {
        TwiIconData iconData = getIconDataFromMap(windowId, processId, iconType);
        //if iconData exists and defrag is not complete then a new packet is coming
        return iconData != null ? (iconData.bDefragCompleted == false ? true : false) : false;
    }

    /**
     * Sends command code 51 with no payload; write failures are logged rather than thrown to the
     * caller.
     */
    void sendRefreshCommand() {
        try {
            writeSimpleCommand(51);
        } catch (IOException e) {
            Logger2.error(TAG, Logger2.getStackTrace(e));
        }
    }

    /**
     * Same flow as the first-generation create packet but from the V2 layout, and never treated as
     * an update of an existing window.
     */
    protected void parseCreateWindowV2( int packetLen) throws IOException {
        TwiNewWindowDataV2 winDataV2 = new TwiNewWindowDataV2();
        TwiWire.marshallReadTwiNewWindowDataV2(vStream, winDataV2, packetLen, contextInfo.getG_dwClientCP());
        if (contextInfo.getHostInfo().hostPausedFlag) {
            return;
        }
        seamlessManager.createWindow(winDataV2, false);
        SeamlessVCCallbackClasses.CreateWindow createWindow = new SeamlessVCCallbackClasses.CreateWindow(winDataV2.hostID);
        seamlessCallbacks.onDataChanged(createWindow);
    }

    /**
     * Asks the host to restore a window; nothing is sent while paused.
     */
    public void restoreC2HWindow(long windowID) {
        if (contextInfo.getHostInfo().hostPausedFlag)
            return;

        TwiC2HRestore restore = new TwiC2HRestore(windowID);
        twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_RESTORE, restore, restore.size());
    }

    /**
     * Sends only when not paused and the window differs from the host's last reported focused app,
     * so focusing a window the host already reported is not echoed back.
     */
    public void sendC2HFocus(int windowId) {
        if (!contextInfo.getHostInfo().hostPausedFlag && contextInfo.getHostInfo().lastHostFocusedApp != windowId) {
            TwiC2HSetFocus focus = new TwiC2HSetFocus(windowId);
            twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_SETFOCUS, focus, focus.size());
        }
    }

    /**
     * Unlike the other C2H senders this does not check the paused flag; the value is narrowed to a
     * short, so only its low 16 bits are sent.
     */
    public void sendC2HPreviewControl(int windowId, int value) {
        TwiC2HPreviewControl previewControl = new TwiC2HPreviewControl(windowId, (short) value);
        twiSendVcPacket((byte) TwiConstants.TWI_PACKET_C2H_PREVIEW_CONTROL, previewControl, previewControl.size());
        Logger2.debug(TAG,"send preview control command to [" +windowId+"] flag="+value);
    }

    /**
     * Sends the window's rectangle to the host unless paused.
     */
    public void sendPosition(long windowID, TwiRect windowRegion) {
        if (contextInfo.getHostInfo().hostPausedFlag)
            return;

        TwiC2HSetPosData posData = new TwiC2HSetPosData(windowID, windowRegion);
        twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_SETPOS, posData, posData.size());
    }

    /**
     * Asks the host to send the window's data again unless paused.
     */
    public void sendResendWnd(long windowID) {
        if (contextInfo.getHostInfo().hostPausedFlag)
            return;

        TwiC2HResendWin resendWin = new TwiC2HResendWin(windowID);
        twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_RESENDWND, resendWin, resendWin.size());
    }

    protected void setResolution(int xRes, int yRes) {
    }

    /**
     * Keeps the session stack and caches its winstation driver for getWd.
     */
    public void setStack(IcaSessionStack s) {
        wd = s.getWinstationDriver();
        m_stack = s;
    }

    /**
     * Picks one of three client info records, each carrying the work area, and sends nothing while
     * paused. A forced call always sends the basic record. An unforced call sends the extended
     * record with the client code page if the host sets 0x400, otherwise the V2 record if the host
     * sets 8 and a client code page is set, otherwise the basic record, and each unforced send
     * happens only while g_fWaitingForLogin is true. Example: unforced, host flags 0x408, still
     * waiting gives the extended record.
     */
    public void twiSendClientInfo(boolean forceUpdated) {
        if (contextInfo.getHostInfo().hostPausedFlag) return;
        if (forceUpdated || ((contextInfo.getHostInfo().hostAgentFlags & 0x400) == 0)) {
            if (!forceUpdated && (contextInfo.getHostInfo().hostAgentFlags & 8) != 0 && (contextInfo.getG_dwClientCP() != 0)) {
                TwiC2HClientInfoDataV2 clientInfo = new TwiC2HClientInfoDataV2();
                twiGetWorkArea(clientInfo.getWorkArea());
                clientInfo.setDwClientCP(contextInfo.getG_dwClientCP());
                boolean checkWaitingForLogin = contextInfo.getHostInfo().g_fWaitingForLogin || forceUpdated;
                if (checkWaitingForLogin) {
                    twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_CLIENTINFO, clientInfo, clientInfo.size());
                }
            } else {
                TwiC2HClientInfoData clientInfo = new TwiC2HClientInfoData();
                twiGetWorkArea(clientInfo.getWorkArea());
                boolean checkWaitingForLogin = contextInfo.getHostInfo().g_fWaitingForLogin || forceUpdated;
                if (checkWaitingForLogin) {
                    twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_CLIENTINFO, clientInfo, clientInfo.size());
                }
            }
        } else {
            TwiC2HClientInfoDataEx clientInfoEx = new TwiC2HClientInfoDataEx();
            twiGetWorkArea(clientInfoEx.getWorkArea());
            clientInfoEx.setDwClientCP(contextInfo.getG_dwClientCP());
            if (contextInfo.getHostInfo().g_fWaitingForLogin) {
                twiSendVcPacket(TwiConstants.TWI_PACKET_C2H_CLIENTINFOEX, clientInfoEx, clientInfoEx.size());
            }
        }
    }


    /**
     * Frames a reply as the command byte followed by commandSize as a little-endian 16-bit value,
     * lets commandData fill the array from offset 3, then writes bytes 0 up to the count that
     * write returns. Example: a 300-byte body gives the header {cmd, 0x2C, 0x01}. Writes go to
     * vStream, which dispatchPacket sets.
     */
    public void twiSendVcPacket(byte cmd, TwiReplyCmdInterface commandData, int commandSize) {
        System.out.println("sendVc command" + cmd);
        int bufferSize = 3, iWritten = 0;
        byte byteVal=0;
        byte[] pCurPtr = null;

        pCurPtr = new byte[bufferSize + commandSize];
        pCurPtr[0] = cmd;
        byteVal = (byte) (commandSize & 0x00FF);
        pCurPtr[1] = byteVal;
        byteVal = (byte) ((commandSize >> 8) & 0x00FF);
        pCurPtr[2] = byteVal;
        iWritten = commandData.write(pCurPtr, bufferSize);
        vStream.writeBytes(pCurPtr, 0, iWritten);
    }

    public TwiSeamlessManager getSeamlessManager() {
        return this.seamlessManager;
    }

    public String getAppName() {

        return this.appName;
    }

    /**
     * Returns a fresh empty V2 icon record on each call; handleChangeIconV2 fills it from the
     * stream.
     */
    public TwiIconDataV2 getIconDataV2() {
        return new TwiIconDataV2();
    }

    public WinstationDriver getWd() {
        return wd;
    }
    public TwiContextInfo getContextInfo() {
        return contextInfo;
    }

    /**
     * Returns the largest icon kept for the window by updateIconBitmap, or null if none has
     * arrived.
     */
    public Bitmap getIconImageBitmap(Long windowHostId) {
        return (Bitmap)iconBitmapSet.get(windowHostId);
    }
}
