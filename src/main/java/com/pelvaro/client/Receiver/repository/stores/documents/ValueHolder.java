/*
 * Holds one mutable string, null until setValue is called.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

public class ValueHolder {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
