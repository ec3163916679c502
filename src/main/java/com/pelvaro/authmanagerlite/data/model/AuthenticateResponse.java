package com.pelvaro.authmanagerlite.data.model;

/**
 * The part of an explicit forms authenticate response that a web view sign-in needs: the page to
 * start at, where to post back (or cancel), the credential type it offers and the type this
 * client supports.
 */
public class AuthenticateResponse {
    private String postBack = "";
    private String cancelPostBack = "";
    private String type = "";
    private String startUrl = "";
    private String supportedType = "";

    public String getPostBack() { return postBack; }
    public void setPostBack(String postBack) { this.postBack = postBack; }
    public String getCancelPostBack() { return cancelPostBack; }
    public void setCancelPostBack(String cancelPostBack) { this.cancelPostBack = cancelPostBack; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getStartUrl() { return startUrl; }
    public void setStartUrl(String startUrl) { this.startUrl = startUrl; }
    public String getSupportedType() { return supportedType; }
    public void setSupportedType(String supportedType) { this.supportedType = supportedType; }
}
