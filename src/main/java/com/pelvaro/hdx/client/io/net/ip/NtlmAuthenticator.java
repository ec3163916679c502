package com.pelvaro.hdx.client.io.net.ip;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class NtlmAuthenticator extends AuthScheme {
    private String authHeader;
    private Object ntlmSequence;
    private boolean headerRequested = false;
    private boolean credentialsSet = false;
    private String userName;
    private static Class ntlmAuthClass = null;
    private static Constructor ntlmCtor = null;
    private static Method authHeaderMethod = null;
    /**
     * Cleared for good when the lookup or the trial call fails; initReflection then does not
     * retry.
     */
    private static boolean ntlmAvailable = true;
    private static final Object[] nullArgs = {null, null, null};

    /**
     * When NTLM support is unavailable, the exception is swallowed and ntlmSequence stays null, so
     * the headers computed later come out null.
     */
    NtlmAuthenticator() {
        initReflection();
        try {
            this.ntlmSequence = ntlmCtor.newInstance(nullArgs);
        } catch (Exception e) {
        }
    }

    private void createSequence(NamedFlag flag) {
        try {
            this.ntlmSequence = ntlmCtor.newInstance(flag.name, flag.value, "");
        } catch (Exception e) {
        }
    }

    @Override
    public String getCredentials() {
        this.headerRequested = true;
        return this.authHeader;
    }

    /**
     * Takes the first key in the map's iteration order as the user name, or null for an empty map,
     * and computes the header at once.
     */
    @Override
    public void parseChallenge(Map parameters) {
        if (!parameters.isEmpty()) {
            this.userName = (String) parameters.keySet().toArray()[0];
        } else {
            this.userName = null;
        }
        computeAuthHeader();
    }

    @Override
    public boolean isConnectionBased() {
        return this.credentialsSet;
    }

    /**
     * A new sequence is built from the credential only after a header has been handed out for a
     * user name.
     */
    @Override
    public void applyCredentials(String authHeader, NamedFlag credential) {
        if (this.headerRequested && this.credentialsSet) {
            createSequence(credential);
        }
    }

    @Override
    public boolean isReusable() {
        return this.headerRequested && this.credentialsSet;
    }

    /**
     * A user name shorter than two characters is passed as null and marks credentials as not set;
     * any reflection failure leaves authHeader null.
     */
    private void computeAuthHeader() {
        String userName = null;
        String str = this.userName;
        if (str != null && str.length() > 1) {
            userName = this.userName;
            this.credentialsSet = true;
        } else {
            this.credentialsSet = false;
        }
        try {
            this.authHeader = "NTLM " + ((String) authHeaderMethod.invoke(this.ntlmSequence, userName));
        } catch (Exception e) {
            this.authHeader = null;
        }
    }

    private static final void initReflection() {
        if (ntlmAvailable && ntlmAuthClass == null) {
            try {
                ntlmAuthClass = Class.forName("sun.net.www.protocol.http.NTLMAuthSequence");
                ntlmCtor = ntlmAuthClass.getDeclaredConstructor(String.class, String.class, String.class);
                ntlmCtor.setAccessible(true);
                authHeaderMethod = ntlmAuthClass.getMethod("getAuthHeader", String.class);
                // trial call: NTLM is only reported available if this works
                Object probe = ntlmCtor.newInstance(nullArgs);
                authHeaderMethod.invoke(probe, new Object[]{null});
            } catch (Exception e) {
                ntlmCtor = null;
                ntlmAuthClass = null;
                ntlmAvailable = false;
            }
        }
    }

    public static final boolean isAvailable() {
        initReflection();
        return ntlmAvailable;
    }
}
