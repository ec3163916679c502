/*
 * Parses a gateway authentication JSON reply and keeps only its aaacCookie value, which the getter
 * and setter expose. toString reports only whether that cookie is empty, never its text.
 */
package com.pelvaro.sdk.mamservices.model;

import android.text.TextUtils;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONException;

/**
 * Response model of the onprem gateway. Holds the AAAC cookie if available.
 */
public class OnPremGatewayAuthenticationResponse {
    public OnPremGatewayAuthenticationResponse(String json) throws JSONException {
        super();
        ExtJsonObject saml= new ExtJsonObject(json);
        this.aaacCookie = saml.optString("aaacCookie");
    }

    public String getAaacCookie() {
        return aaacCookie;
    }

    public void setAaacCookie(String aaacCookie) {
        this.aaacCookie = aaacCookie;
    }

    private String aaacCookie;

    @Override
    public String toString() {
        // TextUtils.isEmpty is true for both null and a zero-length cookie, so either case prints
        // isResponseEmpty='true'.
        return "OnPremGatewayAuthenticationResponse{" +
                "isResponseEmpty='" + TextUtils.isEmpty(aaacCookie) + '\'' +
                '}';
    }
}
