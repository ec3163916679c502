/*
 * Probes one beacon URL with an HTTP HEAD request on a worker thread and records in a shared
 * BeaconResult whether the beacon answered. The calling thread waits up to timeoutMs for the
 * worker. If the worker is still running, the caller aborts the request, interrupts the worker,
 * and marks the result unsuccessful. Both threads write the same result object, so its fields hold
 * whichever thread wrote last.
 */
package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.auth.impl.AuthUtils;
import netutil.BeaconResult;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.BasicHttpContext;

class BeaconLookupTask implements Callable<BeaconResult> {

    private HttpClient client;
    private BeaconInfo beacon;
    private int timeoutMs;

    public BeaconLookupTask(HttpClient httpClient, BeaconInfo beacon, int timeoutMs)
    {
        if (httpClient == null) throw new IllegalArgumentException("httpClient");
        if (beacon == null) throw new IllegalArgumentException("beacon");
        this.client = httpClient;
        this.beacon = beacon;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public BeaconResult call() throws Exception {
        // The result is created before the worker starts so that both the worker and the waiting
        // caller fill in the same object.
        final BeaconResult result = new BeaconResult();
        result.beacon = beacon;

        final HttpHead head = new HttpHead(beacon.getUrl().getCanonicalUrlStr());
        Thread httpOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResponse response = client.execute(head, new BasicHttpContext());
                    if (response != null) {
                        int status = response.getStatusLine().getStatusCode();
                        result.statusCode = status; // applies to all results

                        // Any 3xx counts as reaching the beacon. A host-relative Location such as
                        // "/login" is resolved against the beacon URL's host, while an absolute
                        // Location is stored unchanged.
                        if (status >= 300 && status < 400) // redirected
                        {
                            Header locationHeader = response.getFirstHeader("location");
                            if (locationHeader != null) {
                                String location = locationHeader.getValue();
                                if (location.startsWith("/")) {
                                    AMUrl redirectedUrl = AuthHttpUtils.buildHostRelativeUrl(beacon.getUrl(), location);
                                    location = redirectedUrl.getCanonicalUrlStr();
                                }

                                result.redirectUrl = location;
                            }
                            result.success = true;
                        } else if ((status >= 401 && status <= 403) || (status >= 200 && status < 300)) {
                            result.success = true; // return a value that indicates that we reached the beacon
                        }
                    }
                } catch (Exception e) {
                    AuthUtils.logInfo("Caught exception " + e.toString() + " during beacon lookup for " + beacon.getUrl().getCanonicalUrlStr());
                    result.exception = e;
                }

            }
        });

        // start the thread and wait for it finish
        httpOperationThread.start();
        try {
            // Thread.join treats a timeout of 0 as waiting forever, so timeoutMs of 0 disables the
            // time limit.
            httpOperationThread.join(timeoutMs);
            if (httpOperationThread.isAlive()) {
                AuthUtils.logInfo("Beacon lookup for " + beacon.getUrl().getCanonicalUrlStr() + " timed out."
                        + "Aborting operation");
                // Aborting the request releases client.execute, which an interrupt alone may not
                // do for blocked network I/O.
                head.abort();
                httpOperationThread.interrupt();
                result.success = false;
                result.exception = new TimeoutException(); // set an exception so we don't consider this location found

            }
        } catch (InterruptedException e) {
            AuthUtils.logInfo("Caught InterruptedException while waiting to join on network thread");
            head.abort();
            httpOperationThread.interrupt();
            result.success = false;
        }

        return result;
    }
}
