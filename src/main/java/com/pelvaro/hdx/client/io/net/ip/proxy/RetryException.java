/*
 * Data-free checked signal HttpProxy throws once a fresh auth token is ready.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

public class RetryException extends Exception {
}
