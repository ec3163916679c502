package com.pelvaro.hdx.client.io.net.ip;

import java.io.IOException;

/**
 * Signals that the connection was cancelled.
 */
public class ConnectionCancelledException extends IOException {

}
