package com.pelvaro.client.module.vd.twi.callbacks;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface to handle All Seamless related callbacks
 */
public interface ISeamlessCallbacks {
    /**
     * This method will get Hashmap of Callbacks as reference
     * @return HashMap<CallbackType, ArrayList<ISeamlessVDCallbacks>>
     */
    HashMap<SeamlessVCCallbackClasses.CallbackType, ArrayList<ISeamlessVDCallbacks>> getCallbackHash();

    /**
     * This will call the respective registered callbacks for the given data based on the class type of data passed
     * @param data
     * @param <T>
     */
    <T> void onDataChanged(T data);

    /**
     * Registering for relevant callbacks per module
     * @param callbackType Type of callback to register for
     * @param object ISeamlessVDCallbacks object which registers for the callbacks at runtime
     */
    void registerForCallBack(SeamlessVCCallbackClasses.CallbackType callbackType, ISeamlessVDCallbacks object);

    /**
     * Un-Registering for relevant callbacks per module
     * @param callbackType Type of callback to un register for
     * @param object ISeamlessVDCallbacks object which registers for the callbacks at runtime
     */
    void unregisterForCallBack(SeamlessVCCallbackClasses.CallbackType callbackType, ISeamlessVDCallbacks object);
}
