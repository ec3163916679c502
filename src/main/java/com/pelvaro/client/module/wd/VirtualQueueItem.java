package com.pelvaro.client.module.wd;

/**
 * Base class for messages in the WinstationDriver's virtual queue.
 */
public abstract class VirtualQueueItem {
    /**
     * Does this frame require an Ack?
     */
    boolean ackRequired;
}
