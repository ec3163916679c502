/*
 * Carries the outcome of an SDK operation to MamSdkCallback. On failure it holds an exception;
 * otherwise it holds the enrollment, policy, resource, MVPN configuration and token data gathered
 * during the operation, plus a free-form property map.
 */
package com.pelvaro.sdk.appcore.api;

import com.pelvaro.sdk.appcore.gateway2.MvpnConfiguration;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.util.Map;

public class MamSdkResults {
    public MamSdkException mamSdkException;
    public EnrollmentConfig enrollmentConfig;
    public Policies policies;
    public ResourcesDoc resources;
    public MvpnConfiguration mvpnConfiguration;
    public String aaacCookie;
    public String gatewayAuthToken;
    public String staTicket;
    public Map<String, String> properties;

    /**
     * Copy struct from another MamSdkResult
     */
    public void copyFrom(MamSdkResults other) {
        // A null source leaves this object untouched. Otherwise every field is overwritten, nulls
        // included, and objects such as the properties map are shared by reference, so a later
        // change to the map shows in both.
        if (null == other) {
            return;
        }
        this.mamSdkException = other.mamSdkException;
        this.enrollmentConfig = other.enrollmentConfig;
        this.policies = other.policies;
        this.resources = other.resources;
        this.mvpnConfiguration = other.mvpnConfiguration;
        this.aaacCookie = other.aaacCookie;
        this.gatewayAuthToken = other.gatewayAuthToken;
        this.staTicket = other.staTicket;
        this.properties = other.properties;
    }
}
