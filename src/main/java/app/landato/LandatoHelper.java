package app.landato;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.http.HttpMessage;
import app.mitm.ClientCertHelper;

import clientcert.ClientCert;
import clientcert.ClientCertManager;

import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.sdk.pkop.NativePKOp;

import java.util.Arrays;

/**
 * Helpers for answering a LANDATO challenge that arrives in a www-authenticate header, using a
 * native library.
 */
public class LandatoHelper {
    private static final MitmLogger logger = MitmLogger.getInstance();
    private static final String www_auth_str = "www-authenticate";
    private static final String LANDATO_CHALLENGE = "citrixpkop";
    private static boolean libraryLoaded = false;


    static {
        try {
            // trying to load fullsslsdk
            System.loadLibrary("fullsslsdk");
            setLibraryLoaded(true);
        } catch (UnsatisfiedLinkError e) {
            logger.logDebug("MITMv2-pkOps", e.toString(), null);
        }
    }


    public static String extractChallenge(HttpMessage message) {
        String wwwAuthStrValue = message.getResponseHeaders().getFirstHeader(www_auth_str);
        if ((wwwAuthStrValue != null) && !wwwAuthStrValue.isEmpty()) {
            String landaToStr = wwwAuthStrValue.trim();
            // The prefix match ignores case; the challenge is the second whitespace-separated
            // token, so a header with just the scheme gives null.
            if (landaToStr.toLowerCase().startsWith(LANDATO_CHALLENGE.toLowerCase())) {
                String[] challengeParts = landaToStr.split("\\s+");
                if (challengeParts.length > 1) {
                    return challengeParts[1];
                }
            }
        }
        return null;
    }

    public static String buildResponse(String challenge, HttpMessage response, Context context) {
        if (!isLibraryLoaded()) {
            logger.logError("MITMv2-pkOps", "Returning null response: fullsslsdk is not loaded!", null);
            return null;
        }
        // The certificate is imported only when the connection is not already marked to close; a
        // successful import marks it to close.
        boolean isCertImported = !response.isConnectionClose() && importCertificate(response, context);
        // If there no client cert available or import failed,
        // then we can not process landato, so do not proceed
        if (!isCertImported && !response.isConnectionClose()) {
            return null;
        }
        String landatoResponseStr = null;
        byte[] landatoResponse = processChallenge(challenge);
        if (landatoResponse != null) {
            // The response bytes are Base64 text, so decoding them with the default charset keeps
            // the characters unchanged.
            landatoResponseStr = new String(landatoResponse);
        } else {
            logger.logDebug("MITMv2-pkOps", "processLandatoOpRequest failed with error code: " + NativePKOp.status, null);
        }
        return landatoResponseStr;
    }

    public static void setLibraryLoaded(boolean libraryLoaded) {
        LandatoHelper.libraryLoaded = libraryLoaded;
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public static boolean clearOperation() {
        // Assume clearLandatoOp returns 1 if error occurs.
        // Otherwise, returns 0.
        long noError = 0;
        // True means the native clear call reported an error, meaning any nonzero value.
        return NativePKOp.clearLandatoOp() != noError;
    }

    public static boolean importCertificate(HttpMessage message, Context context) {
        boolean isSuccess = false;
        // Import needs an app certificate with PKCS12 bytes and a non-empty password; any missing
        // piece leaves the result false.
        if(ClientCertHelper.hasClientCert(context, false)) {
            ClientCertManager certManager = ClientCertManager.getInstance(context);
            ClientCert clientCert = certManager.getAppCert();
            if (clientCert != null) {
                try {
                    byte[] p12Bytes = clientCert.getPkcs12Bytes();
                    String password = clientCert.getPassword();
                    if (p12Bytes != null && !TextUtils.isEmpty(password)) {
                        if (importPkcs12(p12Bytes, password)) {
                            // Marks the message to close its connection after a successful import.
                            message.setConnectionClose(true);
                            isSuccess = true;
                        } else {
                            logger.logDebug("MITMv2-pkOps", "PKCS import failed error code: " + NativePKOp.status, null);
                        }
                    }
                }
                catch(Exception e) {
                    logger.logError("MITMv2-pkOps", "Failed to import cert " + e, null);
                }
            }
        }
        return isSuccess;
    }

    private static boolean importPkcs12(byte[] p12Bytes, String password) {
        // Assume importPKCS12DataBlob returns 1 if error occurs.
        // Otherwise, returns 0.
        long noError = 0;
        return NativePKOp.importPKCS12DataBlob(p12Bytes, password) == noError;
    }

    private static byte[] processChallenge(String challenge) {
        // Malformed Base64 gives a null result.
        byte[] byPassword;
        try {
            byPassword = Base64.decode(challenge, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            logger.logDebug("MITMv2-pkOps", "Challenge is not valid Base64", null);
            return null;
        }

        logger.logDebug("MITMv2-pkOps", "Challenge: ", challenge);
        logger.logDebug("MITMv2-pkOps", "Decoded challenge: ", Arrays.toString(byPassword));

        byte[] landatoResponse = NativePKOp.processLandatoOpRequest(byPassword);
        if (landatoResponse == null) {
            return null;
        }

        // As error value returns 1, success can be defined as 0
        long noError = 0;
        // If there is error, do not proceed
        if (NativePKOp.status != noError) {
            return null;
        }
        return Base64.encode(landatoResponse, Base64.NO_WRAP);
    }
}
