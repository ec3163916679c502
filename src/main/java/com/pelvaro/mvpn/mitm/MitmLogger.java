package com.pelvaro.mvpn.mitm;

import android.text.TextUtils;

import com.pelvaro.mvpn.helper.MvpnLog;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import app.http.HttpMessage;

public class MitmLogger {
    /**
     * Calls getInstance during class init, so the instance is built when the class first loads.
     */
    private static MitmLogger instance = getInstance();
    private final boolean logRequests;
    private final boolean logResponses;
    private final boolean showSensitive;
    /**
     * SimpleDateFormat is not thread-safe, so getTimestamp locks it when called from executor threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z", Locale.US);

    /**
     * Mutable static switch read at the start of each stream copy; changes affect only later
     * copies.
     */
    public static boolean rawStreamEnabled = false;

    private MitmLogger() {
        // All three flags share the debug setting read once, so toggling debug later does not
        // change this logger.
        logRequests = ProxyHelper.isDebugEnabled();
        logResponses = ProxyHelper.isDebugEnabled();
        showSensitive = ProxyHelper.isDebugEnabled();
    }

    public static synchronized MitmLogger getInstance() {
        if (instance == null) {
            instance = new MitmLogger();
        }
        return instance;
    }

    public String getTimestamp() {
        Date currentDate = new Date(System.currentTimeMillis());
        synchronized (dateFormat) {
            return dateFormat.format(currentDate);
        }
    }

    public void logRequestPayload(HttpMessage message) {
        if (message != null) {
            String reqLog = message.getRequestLog();
            if (!TextUtils.isEmpty(reqLog)) {
                logDebug("MITMv2-MitmLogger", reqLog, null);
            }
        }
    }

    public void logRawPayload(final HttpMessage message, final String headers) {
        // Throws NullPointerException for a null message when request logging is on.
        if (logRequests)
            message.appendRequestLog(headers);
    }

    public void logRawStream(String stream) {
        if (showSensitive) {
            if(stream != null && !stream.isEmpty()) {
                logDebug("MITMv2-MitmLogger", "\r\n===== RAW STREAM =====", null);
                logDebug("MITMv2-MitmLogger", stream, null);
            }
        }
    }

    public void logDebug(final String tag, final String message, final String extra) {
        if (extra != null && !extra.isEmpty()) {
            // Without sensitive logging, extra is masked as "*****" while the message itself is
            // logged in full.
            String extraToLog = (!showSensitive) ? "*****" : extra;
            MvpnLog.logger.debug5(tag, message + extraToLog);
        } else {
            MvpnLog.logger.debug5(tag, message);
        }
    }

    public void logGatewayResponse(HttpsURLConnection con, HttpMessage message) throws IOException {
        if (logResponses && con != null && message != null) {

            StringBuilder logs = new StringBuilder();

            //Logs the response from the Gateway to be sent to the Client
            logs.append("\r\n").append("===== GATEWAY RESPONSE RECEIVED AT: ").append(getTimestamp()).append(" ======");
            logs.append("\r\n").append("Response from: ").append(con.getURL().getHost()).append("\r\n");
            // getResponseCode may connect or throw IOException, which propagates to the stream's
            // close handling.
            logs.append("Response status: ").append(con.getResponseCode()).append(" ").append(con.getResponseMessage()).append("\r\n");
            if (con.getHeaderFields() != null) {
                for (String key : con.getHeaderFields().keySet()) {
                    // The status line appears under a null key in the header map, so it is skipped
                    // here.
                    if (key != null) {
                        logs.append(key).append(":").append((showSensitive ? con.getHeaderField(key) : " ******")).append("\r\n");
                    }
                }
            }
            logs.append("===== GATEWAY RESPONSE END ======");

            message.appendResponseLog(logs.toString());
        }
    }

    public void logGatewayRequest(HttpsURLConnection con, HttpMessage message, URI host) {
        if (logRequests && con != null && message != null && host != null) {

            StringBuilder logs = new StringBuilder();

            logs.append("\r\n").append("===== REQUEST TO GATEWAY STARTED AT: ").append(getTimestamp()).append(" ======");
            logs.append("\r\n").append("Gateway: ").append(host.getHost()).append("\r\n");
            logs.append("Method: ").append(con.getRequestMethod()).append("\r\n");
            if (con.getURL() != null) {
                logs.append("Path: ").append(con.getURL().getPath()).append("\r\n");
                logs.append("Query: ").append(con.getURL().getQuery()).append("\r\n");
                logs.append("Fragment: ").append(con.getURL().getRef()).append("\r\n");
            }
            logs.append("\r\n");

            //Display all request's headers on logs
            try {
                if (con.getRequestProperties() != null) {
                    for (String key : con.getRequestProperties().keySet()) {
                        if (key != null) {
                            String header = key;
                            logs.append(header).append(":").append((showSensitive ? con.getRequestProperty(key) : " ******")).append("\r\n");
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // Suppressed in case the connection is already connected
            }
            logs.append("===== REQUEST TO GATEWAY ENDED ======");

            message.appendRequestLog(logs.toString());
        }
    }

    public void logResponsePayload(HttpMessage message) {
        if (message != null) {
            String respLog = message.getResponseLog();
            if (!TextUtils.isEmpty(respLog)) {
                logDebug("MITMv2-MitmLogger", respLog, null);
            }
        }
    }

    public void logError(final String tag, final String message, final String extra) {
        if (extra != null && !extra.isEmpty()) {
            String extraToLog = (!showSensitive) ? "*****" : extra;
            MvpnLog.logger.error(tag, message + extraToLog);
        } else {
            MvpnLog.logger.error(tag, message);
        }
    }

    public void logClientResponse(final HttpMessage message) {
        if (logResponses && message != null) {
            if (message.getStatusLine() != null && message.getResponseHeaders() != null) {
                message.appendResponseLog("\r\n===== TO CLIENT RESPONSE STARTED AT: "
                        + getTimestamp()
                        + " ======\r\n"
                        + message.getStatusLine().getStatusLine()
                        + "\r\n"
                        + message.getResponseHeaders().serialize(false, !showSensitive)
                        + "====== TO CLIENT RESPONSE END ======");
            }
        }
    }

    public void logInfo(final String tag, final String message, final String extra) {
        if (extra != null && !extra.isEmpty()) {
            String extraToLog = (!showSensitive) ? "*****" : extra;
            MvpnLog.logger.info(tag, message + extraToLog);
        } else {
            MvpnLog.logger.info(tag, message);
        }
    }

    public void logWarning(final String tag, final String message, final String extra) {
        if (extra != null && !extra.isEmpty()) {
            String extraToLog = (!showSensitive) ? "*****" : extra;
            MvpnLog.logger.warning(tag, message + extraToLog);
        } else {
            MvpnLog.logger.warning(tag, message);
        }
    }
}
