package app.connectivity;

/**
 * Whether the proxy checks that each intercepted request carries its proxy id (the app's own
 * requests do; others are refused). On by default.
 */
public final class ConnectivityChecker {
    private static final boolean REQUEST_VALIDATION = true;

    private ConnectivityChecker() {
    }

    public static boolean isRequestValidationEnabled() {
        return REQUEST_VALIDATION;
    }
}
