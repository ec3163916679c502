/*
 * Carries the result of a PNAgent call: an input stream paired with a PNAError. PNAError.fromKey
 * turns a server key string into a constant, matching case-insensitively and falling back to
 * UNSPECIFIED for unknown keys. getErrorType then maps each constant to a client ErrorType. Both
 * lookup tables are filled on first use, each under its own lock.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.client.Receiver.config.ErrorType;

import java.io.InputStream;
import java.util.TreeMap;

public class PNAResponse {
    public enum PNAError {
        UNSPECIFIED, BAD_CREDENTIALS, NO_CONFIG_FILE,
        RESOURCE_UNAVAILABLE, APPLICATION_REMOVED,
        SESSION_LIMIT_REACHED, ACCOUNT_DISABLED,
        ACCOUNT_LOCKED, CHANGE_CREDENTIALS,
        EXPIRED_CREDENTIALS, INVALID_LOG_ON_HOURS,
        NO_AVAILABLE_WORKSTATION, UNKNOWN_OTHER_ERROR,
        OPERATION_IN_PROGRESS, CONNECTION_REFUSED,
        IN_MAINTENANCE;

        /**
         * CASE_INSENSITIVE_ORDER makes keys that differ only in case land on the same entry. For
         * example, "AppRemoved" and "appremoved" both give APPLICATION_REMOVED.
         */
        private final static TreeMap<String, PNAError> errorsByKey = new TreeMap<String, PNAError>(String.CASE_INSENSITIVE_ORDER);

        public static synchronized PNAError fromKey(String id) {
            // The table is filled on first call rather than at class load; the method is
            // synchronized, so concurrent first calls do not both run the puts.
            if (errorsByKey.isEmpty()) {
                errorsByKey.put("charlotteerrorunspecified", UNSPECIFIED);
                errorsByKey.put("charlotteerrorbadcredentials", BAD_CREDENTIALS);
                errorsByKey.put("noconfigurationfile", NO_CONFIG_FILE);
                errorsByKey.put("resourceunavailable", RESOURCE_UNAVAILABLE);
                errorsByKey.put("appremoved", APPLICATION_REMOVED);
                errorsByKey.put("activesessionlimitreached", SESSION_LIMIT_REACHED);
                errorsByKey.put("charlotteerroraccountdisabled", ACCOUNT_DISABLED);
                errorsByKey.put("charlotteerroraccountlockedout", ACCOUNT_LOCKED);
                errorsByKey.put("charlotteerrorcredentialsmustchange", CHANGE_CREDENTIALS);
                errorsByKey.put("charlotteerrorcredentialsexpired", EXPIRED_CREDENTIALS);
                errorsByKey.put("charlotteerrorinvalidlogonhours", INVALID_LOG_ON_HOURS);
                errorsByKey.put("noavailableworkstation", NO_AVAILABLE_WORKSTATION);
                errorsByKey.put("charlotteerrorother", UNKNOWN_OTHER_ERROR);
                errorsByKey.put("operationinprogress", OPERATION_IN_PROGRESS);
                errorsByKey.put("workstationconnectionrefused", CONNECTION_REFUSED);
                errorsByKey.put("workstationinmaintenance", IN_MAINTENANCE);
            }

            // Any key absent from the table yields UNSPECIFIED rather than null. A null id is
            // different: it reaches the case-insensitive comparator and throws a
            // NullPointerException.
            if (!errorsByKey.containsKey(id)) {
                return UNSPECIFIED;
            }
            return errorsByKey.get(id);
        }

        /**
         * This map is keyed by the enum, so TreeMap orders it by declaration order. It is guarded
         * by synchronizing on the map itself, which is a different lock from the class lock used
         * by fromKey.
         */
        private static final TreeMap<PNAError, ErrorType> errorTypes = new TreeMap<PNAError, ErrorType>();

        public ErrorType getErrorType() {
            synchronized (errorTypes) {

            if (errorTypes.isEmpty()) {
                errorTypes.put(UNSPECIFIED, ErrorType.ERROR_PNA_RESPONSE_UNSPECIFIED);
                errorTypes.put(BAD_CREDENTIALS, ErrorType.ERROR_PNA_RESPONSE_BAD_CREDENTIALS);
                errorTypes.put(NO_CONFIG_FILE, ErrorType.ERROR_PNA_RESPONSE_NO_CONFIG_FILE);
                errorTypes.put(RESOURCE_UNAVAILABLE, ErrorType.ERROR_PNA_RESPONSE_RESOURCE_UNAVAILABLE);
                errorTypes.put(APPLICATION_REMOVED, ErrorType.ERROR_PNA_RESPONSE_APPLICATION_REMOVED);
                errorTypes.put(SESSION_LIMIT_REACHED, ErrorType.ERROR_PNA_RESPONSE_SESSION_LIMIT_REACHED);
                errorTypes.put(ACCOUNT_DISABLED, ErrorType.ERROR_PNA_RESPONSE_ACCOUNT_DISABLED);
                errorTypes.put(ACCOUNT_LOCKED, ErrorType.ERROR_PNA_RESPONSE_ACCOUNT_LOCKED);
                errorTypes.put(CHANGE_CREDENTIALS, ErrorType.ERROR_PNA_RESPONSE_CHANGE_CREDENTIALS);
                errorTypes.put(EXPIRED_CREDENTIALS, ErrorType.ERROR_PNA_RESPONSE_EXPIRED_CREDENTIALS);
                errorTypes.put(INVALID_LOG_ON_HOURS, ErrorType.ERROR_PNA_RESPONSE_INVALID_LOG_ON_HOURS);
                errorTypes.put(NO_AVAILABLE_WORKSTATION, ErrorType.ERROR_PNA_RESPONSE_NO_AVAILABLE_WORKSTATION);
                errorTypes.put(UNKNOWN_OTHER_ERROR, ErrorType.ERROR_PNA_RESPONSE_UNKNOWN_OTHER_ERROR);
                errorTypes.put(OPERATION_IN_PROGRESS, ErrorType.ERROR_PNA_RESPONSE_OPERATION_IN_PROGRESS);
                errorTypes.put(CONNECTION_REFUSED, ErrorType.ERROR_PNA_RESPONSE_CONNECTION_REFUSED);
                errorTypes.put(IN_MAINTENANCE, ErrorType.ERROR_PNA_RESPONSE_IN_MAINTENANCE);
            }
            // Each of the 16 constants is put above, so this lookup succeeds for all of them. The
            // ERROR_PNA_RESPONSE_UNSPECIFIED fallback is reached only by a constant added to the
            // enum without a matching put.
            if (errorTypes.containsKey(this)) {
                return errorTypes.get(this);
            }

            return ErrorType.ERROR_PNA_RESPONSE_UNSPECIFIED;
            }
        }

    }

    private final InputStream stream;
    private final PNAError error;

    public PNAError getError() {
        return error;
    }

    /**
     * Both values are stored exactly as given, with no null checks. The stream is neither read nor
     * closed here, so reading and closing it are left to whoever receives the response.
     */
    public PNAResponse(InputStream stream, PNAError error) {
        this.stream = stream;
        this.error = error;
    }

    public InputStream getStream() {
        return stream;
    }
}
