/*
 * Decides whether the device is inside or outside an enterprise network by probing two beacon
 * lists. getLocation first uses canBeInside to test, by DNS alone, whether any internal beacon
 * host resolves believably, and only then probes the internal beacons over HTTP, falling back to
 * the external list. Each HTTP round goes through lookupLocation, which runs one BeaconLookupTask
 * per beacon on a four-thread pool and turns the mix of successes, redirects and failures into a
 * NetworkLocation. The pool is shut down after a probing run, so an instance serves one such call.
 */
package com.pelvaro.auth.impl.network;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthUtils;
import app.auth2.CancelToken;
import netutil.BeaconResult;
import netutil.DnsResolver;
import netutil.PreferenceAccess;

import java.net.InetAddress;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;

public class NetworkLocationDiscovery {

    /**
     * Shared by every lookupLocation call on this instance; at most four beacons are probed at
     * once and the rest wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4); // used for parallel lookups

    // Only returns true if we find beacons that both resolve successfully and resolve differently to non-existent entries
    private boolean canBeInside(CancelToken cancelToken, ArrayList<BeaconInfo> internalBeacons, int timeoutMs) {

        boolean canBeInside = false;

        // Stops at the first beacon that passes both DNS checks; an empty list, or a cancel before
        // any beacon passes, gives false.
        for (BeaconInfo internalBeacon : internalBeacons) {
            if (cancelToken.isCancelled() || canBeInside) {
                break;
            }

            String host = internalBeacon.getUrl().getHost();

            // Let's make sure that the host resolves properly otherwise we'll throw out internal beacons that fail
            // to resolve, for example, 10.x.x.x beacon on a home Wifi network whose DNS Server does not resolve
            // 10.x.x.x
            DnsResolver hostResolution = new DnsResolver();

            // A host that does not resolve, or a cancel arriving during its lookup, skips this
            // beacon without marking it.
            InetAddress hostAddress = hostResolution.resolve(host, timeoutMs);
            if (hostAddress != null && !cancelToken.isCancelled()) {

                // Now let us do a lookup for a non-existing address and see whether we get a different address.
                // If yes, this is the expected behavior. (non-existing domain should be resolved incorrectly to root domain or erroe/advertising page.)
                // If no, this is a failure case as the DNS service is not behaving as expected (or the beacon resolves to internal address but we are outside such as OpenDNS case.)
                String badhost = "NonExistingSubDomain6a1e1a4c." + host;
                DnsResolver badhostResolution = new DnsResolver();
                InetAddress badhostAddress = badhostResolution.resolve(badhost, timeoutMs);
                if (badhostAddress != null) {
                    if (hostAddress.equals(badhostAddress)) {
                        logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are the same with beacon address. This is false-positive case.");
                        continue;
                    } else {
                        logDebug("OpenDNS case: nonexistent subdomain resolved, but addresses are different from beacon address.");
                    }
                } else {
                    logDebug("Nonexistent can't be resolved. This is not an OpenDNS case.");
                }

                // we got a successful resolution
                canBeInside = true;
            }
        }
        AuthUtils.logFormattedInfo("canBeInside returns %s", canBeInside);
        return canBeInside;
    }

    private HttpClient createHttpClient(AuthEnvironment dependencies) throws NoSuchAlgorithmException, KeyStoreException, AuthManException {
        // Either checked exception here is caught by getLocation, which then returns Unknown; an
        // AuthManException propagates to the caller.
        return dependencies.createHttpClient(TrustManagerProvider.getTrustManager(), null, 10000, 60000, false, false, false, null, null);
    }

    /**
     * Both logDebug and logTrace write at info level through AuthUtils.logInfo.
     */
    private static void logDebug(String message)
    {
        AuthUtils.logInfo(message);
    }

    private static void logTrace(String message) {
        AuthUtils.logInfo(message);
    }

    /**
     * Probes every beacon in parallel and reads results in completion order, so the first reached
     * beacon without a redirect ends the wait and cancels the rest. Returns Unknown when cancelled
     * or when every beacon failed, PayWall when every beacon redirected to one URL, and Found when
     * any beacon succeeded or redirected; for example three beacons all redirected to the same
     * captive page give PayWall, while one redirect plus two failures give Found.
     */
    private NetworkLocation lookupLocation(CancelToken cancelToken, HttpClient httpClient, ArrayList<BeaconInfo> beacons, int individualLookupTimeoutMs) {

        NetworkLocation location = NetworkLocation.Unknown;

        // Only the counts in these maps decide the verdict, plus the redirect URLs when every
        // beacon redirected.
        HashMap<BeaconInfo, Integer> successes = new HashMap<BeaconInfo, Integer>();
        HashMap<BeaconInfo, String> redirects = new HashMap<BeaconInfo, String>();
        HashMap<BeaconInfo, Exception> failures = new HashMap<BeaconInfo, Exception>();

        ArrayList<Future<BeaconResult>> futures = new ArrayList<Future<BeaconResult>>();

        // Collect the beacon query results in the order they complete
        CompletionService<BeaconResult> completionService = new ExecutorCompletionService<BeaconResult>(executor);

        // kick off a connection to each beacon endpoint in parallel in it's own thread.
        for (BeaconInfo info : beacons) {
            logDebug ("Examining beacon " + info.getUrl().getCanonicalUrlStr());

            // Futures are kept so a success can cancel lookups still running; cancel(true)
            // interrupts a task waiting in BeaconLookupTask.call.
            Future<BeaconResult> resultFuture = completionService.submit(new BeaconLookupTask(httpClient, info, individualLookupTimeoutMs));
            futures.add(resultFuture);
        }

        // start collecting the final results - we set it up this way so we exit as soon as
        // we've got one successful reply from any of the networks
        for (int i = 0; i < beacons.size() && !cancelToken.isCancelled(); i++) {
            try {

                logDebug("Getting beacon result");
                // take() blocks until some task finishes; the loop reads at most beacons.size()
                // results and a cancel is only noticed between takes.
                BeaconResult result = completionService.take().get();
                if (result != null) {
                    // A result counts as failed when success is false or any exception was
                    // recorded, which covers timeouts, interrupted waits and statuses such as 404.
                    if (!result.success || result.exception != null) {
                        logTrace("Beacon lookup for " + result.beacon.getUrl().getCanonicalUrlStr()
                                + " failed with exception " +
                                (result.exception == null ? " no exception" : result.exception.toString()));
                        failures.put(result.beacon, result.exception);
                    } else if (TextUtils.isEmpty(result.redirectUrl)) {
                        successes.put(result.beacon, result.statusCode);
                        logDebug("Received single successful lookup for " + result.beacon.getUrl().getCanonicalUrlStr()
                                + " cancelling other lookups");
                        // when we find that one, attempt to cancel all others
                        for (Future f : futures) {
                            f.cancel(true);
                        }
                        // Leaving early means results of cancelled tasks are never taken, so
                        // redirects and failures below cannot reach beacons.size().
                        break;
                    } else // redirect to another url
                    {
                        logDebug("redirect detected to " + result.redirectUrl + " for " + result.beacon.getUrl().getCanonicalUrlStr());
                        redirects.put(result.beacon, result.redirectUrl);
                    }
                }
            } catch (ExecutionException ee) {
                // A task whose call() threw is logged and counted in no map, which also rules out
                // the all-failed and all-redirected verdicts.
                logDebug("Caught " + ee.toString());
            } catch (InterruptedException ie) {
                logDebug("Caught " + ie.toString());
            }
        }// end loop

        // If the token was cancelled, Unknown is returned whatever was collected.
        if (!cancelToken.isCancelled()) {
            logDebug("Completed beacon lookups - examing results...");
            if (failures.size() == beacons.size()) {
                logDebug("All beacon queries returned failures");
                location = NetworkLocation.Unknown;
            } else {
                boolean allLeadToSameRedirect = false;
                if (redirects.size() == beacons.size()) // redirects were found
                {
                    // remember the redirect from the first entry
                    String lastRedirect = redirects.get(beacons.get(0));
                    for (Map.Entry<BeaconInfo, String> pair : redirects.entrySet()) {
                        if (pair.getValue().equals(lastRedirect)) {
                            allLeadToSameRedirect = true;
                            continue;
                        } else {
                            allLeadToSameRedirect = false;
                            break;
                        }
                    }
                    if (allLeadToSameRedirect) {
                        logDebug("All redirects went to the same location - assuming that this is a paywall");
                        location = NetworkLocation.PayWall;
                    } else {
                        logDebug("Some redirects were found but others succeeded - successfully determined location");
                        location = NetworkLocation.Found;
                    }
                } else // otherwise we must have had one good response
                {
                    // Reached with a mix of outcomes; Unknown here only when nothing succeeded or
                    // redirected, as when some results were lost to exceptions and the rest
                    // failed.
                    if (successes.isEmpty() && redirects.isEmpty()) {
                        logDebug("No lookups were successful - failed");
                        location = NetworkLocation.Unknown;
                    } else {
                        logDebug("At least one lookup succeeded or was redirected - success");
                        location = NetworkLocation.Found;
                    }
                }
            }
        }
        return location;
    }

    /**
     * Internal list only gives Inside, external only or neither gives Outside, all without
     * probing; with both lists the network must be available (a null ctx counts as available), or
     * Unknown is returned. A null token is replaced by one that never cancels.
     */
    public NetworkLocation getLocation(Context ctx, AuthEnvironment dependencies, CancelToken token,
                                       ArrayList<BeaconInfo> internalBeacons, int internalLookupMs,
                                       ArrayList<BeaconInfo> externalBeacons, int externalLookupMs) throws AuthManException {

        AuthUtils.logInfo("NetworkLocationDiscoveryUtil.getLocation starts");

        if (token == null) {
            token = new CancelToken() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            };
        }

        NetworkLocation location = NetworkLocation.Unknown;

        boolean bExternalListConfigured = (externalBeacons != null && !externalBeacons.isEmpty());
        boolean bInternalListConfigured = (internalBeacons != null && !internalBeacons.isEmpty());
        AuthUtils.logFormattedInfo("bExternalListConfigured(%s) bInternalListConfigured(%s)", bExternalListConfigured, bInternalListConfigured);
        if (bExternalListConfigured && bInternalListConfigured) {
            // Check to see that network is available
            boolean bNetworkAvailable = ctx == null || PreferenceAccess.isNetworkAvailable(ctx);
            if (bNetworkAvailable) {
                AuthUtils.logInfo("Network is available");
                try {
                    HttpClient client = createHttpClient(dependencies);
                    // first we check whether the internal list can be reached
                    if (!canBeInside(token, internalBeacons, internalLookupMs)) {
                        AuthUtils.logInfo("Location cannot be inside.");
                        // Internal hosts do not resolve believably, so only the external list is
                        // probed; Found there means Outside, while PayWall or Unknown pass through
                        // unchanged.
                        location = lookupLocation(token, client, externalBeacons, externalLookupMs);
                        AuthUtils.logFormattedInfo("Location for external list was %s ", location);
                        if (location == NetworkLocation.Found) {
                            AuthUtils.logInfo("Location Found for external List so Outside.");
                            location = NetworkLocation.Outside;
                        }
                    } else {
                        // Internal DNS looked real, so internal beacons are probed over HTTP
                        // first; anything but Found, such as PayWall from a captive portal, falls
                        // through to the external list.
                        NetworkLocation internalLocation = lookupLocation(token, client, internalBeacons, internalLookupMs);
                        AuthUtils.logFormattedInfo("Location for internal list was %s ", internalLocation);
                        if (internalLocation == NetworkLocation.Found) {
                            AuthUtils.logInfo("Location Found for internal list so Inside.");
                            location = NetworkLocation.Inside;
                        } else if (!token.isCancelled()) {
                            location = lookupLocation(token, client, externalBeacons, externalLookupMs);
                            AuthUtils.logFormattedInfo("Location for external list was %s ", location);
                            if (location == NetworkLocation.Found) {
                                AuthUtils.logInfo("Location Found for external list so Outside.");
                                location = NetworkLocation.Outside;
                            }
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    // The client could not be built, so location stays Unknown.
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }
                // Interrupts any lookup still running and ends this instance's pool.
                executor.shutdownNow();
            }
        } else if (bInternalListConfigured) {
            location = NetworkLocation.Inside;
            AuthUtils.logFormattedInfo("bInternalListConfigured is true so location is %s", location);
        } else if (bExternalListConfigured) {
            location = NetworkLocation.Outside;
            AuthUtils.logFormattedInfo("bExternalListConfigured is true so location is %s", location);
        } else {
            location = NetworkLocation.Outside;
            AuthUtils.logFormattedInfo("No beacons configured so location is %s", location);
        }

        AuthUtils.logFormattedInfo("Location being returned is %s.", location);
        return location;
    }
}
