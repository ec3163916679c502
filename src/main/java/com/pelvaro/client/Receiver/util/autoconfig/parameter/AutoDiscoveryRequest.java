/*
 * Request for the discovery step that carries only the base context, extras and user input. Its
 * Factory builds the request from an AutoDiscoveryFactory.InitialResponse by forwarding that
 * response's extras.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryFactory;

import java.util.Map;

public class AutoDiscoveryRequest extends ConfigurationRequest {

    public AutoDiscoveryRequest(Context applicationContext,
                                Map<String, String> extras,
                                String userInput) {
        super(applicationContext, extras, userInput);
    }

    @Override
    public String toString() {
        return "Request{" +
                "} " + super.toString();
    }

    public static class Factory extends ConfigurationRequest.RequestFactory<AutoDiscoveryFactory.InitialResponse> {

        @Override
        public ConfigurationRequest fromResponse(Context applicationContext, String userInput,
                                                 AutoDiscoveryFactory.InitialResponse response) {
            // The response's extras are copied into a map owned by this request, not shared with
            // the response.
            return new AutoDiscoveryRequest(applicationContext, response.getExtras(), userInput);
        }
    }
}
