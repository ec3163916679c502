package com.pelvaro.client.Receiver.util.autoconfig;

import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

/**
 * The PostProcessable interface provides operations that require access to utility or logging instances,
 * normally undertaken in the construction of a target object. It can be used in situations where the payload
 * data requires some processing before an object can be created, for example Base64 decoding a password
 * before creating a User object with a String member for that decoded password.
 *
 * @param <T> The type of the result.
 */
public interface PostProcessable<T> {
    /**
     *This method will provide post-processing between a Deserializer stage, and the consumer of
     * the deserialized object.
     * @param utilProvider
     * @param logger
     * @return The object.
     */
    T postProcess(final UtilityProvider utilProvider, final Logger logger);
}
