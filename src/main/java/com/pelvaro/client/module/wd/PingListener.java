package com.pelvaro.client.module.wd;

/**
 * Callback for drivers answering a ping broadcast.
 */
public interface PingListener {
    /**
     * Response of WinStation Driver to Ping broadcast message
     *
     * @param driver
     *            the driver that responded.
     */
    public void pingReceived(WinstationDriver driver);
}
