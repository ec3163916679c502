/*
 * Callback interface that a connection layer notifies of connect attempts, failures and successes,
 * and of reliability proxy and SSL overhead changes; it also supplies a reconnect notifier.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.gui.CGPReconnectNotifier;
import com.pelvaro.hdx.client.io.net.ip.proxy.CGPProxy;

public interface CgpEventListener {
    void connectAttempt(String target);

    void connectFailed();

    void connectSuccess();

    CGPReconnectNotifier getCgpReconnectNotifier();

    void reliabilitySet(CGPProxy proxy);

    void sslOverheadSet(int overhead);
}
