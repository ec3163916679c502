/*
 * Receives one selected value as a String.
 */
package com.pelvaro.client.Receiver.contracts;

public interface ValueListener {
    void onValueSelected(String value);
}
