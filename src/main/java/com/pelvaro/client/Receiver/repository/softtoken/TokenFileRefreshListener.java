/*
 * Receives a notification when a token-file refresh broadcast arrives through
 * TokenFileRefreshReceiver.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

public interface TokenFileRefreshListener {

    public void onTokenFileRefresh();

}
