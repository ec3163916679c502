package clientcert;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.KeyStore.Builder;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Client certificate loaded from a bundle, either from a PKCS12 blob or from the system KeyChain.
 */
public class ClientCert {
    private static final String TAG = "MVPN-MITM-Certificate";

    /**
     * The password for the certificate.
     */
    private char[] password;

    /**
     * The private key representation.
     */
    private PrivateKey privateKey;
    /**
     * The certificate chain.
     */
    private X509Certificate[] certChain;
    /**
     * The unique identifier associated with this client certificate.
     */
    private String certId;
    /**
     * The password in the String form to give to the APIs that require it.
     */
    private String passwordText;
    /**
     * The alias of the certificate for this.
     */
    private String alias;
    /**
     * The blob that represents the PKCS12 data.
     */
    private byte[] pkcs12Blob;
    /**
     * Certificate type.
     */
    private String certType;
    /**
     * Logger.
     */
    private static MvpnLogger LOG =
            MvpnLogger.getInstance();

    /**
     * Certificate used.
     */
    private boolean used;

    /**
     * Default constructor.
     *
     * @param bundle The bundle that will contain certificate info.
     * @param context The application context.
     * @throws Exception Could not generate this {@link ClientCert}.
     */
    public ClientCert(Bundle bundle, Context context) throws Exception {
        this.certType = bundle.getString("CertType");
        this.password = bundle.getCharArray("CertPassword");
        this.certId = bundle.getString("CertID");
        if (this.password != null) {
            this.passwordText = new String(password);
        }

        // Any other type leaves the key, chain and alias null without failing.
        if ("Blob".equalsIgnoreCase(certType)) {
            loadFromBlob(bundle);
        } else if ("KeyChain".equalsIgnoreCase(certType)) {
            loadFromKeyChain(bundle, context);
        }

        this.used = false;
    }

    /**
     * Return the list of aliases associated with the keystore.
     *
     * @param keyStore The keystore.
     * @return The ArrayList of the aliases.
     * @throws KeyStoreException If Thrown.
     */
    private static ArrayList<String> listAliases(KeyStore keyStore)
            throws KeyStoreException {
        ArrayList<String> aliasList = null;
        if (keyStore != null) {
            Enumeration<String> aliases = keyStore.aliases();
            aliasList = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                aliasList.add(aliases.nextElement());
            }
        }

        return aliasList;
    }

    /**
     * Load the client certificate from the blob inside the bundle.
     *
     * @param bundle The bundle with the client certificate.
     * @throws Exception Could not load the client certificate from blob.
     */
    private void loadFromBlob(Bundle bundle) throws Exception {
        this.pkcs12Blob = bundle.getByteArray("CertBlob");
        Provider p = findPkcs12Provider();
        // With no PKCS12 provider registered the blob is kept but nothing is parsed.
        if (p != null) {
            PasswordProtection pt = new PasswordProtection(password);
            Builder builder = Builder.newInstance("PKCS12",
                    p, pt);
            KeyStore ks = builder.getKeyStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(pkcs12Blob);
            ks.load(stream, password);

            ArrayList<String> aliasList =
                    listAliases(ks);

            if (aliasList != null) {
                for (String entry : aliasList) {
                    if (ks.entryInstanceOf(entry, PrivateKeyEntry.class)) {
                        PrivateKeyEntry keyEntry =
                                (PrivateKeyEntry) ks.getEntry(entry, pt);
                        this.privateKey = keyEntry.getPrivateKey();

                        // The chain is cast straight to X509Certificate[], so other certificate
                        // types would throw here.
                        this.certChain = (X509Certificate[]) keyEntry.getCertificateChain();
                        this.alias = entry;
                        break;
                    }
                    LOG.logDebug(TAG, "Keystore with non private key entry found: " + entry);
                }
            }
        }
    }

    /**
     * Load the client certificate from the Key Chain.
     *
     * @param bundle The bundle that will hold the client certificate info.
     * @param context The application context.
     * @throws Exception Could not load it from keychain.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void loadFromKeyChain(Bundle bundle, Context context) throws Exception {
        ArrayList<String> aliases = bundle.getStringArrayList("CertAlias");
        // Only the first alias from the list is used.
        if (Build.VERSION.SDK_INT >= 14 &&
                aliases != null &&
                aliases.size() > 0) {
            privateKey = KeyChain.getPrivateKey(context, aliases.get(0));
            certChain = KeyChain.getCertificateChain(context, aliases.get(0));

            // The alias is needed to build the PKCS12 blob.
            alias = aliases.get(0);
            // A KeyChain cert is packed into a PKCS12 blob at once, protected with the bundle
            // password.
            pkcs12Blob = toPkcs12();
        }
    }


    /**
     * Generate the blob bytes of the certificate if it has PKCS12 type.
     *
     * @return The bytes of the certificate.
     * @throws Exception Could not construct certificate info.
     */
    private byte[] toPkcs12() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PasswordProtection pw =
                new PasswordProtection(this.password);
        Builder builder =
                Builder.newInstance("PKCS12", null,
                        pw);
        KeyStore keyStore = builder.getKeyStore();
        keyStore.setKeyEntry(getAlias(), privateKey,
                this.password, certChain);
        keyStore.store(os, this.password);
        this.pkcs12Blob = os.toByteArray();

        return this.pkcs12Blob;
    }

    /**
     * Helper utility to find the provider.
     *
     * @return The provider that supports PKCS12.
     */
    private static Provider findPkcs12Provider() {
        Provider p = null;
        Provider[] secProviders = Security.getProviders("KeyStore.PKCS12");
        if (secProviders.length >= 2) {
            p = secProviders[1];
        } else if (secProviders.length == 1) {
            p = secProviders[0];
        }
        return p;
    }

    /**
     * True only if every cert in the chain has key usage bit 5 set; an empty or null chain gives
     * false.
     */
    private boolean isSelfSigned() {
        boolean result = false;
        if (certChain != null && certChain.length > 0) {
            result = true;
            for (X509Certificate certificate : certChain) {
                result = result && certificate.getKeyUsage() != null
                        && certificate.getKeyUsage()[5];
            }

        }
        return result;
    }

    /**
     * Stringify the certificate.
     *
     * @return String representation of the certificate.
     */
    public String describe() {
        String certValue = "<NullCert>";
        // The real id is shown only after the cert has been used; an unused cert with an id shows
        // "<AppCertID>".
        if (this.used) {
            if (certId != null) {
                certValue = certId;
            } else {
                certValue = "<NullCert>";
            }
        } else if (certId != null) {
            certValue = "<AppCertID>";
        } else {
            certValue = "<NullCert>";
        }

        final StringBuffer buffer = new StringBuffer()
                .append("CertID : ").append(certValue).append("\n")
                .append("Alias : ").append(alias == null ? " null " : alias).append("\n")
                .append("CertType : ")
                .append(certType != null ? certType : " null ").append("\n")
                .append("isSelfSigned  : ").append(isSelfSigned() ? " Yes " : " No ")
                .append("\n")
                .append("isItValid  : ").append(isValid() ? " Yes " : " No ");

        return buffer.toString();
    }



    /**
     * The alias for this certificate.
     *
     * @return The alias for this certificate.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * The PKCS12 bytes for this certificate, generated if not yet present.
     *
     * @return The PKCS12 bytes.
     */
    public byte[] getPkcs12Bytes() throws Exception {
        if (pkcs12Blob == null) {
            pkcs12Blob = toPkcs12();
        }
        return pkcs12Blob;
    }

    /**
     * Return the certificate chain.
     *
     * @return The certificate chain inside the cert.
     */
    public X509Certificate[] getCertificateChain() {
        return certChain;
    }

    /**
     * Return the certificate identifier for this client certificate.
     *
     * @return The id of the certificate.
     */
    public String getCertId() {
        return certId;
    }

    /**
     * Return the private key stored in this cert.
     *
     * @return The private key.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Return the password for the certificate .
     *
     * @return The password.
     */
    public String getPassword() {
        return passwordText;
    }

    /**
     * Return true if the certificate is used.
     *
     * @return True if the certificate is used.
     */
    boolean isUsed() {
        return used;
    }

    /**
     * An empty or null chain counts as valid; any cert expired or not yet valid makes the whole
     * cert invalid.
     */
    public boolean isValid() {
        boolean result = true;
        if (certChain != null && certChain.length > 0) {
            try {
                for (X509Certificate certificate : certChain) {
                    certificate.checkValidity();
                }
            } catch (CertificateExpiredException ex) {
                result = false;
                LOG.logErrorWithThrowable(TAG, String.format(
                        "AG user certificate is expired, cert" + " id %s", certId), ex);
            } catch (CertificateNotYetValidException ex) {
                result = false;
                LOG.logError(TAG, String.format(
                        "AG user certificate is not yet valid, cert" + " id %s", certId));
            }
        }
        return result;
    }

    /**
     * Mark the certificate as used.
     */
    void markUsed() {
        used = true;
    }
}
