/*
 * Reports whether the SecureICA driver can run: java.security.SecureRandom must be present, the
 * SecureICAProtocolDriver class must load, and the JSAFE random class must exist and return an
 * MD5Random instance from getInstance called by reflection. The answer is true only when every
 * step succeeds. Only a failed SecureRandom lookup records a reason; later failures return false
 * and leave the reason as it was.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.DetailedCanLoad;

public class CanLoad extends DetailedCanLoad {
    private static final String PROTOCOL_DRIVER = "SecureICAProtocolDriver";
    private static final String CRYPTO_RNG = "com.rsa.jsafe.JSAFE_SecureRandom";
    private static final String PACKAGE_PREFIX = "com.pelvaro.client.module.pd.encrypt.SecureICA.";
    private static final String REASON_EXC_SECURITY_CLASS_NOT_FOUND = "EXC_SECURITY_CLASS_NOT_FOUND";
    private String reason;
    
    public CanLoad() {
        this.reason = null;
    }
    
    @Override
    public String getReasonForFailure() {
        return this.reason;
    }
    
    /**
     * Each inner catch records the same reason, whichever way the SecureRandom lookup fails.
     */
    @Override
    public boolean isLoadable() {
        boolean returnValue = false;
        try {
            try {
                Class.forName("java.security.SecureRandom");
            }
            catch (ClassNotFoundException ex) {
                this.reason = REASON_EXC_SECURITY_CLASS_NOT_FOUND;
                return false;
            }
            catch (NoClassDefFoundError err) {
                this.reason = REASON_EXC_SECURITY_CLASS_NOT_FOUND;
                return false;
            }
            catch (RuntimeException rex) {
                this.reason = REASON_EXC_SECURITY_CLASS_NOT_FOUND;
                return false;
            }
            catch (Exception ex2) {
                this.reason = REASON_EXC_SECURITY_CLASS_NOT_FOUND;
                return false;
            }
            // Reading the marker loads the protocol driver class, so a broken class is caught here
            int initMarker = SecureICAProtocolDriver.INIT_MARKER;
            final Class clazz = Class.forName(CRYPTO_RNG);
            try {
                // Called by reflection, so this class names JSAFE only as a string; any exception
                // from the lookup or the call leaves the result false.
                clazz.getMethod("getInstance", String.class, String.class).invoke(null, "MD5Random", "Java");
                returnValue = true;
            }
            catch (Exception ex3) {}
        }
        catch (ClassNotFoundException ex4) {}
        catch (ClassFormatError ex5) {}
        return returnValue;
    }
}
