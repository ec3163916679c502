package com.pelvaro.sdk.appcore.model;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.implementation.IpRangeMatcher;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <code>SplitTunnelRules</code> evaluate the current Split tunnel mode based on the
 * current {@link TunnelConfiguration}. This is used to determine
 * if network traffic should be redirected through the tunnel device or if it goes directly on
 * the public network.
 * <p/>
 * Use {@link SplitTunnelRules#shouldTunnel(String)} to determine if a host should be tunneled.
 */
public class SplitTunnelRules {
    private static Logger logger = Logger.getLogger("SplitTunnelRules");
    protected static final Pattern ipv4Pattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    protected static final Pattern ipv4CidrPattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}/(\\d{1,3})");
    private static final Pattern ipv6Pattern = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final Pattern ipv6CompressedPattern = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

    private SplitTunnelMode mode;
    private List<String> intranetIps;
    private List<String> tunnelExcludeIps;
    private List<String> tunnelExcludeDomains;
    private List<String> reverseExcludedDomains;
    private List<String> intranetApps;
    private List<String> backgroundServices;
    private Boolean modeValid;

    public SplitTunnelRules(final TunnelConfiguration tunnelConfiguration) {
        if (null != tunnelConfiguration) {
            intranetIps = tunnelConfiguration.getNsIntranetIpList();
            tunnelExcludeIps = tunnelConfiguration.getTunnelExcludeIpList();
            // Only entries matching the IPv4 address or IPv4/CIDR patterns are kept, so IPv6
            // exclusions are dropped; a null or empty list stays null, which shouldTunnel treats
            // as no exclusions.
            tunnelExcludeIps = filterIpv4Routes(tunnelExcludeIps);
            reverseExcludedDomains = tunnelConfiguration.getXmsReverseExcludedDomainList();
            tunnelExcludeDomains = tunnelConfiguration.getTunnelExcludeDomainList();
            intranetApps = tunnelConfiguration.getNsIntranetAppList();
            backgroundServices = tunnelConfiguration.getXmsBackgroundServices();
            SplitTunnelMode configMode;
            // A missing mode from a present configuration falls back to OFF, where every host that
            // passes the exclusion checks is tunneled.
            if(tunnelConfiguration.getNsSplitTunnelMode() == null){
                logger.warning("Invalid tunnel mode received from TunnelConfig. SplitTunnel mode is off");
                configMode = SplitTunnelMode.OFF;
            }
            else {
             configMode = tunnelConfiguration.getNsSplitTunnelMode();
            }
            mode = configMode;
            modeValid = true;
        } else {
            //No configuration set - SplitTunnel mode is ON
            modeValid = true;
            SplitTunnelMode configMode = SplitTunnelMode.ON;
            mode = configMode;
        }
    }

    /**
     * This is used when we are processing ON mode
     *
     * @return true if the host is in the intranet app list or in the intranet IP ranges
     */
    private boolean matchesIncludeRules(final String host) {
        String lowerCaseHost = host.toLowerCase(Locale.ROOT);
        boolean shouldTunnel = false;
        //Check for host in intranet app list
        if (intranetApps != null) {
            for (String appId : intranetApps) {
                if (appId != null) {
                    String lowerCaseAppId = appId.toLowerCase(Locale.ROOT);
                    // A suffix match needs a leading dot, so "corp.com" matches "a.corp.com" and
                    // "corp.com" but not "mycorp.com".
                    if (lowerCaseHost.equals(lowerCaseAppId) || lowerCaseHost.endsWith("." + lowerCaseAppId)) {
                        shouldTunnel = true;
                        break;
                    }
                }
            }
        }
        //Check if host is in various IP ranges of intranet IPs
        if (!shouldTunnel) {
            // IP range rules only apply when the host itself is a literal IPv4 address or CIDR;
            // host names are never resolved here.
            if (intranetIps != null && !intranetIps.isEmpty() && isIpv4OrCidr(lowerCaseHost)) {
                if (isInAnyRange(intranetIps, lowerCaseHost, false)) {
                    shouldTunnel = true;
                }
            }
        }
        return shouldTunnel;
    }

    /**
     * This is used when we are processing REVERSE mode
     *
     * @return true if the host is in none of the reverse exclusion list, the intranet app list
     * and the intranet IP ranges
     */
    private boolean matchesReverseRules(final String host) {
        String lowerCaseHost = host.toLowerCase(Locale.ROOT);
        // REVERSE starts from tunneling and turns it off on the first match in any list, the
        // inverse of ON mode.
        boolean shouldTunnel = true;

        // Hosts without a dot, such as single-label names, skip the reverse exclusion list and can
        // still be tunneled.
        if(reverseExcludedDomains != null &&  lowerCaseHost.contains(".")) {
            for (String domain : reverseExcludedDomains) {
                if (domain != null) {
                    String lowerCaseDomain = domain.toLowerCase(Locale.ROOT);
                    if (lowerCaseHost.equals(lowerCaseDomain) || lowerCaseHost.endsWith("." + lowerCaseDomain)) {
                        shouldTunnel = false;
                        break;
                    }
                }
            }
        }

        //Check if host is not in intranet app list
        if (shouldTunnel) {
            if (intranetApps != null) {
                for (String appId : intranetApps) {
                    if (appId != null) {
                        String lowerCaseAppId = appId.toLowerCase(Locale.ROOT);
                        if (lowerCaseHost.equals(lowerCaseAppId) || lowerCaseHost.endsWith("." + lowerCaseAppId)) {
                            shouldTunnel = false;
                            break;
                        }
                    }
                }
            }
        }

        //Check if host is not in various IP ranges of intranet IPs
        if (shouldTunnel) {
            if (intranetIps != null && !intranetIps.isEmpty() && isIpv4OrCidr(lowerCaseHost)) {
                if (isInAnyRange(intranetIps, lowerCaseHost, false)) {
                    shouldTunnel = false;
                }
            }
        }
        return shouldTunnel;
    }

    /**
     * OFF tunnels every host that survived the exclusion checks in shouldTunnel; the host is not
     * inspected.
     */
    private boolean shouldTunnelWhenOff(final String host) {
        return true;
    }

    /**
     * Split tunnel modes
     */
    public enum SplitTunnelMode {
        OFF,
        ON,
        REVERSE;

        public static SplitTunnelMode fromString(final String sMode) {
            for (SplitTunnelMode tMode : SplitTunnelMode.values()) {
                // Matching is exact and case-sensitive, so "on" or null yields OFF rather than ON.
                if (tMode.name().equals(sMode)) {
                    return tMode;
                }
            }
            return OFF;
        }
    }

    /**
     * Returns null for a null or empty input, otherwise a new list that may be empty when no entry
     * is IPv4.
     */
    protected List<String> filterIpv4Routes(final List<String> routes) {
        List<String> filteredRoutes = null;
        if (routes != null && !routes.isEmpty()) {
            filteredRoutes = new ArrayList<String>(routes.size());
            for (String route : routes) {
                if (isIpv4OrCidr(route)) {
                    filteredRoutes.add(route);
                }
            }
            logger.detail("Filtered routes with only IPv4 : " + filteredRoutes);
        }
        return filteredRoutes;
    }

    protected boolean isIpv4OrCidr(final String host) {
        Matcher m1 = ipv4Pattern.matcher(host);
        if (m1.matches())
            return true;

        m1 = ipv4CidrPattern.matcher(host);
        return m1.matches();
    }

    /**
     * Given a list of ranges, is the host in any of these ranges?
     *
     * @return true if host is included in any of the given range
     */
    private boolean isInAnyRange(final List<String> ranges, final String host, final boolean includeNetwork) {
        // A host that is not IPv4 never matches any range; non-IPv4 range entries are skipped
        // rather than failing the check.
        boolean isInRange = false;
        if (isIpv4OrCidr(host)) {
            for (String range : ranges) {
                if (isIpv4OrCidr(range)) {
                    IpRangeMatcher matcher = new IpRangeMatcher(range, includeNetwork);
                    matcher.setIncludeBoundaries(true);
                    if (matcher.getRange().contains(host)) {
                        isInRange = true;
                        logger.info(host + "is in range");
                        break;
                    }
                }
            }
        }
        return isInRange;
    }

    /**
     * Evaluate the given host for tunneling based on the split tunnel mode
     *
     * @param host The input host to consider for tunneling
     * @return a boolean stating if the host should be tunneled
     */
    public boolean shouldTunnel(final String host) {
        logger.enter("shouldTunnel", host);
        boolean shouldTunnel = false;
        // modeValid is set true by both constructor branches, so this branch is not reached with
        // the shown constructor.
        if (!modeValid) {
            logger.error("Invalid tunnel mode received from Secure Hub. No traffic will be tunneled.");
        } else if (!TextUtils.isEmpty(host)) {
            // The host is lowercased once so every list below compares against lowercase text.
            String lowercasehost = host.toLowerCase(Locale.ROOT);
            //Verify that the host is not present in MDX_TUNNEL_EXCLUDE_DEFAULTS list
            if (tunnelExcludeIps != null && !tunnelExcludeIps.isEmpty() && isIpv4OrCidr(lowercasehost)) {
                if (isInAnyRange(tunnelExcludeIps, lowercasehost, false)) {
                    logger.exit("shouldTunnel: IP for " + lowercasehost + " in default exclusion list", Boolean.FALSE);
                    return false;
                }
            }

            if (tunnelExcludeDomains != null && !tunnelExcludeDomains.isEmpty()) {
                for (String domain : tunnelExcludeDomains) {
                    if (domain != null) {
                        String lowerCaseDomain = domain.toLowerCase(Locale.ROOT);
                        // The same dotted-suffix rule as the intranet lists: "example.com"
                        // excludes "api.example.com" but not "badexample.com".
                        if (lowercasehost.equalsIgnoreCase(lowerCaseDomain) || lowercasehost.endsWith("." + lowerCaseDomain)) {
                            logger.exit("shouldTunnel: Host " + lowercasehost + " is in default exclusion list", Boolean.FALSE);
                            return false;
                        }
                    }
                }
            }

            if (backgroundServices != null && !backgroundServices.isEmpty()) {
                for (String service : backgroundServices) {
                    // Background services match the whole host only, with no subdomain suffix
                    // match.
                    if (service != null && lowercasehost.equalsIgnoreCase(service)) {
                        logger.exit("shouldTunnel: Host " + lowercasehost + " is in background services exclusion list", Boolean.FALSE);
                        return false;
                    }
                }
            }

            //Process based on the configured split tunnel mode
            switch (mode) {
                case OFF:
                    shouldTunnel = shouldTunnelWhenOff(lowercasehost);
                    break;
                case ON:
                    shouldTunnel = matchesIncludeRules(lowercasehost);
                    break;
                case REVERSE:
                    shouldTunnel = matchesReverseRules(lowercasehost);
                    break;
                default:
                    break;
            }
        } else {
            // A null or empty host is never tunneled in any mode.
            logger.warning("Internal error - invalid host");
        }

        logger.exit("shouldTunnel: Using split tunnel mode - " + mode, shouldTunnel);
        return shouldTunnel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" \n *** SplitTunnel Configuration: ***");
        sb.append(" \n NetScaler Intranet Application resource list: ").append(intranetApps);
        sb.append(" \n NetScaler Intranet IP list: ").append(intranetIps);
        sb.append(" \n NetScaler Split Tunnel Mode: ").append(mode);
        sb.append(" \n XMS TUNNEL_EXCLUDE_DOMAINS list: ").append(tunnelExcludeDomains);
        sb.append(" \n XMS Reverse Exclusion list: ").append(reverseExcludedDomains);
        sb.append(" \n MDX TUNNEL_EXCLUDE_DEFAULTS list: ").append(tunnelExcludeIps);
        return sb.toString();
    }
}
