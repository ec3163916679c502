/*
 * Converts between the app's AuthType, the auth library's GatewayInfo.AuthenticationType and
 * BeaconInfo.BeaconType, and the text names for authentication types. It also groups small wrapper
 * types that carry beacon, gateway, login, store and certificate parameters to and from that
 * library. The conversions keep no state, except authTypeFromName, which fills a shared lookup map
 * on its first call. Non-null values with no match fall back instead of throwing. Unknown names
 * and unmatched AuthType values become NONE or "Anon", unmatched library types become UNKNOWN, and
 * non-internal beacons become External.
 */
package com.pelvaro.client.Receiver.params;

import android.net.http.SslCertificate;

import app.auth2.AuthManRequestParams;
import app.auth2.CancelToken;
import app.auth2.ResponseInfo;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.repository.stores.Beacon;

import java.net.URL;
import java.security.cert.CertificateException;
import java.util.TreeMap;

import javax.net.ssl.X509TrustManager;

public class AMParams {
    /**
     * Keys are compared with String.CASE_INSENSITIVE_ORDER, so "rsa", "RSA" and "Rsa" all find
     * AuthType.RSA; the map stays empty until authTypeFromName first runs.
     */
    private static final TreeMap<String, AuthType> authTypesByName =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Each of the nine listed AuthType values maps to the library constant of the same name. Any
     * other constant, such as AuthType.UNKNOWN, reaches the fallback below, and a null argument
     * throws NullPointerException at the switch.
     */
    public static GatewayInfo.AuthenticationType toGatewayAuthType(AuthType authType) {
        switch (authType) {
            case NONE:
                return GatewayInfo.AuthenticationType.NONE;
            case DOMAIN:
                return GatewayInfo.AuthenticationType.DOMAIN;
            case RSA:
                return GatewayInfo.AuthenticationType.RSA;
            case DOMAIN_AND_RSA:
                return GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
            case SMS:
                return GatewayInfo.AuthenticationType.SMS;
            case GATEWAY_KNOWS:
                return GatewayInfo.AuthenticationType.GATEWAY_KNOWS;
            case CERT:
                return GatewayInfo.AuthenticationType.CERT;
            case CERT_AND_DOMAIN:
                return GatewayInfo.AuthenticationType.CERT_AND_DOMAIN;
            case CERT_AND_RSA:
                return GatewayInfo.AuthenticationType.CERT_AND_RSA;
        }
        // If invalid use none.
        return GatewayInfo.AuthenticationType.NONE;
    }

    /**
     * Reverses toGatewayAuthType for the nine shared values, so a round trip of any of them
     * returns the starting value. A library value outside them yields UNKNOWN rather than NONE,
     * which keeps it distinguishable from a real anonymous type.
     */
    public static AuthType toAuthType(GatewayInfo.AuthenticationType authType) {
        switch (authType) {
            case NONE:
                return AuthType.NONE;
            case DOMAIN:
                return AuthType.DOMAIN;
            case RSA:
                return AuthType.RSA;
            case DOMAIN_AND_RSA:
                return AuthType.DOMAIN_AND_RSA;
            case SMS:
                return AuthType.SMS;
            case GATEWAY_KNOWS:
                return AuthType.GATEWAY_KNOWS;
            case CERT:
                return AuthType.CERT;
            case CERT_AND_DOMAIN:
                return AuthType.CERT_AND_DOMAIN;
            case CERT_AND_RSA:
                return AuthType.CERT_AND_RSA;
        }
        return AuthType.UNKNOWN;
    }

    public static AuthType authTypeFromName(String name) {
        // The map is filled lazily on first use, and the emptiness check stops later calls from
        // inserting again. The names are exactly those toName produces, so
        // authTypeFromName(toName(t)) returns t for each of the nine types.
        if (authTypesByName.isEmpty()) {
            authTypesByName.put("Domain", AuthType.DOMAIN);
            authTypesByName.put("DomainAndRSA", AuthType.DOMAIN_AND_RSA);
            authTypesByName.put("Anon", AuthType.NONE);
            authTypesByName.put("RSA", AuthType.RSA);
            authTypesByName.put("SMS", AuthType.SMS);
            authTypesByName.put("GatewayKnows", AuthType.GATEWAY_KNOWS);
            authTypesByName.put("Cert", AuthType.CERT);
            authTypesByName.put("CertAndDomain", AuthType.CERT_AND_DOMAIN);
            authTypesByName.put("CertAndRSA", AuthType.CERT_AND_RSA);
        }
        // A null name throws NullPointerException from the case-insensitive comparator. An
        // unlisted name such as "Token" skips this branch and returns NONE.
        if (authTypesByName.containsKey(name)) {
            return authTypesByName.get(name);
        }
        // If not default to anon.
        return AuthType.NONE;
    }

    /**
     * Only INTERNAL is matched; every other non-null beacon type reaches the External fallback.
     */
    public static BeaconInfo.BeaconType toBeaconType(Beacon.BeaconType beaconType) {
        switch (beaconType) {
            case INTERNAL:
                return BeaconInfo.BeaconType.Internal;
        }
        // Anything else is external
        return BeaconInfo.BeaconType.External;
    }

    /**
     * Produces the names that authTypeFromName reads back. The default branch covers UNKNOWN and
     * any other unlisted constant, so those come back from authTypeFromName as NONE rather than as
     * themselves.
     */
    public static String toName(AuthType authType) {
        String name;
        switch (authType) {
            case NONE:
                name = "Anon";
                break;
            case DOMAIN:
                name = "Domain";
                break;
            case RSA:
                name = "RSA";
                break;
            case DOMAIN_AND_RSA:
                name = "DomainAndRSA";
                break;
            case SMS:
                name = "SMS";
                break;
            case GATEWAY_KNOWS:
                name = "GatewayKnows";
                break;
            case CERT:
                name = "Cert";
                break;
            case CERT_AND_DOMAIN:
                name = "CertAndDomain";
                break;
            case CERT_AND_RSA:
                name = "CertAndRSA";
                break;
            default:
                name = "Anon";
        }
        return name;
    }

    /**
     * Adds nothing to BeaconInfo; its constructor passes the type and URL straight through, along
     * with any AuthManException the library throws.
     */
    public static class AMBeaconInfo extends BeaconInfo {

        public AMBeaconInfo(BeaconType beaconType, URL url) throws AuthManException {
            super(beaconType, url);
        }
    }

    /**
     * Pass-through subclass of GatewayInfo; a BadArgumentException from the library constructor
     * propagates to the caller unchanged.
     */
    public static class AMGatewayParams extends GatewayInfo {

        public AMGatewayParams(AMUrl amUrl,
                               AuthenticationType newAuthenticationType)
                throws BadArgumentException {
            super(amUrl, newAuthenticationType);
        }
    }

    /**
     * Request options handed to the auth library. All five flags start true, so a new instance
     * allows UI and cancelling, counts as authenticated and interactive, and shows progress until
     * a setter turns a flag off.
     */
    public static class AMLoginOptions extends AuthManRequestParams {
        private boolean allowUi = true;
        private boolean allowCancel = true;
        private boolean authenticated = true;
        private boolean interactive = true;
        private boolean showProgress = true;

        /**
         * The store (its title) whose credentials and tokens the request uses: the auth library
         * reads it as the params' user name.
         */
        public String getStoreId() {
            return getUsername();
        }

        public void setStoreId(String storeId) {
            setUsername(storeId);
        }

        /** False for a request that the store answers without signing in. */
        public boolean isAuthenticated() {
            return authenticated;
        }

        public void setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
        }

        public boolean isInteractive() {
            return interactive;
        }

        public void setInteractive(boolean interactive) {
            this.interactive = interactive;
        }

        public boolean isShowProgress() {
            return showProgress;
        }

        public void setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
        }

        public void setAllowCancel(boolean allowCancel) {
            this.allowCancel = allowCancel;
        }

        public boolean getAllowUi() {
            return allowUi;
        }

        public boolean getAllowCancel() {
            return allowCancel;
        }

        public void setAllowUi(boolean allowUi) {
            this.allowUi = allowUi;
        }
    }

    /**
     * Adds no members, so any CancelToken implementation can serve as one by declaring this
     * interface.
     */
    public interface AMAuthParams extends CancelToken {
    }

    /**
     * Read-only wrapper around a library StoreConfiguration whose accessors rename its fields:
     * getStoreId returns the config's debug name, and getStoreUrl returns the config's getStoreId.
     */
    public static class AMStoreConfig {

        private final StoreConfiguration config;

        public AMStoreConfig(StoreConfiguration config) {
            // A null config is accepted here, but both accessors then throw NullPointerException,
            // while toString prints "null".
            this.config = config;
        }

        public StoreConfiguration getConfig() {
            return config;
        }

        public String getStoreId() {
            return config.getDebugName();
        }

        public String getStoreUrl() {
            return config.getStoreId();
        }

        @Override
        public String toString() {
            return "AMStoreConfig{" +
                    "mConfig=" + config +
                    '}';
        }
    }

    /**
     * Reads a library ResponseInfo under login-oriented names: getStoreId returns the response
     * message and isAllowUi returns its success flag.
     */
    public static class AMLoginParams {

        private final ResponseInfo loginParams;

        public AMLoginParams(ResponseInfo loginParams) {
            this.loginParams = loginParams;
        }

        public String getStoreId() {
            return loginParams.getMessage();
        }

        public boolean isAllowUi() {
            return loginParams.isSuccess();
        }

        @Override
        public String toString() {
            return "AMLoginParams{" +
                    "mStoreId='" + getStoreId() + '\'' +
                    ", mAllowUI=" + isAllowUi() +
                    '}';
        }
    }

    /**
     * Extends the library CertificateVerifier with a hostname check against an Android
     * SslCertificate and with access to an X509TrustManager; verifyCertificate reports rejection
     * by throwing CertificateException.
     */
    public interface AMTrustManagerParams extends CertificateVerifier {
        void verifyCertificate(String hostname, SslCertificate certificate) throws CertificateException;

        X509TrustManager getTrustManager();
    }
}
