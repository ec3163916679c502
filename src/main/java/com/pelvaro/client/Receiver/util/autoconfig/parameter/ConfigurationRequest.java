/*
 * Base type for every configuration request. It holds the application context, the user input and
 * a private copy of the extras. RequestFactory subclasses turn the response of one step into the
 * request for the next step, passing the extras forward.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.HashMap;
import java.util.Map;

public abstract class ConfigurationRequest implements UseCase.UseCaseRequest {

    private final Context applicationContext;
    private final String userInput;
    private final Map<String, String> extras;

    public ConfigurationRequest(Context applicationContext, Map<String, String> extras, String userInput) {
        this.applicationContext = applicationContext;
        this.userInput = userInput;
        // Copying into a fresh HashMap lets callers pass a read-only map, such as
        // Collections.emptyMap. It also keeps the caller's map from being shared. A null map makes
        // putAll throw NullPointerException.
        this.extras = new HashMap<>();
        this.extras.putAll(extras);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns the live map, so any change made through it changes this request.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        return "ConfigurationRequest{" +
                "userInput='" + userInput + '\'' +
                ", extras=" + extras +
                '}';
    }

    /**
     * Each subclass is tied through R to the response type it reads, for example
     * AutoDetectionResponse for StoreContractRequest.Factory.
     */
    public static abstract class RequestFactory<R extends ConfigurationResponse> {
        public abstract ConfigurationRequest fromResponse(Context applicationContext,
                                                          String userInput, R response);

    }
}
