/*
 * Classifies a gateway with a single GET to /cgi/login?probe. A 404 gives NOT_CONFIGURED, and a
 * 401 with a non-empty WWW-Authenticate header gives NGS. An unresolvable host gives UNKNOWN, and
 * every other response gives NSG. probeGateway only builds the URL and opens the connection, while
 * classify sends the request and always disconnects.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Logic to detect if a given gateway supports NGS or not
 */
public class GatewayProbe {

    public enum ProbeResult {
        UNKNOWN,
        NOT_CONFIGURED,
        NSG,
        NGS
    }

    public static ProbeResult probeGateway(String baseUrl) throws IOException {
        URL url = new URL(baseUrl + "/cgi/login?probe");
        HttpsURLConnection connection = SecureConnectionFactory.openSecureConnection(url);
        return classify(connection);
    }

    static ProbeResult classify(HttpsURLConnection connection) throws IOException {
        connection.setRequestMethod("GET");
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return ProbeResult.NOT_CONFIGURED;
            }

            // A 401 without the header falls through to NSG.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String header = connection.getHeaderField("WWW-Authenticate");
                if (!TextUtils.isEmpty(header)) {
                    return ProbeResult.NGS;
                }
            }
            return ProbeResult.NSG;
        } catch (UnknownHostException ee) {
            return ProbeResult.UNKNOWN;
        } finally {
            connection.disconnect();
        }
    }
}
