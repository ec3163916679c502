package com.pelvaro.client.Receiver.util.autoconfig.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.function.UnaryOperator;

/**
 * Normalizes a raw URI with a given scheme and port, then encodes the normalized form into the
 * returned string.
 */
public interface UriProcessor
{
    String HTTP = "http";
    String HTTPS = "https";

    /**
     *
     * @param uri The raw URI to be processed by this component
     * @param scheme The scheme to be used for Uri normalization
     * @param port The port to be used for Uri normalization
     * @param encode The function to be used on the adjusted Uri to create
     *               the resulting value
     * @return The processed value.
     */
    String process(String uri,
                   @SupportedScheme String scheme,
                   int port,
                   UnaryOperator<String> encode);

    /**
     * Source-only marker on the scheme parameter, meant for the HTTP and HTTPS constants; it is
     * not checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SupportedScheme{}
}
