/*
 * Describes a gateway by logon point URL, authentication type and gateway type, all fixed at
 * construction and serialized with the object. AuthenticationType parses names case-insensitively
 * through a lookup map and can strip the certificate part of a combined type. isSameLogonPoint
 * compares logon points by their AMUrl canonical strings.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class GatewayInfo implements Serializable
{
    public enum AuthenticationType
    {
        DOMAIN, DOMAIN_AND_RSA, NONE, RSA, SMS, GATEWAY_KNOWS, CERT, CERT_AND_DOMAIN, CERT_AND_RSA;

        /**
         * Lookup ignores case, so certandrsa yields CERT_AND_RSA; a name absent from the map, such
         * as DOMAIN_AND_RSA spelled with underscores, raises a format error.
         */
        public static  AuthenticationType parse(String authTypeStr) throws FormatException
        {
            if (!s_typesByName.containsKey(authTypeStr))
                throw AuthManException.formatError("Unrecognised or unsupported AuthenticationType string %s", authTypeStr);

            return s_typesByName.get(authTypeStr);
        }

        /**
         * Maps each certificate type to what remains without it: CERT to NONE, CERT_AND_DOMAIN to
         * DOMAIN, CERT_AND_RSA to RSA, while the others return themselves. The default branch is
         * reached only by a constant added without a case.
         */
        public  AuthenticationType withoutCert() {
            switch (this) {
                case DOMAIN:
                    return DOMAIN;
                case DOMAIN_AND_RSA:
                    return DOMAIN_AND_RSA;
                case NONE:
                    return NONE;
                case RSA:
                    return RSA;
                case SMS:
                    return SMS;
                case GATEWAY_KNOWS:
                    return GATEWAY_KNOWS;
                case CERT:
                    return NONE;
                case CERT_AND_DOMAIN:
                    return DOMAIN;
                case CERT_AND_RSA:
                    return RSA;
                default:
                    throw new IllegalArgumentException("AuthenticationType.getAuthTypeWithoutCert called with unexpected value");
            }
        }

        /**
         * Filled by the static block after all constants exist; the accepted names differ from the
         * constant names, for example Anon maps to NONE.
         */
        private static Map<String, AuthenticationType> s_typesByName = new TreeMap<String, AuthenticationType>(String.CASE_INSENSITIVE_ORDER);
        static {
            s_typesByName.put("Domain", DOMAIN);
            s_typesByName.put("DomainAndRSA", DOMAIN_AND_RSA);
            s_typesByName.put("Anon", NONE);
            s_typesByName.put("RSA", RSA);
            s_typesByName.put("SMS", SMS);
            s_typesByName.put("GatewayKnows", GATEWAY_KNOWS);
            s_typesByName.put("Cert", CERT);
            s_typesByName.put("CertAndDomain", CERT_AND_DOMAIN);
            s_typesByName.put("CertAndRSA", CERT_AND_RSA);
        }
    }

    public enum GatewayType {
        Unknown(0),
        NotConfigured(1),
        NSG(2),
        NGS(3);
        GatewayType(int val) {
            value = val;
        }
        private int value;
    }

    private static final long serialVersionUID = -6815025092700515572L;
    private final AMUrl m_logonPointUrl;
    private final AuthenticationType m_authenticationType;
    private final GatewayType m_gatewayType;

    public GatewayInfo(AMUrl logonPointUrl, AuthenticationType authenticationType) throws BadArgumentException {
        this(logonPointUrl, authenticationType, GatewayType.Unknown);
    }
    public GatewayInfo(AMUrl logonPointUrl, AuthenticationType authenticationType, GatewayType gatewayType)
            throws BadArgumentException {
        // Only the URL is checked; a null authentication type or gateway type is accepted.
        if (logonPointUrl == null)
            throw AuthManException.badArgument("logonPointUrl");
        m_authenticationType = authenticationType;
        m_logonPointUrl = logonPointUrl;
        m_gatewayType = gatewayType;
    }

    public AuthenticationType getAuthenticationType() { return m_authenticationType; }

    /**
     * Null, possible through the three-argument constructor, is reported as Unknown.
     */
    public GatewayType getGatewayType() { return m_gatewayType == null ? GatewayType.Unknown : m_gatewayType; }

    public AMUrl getLogonPointUrl() { return m_logonPointUrl; }

    /**
     * Null gives false; otherwise canonical strings are compared, so host case and default ports
     * do not matter but the query does.
     */
    public boolean isSameLogonPoint(GatewayInfo gatewayInfo)
    {
        if (gatewayInfo == null)
            return false;
        else
            return (getLogonPointUrl().isSameUrl(gatewayInfo.getLogonPointUrl()));
    }

    public String toString() {
        return m_logonPointUrl.getCanonicalUrlStr() + " " + m_authenticationType.toString();
    }
}
