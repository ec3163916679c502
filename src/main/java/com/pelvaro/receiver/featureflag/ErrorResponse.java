package com.pelvaro.receiver.featureflag;

/**
 * Error body of a failed flag service request, read by Gson.
 */
public class ErrorResponse extends BaseModel {
    private String code;
    private String message;

    @Override
    public String toString() {
        return "ErrorResponse{code=" + code + ", message=" + message + "}";
    }
}
