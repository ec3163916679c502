/*
 * Resolves a service domain to a single host through a DNS SRV lookup on the
 * "_citrixreceiver._tcp." name. lookupHost calls lookupSrv, which runs lookupRecords against the
 * device's DNS servers and passes the answers to selectBestSrv. getTargetHost then turns the
 * chosen record into a bare host name. lookupRecords replaces dnsjava's process-wide default
 * resolver and clears its caches on every call, so each lookup reaches the configured servers.
 */
package com.pelvaro.client.Receiver.util;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.net.UnknownHostException;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

public class DnsSrvUtils
{
    public static String getTargetHost(SRVRecord srvrecord) {
        AppLog.info("DNSUtils","Host " + srvrecord.getTarget() + " has priority " + srvrecord.getPriority() + " with weight " + srvrecord.getWeight() + " on port " + srvrecord.getPort() + " has additional name " + srvrecord.getAdditionalName());

        String targetHost = srvrecord.getTarget().toString().trim();

        // SRV targets are absolute names that end in a dot, so "sf.example.com." is returned as
        // "sf.example.com".
        if(targetHost.endsWith(".")){
            targetHost = targetHost.substring(0, targetHost.length() - 1);
        }

        return targetHost;
    }

    public static String lookupHost(String serviceUrl) throws TextParseException {
        SRVRecord srvRecord = lookupSrv(serviceUrl);

        // Null means either that the lookup returned no answers or that no answer had a priority
        // below 1000.
        if(srvRecord==null)
        {
            throw new TextParseException("SRV record is null");
        }

        return getTargetHost(srvRecord);
    }

    public static Record[] lookupRecords(String serviceUrl) throws TextParseException {
        DnsServerList serverList = new DnsServerList(CitrixApplication.getApplication().getContext());
        ExtendedResolver resolver;
        try {
            resolver = new ExtendedResolver(serverList.getServers());
        }
        catch (UnknownHostException ex)
        {
            throw new RuntimeException("Failed to initialize resolver");
        }

        // The resolver becomes dnsjava's global default, so Lookup objects created anywhere in the
        // process afterwards use these servers too.
        Lookup.setDefaultResolver(resolver);

        // Clearing both default caches sends the query to the servers instead of returning an
        // answer cached by an earlier call.
        Lookup.getDefaultCache(1).clearCache();
        Lookup.getDefaultCache(255).clearCache();

        // Record type 33 is SRV.
        Lookup lookup = new Lookup("_citrixreceiver._tcp." + serviceUrl, 33);
        // run() returns null when the lookup does not succeed, and selectBestSrv treats that as no
        // records.
        return lookup.run();
    }

    public static SRVRecord lookupSrv(String serviceUrl) throws TextParseException {
        return selectBestSrv(lookupRecords(serviceUrl));
    }

    public static SRVRecord selectBestSrv(Record[] results) {
        // The lowest priority wins, and among equal priorities the highest weight wins. For
        // example, (10,5), (10,20) and (20,50) select (10,20), and a tie on both keeps the first
        // record seen. Only priorities below the starting value of 1000 can be chosen, and every
        // answer is cast to SRVRecord.
        int minPriority = 1000;
        int maxWeight = 0;
        SRVRecord bestRecord = null;
        if (results != null) {
            for (Record r : results) {
                SRVRecord record = (SRVRecord) r;
                if (record.getPriority() < minPriority) {
                    minPriority = record.getPriority();
                    maxWeight = record.getWeight();
                    bestRecord = record;
                } else if (record.getPriority() == minPriority &&
                        record.getWeight() > maxWeight) {
                    maxWeight = record.getWeight();
                    bestRecord = record;
                }
            }
        }

        return bestRecord;
    }
}
