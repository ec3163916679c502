package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.os.Message;

/**
 * A thread that owns a Handler; waitUntilHandlerReady is meant to be called before sendMessage so
 * messages are not posted before the handler exists.
 */
public interface IHandlerThread {

    /**
     * To check whether decoding stopped or not
     */
    boolean isDecodingStopped();

    /**
     * Method to check if video rendering has been stopped.
     * @return boolean to indicate if rendering is stopped or not.
     */
    boolean isRenderingStopped();

    /**
     * method to get current decoder state
     */
    int getDecoderState();

    /**
     * method to get name of the thread
     */
    String getThreadName();

    /**
     * method to get rendering fps
     * @return double type
     */
    double getRenderingFPS();

    /**
     * method to safely quit the thread
     */
    void quitThreadSafely();

    /**
     * method to send message to handler
     */
    void sendMessage(Message message);

    /**
     * method to wait until handler is ready
     */
    void waitUntilHandlerReady();
}
