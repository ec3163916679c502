/*
 * Describes a gateway endpoint whose URL and authentication type are fixed at construction, either
 * from AMGatewayParams or from a URL plus an auth-type name. Label, enabled state, edition,
 * rewrite mode and auth URL are filled in afterwards by setters. copy rebuilds a gateway through
 * the same constructor its source used and then copies those mutable fields across.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.params.AMParams;

import java.net.URL;

public class Gateway
{
    private final URL url;
    private final AuthType authType;
    private String label;
    private boolean enabled;
    private EditionType editionType;
    private RewriteMode rewriteMode;
    private String authUrl;
    /**
     * Set only by the params constructor and null for gateways built from a URL; copy uses this to
     * choose which constructor to call.
     */
    private AMParams.AMGatewayParams params;

    public Gateway(AMParams.AMGatewayParams gwInfo)
    {
        // Every gateway starts disabled until setEnabled receives "true".
        enabled = false;
        url = gwInfo.getLogonPointUrl().getUrl();
        authType = AMParams.toAuthType(gwInfo.getAuthenticationType());
        params = gwInfo;
    }

    public Gateway(URL url, String gatewayAuthType)
    {
        enabled = false;
        this.url = url;
        authType = AMParams.authTypeFromName(gatewayAuthType);
    }

    /**
     * On the URL path the auth type is turned back into its name so the constructor can parse it
     * again.
     */
    public static Gateway copy(Gateway gateway)
    {
        Gateway temp;
        if (gateway.getParams() != null)
        {
            temp = new Gateway(gateway.getParams());
        }
        else
        {
            temp = new Gateway(gateway.getUrl(), AMParams.toName(gateway.getAuthType()));
        }

        temp.enabled = gateway.enabled;
        temp.label = gateway.label;
        temp.editionType = gateway.editionType;
        temp.rewriteMode = gateway.rewriteMode;
        temp.authUrl = gateway.authUrl;

        return temp;
    }

    public AuthType getAuthType()
    {
        return authType;
    }

    public String getLabel()
    {
        return label;
    }

    public AMParams.AMGatewayParams getParams()
    {
        return params;
    }

    public URL getUrl()
    {
        return url;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setEditionType(String editionType)
    {
        this.editionType = EditionType.parse(editionType);
    }

    /**
     * Only "true", in any letter case, sets the flag. Any other value, including null, leaves it
     * unchanged, and nothing here turns it back off.
     */
    public void setEnabled(String enabled)
    {
        if (enabled != null && !enabled.isEmpty() && enabled.equalsIgnoreCase("true"))
        {
            this.enabled = true;
        }
    }

    public void setAuthUrl(String url)
    {
        authUrl = url;
    }

    public void setRewriteMode(String mode)
    {
        rewriteMode = RewriteMode.parse(mode);
    }

    @Override
    public String toString()
    {
        return "Gateway{mUrl=" + url + ", mAuthType=" + authType + "}";

    }

    private enum EditionType
    {
        ENTERPRISE;

        public static EditionType parse(String t)
        {
            EditionType result = ENTERPRISE;
            if (t.equals(result.name()))
            {
                return result;
            }
            return result;
        }
    }

    private enum RewriteMode
    {
        NONE;

        public static RewriteMode parse(String t)
        {
            RewriteMode result = NONE;
            if (t.equals(result.name()))
            {
                return result;
            }
            return result;
        }
    }
}
