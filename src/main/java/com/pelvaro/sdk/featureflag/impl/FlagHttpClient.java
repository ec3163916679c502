/*
 * Fetches a user's boolean flag values from the flag service and reports which known flags were
 * seen, both over HttpURLConnection. fetchFlags sends a GET to a URL that ends in the user's
 * string form, Base64-encoded, and turns the JSON object it gets back into a key-to-boolean map.
 * sendEvents takes such a map and POSTs one "feature" event for each flag that is in
 * FeatureFlagConstants' set. Both requests use the same scheme and host, read once per instance
 * from system properties, the same headers and a 10-second read timeout. I/O errors, JSON errors
 * and rejected status codes all reach the caller as FetchException.
 */
package com.pelvaro.sdk.featureflag.impl;

import android.net.Uri;
import android.util.Base64;

import com.pelvaro.sdk.featureflag.model.FeatureFlagConstants;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for fetching feature flags from LaunchDarkly and sendiong
 * analytics data(events). The fetch request is sent with a Authorization key.
 * <p>
 * It also contains utility methods for parsing and creating json(to talk to
 * LaunchDarkly)
 */


public class FlagHttpClient {

    /**
     * The user's toString output is encoded into the fetch URL and also parsed as JSON for each
     * event, so it must be valid JSON for sendEvents to succeed.
     */
    private final FlagUser user;
    // The flag service; the "featureflag.scheme" and "featureflag.host" settings point a run elsewhere.
    private String scheme = System.getProperty("featureflag.scheme", "https");
    private String host = System.getProperty("featureflag.host", "app.launchdarkly.com");
    private static final Logger logger = Logger.getLogger("LDHttpClient");

    public FlagHttpClient(FlagUser user) {
        this.user = user;
    }

    /**
     * Lines are joined without their line breaks, so a multi-line body comes back as a single
     * line. An IOException part-way through is only logged, and the text read so far is returned,
     * which can be partial or empty.
     */
    static String readStream(InputStream stream) {
        StringBuilder sBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = br.readLine()) != null) {
                sBuilder.append(line);
            }
        } catch (IOException e) {
            logger.error("Failed to get feature flags.", e);
        }
        logger.error(sBuilder.toString());
        return sBuilder.toString();
    }

    // URL-safe Base64 without padding or line breaks, used in the fetch URL.
    static String base64Encode(final byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }


    /**
     * A top-level value that optBoolean cannot read as a boolean becomes false instead of being
     * skipped. For example, {"a":true,"b":3} gives a=true and b=false. Null is returned only when
     * the body is not a JSON object.
     */
    private Map<String, Boolean> parseFlags(String flagResponse) {
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(flagResponse);
        } catch (JSONException e) {
            logger.error("Failed to parse fetch response: " + flagResponse);
            return null;
        }
        Map<String, Boolean> map = new HashMap<>();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String k = it.next();
            boolean v = jsonObject.optBoolean(k);
            map.put(k, v);
        }
        return map;
    }

    private String authHeader() {
        return "api_key YOUR_LAUNCHDARKLY_MOBILE_KEY";
    }


    // Builds the LaunchDarkly feature event payload for the known flags.
    private byte[] buildEventPayload(Map<String, Boolean> flags) throws JSONException {
        JSONArray ldEventArray = new JSONArray();

        JSONObject userJson = new JSONObject(this.user.toString());
        // The time is taken once, before the loop, so every event in one batch has the same
        // creationDate.
        long creationDate = System.currentTimeMillis();
        Set<String> keys = FeatureFlagConstants.getFeatureFlagsSet();
        for (Map.Entry<String, Boolean> flag : flags.entrySet()) {
            // A flag the server returned that is not in the known-flags set gets no event. If none
            // of the flags match, the payload is the empty array "[]".
            if (!keys.contains(flag.getKey())) {
                continue;
            }
            JSONObject ldEvent = new JSONObject();
            ldEvent.put("kind", "feature");
            ldEvent.put("user", userJson);
            ldEvent.put("key", flag.getKey());
            ldEvent.put("value", flag.getValue());
            ldEvent.put("creationDate", creationDate);
            ldEventArray.put(ldEvent);
        }
        return ldEventArray.toString().getBytes();

    }


    private String eventsUrl() {
        final Uri.Builder uriBuilder = new Uri.Builder();
        // encodedAuthority inserts the host exactly as given, so a "host:port" value from the
        // property is kept as it is.
        uriBuilder.scheme(this.scheme).encodedAuthority(this.host).path("mobile/events/bulk");
        return uriBuilder.toString();
    }

    private String evalUrl() {
        // URL-safe encoding without padding means the encoded user contains no '/', '+' or '=' and
        // stays a single path segment.
        final String encodedUserVal = base64Encode(user.toString().getBytes());
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(this.scheme).encodedAuthority(this.host).path("msdk/eval/users/" + encodedUserVal);
        return uriBuilder.toString();
    }


    /**
     * A non-200 status throws with the error body (or the status code when there is no body) as
     * the message, and the connection is always
     * disconnected. The caller may still get null from parseFlags.
     */
    public Map<String, Boolean> fetchFlags() throws FetchException {
        HttpURLConnection connection = null;
        String responseString;
        try {
            final URL url = new URL(evalUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Authorization", authHeader());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");
            connection.setReadTimeout(10000); //10s
            // Only 200 counts as success here, while sendEvents also accepts 201 and 202.
            if (connection.getResponseCode() != 200) {
                InputStream errorStream = connection.getErrorStream();
                String error = errorStream == null
                        ? "HTTP Response Code=" + connection.getResponseCode()
                        : FlagHttpClient.readStream(errorStream);
                logger.error("Failed to fetch feature flags: " + error);
                throw new FetchException(error);
            }
            responseString = FlagHttpClient.readStream(connection.getInputStream());
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad scheme or host setting also ends
            // up here.
            throw new FetchException(e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // The body has already been read into a string, so it can still be parsed after the
        // connection is disconnected.
        return parseFlags(responseString);

    }


    public void sendEvents(Map<String, Boolean> flags) throws FetchException {
        HttpURLConnection connection = null;

        try {
            final URL url = new URL(eventsUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Authorization", authHeader());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setReadTimeout(10000); //10s
            OutputStream outputStream = connection.getOutputStream();
            // The payload is built after the output stream is opened. A JSONException here still
            // goes through the finally block and is wrapped in FetchException.
            byte[] postArgs = this.buildEventPayload(flags);
            outputStream.write(postArgs);
            // The body is written and closed before the status is read, because getResponseCode
            // completes the request.
            outputStream.close();
            switch (connection.getResponseCode()) {
                case 200:
                case 201:
                case 202:
                    break;
                default:
                    // The error body is not read, so the message carries only the status code.
                    throw new FetchException("HTTP Response Code=" + connection.getResponseCode());
            }
        } catch (IOException | JSONException e) {
            throw new FetchException(e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }


}
