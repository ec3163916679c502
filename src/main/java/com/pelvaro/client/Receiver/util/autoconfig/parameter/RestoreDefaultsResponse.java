/*
 * Response that carries no data and always starts with empty extras.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import java.util.Collections;

public class RestoreDefaultsResponse extends ConfigurationResponse {

    public RestoreDefaultsResponse() {
        super(Collections.emptyMap());
    }
}
