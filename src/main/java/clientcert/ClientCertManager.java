/*
 * Keeps one app certificate and one AG certificate for the whole process, behind a lazily created
 * singleton. Each revoke call clears its slot, then fills it through fetchCert, which asks the
 * provider for the current certificate or revokes a given id. The provider's bundle becomes a
 * ClientCert, and a certificate that fails the validity check is revoked and fetched again. AG
 * fetches pass a discard flag of true and mark the returned certificate used, while app fetches
 * pass false. Every instance method that reads or replaces a slot is synchronized, so fetches and
 * slot swaps never interleave.
 */
package clientcert;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.mvpn.helper.ClientCertProvider;
import com.pelvaro.mvpn.helper.ClientCertProviderFactory;

public class ClientCertManager {
    private final static String TAG = "MVPN-MITM-ClientCert";

    private final static MvpnLogger log =
            MvpnLogger.getInstance();

    /**
     * The instance of this ClientCertManager.
     */
    private static ClientCertManager instance;
    /**
     * The application cert.
     */
    private ClientCert appCert;
    /**
     * The ag cert.
     */
    private ClientCert agCert;

    /**
     * The application context.
     */
    private Context context;

    /**
     * Constructor to avoid instantiations.
     *
     * @param context The application context.
     */
    private ClientCertManager(Context context) {
        this.context = context;
    }

    /**
     * Gives null for a null certificate, so log lines and clearCert can pass an empty slot without
     * checking it first.
     */
    private static String getCertId(ClientCert cert) {
        String certId = null;
        if (cert != null) {
            certId = cert.getCertId();
        }
        return certId;
    }

    /**
     * Creates or returns the instance of {@link ClientCertManager}.
     *
     * @param context the application context
     * @return The instance of {@link ClientCertManager}.
     */
    public static synchronized ClientCertManager getInstance(Context context) {
        // Only the context from the first call is kept; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new ClientCertManager(context);
        }
        return instance;
    }

    /**
     * Method to fetch the latest application certificate from SDK. Method will not try more than 2
     * times to fetch certificate.If unable to fetch it will return null value. It has a private
     * parameter "idx" which is useful to track number of times function will call itself.
     *
     * @param alias alias of certificate
     * @return ClientCert The object of {@link ClientCert}
     */
    private synchronized ClientCert fetchCert(String alias, boolean discardCurrentCertOnDemand,
                                              int idx) {
        ClientCert cert = null;

        // The idx bound allows at most two fetch attempts per top-level call. For example, if the
        // cert at idx 0 is invalid, idx 1 is tried; if that one is invalid too, the call with idx
        // 2 skips this block and null comes back.
        if (idx < 2) {

            ClientCertProvider helper =
                    ClientCertProviderFactory.getProvider(context);
            Bundle resultBundle = null;
            // An empty alias means there is nothing specific to revoke, so the current cert is
            // requested. Otherwise that id is revoked, and if the revoke returns nothing the
            // current cert is requested as a fallback.
            if (TextUtils.isEmpty(alias)) {
                resultBundle = helper.getCurrentCert(context, discardCurrentCertOnDemand);
            } else {
                resultBundle =
                        helper.revokeCert(context, discardCurrentCertOnDemand,
                                alias);
                if (resultBundle == null) {
                    log.logInfo(TAG, String.format("Revoke failed on cert id = %s," +
                            " will attempt to get current cert", (alias != null ? alias : "null")));
                    resultBundle = helper.getCurrentCert(context, discardCurrentCertOnDemand);
                }
            }
            if (resultBundle != null) {
                try {
                    cert = new ClientCert(resultBundle, context);

                    if (!cert.isValid()) {
                        // The certificate is not valid, so revoke and retry
                        log.logError(TAG, String.format(
                                "Certificate id = %s is not " + "valid", getCertId(cert)));
                        // The retry passes the invalid cert's own id so the provider revokes it,
                        // rather than handing the same expired cert back again.
                        cert = fetchCert(cert.getCertId(), discardCurrentCertOnDemand, idx + 1);
                    }
                } catch (Exception e) {
                    log.logErrorWithThrowable(TAG, "fetchCert exception caught! ", e);
                    // The retry uses the original alias. Returning early skips the markUsed step
                    // below, because the recursive call has already applied it.
                    cert = fetchCert(alias, discardCurrentCertOnDemand, idx + 1);
                    return cert;
                }
            }
        }

        // Only AG fetches, which pass discard as true, mark the cert used; describeAgCert reports
        // an AG id only once this flag is set.
        if (cert != null && discardCurrentCertOnDemand) {
            cert.markUsed();
        }

        return cert;
    }

    /**
     * Revoke App cert and fetch the new one.
     *
     * @param certId alias of certificate
     * @return current or new ClientCert instance
     */
    private synchronized ClientCert revokeAppCert(String certId) {
        ClientCert cert;
        // The slot is cleared before fetching, so if the fetch fails the app slot stays null
        // instead of keeping the old cert.
        if (TextUtils.isEmpty(certId)) {
            log.logDebug(TAG, "Fetching new App cert");
            appCert = null;
            cert = fetchCert(null, false, 0);
            if (cert != null) {
                appCert = cert;
            }
        } else {
            // Should revoke App cert
            log.logDebug(TAG, "Revoking App cert");
            cert = appCert;
            // The held cert is replaced only when the given id matches it. A request naming an id
            // that has already been replaced returns the current cert unchanged and starts no
            // fetch.
            if (cert == null || !certId.equals(cert.getCertId())) {
                log.logDebug(TAG, "Revoking of app cert cancelled." +
                        " Was trying to revoke an already revoked certificate");
                cert = appCert;
            } else {
                log.logDebug(TAG, "Fetching new App cert");
                appCert = null;
                cert = fetchCert(certId, false, 0);
                if (cert != null) {
                    appCert = cert;
                }
            }
        }
        return cert;
    }

    private String describeAgCert() {
        String agCert;
        // Shows the AG cert's own id only after it has been marked used. Otherwise the result
        // comes from describeAppCert, which gives the shared id when the app and AG certs match
        // case-insensitively, and "<blank>" when they don't.
        if ((this.agCert == null) || !this.agCert.isUsed()) {
            agCert = describeAppCert();
        } else {
            agCert = this.agCert.getCertId();
        }

        return agCert;
    }

    private String describeAppCert() {
        boolean appCertIsActiveAgCert = false;
        if (agCert != null && appCert != null) {
            String agCertCertId = agCert.getCertId();
            appCertIsActiveAgCert = agCertCertId.equalsIgnoreCase(appCert.getCertId());
        }

        String appCert;
        if (appCertIsActiveAgCert && agCert != null) {
            appCert = agCert.getCertId();
        } else {
            appCert = "<blank>";
        }

        return appCert;
    }

    /**
     * Get the AG cert.
     *
     * @return the AG cert
     */
    public synchronized ClientCert getAgCert() {
        return agCert;
    }

    public synchronized ClientCert revokeAgCertById(String certId) {
        ClientCert cert;
        if (!TextUtils.isEmpty(certId)) {
            //should revoke AG cert
            log.logDebug(TAG, "Revoking AG cert");
            cert = agCert;
            // This is the same id guard as for the app cert: a mismatched or empty slot returns
            // agCert as it is, without fetching.
            if (cert == null || !certId.equals(cert.getCertId())) {
                log.logDebug(TAG, "Revoking of AG cert cancelled." +
                        " Was trying to revoke an already revoked certificate");
                cert = agCert;
            } else {
                log.logDebug(TAG, "Fetching new AG cert");
                agCert = null;
                cert = fetchCert(certId, true, 0);
                if (cert != null) {
                    agCert = cert;
                    log.logDebug(TAG, String.format("New cert id = %s", describeAgCert()));
                }
            }
        } else {
            log.logDebug(TAG, "Fetching new AG cert");
            agCert = null;
            cert = fetchCert(null, true, 0);
            if (cert != null) {
                agCert = cert;
                log.logDebug(TAG, String.format("New cert id = %s", describeAgCert()));
            }
        }

        return cert;
    }

    public synchronized ClientCert revokeCurrentAgCert(boolean cardAuth) {
        // When cardAuth is true, or there is no AG cert, the id becomes null, so revokeAgCertById
        // takes the branch that clears the slot and fetches the current cert.
        String certId =
                cardAuth ? null : this.agCert == null ? null : this.agCert.getCertId();
        return this.revokeAgCertById(certId);
    }

    public synchronized boolean clearCert(Context context,
                                          boolean isAgCert,
                                          boolean needToRevokeCurre) {
        ClientCert currCert = isAgCert ? getAgCert() : getAppCert();
        String logMessage = isAgCert ? "AG Cert being cleared : " + describeAgCert() :
                "App Cert being cleared : " + describeAppCert();
        log.logDebug(TAG, logMessage);
        // With nothing to clear, this returns false and no fetch happens.
        if (currCert == null) {
            return false;
        }

        String certToBeRevoked = null;
        // When needToRevokeCurre is false, the id stays null, and the revoke call then just clears
        // the slot and fetches the current cert.
        if (needToRevokeCurre) {
            certToBeRevoked = getCertId(currCert);
        }

        ClientCert newCert = isAgCert ? revokeAgCertById(certToBeRevoked) :
                revokeAppCert(certToBeRevoked);


        // Without a revoked id, the result is always true. With one, the result is true only if a
        // cert came back under a different id. For example, revoking "A" and receiving "B" gives
        // true; receiving "a" or null gives false.
        if (!TextUtils.isEmpty(certToBeRevoked)) {
            if (newCert != null) {
                return !certToBeRevoked.equalsIgnoreCase(newCert.getCertId());
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Get the App cert.
     *
     * @return the App cert
     */
    public synchronized ClientCert getAppCert() {
        return appCert;
    }

    public synchronized ClientCert revokeCurrentAppCert(boolean cardAuth) {
        // This follows the same rules as revokeCurrentAgCert, applied to the app slot through
        // revokeAppCert.
        String certId =
                cardAuth ? null : this.appCert == null ? null : this.appCert.getCertId();
        return this.revokeAppCert(certId);
    }
}
