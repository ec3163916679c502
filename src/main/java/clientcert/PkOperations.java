package clientcert;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.sdk.pkop.NativePKOp;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

import app.mitm.ClientCertHelper;

/**
 * Answers PKOp challenges from the AG using the app cert imported into the native library.
 */
public class PkOperations {

    private static final String TAG = "MVPN-MITM-PKOperations";

    private static MvpnLogger LOG =
            MvpnLogger.getInstance();

    private static boolean nativeLoadedSuccessfully = false;

    /**
     * Loads the native library; it may be absent.
     */
    static {
        try {
            System.loadLibrary("fullsslsdk");
            nativeLoadedSuccessfully = true;
        } catch (UnsatisfiedLinkError e) {
            LOG.logDebug(TAG, e.toString());
        }
    }

    /**
     * The method to handle the challenge from the AG Server.
     *
     * @param challenge The challenge string from the AG server.
     * @param context The HTTP context object to attach extra info.
     * @param androidContext The android application context.
     * @return the response to the LANDATO challenge is passed in.
     */
    public static String handleLandatoChallenge(String challenge, HttpContext context, Context androidContext) {
        if (!nativeLoadedSuccessfully) {
            return null;
        }

        String response = null;
        String pkcsImportStatus = (String) context.getAttribute("PKCS_CERT_IMPORTED");
        boolean needToImport = false;
        // An unset or "false" attribute means the cert has not yet been imported in this HTTP
        // context.
        if (TextUtils.isEmpty(pkcsImportStatus) || "false".equals(pkcsImportStatus)) {
            needToImport = true;
        }

        if (needToImport) {
            needToImport = false;
            if (importCert(context, androidContext)) {
                needToImport = true;
            }
        }

        // A challenge is processed only after a successful import now or one recorded earlier in
        // the context.
        if (needToImport || "true".equals(pkcsImportStatus)) {
            byte[] opResponse = processChallenge(challenge);

            if (opResponse == null) {
                LOG.logDebug(TAG, "processLandatoOpRequest failed errorcode: " + NativePKOp.status);
            } else {
                response = new String(opResponse);
            }
        }

        return response;
    }

    /**
     * The method to extract the challenge from error.
     *
     * @param response The response from the AG server.
     * @return The challenge which is extracted from response.
     */
    public static String extractChallenge(HttpResponse response) {
        // Expects exactly two whitespace-separated parts, e.g. "CitrixPKOp abc" gives "abc"; more
        // parts give null.
        String challengeString = null;

        Header authenticateHeader = response.getFirstHeader("www-authenticate");
        if (null != authenticateHeader) {
            String header = authenticateHeader.getValue().trim();
            if (!TextUtils.isEmpty(header) && header.startsWith("CitrixPKOp")) {
                String[] challengeArr = header.split("\\s+");
                if (null != challengeArr && challengeArr.length == 2) {
                    challengeString = challengeArr[1];
                }
            }
        }

        return challengeString;
    }

    /**
     * Clears the LandatoOp object from memory.
     *
     * @param context The http context.
     */
    public static void clearLandatoOp(HttpContext context) {
        NativePKOp.clearLandatoOp();
    }

    /**
     * Imports the app cert into the PkOp library.
     *
     * @param context The http context to carry value.
     * @param androidContext The android context to extract the info.
     * @return The flag to notify if importing was successful or not.
     */
    private static boolean importCert(HttpContext context, Context androidContext) {
        boolean result = false;
        if (ClientCertHelper.hasClientCert(androidContext, false)) {
            ClientCert cert = ClientCertManager.getInstance(androidContext).getAppCert();
            if (cert != null) {
                try {
                    byte[] blob = cert.getPkcs12Bytes();
                    String password = cert.getPassword();
                    // Import is skipped when the blob or the password is empty.
                    boolean isIncompleteInput = blob == null || TextUtils.isEmpty(password);
                    if (!isIncompleteInput) {
                        result = importPkcs12Blob(blob, password);
                        if (result) {
                            // Recorded in the context so later challenges on it skip the import.
                            context.setAttribute("PKCS_CERT_IMPORTED", "true");
                        } else {
                            LOG.logDebug(TAG, "PKCS import failed errorcode: " + NativePKOp
                                    .status);
                        }
                    }
                } catch (Exception e) {
                    LOG.logErrorWithThrowable(TAG, "Failed to import cert ", e);
                }
            }
        }

        return result;
    }

    /**
     * Method to import the cert data in PKCS type.
     *
     * @param p12Blob  byte array of the cert.
     * @param password password for the cert,in string.
     * @return true on success, false otherwise.
     */
    private static boolean importPkcs12Blob(byte[] p12Blob, String password) {

        int status = NativePKOp.importPKCS12DataBlob(p12Blob, password);
        // The native call reports success with status 0.
        return 0 == status;
    }

    /**
     * Helper method.
     * method to process the LANDATO challenge is passed in.
     *
     * @param challenge The challenge given from the AG server.
     * @return The array of bytes associated with this certificate.
     */
    private static byte[] processChallenge(String challenge) {
        byte[] decodedChallenge;
        try {
            decodedChallenge = Base64.decode(challenge, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            LOG.logDebug("MVPN-MITM-PKOperations", "challenge is not valid Base64");
            return null;
        }
        LOG.logDebug("MVPN-MITM-PKOperations", "challenge " + challenge);
        LOG.logDebug("MVPN-MITM-PKOperations", "Base64 decoded "
                + Arrays.toString(decodedChallenge));

        byte[] response = NativePKOp.processLandatoOpRequest(decodedChallenge);
        if (response != null) {
            // A response with a nonzero status is dropped; a good response is returned Base64
            // encoded without line wrapping.
            if (NativePKOp.status != 0) {
                return null;
            }

            return Base64.encode(response, Base64.NO_WRAP);
        }

        return null;
    }
}
