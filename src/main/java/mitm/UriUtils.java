/*
 * Rewrites URL strings so java.net.URI can parse them and builds scheme/host/port bases. encodeUri
 * splits off the text after the first '?' and hands it to encodeQuery, which decodes and then
 * re-encodes each '&'-separated name and value as UTF-8 form data. resolveUri first parses the
 * string as is, then retries with encodeUri, and finally resolves it against lastAbsoluteUri. That
 * static field is shared by all calls and set by earlier successful parses, so the result for a
 * relative string depends on the order of earlier calls.
 */
package mitm;

import clientcert.MvpnLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class UriUtils {
    /**
     * Set when resolveUri parses its input: to the input if it is absolute, otherwise to aDefBase;
     * read only as the base in the last fallback.
     */
    private static URI lastAbsoluteUri;
    private static MvpnLogger logger = MvpnLogger.getInstance();

    private static String join(CharSequence delimiter, List<String> inputs) {
        StringJoiner joiner = new StringJoiner(delimiter);
        for (String input : inputs) {
            joiner.add(input);
        }

        return joiner.toString();
    }

    public static String encodeUri(String originalUri) {
        logger.logInfo("MVPN-MITM-LoggerUtils", "Original URI is: " + originalUri);
        String returnUri = originalUri;
        if (originalUri != null) {
            String query = "";
            int qIndex = 0;

            // Determine if URI has query string
            if (originalUri.contains("?")) {
                // Extract query string from URI
                qIndex = originalUri.indexOf('?');
                // The fragment is not split off, so a '#' after '?' becomes %23 in the query.
                query = encodeQuery(originalUri.substring(qIndex + 1));
                returnUri = originalUri.substring(0, qIndex);
            }

            // An empty query also drops the '?', so "/p?" becomes "/p", while "/p?q=a b" becomes
            // "/p?q=a+b".
            returnUri = returnUri + ((query != null && query.length() > 0) ? "?" + query : query);
            logger.logInfo("MVPN-MITM-LoggerUtils", "Encoded URI is: " + returnUri);
        }
        return returnUri;
    }


    /**
     * Default ports are omitted case-insensitively by scheme: ("443", "HTTPS") gives "", ("8080",
     * "http") gives ":8080", and a null or empty port gives "".
     */
    public static String portSuffix(String aPort, String aScheme) {
        if ("http".equalsIgnoreCase(aScheme) && "80".equals(aPort)) {
            return "";
        } else if ("https".equalsIgnoreCase(aScheme) && "443".equals(aPort)) {
            return "";
        }
        return aPort == null || aPort.isEmpty() ? "" : ":" + aPort;
    }

    public static String buildBase(String aScheme, String aHost, String aPort) {
        return aScheme
                + "://"
                + aHost
                + portSuffix(aPort, aScheme);
    }

    private static String encodeQuery(String query) {
        logger.logDebug("MVPN-MITM-LoggerUtils", "Original Query is: " + query);
        if (query != null) {
            List<String> finalQuery = new ArrayList<>();
            List<String> splitQuery = new ArrayList<>();

            // Tokenize query on '&'
            if (query.contains("&")) {
                // split drops trailing empty strings, so "a=1&" loses its final '&', while
                // "a=1&&b=2" keeps an empty middle segment.
                splitQuery = Arrays.asList(query.split("&"));
            } else {
                splitQuery.add(query);
            }

            for (String param : splitQuery) {
                logger.logDebug("MVPN-MITM-LoggerUtils", "Original segment is: " + param);
                try {
                    if (param.contains("=")) {
                        // Tokenize param on '='
                        int eqIndex = param.indexOf('=');
                        String name = param.substring(0, eqIndex);
                        // Decoding first keeps escapes from being doubled: "%20" decodes to a
                        // space and re-encodes as "+".
                        name = URLDecoder.decode(name, "UTF-8");
                        name = URLEncoder.encode(name, "UTF-8");
                        String value = param.substring(eqIndex + 1);
                        value = URLDecoder.decode(value, "UTF-8");
                        value = URLEncoder.encode(value, "UTF-8");
                        param = name + "=" + value;
                    } else {
                        // Decode URL encoding on parameter
                        param = URLDecoder.decode(param, "UTF-8");
                        param = URLEncoder.encode(param, "UTF-8");
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    // A malformed escape such as "%zz" makes the decoder throw, and the segment is
                    // kept as it was before that step.
                    logger.logError("MVPN-MITM-LoggerUtils", "Failed to encode URI: '" + param + "'. Exception msg: " + ex.getMessage());
                }
                logger.logDebug("MVPN-MITM-LoggerUtils", "Encoded segment is: " + param);
                finalQuery.add(param);
            }
            query = join("&", finalQuery);
        }
        logger.logDebug("MVPN-MITM-LoggerUtils", "Processed Query is: " + query);
        return query;
    }

    public static URI resolveUri(String aUrl, String aDefBase) {
        URI res = null;
        try {
            res = new URI(aUrl);
            if (res.isAbsolute()) {
                lastAbsoluteUri = res;
            } else {
                // The relative URI itself is returned unresolved; aDefBase only becomes the base
                // for later fallbacks.
                lastAbsoluteUri = new URI(aDefBase);
            }
        } catch (URISyntaxException e) {
            logger.logWarning("MVPN-MITM-LoggerUtils", "URISyntaxException1: " + e.getMessage() + ", index of the bad syntax: " + e.getIndex());
            // encode the URI if there is special character in it
            try {
                // Encoding the query repairs characters such as spaces that made the first parse
                // fail.
                aUrl = encodeUri(aUrl);
                res = new URI(aUrl);
            }
            // Resolve against the last absolute URI; originalUrl stays null if lastAbsoluteUri is null.
            catch (URISyntaxException e1) {
                URL originalUrl = null;
                // With no earlier base the method returns null, because res is still unset.
                if (lastAbsoluteUri != null) {
                    try {
                        originalUrl = new URL(lastAbsoluteUri.toURL(), aUrl);
                    } catch (MalformedURLException e2) {
                        logger.logError("MVPN-MITM-LoggerUtils", "Unable to create a URL object using URI and last absolute URL: " + e2.getMessage());
                        return null;
                    }
                }
                if (originalUrl != null) {
                    try {
                        // The multi-argument URI constructor quotes illegal characters in each
                        // component instead of rejecting them.
                        res = new URI(originalUrl.getProtocol(), originalUrl.getUserInfo(), originalUrl.getHost(), originalUrl.getPort(), originalUrl.getPath(), originalUrl.getQuery(), originalUrl.getRef());
                    } catch (Exception e2) {
                        logger.logError("MVPN-MITM-LoggerUtils", "Unable to get valid URI from request.");
                        return null;
                    }
                }
            }
        }
        return res;
    }

}
