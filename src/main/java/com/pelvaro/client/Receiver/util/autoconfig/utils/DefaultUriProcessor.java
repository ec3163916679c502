/*
 * Turns a server address into a full http or https URL: process adds the hint scheme if none is
 * present, adds the default port if the authority lacks one, trims one trailing slash, and passes
 * the result to the caller's provider. The scheme must come first because the port step rejects
 * strings without a supported scheme.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import android.net.Uri;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;

import java.util.Locale;
import java.util.function.UnaryOperator;

public class DefaultUriProcessor implements UriProcessor {
    private static final String[] SUPPORTED_SCHEMES = { "https", "http" };

    public DefaultUriProcessor(Logger logger) {
    }

    private String format(final String pattern, final Object... arguments) {
        return String.format(Locale.US, pattern, arguments);
    }

    String addPortIfNotPresent(final String uri, final int defaultPort) {
        /*
         * access the port using Uri
         */
        if(itDoesNotStartsWithSupportedScheme(uri)) {
            throw new IllegalArgumentException("Url doesn't have a supported scheme: " + uri);
        }
        Uri uriObj = Uri.parse(uri);
        if(uriObj.getPort() == -1) {
            return uriObj.buildUpon()
                    .encodedAuthority(format("%s:%d", uriObj.getAuthority(), defaultPort))
                    .build()
                    .toString();
        }
        return uri;
    }

    String addScheme(final String uri, final String defaultScheme) {
        if(itDoesNotStartsWithSupportedScheme(uri)) {
            if(itDoesNotStartsWithSupportedScheme(defaultScheme)) {
                throw new IllegalArgumentException("Unsupported scheme: " + defaultScheme);
            }
            return format("%s://%s", defaultScheme, uri);
        }
        return uri;
    }

    /**
     * A bare "http" or "https" counts as supported because its length equals the scheme's, which
     * lets addScheme accept a plain scheme name as its default.
     */
    boolean itDoesNotStartsWithSupportedScheme(String uri) {
        for (String scheme : SUPPORTED_SCHEMES) {
            if (uri.startsWith(scheme)
                    && (uri.length() == scheme.length() || uri.startsWith("://", scheme.length()))) return false;
        }
        return true;
    }

    @Override
    public String process(String uri, String hint, int defaultPort, UnaryOperator<String> provider) {
        return provider.apply(removeTrailingSlash(addPortIfNotPresent(addScheme(uri, hint), defaultPort)));
    }

    String removeTrailingSlash(String uri) {
        // Only one slash is removed, so "a//" becomes "a/".
        if(uri.endsWith("/"))
            return uri.substring(0, uri.length() - 1 );
        return uri;
    }
}
