package com.pelvaro.client.Receiver.util.autoconfig;

import java.io.InputStream;

/**
 * The Deserializer interface provides a method to take an InputStream and return
 * some object derived from it.
 *
 * @param <T> The type of object for which the raw data will be converted into.
 */
@FunctionalInterface
public interface Deserializer<T> {
    /**
     * This method takes an InputStream and returns an object representation of it.
     *
     * @param is The InputStream to be deserialized.
     * @return The object.
     */
    T deserialize(InputStream is);
}
