/*
 * Receives media storage attach events, and detach events that carry the storage path.
 */
package com.pelvaro.hdx.client.gui;

public interface MediaStorageListener {
    public void onMediaStorageAttachEvent();
    public void onMediaStorageDetachEvent(String path);
}
