package app.security2;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.exceptions.CertStorageException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.CertificateStorage;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.PromptErrorResponse;
import app.storeflow.PromptResponseBase;
import app.storeflow.SslCertificateHolder;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a chain the platform trusts, or otherwise one already stored under
 * storeId or one the user accepts in a dialog.
 */
public class CertChainValidator implements AMParams.AMTrustManagerParams {
    private final CertificateStorage store;
    private final String storeId;
    private X509TrustManager trustManager;

    public CertChainValidator(String storeId, CertificateStorage certStore) {
        store = certStore;
        this.storeId = storeId;
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the platform's default trust anchors.
            tmf.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            AppLog.error("SCertValidator", AppLog.getStackTrace(e));
        }
        if (tmf != null) {
            // If factory setup failed, trustManager stays null and every check falls through to
            // the stored-chain or prompt path.
            trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }
    }

    /**
     * Get the primary certificate from a given chain
     * @param hostname host name
     * @param certChain certificate chain
     * @return primary certificate , in case of error null(primary_cert = chain[0])
     * @throws CertificateParsingException if cert cannot be parsed
     */
    private X509Certificate getPrimaryCertificate(String hostname, X509Certificate[] certChain) throws CertificateParsingException {
        // An empty chain yields null so the caller can report it rather than index past the end.
        if (certChain.length <=0)  return  null;
        return certChain[0];
    }

    /**
     * fetch the cert chain from the keystore
     * @return X509Certificate[] ,the cert chain which is fetch from the store
     * @throws CertificateException if cert chain can not be get from store
     */
    private X509Certificate[] fetchCertChain() throws CertificateException {
        X509Certificate[] certChain;
        try {
            // Store failures become CertificateException so they abort the handshake like any
            // other trust failure.
            certChain = store.getCertificateChain(storeId);
        } catch (CertStorageException e) {
            AppLog.error("SCertValidator", AppLog.getStackTrace(e));
            //throwing explicite exception
            throw new CertificateException("Cannot get cert chain from keystore");
        }
        return certChain;
    }

    /**
     * promptUser : pop up a dialog to communicate with user ,the cert chain to user and wait for result.
     * @param certHolder SslCertificateHolder object ,this object that have either SslCertificate or X509Certificate[]
     * @return if user accept it will return true else false
     * @throws CertificateException if the result is EXCEPTION_THROWN ,APPLICATION_ERROR_OCCURRED,TIMEOUT_OCCURRED,INVALID_REQUEST or unknown
     */
    private boolean promptUser(SslCertificateHolder certHolder) throws CertificateException {
        PromptResponseBase response;
        // Blocks until the dialog returns; the cast fixes the response to PromptErrorResponse,
        // whatever type it is declared as.
        response = (PromptErrorResponse) DialogActivity.awaitDialogResult(PromptContract.RequestType.CERT_WARNING, certHolder);
        AppLog.info("SCertValidator", "Response received for promptUser:" + response.toString());

        // Only an explicit accept returns true; a cancel returns false and every other outcome
        // throws.
        switch (response.getResponseType()) {
            case USER_OK:
                return true;

            case USER_CANCEL:
                AppLog.error("SCertValidator", "User did not accept the cert chain for:" + certHolder.getHost());
                return false;

            case EXCEPTION_THROWN:
                throw new CertificateException("EXCEPTION_THROWN:" + response.getException());

            case APPLICATION_ERROR_OCCURRED:
                throw new CertificateException("APPLICATION_ERROR_OCCURRED");

            case INVALID_REQUEST:
                throw new CertificateException("INVALID_REQUEST");

            case TIMEOUT_OCCURRED:
                throw new CertificateException("MAX_TIMEOUT_OCCURRED");

            default:
                throw new CertificateException("Unknown Result:" + response.getResponseType());
        }
    }

    /**
     * promptUserForCert: pop up a dialog to communicate with user about a single SslCertificate,
     *                    wrapped in a SslCertificateHolder and handed over to promptUser
     * @param host host name
     * @param certificate SslCertificate to show
     * @return if user accept it will return true else false
     * @throws CertificateException if the prompt fails
     */
    private boolean promptUserForCert(String host, SslCertificate certificate) throws CertificateException {
        SslCertificateHolder sslCertHolder = new SslCertificateHolder(host, null, certificate);
        return promptUser(sslCertHolder);
    }

    private boolean promptUserForChain(String host, X509Certificate[] certChain) throws CertificateException {
        SslCertificateHolder sslCertHolder = new SslCertificateHolder(host, certChain, null);
        return promptUser(sslCertHolder);
    }

    /**
     * store certificates to keystore.
     * @param primaryCert certificate
     * @param chain cert chain
     * @throws CertificateException if the certificates cannot be stored
     */
    private void storeCertificates(X509Certificate primaryCert,
                                   X509Certificate[] chain) throws CertificateException {
        PublicKey pub = primaryCert.getPublicKey();
        try {
            // The chain is stored keyed by storeId together with the leaf certificate's encoded
            // public key.
            store.storeCertificateChain(storeId,pub.getEncoded(), chain);
        } catch (CertStorageException e) {
            AppLog.error("SCertValidator", AppLog.getStackTrace(e));
            throw new CertificateException("Cannot Store certificates");
        }
    }

    /**
     * Get certificate chain for host present in keystore. if not present, get user acceptance
     * and store it in keystore.
     * @param host hostname
     * @param authType String
     * @param chain X509Certificate[] array
     * @throws CertificateException
     */
    private void validateForHost(String host, String authType, X509Certificate[] chain)
            throws CertificateException {
        AppLog.info("SCertValidator", "Validating for store:" + storeId + " Host:" + host + " authType:" + authType);
        // Host and storeId are compared case-insensitively by substring, so host "abc" matches
        // storeId "x.ABC.y".
        if(!storeId.toLowerCase().contains(host.toLowerCase())) {
            AppLog.info("SCertValidator", "store id differs from Host:" + storeId + " Host:" + host);
            // new cert chain is received remove the cert entry from the store
            store.removeCertificateChain(chain);
        }

        // Read after any removal above, so a chain just removed is not found here.
        X509Certificate[] certChain = fetchCertChain();
        if (certChain != null && certChain.length > 0) {
            // deepEquals compares element by element, so the same certificates in a different
            // order still prompt again.
            if (Arrays.deepEquals(certChain, chain)) {
                return;
            }
        }

        // Only a user-accepted chain is stored; a rejection throws and the handshake fails.
        if (promptUserForChain(host, chain)) {
            X509Certificate primaryCert = getPrimaryCertificate(host, chain);
            if (primaryCert == null) {
                throw new CertificateException("Cannot get primary certificate for Host" + host);
            }
            storeCertificates(primaryCert,chain);
        } else {
            throw new CertificateException("User did not trust the cert chain for Host " + host);
        }
    }

    /**
     * verify certificate of host with cert fetched from keystore, if fail or no certs in keystore
     * then prompt user to accept.if user accept then it will be stored on keystore
     * @param host host name
     * @param certificate SslCertificate representation of certificates
     * @throws CertificateException
     */
    @Override
    public void verifyCertificate(String host, SslCertificate certificate) throws CertificateException {
        AppLog.info("SCertValidator", "Validating for store:" + storeId + " Host:" + host + " :" + certificate);
        // A mismatch here is only logged; unlike validateForHost nothing is removed.
        if(!storeId.toLowerCase().contains(host.toLowerCase())) {
            AppLog.info("SCertValidator", "store id differs from Host name:" + storeId + " Host:" + host);
        }

        SslCertificate cert = store.getCertificate(storeId);
        if (cert != null) {
            // A stored certificate identical to the presented one is accepted without prompting.
            if (CertificateComparator.certificatesMatch(certificate, cert)) {
                return;
            }
        }

        if (promptUserForCert(host, certificate)) {
            // The accepted certificate replaces the stored one for storeId, so the next identical
            // certificate is not prompted.
            store.storeCertificate(storeId, certificate);
        } else {
            throw new CertificateException("User did not trust the cert chain for Host " + host);
        }
    }

    /**
     * Validate server trust with the default trust manager; if validation fails, check the
     * certificates present in the keystore or bring up a dialog to accept the cert chain.
     * if user accepts, store in the store else exception is thrown.
     * @param host hostName
     * @param port port number
     * @param chain X509Certificate[] array
     * @param authType authorization type
     * @throws CertificateException
     */
    @Override
    public void checkServerCertificate(String host, int port, X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            if (trustManager != null) {
                // A missing trust manager is turned into the same exception as a rejection so both
                // take the fallback path.
                trustManager.checkServerTrusted(chain, authType);
            } else {
                throw new CertificateException("no Default TrustManager");
            }
        } catch (CertificateException e) {
            AppLog.error("SCertValidator", AppLog.getStackTrace(e));
            // Any platform trust failure falls back to the stored chain or the user's choice, so
            // an untrusted chain can still be accepted.
            validateForHost(host, authType, chain);
        }
    }

    /**
     * Validate the server's certificate chain for a socket connection with the default trust
     * manager; if validation fails, fall back to the keystore or user acceptance.
     * @param serverName the server Name
     * @param chain X509Certificate[] of certificates
     * @param authType ex.RSA
     * @param s socket
     * @throws CertificateException
     */
    @Override
    public void checkClientCertificate(String serverName, X509Certificate[] chain, String authType, Socket s)
            throws CertificateException {
        try {
            if (trustManager != null) {
                // Despite the name, the chain is checked as a server chain, the same way as in
                // checkServerCertificate.
                trustManager.checkServerTrusted(chain, authType);
            } else {
                throw new CertificateException("no Default TrustManager");
            }
        } catch (CertificateException e) {
            AppLog.error("SCertValidator", AppLog.getStackTrace(e));
            validateForHost(serverName, authType, chain);
        }
    }

    @Override
    public X509TrustManager getTrustManager() {
        // May be null when the default factory could not be created.
        return trustManager;
    }
}
