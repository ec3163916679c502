/*
 * Reads a binary gateway configuration held in a ByteBuffer and converts it into either an
 * MvpnConfiguration or an XML text. Header fields are read by getters at fixed offsets, and the
 * variable-length tail is turned into lists. The constructor fixes the byte order from the first
 * byte. parseConfig then walks the app-ID list, seven NUL-terminated strings, the route table and
 * the counted string sections, filling the fields that validate, toSettings and the XML helpers
 * read. setServerUri must succeed before parseConfig for the server's own address to be kept out
 * of the routes, and fromUrl chains these steps over a built-in header that carries no routes or
 * strings.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.sdk.appcore.gateway2.MvpnConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A MVPN version 16 configuration
 * <p/>
 * Internally represents the server's raw config as a byte array.
 */

public class VpnConfig {
    private static final Logger log = Logger.getLogger("MVPN-VPNConfigCommandV16");

    /**
     * Byte order is set once in the constructor and every getter reads at absolute offsets, so the
     * buffer position moves only inside parseConfig.
     */
    protected ByteBuffer buffer;

    /**
     * Strings from Ipv4Utils.rangeToCidrs for each route, with the server address left out; null
     * until parseConfig reaches the route table.
     */
    private List<String> intranetApps;

    /**
     * 16-bit IDs read from offset 39 up to the first zero entry.
     */
    protected List<Integer> appIds;
    /**
     * Each domain is followed by ';', as in "a;b;"; empty when the count is zero.
     */
    private String intranetDomains;
    /**
     * Same ';'-terminated format as the domains; getDnsSuffixes splits it back into a list.
     */
    private String dnsSuffixes;
    private String intranetAppNames;
    protected String profileName;
    /**
     * Result of the last validation; it decides whether parseConfig returns settings or null.
     */
    private boolean parsed;
    /**
     * Unsigned start and end address of each route entry as read, without the split around the
     * server address.
     */
    private ArrayList<Pair<Long, Long>> intranetRoutes;
    /**
     * Server IPv4 address as an unsigned 32-bit value in a long; 0 means setServerUri has not
     * succeeded, and then no route is split.
     */
    private long serverIp;


    /**
     * A null or empty array leaves buffer null, which parseConfig answers with null.
     * ByteBuffer.wrap does not copy, so later changes to the array show through.
     */
    public VpnConfig(byte[] buf) {
        if (buf == null || buf.length <= 0) return;
        buffer = ByteBuffer.wrap(buf);

        // Byte 0 is also half of the major version read by getMajorVersion: its low byte under
        // little-endian order, its high byte otherwise.
        byte tru = buffer.get(0);

        // a non-zero first byte marks a little-endian config
        if (tru != 0) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Fails only when split tunnel is on and no intranet app was produced; the check for split DNS
     * mode 3 without suffixes only logs. It needs intranetApps, so it runs only from parseConfig.
     */
    private boolean validate() {
        boolean ok = true;
        if (isSplitTunnelOn() && getIntranetApps().isEmpty()) {
            log.error("Split tunnel is On and no intranet app configured.");
            ok = false;
        }
        if (getSplitDnsMode() == 3 && getDnsSuffixes().isEmpty()) {
            log.error("Split DNS is Both and no DNS suffix configured.");
        }
        return ok;
    }

    /**
     * Reads intranetRoutes and intranetApps, so it is meaningful only after parseConfig; the
     * gateway IP is formatted from serverIp.
     */
    private MvpnConfiguration toSettings() {
        MvpnConfiguration gatewaySettings = new MvpnConfiguration();
        gatewaySettings.setPairList(intranetRoutes);
        gatewaySettings.setSplitDns(getSplitDnsMode());
        gatewaySettings.setSplitTunnelFlags(getFlags());
        gatewaySettings.setRouteList(getIntranetApps());
        gatewaySettings.setSuffixList(getDnsSuffixes());
        gatewaySettings.setGatewayIp(Ipv4Utils.formatIp(serverIp));
        gatewaySettings.setForcedTimeOut(getForceTimeout());
        return gatewaySettings;
    }

    /**
     * Returns null when the host has no usable IPv4 address or when validation fails. Under the
     * built-in header every count is zero, so the result holds only header values and the server
     * address.
     */
    public static MvpnConfiguration fromUrl(String uri) {
        VpnConfig config = new VpnConfig(defaultHeader());
        if (config.setServerUri(uri)) {
            return config.parseConfig();
        }
        return null;
    }

    private String splitModeName(int splitMode) {
        switch (splitMode) {
            case 1:
                return "Local";
            case 2:
                return "Remote";
            case 3:
                return "Both";
            default:
                return "Unknown";
        }
    }

    /**
     * Walks the addresses in the order getAllByName returns them and takes the first that is IPv4
     * and not link-local. An unknown host, or one with only IPv6 or link-local addresses, gives
     * null.
     */
    public static String resolveIpv4(URI uri) {
        try {
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                    return address.getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            log.warning("unknown host name: " + uri);
        }
        return null;
    }

    /**
     * Builds a 49-byte header with fields at the offsets the getters read: versions at 0 and 2,
     * flags at 4, cleanup flags at 8, client IP at 16, idle timeout at 20 and 22, split DNS mode
     * at 23. The first value 1 makes byte 0 non-zero, so the constructor picks little-endian to
     * match. Everything from offset 24 stays zero, so every count parseConfig reads is zero and
     * the app-ID list at 39 ends at once.
     */
    private static byte[] defaultHeader() {
        ByteBuffer buffer = ByteBuffer.allocate(49);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 1);//0
        buffer.putShort((short) 6);//2
        buffer.putInt(9207936);//4
        buffer.putInt(1);//8
        buffer.putInt(0xfefea8c0);//12
        buffer.putInt(0);//16  client ip addr
        buffer.putShort((short) 0);//20
        buffer.put((byte) 0);//22
        buffer.put((byte) 1);//23
        return buffer.array();
    }

    /**
     * CleanupNone is true only for a zero mask, while CleanupAll is true when any of bits 1 to 27
     * is set. Example: mask 0x3 gives None false, All true, Prompt true and Cookie true.
     */
    private String cleanupXml() {
        final StringBuilder buf = new StringBuilder();
        int mask = getCleanupFlags();
        buf.append("\n\t<CleanupOptions>")
                .append("\n\t\t<CleanupNone value=\"" + (mask == 0) + "\"/>")
                .append("\n\t\t<CleanupAll value=\"" + (((mask & 0xFFFFFFE) != 0)) + "\"/>")
                .append("\n\t\t<CleanupPrompt value=\"" + ((mask & 1) != 0) + "\"/>")
                .append("\n\t\t<CleanupAddressbar value=\"" + ((mask & 4) != 0) + "\"/>")
                .append("\n\t\t<CleanupAppData value=\"" + ((mask & 0x40) != 0) + "\"/>")
                .append("\n\t\t<CleanupAppWin value=\"" + ((mask & 0x20) != 0) + "\"/>")
                .append("\n\t\t<CleanupAutoComp value=\"" + ((mask & 0x100) != 0) + "\"/>")
                .append("\n\t\t<CleanupCookie value=\"" + ((mask & 2) != 0) + "\"/>")
                .append("\n\t\t<CleanupCache value=\"" + ((mask & 0x200) != 0) + "\"/>")
                .append("\n\t\t<CleanupSSLClientCA value=\"" + ((mask & 0x80) != 0) + "\"/>")
                .append("\n\t\t<CleanupFSWin value=\"" + ((mask & 0x10) != 0) + "\"/>")
                .append("\n\t\t<CleanupPlugin value=\"" + ((mask & 8) != 0) + "\"/>")
                .append("\n\t\t<CleanupBasic value=\"" + (((mask & 0x10000000) != 0)) + "\"/>")
                .append("\n\t\t<CleanupCustomize value=\"" + (((mask & 0x20000000) != 0)) + "\"/>")
                .append("\n\t\t<CleanupComplete value=\"" + (((mask & 0x40000000) != 0)) + "\"/>")
                .append("\n\t</CleanupOptions>");
        return buf.toString();
    }

    /**
     * Suffixes come from getDnsSuffixes, so the list is empty until parseConfig has run.
     */
    private String dnsXml() {
        final StringBuilder buf = new StringBuilder();
        buf.append("\n\t<DNS>");
        buf.append("\n\t\t<SplitDNS>" + splitModeName(getSplitDnsMode()) + "</SplitDNS>");
        buf.append("\n\t\t<TruncateFixFlag>" + isTruncateFix() + "</TruncateFixFlag>");
        buf.append("\n\t\t<DNSSuffixList>");
        for (String suffix : getDnsSuffixes()) {
            buf.append("\n\t\t\t<DNSSuffix>" + suffix + "</DNSSuffix>");
        }
        buf.append("\n\t\t</DNSSuffixList>");
        buf.append("\n\t</DNS>");
        return buf.toString();
    }

    /**
     * Reached only when byte 32 is negative; the short at 34 is signed too.
     */
    private int readForceTimeout() {
        return buffer.getShort(34);
    }

    private String generalXml() {
        final String majorVersion = "\n\t\t<MajorVersion>" + getMajorVersion() + "</MajorVersion>";
        final String minorVersion = "\n\t\t<MinorVersion>" + getMinorVersion() + "</MinorVersion>";
        final String clientIntranetIp = "\n\t\t<ClientIntranetIp>" + getClientIntranetIp() + "</ClientIntranetIp>";
        final String traceLevel = "\n\t\t<TraceLevel>" + traceLevelName() + "</TraceLevel>";
        final String general = "\n\t<General>"
                + majorVersion + minorVersion + clientIntranetIp + traceLevel
                + "\n\t</General>";
        return general;
    }

    private String splitTunnelXml() {
        final StringBuilder buf = new StringBuilder();
        buf.append("\n\t<SplitTunnel>");

        buf.append("\n\t\t<State>" + getSplitTunnelState() + "</State>");
        buf.append("\n\t\t<IntranetAppNames>" + getIntranetAppNames() + "</IntranetAppNames>");
        buf.append("\n\t\t<Flags>");
        final int flags = getFlags();
        buf.append("\n\t\t\t<KillConnectionsWhenSplitTunnelOFF value=\"" + ((flags & 0x80000) != 0) + "\"/>")
                .append("\n\t\t\t<SpoofLocalIP value=\"" + ((flags & 0x8000) != 0) + "\"/>")
                .append("\n\t\t\t<EnableLANAccess value=\"" + (((flags & 0x10000000) != 0)) + "\"/>")
                .append("\n\t\t\t<AllowRFC1918 value=\"" + (((flags & 0x20000000) != 0)) + "\"/>")
                .append("\n\t\t\t<PrecedenceLocal value=\"" + ((flags & 0x40000000) != 0) + "\"/>");
        buf.append("\n\t\t</Flags>");
        buf.append("\n\t</SplitTunnel>");
        return buf.toString();
    }

    private String timeoutXml() {
        final String xClientIdleTimeout = "\n\t\t<ClientIdleTimeout>" + getClientIdleTimeout() + "</ClientIdleTimeout>";
        final String xClientIdleTimeoutWarning = "\n\t\t<ClientIdleTimeoutWarning>" + getClientIdleTimeoutWarning() + "</ClientIdleTimeoutWarning>";
        final String xForceTimeout = "\n\t\t<ForceTimeout>" + getForceTimeout() + "</ForceTimeout>";
        final String xForceTimeoutWarning = "\n\t\t<ForceTimeoutWarning>" + getForceTimeoutWarning() + "</ForceTimeoutWarning>";
        final String timeout = "\n\t<Timeout>"
                + xClientIdleTimeout
                + xClientIdleTimeoutWarning
                + xForceTimeout
                + xForceTimeoutWarning
                + "\n\t</Timeout>";
        return timeout;
    }

    /**
     * Debug bit 2 wins over the others. Without it, Stats (0x200000) is tested before Events
     * (0x400000), so 0x600000 gives Stats, and 0x100000 or 0x800000 alone falls through to
     * Disabled.
     */
    private String traceLevelName() {
        String traceLevel;
        int flags = getFlags();
        boolean debug = (flags & 2) != 0;
        if (!debug && (flags & 0xF00000) == 0) {
            traceLevel = "Disabled";
        } else if (debug) {
            traceLevel = "Debug";
        } else if ((flags & 0x200000) != 0) {
            traceLevel = "Stats";
        } else if ((flags & 0x400000) != 0) {
            traceLevel = "Events";
        } else {
            traceLevel = "Disabled";
        }
        return traceLevel;
    }

    /**
     * One word at offset 4 feeds the split-tunnel state, the trace level, the truncate flag and
     * the SplitTunnel XML flags.
     */
    public int getFlags() {
        return buffer.getInt(4);
    }

    public boolean isSplitTunnelOff() {
        return (getFlags() & 0x20000) != 0;
    }

    public boolean isSplitTunnelOn() {
        return (getFlags() & 0x10000) != 0;
    }

    public boolean isSplitTunnelReverse() {
        return (getFlags() & 0x40000) != 0;
    }

    /**
     * Returns settings only when validate passes; any exception or a short string section yields
     * null.
     */
    public MvpnConfiguration parseConfig() {

        if (buffer == null) return null;

        try {
            // A list with no zero entry runs past the end of the buffer, and the resulting
            // exception lands in the catch below.
            int pos = 39;/*FIRST_APP_ID*/
            appIds = new ArrayList<Integer>();
            int id = buffer.getShort(pos);
            while (id != 0) {
                appIds.add(id);
                pos += 2;
                id = buffer.getShort(pos);
            }

            // Skips the two-byte zero terminator of the app-ID list.
            pos += 2;
            buffer.position(pos);

            // US-ASCII decoding gives one char per byte, so the string lengths added below equal
            // byte counts.
            final byte[] bytes = new byte[buffer.capacity() - pos];
            buffer.get(bytes, 0, buffer.capacity() - pos);

            final String altData = new String(bytes, "US-ASCII");
            final String[] pair = altData.split("\0", 8);

            // With the built-in header, pos is 41 and the eight zero bytes split into seven empty
            // parts plus a final "\0". The check passes and pos ends at 48.
            if (pair.length < 7) {
                return null;
            }
            this.profileName = pair[0];

            // calculate which index process should begin
            pos += pair[0].length() + 1 + pair[1].length() + 1 + pair[2].length() + 1 + pair[3].length() + 1 + pair[4].length() + 1 + pair[5].length() + 1 + pair[6].length() + 1;

            // Signed 16-bit count at 24; each entry is 20 bytes, of which only the start at +4 and
            // the end at +8 are read, as unsigned values.
            int noOfRoutes = buffer.getShort(24);/*NO_OF_ROUTES*/
            intranetApps = new ArrayList<String>();
            intranetRoutes = new ArrayList<Pair<Long, Long>>();

            buffer.position(pos);
            int offset = pos;
            for (; noOfRoutes != 0; noOfRoutes--) {
                long frm = Ipv4Utils.toUnsigned(buffer.getInt(offset + 4));
                long to = Ipv4Utils.toUnsigned(buffer.getInt(offset + 8));
                intranetRoutes.add(new Pair<Long, Long>(frm, to));

                if (serverIp != 0 && frm <= serverIp && serverIp <= to) {
                    //split route into 2 ranges
                    intranetApps.addAll(Ipv4Utils.rangeToCidrs(frm, serverIp - 1));
                    intranetApps.addAll(Ipv4Utils.rangeToCidrs(serverIp + 1, to));
                } else {
                    intranetApps.addAll(Ipv4Utils.rangeToCidrs(frm, to));
                }
                offset += 20/*TUNNEL_ENTRY_SIZE*/;
            }

            // The counted sections start right after the last route entry. strings is indexed from
            // here, while offset tracks the matching byte position in the buffer.
            buffer.position(offset);
            byte[] stringBytes = new byte[buffer.capacity() - offset];
            buffer.get(stringBytes, 0, buffer.capacity() - offset);
            // A limit of -1 keeps trailing empty strings, so the counts read from the header can
            // index strings even when some entries are empty.
            final String[] strings = new String(stringBytes, "US-ASCII").split("\0", -1);
            int stringIdx = 0;
            int numDomainNames = buffer.getShort(26);/*NUM_DOMAIN_NAMES*/
            intranetDomains = "";

            for (; numDomainNames != 0; numDomainNames--) {
                // offset must advance with each string even though only the text is kept, because
                // the app-table loop reads flag bytes at offset.
                offset += strings[stringIdx].length() + 1;
                intranetDomains += strings[stringIdx] + ";";
                stringIdx++;
            }

            dnsSuffixes = "";
            // Count at 28; an index beyond the strings throws ArrayIndexOutOfBoundsException and
            // the result is null.
            int nSuffixes = buffer.getShort(28);
            for (; nSuffixes != 0; nSuffixes--) {
                offset += strings[stringIdx].length() + 1;
                dnsSuffixes += strings[stringIdx] + ";";
                stringIdx++;
            }

            // parsed stays false until the validation below, so an exception in the app tables
            // gives null as one in the sections above does.
            parsed = false;
            // One string between the suffixes and the app tables is passed over without being
            // stored.
            if (stringIdx < strings.length) {
                offset += strings[stringIdx].length() + 1;
                stringIdx++;
            }
            intranetAppNames = "";
            // Example: a table string "Amail" ('A' is 0x41, low bits 01) adds "mail;", while a
            // first byte with both low bits clear skips the name.
            int numAppTables = buffer.getShort(30);/*NUM_APP_TABLES*/
            for (; numAppTables != 0; numAppTables--) {
                // The low two bits of the table's first byte decide whether a name is collected.
                // That byte is also the first character of the string at stringIdx, so the name is
                // kept without it.
                if ((buffer.get(offset) & 0x03) != 0) {
                    offset += strings[stringIdx].length() + 1;
                    // the name is stored after a one-character prefix
                    intranetAppNames += strings[stringIdx].substring(1) + ";";
                    stringIdx++;
                } else {
                    offset += strings[stringIdx].length() + 1;
                    stringIdx++;
                }
            }
            // The final result depends on validation.
            parsed = validate();
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error("Alien config, ArrayIndexOutOfBoundsException");
        } catch (UnsupportedEncodingException e) {
            log.error("Alien config, UnsupportedEncodingException");
        } catch (Exception e) {
            log.error("Alien config, " + e);
        }
        return parsed ? toSettings() : null;
    }

    /**
     * URI.create throws IllegalArgumentException for malformed text, and that is not caught here.
     * The resolved dotted address replaces the parameter before being stored as serverIp.
     */
    public boolean setServerUri(String uri) {
        uri = resolveIpv4(URI.create(uri));
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        serverIp = Ipv4Utils.parseIp(uri);
        return true;
    }

    public int getCleanupFlags() {
        return buffer.getInt(8);
    }

    /**
     * Signed 16-bit read, so stored values above 32767 come back negative.
     */
    public int getClientIdleTimeout() {
        return buffer.getShort(20);
    }

    /**
     * Single signed byte, range -128 to 127.
     */
    public int getClientIdleTimeoutWarning() {
        return buffer.get(22);
    }

    /**
     * Bytes 16 to 19 are copied one at a time, so the address keeps its stored byte order whatever
     * order the buffer uses.
     */
    public InetAddress getClientIntranetIp() {
        byte[] buf = new byte[4];
        buf[0] = buffer.get(16);
        buf[1] = buffer.get(17);
        buf[2] = buffer.get(18);
        buf[3] = buffer.get(19);
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(buf);
        } catch (UnknownHostException e) {
            log.warning("unknown host name");
        }
        return address;
    }

    /**
     * Byte 32 holds the timeout when it is 0 to 127. A negative byte, such as 0x80 read as -128,
     * switches to the 16-bit value at offset 34.
     */
    public int getForceTimeout() {
        int ft = buffer.get(32);/*FORCE_TIMEOUT*/
        return ft < 0 ? readForceTimeout() : ft;
    }

    /**
     * Signed byte, as with the idle timeout warning.
     */
    public int getForceTimeoutWarning() {
        return buffer.get(33);
    }

    public String getIntranetAppNames() {
        return intranetAppNames;
    }

    public String getIntranetDomains() {
        return intranetDomains;
    }

    /**
     * Before parseConfig the route list is null and the element stays empty; each route prints as
     * start-end through Ipv4Utils.formatIp.
     */
    public String intranetXml() {
        final StringBuilder buf = new StringBuilder();
        buf.append("\n\t<IntranetOptions>");
        buf.append("\n\t\t<IntranetDomains>" + getIntranetDomains() + "</IntranetDomains>");
        List<Pair<Long, Long>> intranetRoutes = getIntranetRoutes();
        buf.append("\n\t\t<IntranetRoutes>");
        if (intranetRoutes != null) {
            for (Pair<Long, Long> route : intranetRoutes) {
                buf.append("\n\t\t\t<Route>"
                        + Ipv4Utils.formatIp(route.first)
                        + "-"
                        + Ipv4Utils.formatIp(route.second)
                        + "</Route>");
            }
        }
        buf.append("\n\t\t</IntranetRoutes>");
        buf.append("\n\t</IntranetOptions>");
        return buf.toString();
    }

    /**
     * Read in the order chosen from byte 0, as is the minor version.
     */
    public int getMajorVersion() {
        return buffer.getShort(0);
    }

    public int getMinorVersion() {
        return buffer.getShort(2);
    }

    public List<String> getIntranetApps() {
        return intranetApps;
    }

    public List<Pair<Long, Long>> getIntranetRoutes() {
        return intranetRoutes;
    }

    /**
     * The values 1, 2 and 3 map to Local, Remote and Both in splitModeName; 3 also triggers the
     * suffix check in validate.
     */
    public int getSplitDnsMode() {
        return buffer.get(23);//BYTE
    }

    /**
     * The intranet, DNS and split-tunnel app parts show content only after parseConfig; the other
     * sections come straight from the header.
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buf.append("<Configuration>")
                .append(generalXml())
                .append(timeoutXml())
                .append(cleanupXml())
                .append(dnsXml())
                .append(splitTunnelXml())
                .append(intranetXml())
                .append("\n</Configuration>");
        return buf.toString();
    }

    /**
     * Bits are tested in the order On, Off, Reverse, so when several are set the first wins; none
     * set gives Unknown.
     */
    public String getSplitTunnelState() {
        if (isSplitTunnelOn()) {
            return "On";
        } else if (isSplitTunnelOff()) {
            return "Off";
        } else if (isSplitTunnelReverse()) {
            return "Reverse";
        } else {
            return "Unknown";
        }
    }

    /**
     * String.split drops the trailing empty part, so "a.com;b.com;" yields two entries; the
     * Arrays.asList result is fixed-size. Before parsing, or with no suffixes, a new empty list is
     * returned.
     */
    public List<String> getDnsSuffixes() {
        if (!TextUtils.isEmpty(dnsSuffixes)) {
            return Arrays.asList(dnsSuffixes.split(";"));
        }
        return new ArrayList<String>();
    }

    /**
     * Inverted test: true when bit 0x80 of the flags is clear.
     */
    public boolean isTruncateFix() {
        return (getFlags() & 0x80) == 0;
    }
}
