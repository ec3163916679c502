/*
 * Request with the base fields only, and no data of its own beyond context, extras and user input.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import java.util.Map;

public class RestoreDefaultsRequest extends ConfigurationRequest {

    public RestoreDefaultsRequest(Context applicationContext, Map<String, String> extras, String userInput) {
        super(applicationContext, extras, userInput);
    }
}
