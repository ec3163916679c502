/*
 * Response that reports a failed step with an ErrorType and a description, next to the copied
 * extras.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.config.ErrorType;

import java.util.Map;

public class ErrorResponse extends ConfigurationResponse {

    /**
     * The type has no getter and is read only by toString.
     */
    private final ErrorType errorType;
    private final String description;

    public ErrorResponse(Map<String, String> extras, ErrorType errorType, String description) {
        super(extras);
        this.errorType = errorType;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "description='" + description + '\'' +
                ", errorType=" + errorType +
                '}';
    }
}
