/*
 * Holds MVPN tunnel settings (routes, DNS suffixes, split-tunnel and split-DNS values, timeout,
 * user agent, gateway address and port, and a list of long pairs) and converts them to and from
 * JSON with the ExtJsonObject helpers. The JSON constructor and toJSONObject share key names, some
 * of which differ from the field names, so a change must be made on both sides to keep stored data
 * readable. Both constructors end with initLists, so the lists start non-null, though the setters
 * may later store null.
 */
package com.pelvaro.sdk.appcore.gateway2;

import android.util.Pair;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MVPN configuration that can be serialized to and from JSON.
 */
public class MvpnConfiguration implements ExtJsonObject.IObjectWriter {
    private static final Logger LOG = Logger.getLogger("MVPNConfiguration");

    /**
     * Rebuilds an instance from stored bytes, decoded with the platform default charset.
     */
    public static final ExtJsonObject.IObjectCreator<MvpnConfiguration> objectCreator = MvpnConfiguration::fromBytes;

    private static MvpnConfiguration fromBytes(byte[] data) throws JSONException, IOException {
        return new MvpnConfiguration(new String(data));
    }

    private List<String> routeList;
    private List<String> suffixList;
    private int splitTunnelFlags;
    private int splitDns;
    private int forcedTimeOut;
    private String userAgent;
    private String gatewayIp;
    private int gatewayPort;
    private List<Pair<Long,Long>> pairList;

    /**
     * Fills only the lists that are still null, so values parsed from JSON are kept.
     */
    private void initLists(){
        if (routeList == null)
            routeList = new ArrayList<>();
        if (suffixList == null)
            suffixList = new ArrayList<>();
        if (pairList == null)
            pairList = new ArrayList<>();
    }

    public MvpnConfiguration() {
        initLists();
    }


    /**
     * Missing keys fall back to the opt defaults, and missing lists are replaced by empty ones
     * through initLists at the end.
     */
    public MvpnConfiguration(String jsonString)
            throws JSONException {
        ExtJsonObject json = new ExtJsonObject(jsonString);
        this.routeList = json.optArrayListString("routeList");
        this.suffixList = json.optArrayListString("suffixList");
        // The keys "splitTunnel", "splitDNS" and "gatewayIP" differ from the field names;
        // toJSONObject must write the same keys.
        this.splitTunnelFlags = json.optInt("splitTunnel");
        this.splitDns = json.optInt("splitDNS");
        this.forcedTimeOut = json.optInt("forcedTimeOut");
        this.userAgent = json.optString("userAgent");
        this.gatewayIp = json.optString("gatewayIP");
        this.gatewayPort = json.optInt("gatewayPort");
        this.pairList = json.optListPairLongLong("pairList");
        initLists();
    }

    public void setForcedTimeOut(int forcedTimeOut) {
        this.forcedTimeOut = forcedTimeOut;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    /**
     * Stores the list as given, null included, without going through initLists.
     */
    public void setPairList(List<Pair<Long, Long>> pairList) {
        this.pairList = pairList;
    }

    public List<String> getRouteList() {
        return routeList;
    }

    public void setGatewayPort(int gatewayPort) {
        this.gatewayPort = gatewayPort;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setRouteList(List<String> routeList) {
        this.routeList = routeList;
    }

    public List<String> getSuffixList() {
        return suffixList;
    }

    public void setSplitDns(int splitDns) {
        this.splitDns = splitDns;
    }

    public void setSuffixList(List<String> suffixList) {
        this.suffixList = suffixList;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setSplitTunnelFlags(int splitTunnelFlags) {
        this.splitTunnelFlags = splitTunnelFlags;
    }

    /**
     * Tests bit 17 (0x00020000 = 1 << 17). Flags of 0x00060000 make both this and
     * isSplitTunnelFlag18 true; 0x00010000 makes neither true.
     */
    public boolean isSplitTunnelFlag17(){
        return ((splitTunnelFlags & 0x00020000) != 0);
    }

    /**
     * Tests bit 18 (0x00040000 = 1 << 18).
     */
    public boolean isSplitTunnelFlag18(){
        return ((splitTunnelFlags & 0x00040000) != 0);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject ret = new ExtJsonObject();
        ret.putListString("routeList", routeList);
        ret.putListString("suffixList", suffixList);
        ret.put("splitTunnel", splitTunnelFlags);
        ret.put("splitDNS", splitDns);
        ret.put("forcedTimeOut", forcedTimeOut);
        ret.putListPairLongLong("pairList", pairList);
        ret.put("userAgent", userAgent);
        ret.put("gatewayIP", gatewayIp);
        ret.put("gatewayPort", gatewayPort);
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("MVPNConfig: ");
        result.append('\n');
        // The flags are printed in hex, so 131072 prints as "20000", matching the bit masks above.
        result.append("splitTunnel: ").append(String.format("%x",splitTunnelFlags)).append('\n');
        result.append("splitDns: ").append(splitDns).append('\n');
        result.append("userAgent: ").append(userAgent).append('\n');
        result.append("gatewayIP: ").append(gatewayIp).append('\n');
        result.append("gatewayPort: ").append(gatewayPort).append('\n');
        result.append("forcedTimeOut: ").append(forcedTimeOut).append('\n');
        // Null lists are printed as "null" because the setters can store null after construction.
        if (routeList == null) {
            result.append("routeList: null").append('\n');
        } else {
            result.append("routeList: ").append('\n');
            for (String s : routeList) {
                result.append("  ").append(s).append('\n');
            }
        }
        if (suffixList == null) {
            result.append("suffixList: null").append('\n');
        } else {
            result.append("suffixList: ").append('\n');
            for (String s : suffixList) {
                result.append("  ").append(s).append('\n');
            }
        }
        // Only the number of pairs is printed, not their values.
        if (pairList == null) {
            result.append("pairList: null");
        } else {
            result.append("pairList: ").append(pairList.size()).append(" pairs");
        }
        return result.toString();
    }

}
