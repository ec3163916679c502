/*
 * Keeps a table of remote windows keyed by host ID and turns create, change and delete messages
 * into calls on the matching TwiWindowInfo. The table is a static map shared by every manager
 * instance, and the constructor and reset empty it. A change for an unknown ID becomes a creation
 * when its mask is full. Otherwise the processor asks for the window again, so changeWindow relies
 * on createWindow having stored the entry first. Lookups by ID assume the window is present.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import android.os.Parcelable;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiConstants;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;

import java.util.HashMap;

import app.logging2.Logger2;

public class TwiWindowManager {
    /**
     * Static, so all TwiWindowManager instances read and write one map; keys are host window IDs
     * boxed as Long.
     */
    private static HashMap<Long, TwiWindowInfo> windowStore = new HashMap<Long, TwiWindowInfo>();
    private static final String TAG = "Seamless-TwiWindowManager";
    private TWIProcessor processor;

    public TwiWindowManager(TWIProcessor processor) {
        // Clearing here means a new manager forgets windows added through any earlier instance,
        // and closeNativeWindow is not called on them.
        windowStore.clear();
        this.processor = processor;
    }

    private HashMap<String, Parcelable> getWinParcelable(TwiWindowInfo twiWindowInfo) {
        return new HashMap<>();
    }

    public void changeWindow(TwiChangeWindowData twiChangeWindowData) {
        // With an unknown host ID there is nothing to apply the change to, so it is either turned
        // into a creation or answered with a resend request.
        if (!windowStore.containsKey(Long.valueOf(twiChangeWindowData.getHostID()))) {
            // All change bits set: the change carries a complete window description
            if (twiChangeWindowData.getChangeMask() == 63) {
                TwiNewWindowDataV2 twiNewWindowDataV2 = new TwiNewWindowDataV2();
                twiNewWindowDataV2.hostID = twiChangeWindowData.getHostID();
                twiNewWindowDataV2.windowStyle = twiChangeWindowData.getWindowStyle();
                twiNewWindowDataV2.exWindowStyle = twiChangeWindowData.getExWindowStyle();
                twiNewWindowDataV2.position = twiChangeWindowData.getPosition();
                twiNewWindowDataV2.clientRect = twiChangeWindowData.getClientRect();
                twiNewWindowDataV2.hostOwner = twiChangeWindowData.getHostOwner();
                twiNewWindowDataV2.windowName = twiChangeWindowData.getWindowName();
                // The window is stored under the same hostID, so later changes for it take the
                // known-window path below.
                createWindow(twiNewWindowDataV2, false);
                return;
            }
            // Any other mask, such as one with only the rect bit set, cannot describe a whole
            // window, so the processor is asked to resend it.
            this.processor.sendResendWnd(twiChangeWindowData.getHostID());
            return;
        }
        TwiWindowInfo twiWindowInfo = windowStore.get(Long.valueOf(twiChangeWindowData.getHostID()));
        // Each flag bit is tested on its own, so one message can apply several updates in the
        // order style, exstyle, rect, client rect, name.
        if ((twiChangeWindowData.getChangeMask() & TwiConstants.TWI_CHANGED_STYLE) != 0) {
            twiChangeWindowData.getWindowStyle();
            twiChangeWindowData.getHostID();
            // Both the style and the exstyle branches pass both values to setStyle, so either bit
            // refreshes the two styles together.
            twiWindowInfo.setStyle(twiChangeWindowData.getWindowStyle(), twiChangeWindowData.getExWindowStyle());
        }
        if ((twiChangeWindowData.getChangeMask() & TwiConstants.TWI_CHANGED_EXSTYLE) != 0) {
            twiWindowInfo.setStyle(twiChangeWindowData.getWindowStyle(), twiChangeWindowData.getExWindowStyle());
        }
        if ((twiChangeWindowData.getChangeMask() & TwiConstants.TWI_CHANGED_RECT) != 0) {
            Logger2.debug(TAG, "change window position = " + twiChangeWindowData.getPosition().toString());
            twiWindowInfo.changePositionRect(twiChangeWindowData.getPosition());
        }
        if ((twiChangeWindowData.getChangeMask() & TwiConstants.TWI_CHANGED_CLIENT_RECT) != 0) {
            Logger2.debug(TAG, "clientRect window position = " + twiChangeWindowData.getClientRect().toString());
            twiWindowInfo.changeClientRect(twiChangeWindowData.getClientRect());
        }
        twiChangeWindowData.getChangeMask();
        twiChangeWindowData.getChangeMask();
        if ((twiChangeWindowData.getChangeMask() & TwiConstants.TWI_CHANGED_NAME) != 0) {
            twiWindowInfo.changeWindowName(twiChangeWindowData.getWindowName());
        }
        if ((twiChangeWindowData.getPosition().getLeft() == 0 && twiChangeWindowData.getPosition().getTop() == 0 && twiChangeWindowData.getPosition().getRight() == 0)) {
            twiChangeWindowData.getPosition().getBottom();
        }
    }

    /**
     * Forwards the close to the processor only for known IDs; the entry stays in the store until
     * deleteWindow removes it.
     */
    public void clientInitiatedClose(long windowId) {
        if (windowStore.containsKey(Long.valueOf(windowId))) {
            this.processor.closeC2HWindow(windowId);
        }
    }

    /**
     * Adds a window only when its hostID is new. A duplicate create leaves the existing
     * TwiWindowInfo unchanged and skips the log and getPositionNRect, because twiWindowInfo stays
     * null.
     */
    public void createWindow(TwiNewWindowData twiNewWindowData, boolean isMenu) {
        TwiWindowInfo twiWindowInfo;
        long hostID = twiNewWindowData.hostID;
        HashMap<Long, TwiWindowInfo> hashMap = windowStore;
        if (!hashMap.containsKey(Long.valueOf(hostID))) {
            TwiWindowInfo newWindowInfo = new TwiWindowInfo(this.processor, twiNewWindowData, isMenu);
            hashMap.put(Long.valueOf(hostID), newWindowInfo);
            twiWindowInfo = newWindowInfo;
        } else {
            twiWindowInfo = null;
        }
        if (twiWindowInfo != null) {
            // For a new window getPosition() must be non-null, since toString is called on it.
            Logger2.debug(TAG, "create WindowId=" + hostID + " process=" + twiWindowInfo.getProcessID() + " name=[" + twiWindowInfo.getWindowName() + "] isMenu=" + isMenu + "position:" + twiWindowInfo.getPosition().toString());
        }
        getWinParcelable(twiWindowInfo);
        if (twiWindowInfo != null) {
            twiWindowInfo.getPositionNRect();
        }
    }

    /**
     * Uses the same insert-if-absent rule as the other overload, but here isMenu is only logged
     * and the TwiWindowInfo constructor does not receive it.
     */
    public void createWindow(TwiNewWindowDataV2 twiNewWindowDataV2, boolean isMenu) {
        TwiWindowInfo twiWindowInfo;
        long hostID = twiNewWindowDataV2.hostID;
        HashMap<Long, TwiWindowInfo> hashMap = windowStore;
        if (!hashMap.containsKey(Long.valueOf(hostID))) {
            TwiWindowInfo newWindowInfo = new TwiWindowInfo(this.processor, twiNewWindowDataV2);
            hashMap.put(Long.valueOf(hostID), newWindowInfo);
            twiWindowInfo = newWindowInfo;
        } else {
            twiWindowInfo = null;
        }
        if (twiWindowInfo != null) {
            Logger2.debug(TAG, "create WindowId=" + hostID + " process=" + twiWindowInfo.getProcessID() + " name=[" + twiWindowInfo.getWindowName() + "] isMenu=" + isMenu + " position:" + twiWindowInfo.getPosition().toString());
        }
        getWinParcelable(twiWindowInfo);
        if (twiWindowInfo != null) {
            twiWindowInfo.getPositionNRect();
        }
    }

    public void changeWindowRegion(TwiWindowRegion twiWindowRegion) {
    }

    /**
     * Closes the native window while the entry is still in the map, then removes it; an unknown ID
     * is only logged.
     */
    public void deleteWindow(long windowId) {
        Logger2.debug(TAG, "***********delete Window=" + windowId);
        HashMap<Long, TwiWindowInfo> hashMap = windowStore;
        if (hashMap.containsKey(Long.valueOf(windowId))) {
            hashMap.get(Long.valueOf(windowId)).closeNativeWindow();
            hashMap.remove(Long.valueOf(windowId));
        }
    }

    /**
     * Throws NullPointerException for an ID not in the store, because get returns null;
     * getProcessID behaves the same way.
     */
    public String getGroupID(long windowId) {
        return windowStore.get(Long.valueOf(windowId)).getGroupID();
    }

    public long getProcessID(long windowId) {
        return windowStore.get(Long.valueOf(windowId)).getProcessID();
    }

    /**
     * Returns the live static map, so a caller's changes alter what every manager sees.
     */
    public static HashMap<Long, TwiWindowInfo> getWindowStore() {
        return windowStore;
    }

    /**
     * Returns null when the ID is not stored.
     */
    public TwiWindowInfo getWindowInfo(long windowId) {
        return windowStore.get(Long.valueOf(windowId));
    }

    /**
     * Drops every entry without calling closeNativeWindow on them, unlike deleteWindow.
     */
    public void reset() {
        windowStore.clear();
    }
}
