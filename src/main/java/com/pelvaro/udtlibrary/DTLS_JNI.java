/*
 * Sets up a native DTLS layer for a UDT socket. When the caller gives no certificates, it collects
 * DER-encoded CA certificates from the platform trust store and passes them, with the flags and
 * the compliance mode's ordinal, to the native SSLSDK initializer. It then builds a context for
 * the socket, giving native code a CRL URL and a reflected Method that native code calls back to
 * fetch CRLs over HTTP. initStatus is state shared by initDtls and terminate, which are both
 * synchronized on the class so a re-initialization and a teardown cannot interleave. Trust stores
 * are tried in turn: AndroidCAStore, a BKS file, then jssecacerts and cacerts under java.home.
 */
package com.pelvaro.udtlibrary;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;

public class DTLS_JNI {

    /**
     * Native code receives only the ordinal, so reordering these constants changes the value sent
     * across JNI.
     */
    enum ComplianceMode {
        SSLSDK_OPEN,
        SSLSDK_SP_800_52
    };

    // default is open
    static ComplianceMode defaultMode = ComplianceMode.SSLSDK_OPEN;

    /**
     * Holds the last nativeInitSSLSDK result; it starts at -2 and terminate resets it to -2.
     */
    private static int initStatus = -2;

    /**
     * When the javax.net.ssl.trustStore property is set, both fallbacks load that property's path
     * instead of this one or cacertsPath.
     */
    private final static String jssecacertsPath =
            System.getProperty(
                    "java.home")+File.separator+"lib"+File.separator+"security"+File.separator+"jssecacerts";

    private final static String cacertsPath =
            System.getProperty(
                    "java.home")+File.separator+"lib"+File.separator+"security"+File.separator+"cacerts";

   // DTLS init wrappers
    public static synchronized void initDtls(UDT_JNI.UDTSOCKET udtSocket, String crl_url, long ssl_flags, Object[] extras, ComplianceMode mode)
            throws UDT_JNI.UDTException {

        // Only a status of exactly 0 triggers a teardown first, so a previous 137 result or a
        // failed init is not terminated before re-initializing.
        if(initStatus == 0) {
            terminate();
            initStatus = -2;
        }

        // if no certificates passed down, then load it in here
        if (extras == null) {
            extras = loadSystemCaCerts();

            // System without a CA store??
            if (extras == null) {
                throw new UDT_JNI.UDTException("No system CA store!");
            }
        }


        // mode must be non-null because its ordinal is read here.
        initStatus = nativeInitSSLSDK(ssl_flags, extras, mode.ordinal());

        // Both 0 and 137 are accepted. Any other value throws, and initStatus keeps that value, so
        // the next call skips terminate.
        if (initStatus != 0 && 137 != initStatus) {
            throw new UDT_JNI.UDTException("SSLSDK could not initialize. Status is " + initStatus);
        }

        try {
            // the CRL downloader is looked up by name and handed to native code
            Method myMethod = DTLS_JNI.class.getDeclaredMethod("a", new Class[]{String.class});
            nativeInitContextAndSetPolicy(udtSocket.getSocketId(), crl_url, myMethod);
        }
        catch(NoSuchMethodException e){
            Log.e("DTLS_JNI",  "could not find crl download method in DTLS_JNI.");
            throw new UDT_JNI.UDTException("No crl download method found");
        }
    }

    // CRL download, called from native code; keeps its name for the reflective lookup
    private static byte[] a(String param) {
        // Stays null on a non-200 response or on any exception, so the native caller receives null
        // rather than an error.
        byte[] result = null;

        try{
            URL theurl = new URL(param);
            HttpURLConnection theConnection = (HttpURLConnection) theurl.openConnection(); // get the connection
            theConnection.connect(); //connect

            if(theConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = theConnection.getInputStream(); //get the input strem
                ByteArrayOutputStream out = new ByteArrayOutputStream(); //prepare output stream
                // Reads into a 2048-byte buffer until read returns -1, appending only the bytes
                // actually read on each pass.
                byte[] buffer = new byte[2048]; // read the output by 2k chunks
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                result = out.toByteArray();
                in.close();
            }
            // Runs on the non-200 path as well, but an exception thrown earlier skips it.
            theConnection.disconnect();
        }
        catch (Exception ex){
            Log.d("DTLS_JNI", "CRL download error.");
        }
        return result;
    }

    /**
     * Returns an Object[] whose elements are byte[] DER encodings. It returns null when no store
     * loads or when enumeration fails, and an empty array when the store yields no encodable
     * certificate.
     */
    private static Object[] loadSystemCaCerts() {
        // prepare a keystore instance, and loading it with the CAs from the Android system, and passing them on to the JNI.
        KeyStore ks = null;

        try {
            //Let's first try to get the CAs from an ICS+ keystore:
            ks = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore is loaded with a null stream and password. Any Throwable here,
            // including a missing store type, falls through to the file-based stores.
            ks.load(null,null);

            Log.d("DTLS_JNI", "Loaded Android ICS+ keystore. Implementation provided by " + ks.getProvider().getName());

        } catch(Throwable ex) {
            Log.d("DTLS_JNI", "Loading Android ICS+ keystore fails with: " + ex);

            // try the Android pre-Ice Cream Sandwich location
            ks = loadKeyStore("/data/system/security/cacerts.bks", "BKS", null);

            // if not, try the default system keystore
            if (ks == null) {
                final String trustStoreDefault = jssecacertsPath;
                // Each property falls back to its default, so with no properties set this loads
                // jssecacerts with the platform's default keystore type and no password.
                String trustStore = System.getProperty("javax.net.ssl.trustStore", trustStoreDefault);
                String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
                String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);
                ks = loadKeyStore(trustStore, trustStoreType, trustStorePassword);
            }

            // if not, try the second default system keystore
            if (ks == null) {
                final String trustStoreDefault = cacertsPath;
                String trustStore = System.getProperty("javax.net.ssl.trustStore", trustStoreDefault);
                String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
                String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);
                ks = loadKeyStore(trustStore, trustStoreType, trustStorePassword);
            }

        }
        if (ks == null) {
            Log.d("DTLS_JNI", "a keystore with Android CAs could not be loaded!");
            return null;
        }

        try {

            // extracting the certs out of the keystore

            Enumeration<String> aliases = ks.aliases();

            ArrayList<byte[]> certs = new ArrayList<byte[]>();

            // One bad certificate is logged and skipped rather than aborting the whole list.
            while (aliases.hasMoreElements()) {
                String entry = aliases.nextElement();
                try {
                    Certificate cert = ks.getCertificate(entry);
                    byte[] certEncoded = cert.getEncoded();
                    certs.add(certEncoded);
                } catch(CertificateEncodingException ex) {
                    Log.d("DTLS_JNI", "*** could not add cert with alias: [" + entry + "] due to ex: " + ex.getMessage());
                }
            }
            Log.d("DTLS_JNI", "Added " + certs.size() + " certificates.");

            // toArray produces an Object[] holding the byte[] elements; this is the certArray type
            // nativeInitSSLSDK expects.
            return certs.toArray();
        } catch(Throwable ex) {
            Log.d("DTLS_JNI", "Problem getting CAs: " + ex);
            ex.printStackTrace(System.err);
        }

        return null;
    }

    /**
     * Returns null when the file is absent or when anything throws, such as a wrong type or a
     * wrong password, so callers can move on to the next candidate.
     */
    private static KeyStore loadKeyStore(String path, String type, String password) {
        try {
            File certificateFile = new File(path);
            if (certificateFile.exists()) {
                KeyStore store = KeyStore.getInstance(type);
                FileInputStream is = new FileInputStream(certificateFile);
                try {
                    // A null password is passed as a null char array.
                    store.load(is, (password != null ? password.toCharArray() : null));
                } finally {
                    is.close();
                }

                Log.d("DTLS_JNI", "Loaded old-style keystore (" + store.size() + " entries) at: " + path);

                return store;
            }

            Log.d("DTLS_JNI", "CA keystore at [" + path + "] does NOT exist!");
        } catch(Throwable ex) {
            Log.d("DTLS_JNI", "Exception while opening Android CA store [" + path + "] Returning empty");
        }

        return null;
    }


    /**
     * crlDownloader is the Method for a, typed as Object for the JNI signature.
     */
    private static native int nativeInitContextAndSetPolicy(int socketId, String crl_url, Object crlDownloader);

    private static native int nativeInitSSLSDK(long ssl_flags,
                                               Object[] certArray,
                                               int mode);

    private static native int nativeTerminate();

    /**
     * Resets initStatus to -2 whatever nativeTerminate returns.
     */
    public static synchronized void terminate() {
        nativeTerminate();
        initStatus = -2;
    }
}
