/*
 * Builds a URI from the given string and stores its raw query as a map, which getCtfData reads
 * from.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

// Parses a URI and splits its query string into a key/value map
public class CtxsUriParser {
    protected URI uri;
    protected Map<String, String> queryMap;

    public CtxsUriParser(String stringToParse)
            throws URISyntaxException, NumberFormatException {
        uri = new URI(stringToParse);
        // Any failure in parseQuery is rethrown as URISyntaxException, for example when the URI
        // has no query and it is null, or when a pair has no '='.
        try {
            queryMap = parseQuery(uri.getRawQuery());
        } catch(Exception e) {
            throw new URISyntaxException("CtxsUriParser", "getQueryMap generated an exception");
        }
    }

    /**
     * Splits on '&' and then on '=' and keeps only the first two parts. For example, "a=1&b=2=3"
     * gives a→1 and b→2. For a repeated key the last value wins, and values stay percent-encoded.
     */
    protected Map<String, String> parseQuery(String queryStr) {
        String[] pairs = queryStr.split("&");
        Map<String, String> tagMap = new HashMap<String, String>();
        for (String pair : pairs) {
            tagMap.put(pair.split("=")[0], pair.split("=")[1]);
        }
        return tagMap;
    }

    public String getCtfData() {
        return queryMap.get("ctfData");
    }
}
