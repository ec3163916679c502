/*
 * Receives one piece of entered text as a String.
 */
package com.pelvaro.client.Receiver.contracts;

public interface TextListener {
    void onTextEntered(String text);
}
