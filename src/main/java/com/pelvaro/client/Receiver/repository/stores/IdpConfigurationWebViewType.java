/*
 * Names the two web view kinds for identity-provider configuration by their text values. fromValue
 * matches case-insensitively, so "WebView" yields WEB_VIEW, and unknown or null text yields
 * CUSTOM_TAB.
 */
package com.pelvaro.client.Receiver.repository.stores;

public enum IdpConfigurationWebViewType
{
    CUSTOM_TAB("customTabs"),
    WEB_VIEW("webview");

    public static final IdpConfigurationWebViewType DEFAULT_TYPE = CUSTOM_TAB;

    private String value;

    IdpConfigurationWebViewType(final String value)
    {
        this.value = value;
    }

    public static IdpConfigurationWebViewType fromValue(final String value)
    {
        for (IdpConfigurationWebViewType type : values())
        {
            if (type.getValue().equalsIgnoreCase(value))
            {
                return type;
            }
        }
        return DEFAULT_TYPE;
    }

    public String getValue()
    {
        return value;
    }
}
