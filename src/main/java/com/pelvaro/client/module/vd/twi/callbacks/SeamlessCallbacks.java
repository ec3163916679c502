/*
 * Keeps one listener list per callback type and dispatches each event object to the listeners
 * registered for the matching type. The constructor creates an empty list for every enum constant,
 * so the map lookups in register, unregister and dispatch never return null for a non-null type.
 * Listeners are called synchronously, in the order they registered.
 */
package com.pelvaro.client.module.vd.twi.callbacks;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public class SeamlessCallbacks implements ISeamlessCallbacks {
    /**
     * One list per callback type; the same listener may appear in several lists.
     */
    private HashMap<SeamlessVCCallbackClasses.CallbackType, ArrayList<ISeamlessVDCallbacks>> callbackHash = new HashMap<>();

    public SeamlessCallbacks() {
        // EnumSet.allOf gives a new enum constant a list automatically, but onDataChanged still
        // needs its own branch before that constant's listeners are ever called.
        EnumSet<SeamlessVCCallbackClasses.CallbackType> callbacks = EnumSet.allOf(SeamlessVCCallbackClasses.CallbackType.class);
        callbacks.forEach(cb -> {
            this.callbackHash.put(cb, new ArrayList<ISeamlessVDCallbacks>());
        });
    }

    @Override
    public HashMap<SeamlessVCCallbackClasses.CallbackType, ArrayList<ISeamlessVDCallbacks>> getCallbackHash() {
        // Returns the live map itself, so a caller's edits to it change who receives events.
        return callbackHash;
    }

    @Override
    public <T> void onDataChanged(T dataObj) {
        if (dataObj instanceof SeamlessVCCallbackClasses.ChangeServerName) {
            callbackHash.get(SeamlessVCCallbackClasses.CallbackType.CHANGE_SERVER_NAME).forEach(stringInterface -> {
                stringInterface.onDataChanged((SeamlessVCCallbackClasses.ChangeServerName) dataObj);
            });
        } else if (dataObj instanceof SeamlessVCCallbackClasses.ChangeWindowName) {
            callbackHash.get(SeamlessVCCallbackClasses.CallbackType.CHANGE_WINDOW_NAME).forEach(callback -> {
                callback.onDataChanged((SeamlessVCCallbackClasses.ChangeWindowName) dataObj);
            });
        } else if (dataObj instanceof SeamlessVCCallbackClasses.CreateWindow) {
            callbackHash.get(SeamlessVCCallbackClasses.CallbackType.CREATE_WINDOW).forEach(windowInterface -> {
                windowInterface.onDataChanged((SeamlessVCCallbackClasses.CreateWindow) dataObj);
            });
        } else if (dataObj instanceof SeamlessVCCallbackClasses.CloseWindow) {
            callbackHash.get(SeamlessVCCallbackClasses.CallbackType.CLOSE_WINDOW).forEach(windowInterface -> {
                windowInterface.onDataChanged((SeamlessVCCallbackClasses.CloseWindow) dataObj);
            });
        } else if (dataObj instanceof SeamlessVCCallbackClasses.ChangeIcon) {
            callbackHash.get(SeamlessVCCallbackClasses.CallbackType.CHANGE_ICON).forEach(callbackObj -> {
                callbackObj.onDataChanged((SeamlessVCCallbackClasses.ChangeIcon) dataObj);
            });
        }
    }

    @Override
    public void registerForCallBack(SeamlessVCCallbackClasses.CallbackType callback, ISeamlessVDCallbacks object) {
        // contains compares with equals, so registering the same listener twice for one type still
        // delivers each event to it once.
        if (!callbackHash.get(callback).contains(object))
            callbackHash.get(callback).add(object);
    }

    @Override
    public void unregisterForCallBack(SeamlessVCCallbackClasses.CallbackType callback, ISeamlessVDCallbacks object) {
        // Unregistering a listener that was never added leaves the list unchanged.
        if (callbackHash.get(callback).contains(object))
            callbackHash.get(callback).remove(object);
    }
}
