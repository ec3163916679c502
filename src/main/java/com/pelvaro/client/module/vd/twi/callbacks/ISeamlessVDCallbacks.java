package com.pelvaro.client.module.vd.twi.callbacks;

/**
 * Interface class whose methods will be called when 'ISeamlessCallbacks.onDataChanged' is executed of the class which implements 'ISeamlessCallbacks'
 * Implement this Interface with your class if you want to receive these callbacks from any module which implements 'ISeamlessCallbacks'
 */
public interface ISeamlessVDCallbacks {

    /**
     * Default empty method. Called when ChangeWindowName callback is trigerred
     * @param changeWindowName object containing hostWindowHandle and associated windowName
     */
    default void onDataChanged(SeamlessVCCallbackClasses.ChangeWindowName changeWindowName) { return; }

    /**
     * Default empty method. Called when ChangeServerName callback is trigerred
     * @param changeServerName object containing ServerName
     */
    default void onDataChanged(SeamlessVCCallbackClasses.ChangeServerName changeServerName) { return; }

    /**
     * Called when ChangeIcon callback is trigerred
     * @param changeIcon object containing hostWindowHandle and windowIcon
     */
    default void onDataChanged(SeamlessVCCallbackClasses.ChangeIcon changeIcon) { return; }

    /**
     * Default empty method. Called when CreateWindow callback is trigerred
     * @param createWindow object containing newly created TWI windowId
     */
    default void onDataChanged(SeamlessVCCallbackClasses.CreateWindow createWindow) { return; }

    /**
     * Default empty method. Called when CloseWindow callback is trigerred
     * @param closeWindow object containing closed TWI window windowId
     */
    default void onDataChanged(SeamlessVCCallbackClasses.CloseWindow closeWindow) { return; }
}
