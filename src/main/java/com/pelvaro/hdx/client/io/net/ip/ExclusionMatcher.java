/*
 * Decides whether a "host:port" address falls under a proxy bypass pattern. matchesHost splits the
 * address, then tests either the whole pattern as one entry or, when the pattern holds ';' or ','
 * after its first character, each list entry in turn. Each entry is lowercased and trimmed, then
 * tried by exact, prefix, wildcard (only when it contains '*') and suffix matching. Entries
 * containing ':' are compared against host:port instead of the bare host.
 */
package com.pelvaro.hdx.client.io.net.ip;

import java.util.StringTokenizer;

public class ExclusionMatcher {
    private String pattern;

    public ExclusionMatcher(String pattern) {
        this.pattern = pattern;
    }

    private boolean matchesExact(String pattern, String target) {
        return target.equals(pattern);
    }

    private boolean matchesPrefix(String pattern, String target) {
        return target.startsWith(pattern);
    }

    /**
     * Examples: "*.corp" matches any target ending in ".corp", and "10.*" matches targets starting
     * with "10.". For "a*b", both tokens must occur in the target, and because the pattern has no
     * trailing '*', the last token "b" must end it. "a*b*" drops its final '*' and only requires
     * "a" and "b" to occur somewhere.
     */
    private boolean matchesWildcard(String pattern, String target) {
        int trailingWildcard = 1;
        if (pattern.lastIndexOf("*") == 0) {
            return target.endsWith(pattern.substring(1));
        }
        // A trailing '*' is stripped only when the pattern holds more than one '*'.
        // trailingWildcard then lifts the end anchoring of the last token.
        if (pattern.lastIndexOf("*") != pattern.indexOf("*") && pattern.lastIndexOf("*") == pattern.trim().length() - 1) {
            pattern = pattern.substring(0, pattern.length() - 1);
        } else {
            trailingWildcard = 0;
        }
        if (pattern.indexOf("*") == pattern.trim().length() - 1) {
            return target.startsWith(pattern.substring(0, pattern.indexOf("*")));
        }
        StringTokenizer stringTokenizer = new StringTokenizer(pattern, "*");
        int countTokens = stringTokenizer.countTokens();
        int tokenIndex = 0;
        boolean matches = true;
        while (stringTokenizer.hasMoreTokens()) {
            tokenIndex++;
            String nextToken = stringTokenizer.nextToken();
            if (target.indexOf(nextToken) == -1) {
                matches = false;
            } else if (!(trailingWildcard != 0 || countTokens <= 1 || tokenIndex != countTokens || target.endsWith(nextToken))) {
                matches = false;
            }
            if (!matches) {
                break;
            }
        }
        return matches;
    }

    private boolean matchesSuffix(String pattern, String target) {
        return target.endsWith(pattern);
    }

    public boolean matchesHost(String address) {
        // The address must contain ':'. Without one, indexOf returns -1 and substring throws.
        String host = address.substring(0, address.indexOf(":")).toLowerCase().trim();
        String port = address.substring(address.indexOf(":") + 1).toLowerCase().trim();
        if (this.pattern == null || this.pattern.length() == 0) {
            return false;
        }
        // An entry containing '>' (such as <local>) bypasses host names without a domain
        if (this.pattern.indexOf(">") > 0 && host.indexOf(".") == -1) {
            return true;
        }
        // A separator at index 0 does not count, so such a pattern is matched as a single entry.
        if (this.pattern.indexOf(";") <= 0 && this.pattern.indexOf(",") <= 0) {
            if (this.pattern.indexOf(":") != -1) {
                host = host + ":" + port;
            }
            String entry = this.pattern.toLowerCase().trim();
            boolean matchesExact = matchesExact(entry, host);
            if (!matchesExact) {
                matchesExact = matchesPrefix(entry, host);
            }
            if (!matchesExact && entry.indexOf("*") >= 0) {
                matchesExact = matchesWildcard(entry, host);
            }
            // The single pattern is lowercased and trimmed, like the host and each list entry.
            return !matchesExact ? matchesSuffix(entry, host) : matchesExact;
        }
        // ';' wins when both separators are present, and commas inside a ';' list stay part of the
        // entries.
        StringTokenizer stringTokenizer = this.pattern.indexOf(";") > 0 ? new StringTokenizer(this.pattern, ";") : new StringTokenizer(this.pattern, ",");
        String[] entries = new String[stringTokenizer.countTokens()];
        int count = 0;
        while (stringTokenizer.hasMoreTokens()) {
            entries[count] = stringTokenizer.nextToken();
            count++;
        }
        for (int index = 0; index < entries.length; index++) {
            String entry = entries[index].toLowerCase().trim();
            String target;
            if (entry.indexOf(":") == -1) {
                target = host;
            } else {
                target = host + ":" + port;
            }
            // Returns on the first entry that passes any test. The method returns false only after
            // every entry fails.
            if (matchesExact(entry, target) || matchesPrefix(entry, target)) {
                return true;
            }
            if (entry.indexOf("*") >= 0 && matchesWildcard(entry, target)) {
                return true;
            }
            if (matchesSuffix(entry, target)) {
                return true;
            }
        }
        return false;
    }
}
