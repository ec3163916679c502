/*
 * Builds and rewrites store, gateway and login URLs as strings, URLs and URIs. Most builders share
 * one check-then-append pattern: pathEndsWith tests whether the path already ends with the target
 * suffix, and appendPath or resolveSubPath adds it when it does not. Conversions run through
 * toUriWithParts and toUrlWithPath, which trim the text and force an https scheme when it is
 * missing or is neither http nor https. They then rebuild the result in buildUriKeepingEscapes.
 * Those conversions return null on empty or unparsable input instead of throwing.
 */
package com.pelvaro.client.Receiver.util;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class UrlUtils {

    public static String normalizeUrl(URL dirString) {
        String urlNormalized = dirString.toString().toLowerCase();
        return urlNormalized.replaceAll("/+$", ""); //replace subsequent '/'s in the end of the URL with nothing
    }

    public static String withHttpsScheme(String urlStr) {
        // Trimming and lowercasing apply only to the check, and the return value keeps the
        // caller's text.
        String scheme = urlStr.toLowerCase(Locale.ENGLISH).trim();
        if (scheme.startsWith("http://") || scheme.startsWith("https://")) {
            return urlStr;
        }
        int separator = urlStr.indexOf("://");
        String prefix = (separator == -1) ? "" : urlStr.substring(0, separator);
        if (separator == -1 || prefix.contains("/") || prefix.contains("?") || prefix.contains("#")) {
            return "https://" + urlStr;
        }
        separator = separator + 3;
        String path = "";
        if (separator < urlStr.length()) {
            path = urlStr.substring(separator);
        }
        return "https://" + path;
    }

    // Append a path, ensuring there is a slash between url and path appropriately to build a valid URL.
    public static URI appendPath(URL url, String path) {
        StringBuilder urlPath = new StringBuilder(url.getPath());
        if (!path.startsWith("/")) {
            if (!urlPath.toString().endsWith("/")) {
                urlPath.append("/");
            }
        } else {
            if (urlPath.toString().endsWith("/")) {
                path = path.substring(1);
            }
        }
        urlPath.append(path);
        return toUriWithPath(url.toString(), urlPath.toString());
    }

    public static URI resolveSubPath(URL url, String path) {
        String urlPath = url.getPath();
        if (urlPath == null || urlPath.isEmpty()) {
            StringBuilder pathBuilder = new StringBuilder();
            if (!url.getPath().endsWith("/")) {
                pathBuilder.append("/");
            }
            pathBuilder.append(path);
            return toUriWithPath(url.toString(), pathBuilder.toString());
        } else {
            return toUri(url.toExternalForm());
        }
    }

    public static boolean pathEndsWith(URL url, String path) {
        // The match is case-insensitive, ignores the query and needs no slash before the suffix,
        // so "/foodiscovery" also ends with "discovery".
        return url.getPath().toLowerCase().endsWith(path.toLowerCase());
    }

    public static URI roamingAccountsUrl(URL url) {
        // This and the builders that follow return the URL as is when it already ends with their
        // suffix, so applying one twice gives the same result.
        if (pathEndsWith(url, "Roaming/Accounts")) {
            return toUri(url.toExternalForm());
        }
        return appendPath(url, "Citrix/Roaming/Accounts");
    }

    public static URI discoveryUrl(URL url) {
        if (pathEndsWith(url, "discovery")) {
            return toUri(url.toExternalForm());
        }
        return appendPath(url, "discovery");
    }

    public static URI endpointsUrl(URL url) {
        if (pathEndsWith(url, "endpoints/v1")) {
            return toUri(url.toExternalForm());
        }
        return appendPath(url, "endpoints/v1");
    }

    public static URI agServicesDiscoverUrl(URL url) {
        if (pathEndsWith(url, "AGServices/discover")) {
            return toUri(url.toExternalForm());
        }
        return appendPath(url, "AGServices/discover");
    }

    public static URI netscalerSessionUrl(String netscalerHostname, String customerId, String authDomain) {
        // Any missing value gives null. The values are placed into the URL as given, without
        // escaping.
        if (netscalerHostname == null || netscalerHostname.isEmpty() || customerId == null || customerId.isEmpty() || authDomain == null || authDomain.isEmpty()) {
            AppLog.error("UrlUtil", "Returning null from getNetscalerSessionUrl, netscalerHostname : " + netscalerHostname + ", customerId : " + customerId + ", authDomain : " + authDomain);
            return null;
        }
        String netscalerGatewayUrl = String.format("https://%s/ngs/%s/getsession?ad=%s", netscalerHostname,customerId, authDomain);
        return toUri(netscalerGatewayUrl);
    }

    public static URI pnaConfigUrl(URL url) {
        // Only "config.xml" is checked, but the full "citrix/pnagent/config.xml" is appended when
        // it is absent.
        if (pathEndsWith(url, "config.xml")) {
            return toUri(url.toExternalForm());
        }
        return appendPath(url, "citrix/pnagent/config.xml");
    }

    public static URI resolveRelative(URL baseUrl, String relative) {
        URI baseUri = toUri(baseUrl.toExternalForm());
        if (baseUri == null)
            return null;
        else
            return baseUri.resolve(relative);
    }

    public static URI nativeUrl(URL url) {
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();
        Uri uri = builder.encodedQuery("native=android").build();
        return toUri(uri.toString());
    }

    public static URI toUri(String url) {
        return toUriWithPath(url, null);
    }

    public static URI toUriWithPath(String url, String newPath) {
        return toUriWithParts(url, newPath, null);
    }

    public static URI toUriWithParts(String url, String newPath, String newQuery) {
        URI uri = null;
        // Null or empty input returns null. A null or empty newPath or newQuery keeps the original
        // part, and the fragment is always carried over.
        if (url != null && !url.isEmpty()) {
            url = url.trim();
            url = withHttpsScheme(url);
            try {
                URL originalUrl = new URL(url);
                String path = (newPath == null || newPath.isEmpty()) ? originalUrl.getPath() : newPath;
                String query = (newQuery == null || newQuery.isEmpty()) ? originalUrl.getQuery() : newQuery;
                uri = buildUriKeepingEscapes(originalUrl, path, query);
            } catch (MalformedURLException e) {
                AppLog.error("UrlUtil", AppLog.getStackTrace(e));
            } catch (URISyntaxException e) {
                AppLog.error("UrlUtil", AppLog.getStackTrace(e));
            }
            if (uri != null)
                AppLog.info("UrlUtil", "Returning URI");
        }
        return uri;
    }

    private static URI buildUriKeepingEscapes(URL originalUrl, String path, String query) throws URISyntaxException {
        // The multi-argument constructor quotes the scheme, user info and host, and a port of -1
        // is left out. The path, query and fragment are then appended as raw text so that existing
        // escapes such as "%20" stay single-encoded, which that constructor would turn into
        // "%2520".
        String base = new URI(originalUrl.getProtocol(), originalUrl.getUserInfo(), originalUrl.getHost(), originalUrl.getPort(), null, null, null).toString();
        String ref = originalUrl.getRef();
        try {
            return new URI(base + path + (query != null ? "?" + query : "") + (ref != null ? "#" + ref : ""));
        } catch (URISyntaxException e) {
            // Text that a URI can't hold as it is, such as a plain space, is quoted as before.
            return new URI(originalUrl.getProtocol(), originalUrl.getUserInfo(), originalUrl.getHost(), originalUrl.getPort(), path, query, ref);
        }
    }

    public static URL toUrl(String url) {
        return toUrlWithPath(url, null);
    }

    public static URL toUrlWithPath(String url, String newPath) {
        URL modifiedUrl = null;
        if (url != null && !url.isEmpty()) {
            url = url.trim();
            url = withHttpsScheme(url);
            try {
                URL originalUrl = new URL(url);
                String path = (newPath == null || newPath.isEmpty()) ? originalUrl.getPath() : newPath;
                // Unlike toUriWithParts, this keeps the original query, and parse failures are
                // only logged at debug level.
                URI uri = buildUriKeepingEscapes(originalUrl, path, originalUrl.getQuery());
                modifiedUrl = uri.toURL();
            } catch (MalformedURLException e) {
                AppLog.debug("UrlUtil", e.toString());
            } catch (URISyntaxException e) {
                AppLog.debug("UrlUtil", e.toString());
            }
            if (modifiedUrl != null)
                AppLog.info("UrlUtil", "Returning URL");
        }
        return modifiedUrl;
    }

    public static URL discoveryBaseUrl(URL url) {
        String path = url.getPath();
        // The search is case-sensitive, unlike pathEndsWith. "/Citrix/Store/discovery" gives the
        // base path "/Citrix/Store". A path of exactly "/discovery" gives an empty base, which
        // toUrlWithPath treats as "keep the original path", so that URL comes back unchanged.
        int discoveryIndex = path.lastIndexOf("/discovery");
        if (discoveryIndex < 0) {
            return null;
        }
        String basePath = path.substring(0, discoveryIndex);
        return toUrlWithPath(url.toString(), basePath);
    }

    /** The store's base: the part before "/discovery", or the URL itself when it has none. */
    public static URI baseUri(URL url) {
        URL base = discoveryBaseUrl(url);
        return toUri((base != null ? base : url).toExternalForm());
    }

    public static URL uriToUrl(URI uri) {
        URL url;
        URI newUri = null;
        try {
            url = uri.toURL();
            newUri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), null, url.getQuery(), url.getRef());
        } catch (MalformedURLException e) {
            AppLog.debug("UrlUtil", e.toString());
        } catch (URISyntaxException e) {
            AppLog.debug("UrlUtil", e.toString());
        }

        if (newUri != null) {
            String newUrl = newUri.toString();
            return toUrl(newUrl);
        }
        return null;
    }

    public static URL originOf(String urlString) {
        try {
            URL url = new URL(urlString);
            String scheme = url.getProtocol();          // http
            // getAuthority also includes any user info, which is carried into the result.
            String authority = url.getAuthority();      // host:port
            return new URL(scheme + "://" + authority); // http://host:port
        } catch (MalformedURLException e) {
            AppLog.error("UrlUtil", "MalformedURLException ocurred  for input : " + urlString);
            return null;
        }
    }

    public static String removeVpnPrefix(String urlString){
        // Matching and the result both use the lowercased text, so the returned URL is entirely
        // lowercase. The offsets 11 and 12 skip the matched "/cvpn/http/" or "/cvpn/https/"
        // marker.
        String urlStrLowerCase=urlString.toLowerCase(Locale.ENGLISH);
        if(urlStrLowerCase.contains("/cvpn/http/"))
        {
            String subStr=urlStrLowerCase.substring(urlStrLowerCase.indexOf("/cvpn/http/")+11,urlStrLowerCase.length());
            try {
                URL httpUrl=new URL("http://"+subStr);
                return httpUrl.getProtocol()+"://"+httpUrl.getHost()+httpUrl.getFile();
            } catch (MalformedURLException e) {
                AppLog.error("UrlUtil","Problem in getting URL for removing vpn.[Exception]:"+AppLog.getStackTrace(e));
            }
        }
        else if(urlStrLowerCase.contains("/cvpn/https/"))
		{
			String subStr=urlStrLowerCase.substring(urlStrLowerCase.indexOf("/cvpn/https/")+12,urlStrLowerCase.length());
			try {
                URL httpUrl=new URL("https://"+subStr);
				return httpUrl.getProtocol()+"://"+httpUrl.getHost()+httpUrl.getFile();
			} catch (MalformedURLException e) {
                AppLog.error("UrlUtil","Problem in getting URL for removing vpn [Exception]:"+AppLog.getStackTrace(e));
			}
		}
        // Input without a marker, or with a target that cannot be parsed, comes back unchanged.
        return urlString;
    }

    public static URL xenAppLoginUrl(URL xenAppUrl) {
        if (pathEndsWith(xenAppUrl, "Citrix/XenApp/auth/login.aspx")) {
            return xenAppUrl;
        }
        // resolveSubPath appends the login path only when the URL has no path, so any other path
        // is returned as is. Null means the URI could not be built.
        URI xenappLoginUri = resolveSubPath(xenAppUrl, "Citrix/XenApp/auth/login.aspx");
        if (xenappLoginUri != null) {
            return toUrl(xenappLoginUri.toString());
        } else {
            return null;
        }
    }

    public static URL desktopWebLoginUrl(URL xenAppUrl) {
        if (pathEndsWith(xenAppUrl, "Citrix/DesktopWeb/auth/login.aspx")) {
            return xenAppUrl;
        } else {
            URI xenappLoginUri = resolveSubPath(xenAppUrl, "Citrix/DesktopWeb/auth/login.aspx");
            return toUrl(xenappLoginUri.toString());
        }
    }

    public static boolean isFileUrl(String value) {
        return value.toLowerCase().startsWith("file://");
    }

    public static String stripPath (String url) {
        int slashIndex = url.indexOf("/");
        return (slashIndex == -1) ? url :url.substring(0,slashIndex);
    }

    public static String stripScheme(String url) {
        String urlLower = url.toLowerCase(Locale.ENGLISH);
        if(urlLower.startsWith("http://")) {
            url = url.substring(7);
        } else if(urlLower.startsWith("https://")) {
            url = url.substring(8);
        }
        return url;
    }
}
