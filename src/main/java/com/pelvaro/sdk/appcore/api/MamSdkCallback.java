package com.pelvaro.sdk.appcore.api;

/**
 * MamSdkCallback interface for success/failure callback in MamSdk APIs
 */

public interface MamSdkCallback {

    /**
     * Called on success of an operation. May have contextual information about the operation
     *
     * @param mamSdkResults Metadata associated with successful operation
     */
    void onSuccess(MamSdkResults mamSdkResults);

    /**
     * Called on failure of an operation. May have contextual information about the failure
     *
     * @param mamSdkResults Metadata associated with error. MamSdkException object inside this may be non-null
     */
    void onFailure(MamSdkResults mamSdkResults);
}
