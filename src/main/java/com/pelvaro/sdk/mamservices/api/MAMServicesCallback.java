/*
 * Receives results of asynchronous MAM service calls; progress updates are optional.
 */
package com.pelvaro.sdk.mamservices.api;

public interface MAMServicesCallback {
    default void onProgressUpdate(EnrollmentProgress progress) {

    }

    void onComplete(MAMServicesResponse response);
}
