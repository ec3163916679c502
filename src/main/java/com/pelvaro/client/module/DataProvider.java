/*
 * Source that forwards its output to one settable data consumer.
 */
package com.pelvaro.client.module;

public interface DataProvider {
    void setDataConsumer(DataConsumer consumer);
}
