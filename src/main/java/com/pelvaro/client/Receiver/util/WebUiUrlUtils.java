package com.pelvaro.client.Receiver.util;

import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Addresses of a store's web UI, all resolved against its site URL (the WebUI endpoint).
 */
public final class WebUiUrlUtils {

    private static final String CONFIGURATION_PATH = "Home/Configuration";
    private static final Pattern MANIFEST = Pattern.compile("<html[^>]*\\smanifest\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private WebUiUrlUtils() {
    }

    /** A path of the web UI (a file of its manifest, the manifest itself), or null when the site URL can't be read. */
    public static URI resolveUri(URL siteUrl, String path) {
        return siteUrl == null || path == null ? null : UrlUtils.resolveRelative(siteUrl, path.trim());
    }

    /** The manifest that index.html names in its html element, or null when it names none. */
    public static String findManifestFilename(String html) {
        Matcher matcher = MANIFEST.matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The web configuration document, whose authManager element gives the user name address. */
    public static URI getUserNameUri(URL siteUrl) {
        return resolveUri(siteUrl, CONFIGURATION_PATH);
    }

    /** The user name address that the configuration gave, resolved against the site. */
    public static URI getAccountNameUri(URL siteUrl, String userNameUrl) {
        return resolveUri(siteUrl, userNameUrl);
    }
}
