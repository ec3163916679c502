/*
 * Checked exception that carries a message, optionally together with the exception that caused it.
 */
package com.pelvaro.client.pasdk.beacon;

public class HubStateException extends Exception {
    public HubStateException(String mesg) {
        super(mesg);
    }

    public HubStateException(String mesg, Throwable cause) {
        super(mesg, cause);
    }
}
