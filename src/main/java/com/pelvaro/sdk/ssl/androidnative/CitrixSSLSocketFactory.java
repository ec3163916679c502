package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.ChainBuildingPolicy;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.CipherSuites;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.ComplianceMode;
import com.pelvaro.sdk.ssl.androidnative.SslsdkConfig.RevocationPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpParams;

/**
 * This class implements the SSLSocketFactory interface.
 * It allows connecting with an SSL socket to a remote server
 */
@SuppressWarnings("deprecation")
public class CitrixSSLSocketFactory extends SSLSocketFactory implements SocketFactory, LayeredSocketFactory {

    static private SslsdkConfig.ComplianceMode complianceMode;
    static private SslsdkConfig.ComplianceMode defaultComplianceMode = SslsdkConfig.ComplianceMode.SSLSDK_OPEN;

    /**
     * The features we support for the purpose of runtime configuration
     */
    public enum Feature {
        FEATURE_RC4MD5
                , FEATURE_3DES
                , FEATURE_RC4SHA
                , FEATURE_RSA_KX
    } // enum Feature ...

    // Stores the state of sslsdk initialization
    // After calling sslsdk_init, it will either have 0 (successful) or some error code
    static private volatile int initStatus = -2;

    // Here we manage a singleton instance of this factory
    static private volatile CitrixSSLSocketFactory instance = null;

    //CA certificate key stores
    private static final String jsseCaCertsPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
    private static final String caCertsPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

    // Native protocol values
    private static final int SSLSDK_SSLV3           = (1<<0);
    private static final int SSLSDK_TLSV1_0         = (1<<1);
    private static final int SSLSDK_TLSV1_1         = (1<<2);
    private static final int SSLSDK_TLSV1_2         = (1<<3);
    private static final int SSLSDK_FORCESSLV3  = 128;
    private static final int SSLSDK_TLS1_VERSIONS = SSLSDK_TLSV1_0 | SSLSDK_TLSV1_1 | SSLSDK_TLSV1_2;
    private static final int SSLSDK_ALL_VERSIONS = SSLSDK_SSLV3 | SSLSDK_TLS1_VERSIONS;
    private static final int SSLSDK_ALL_TLS_VERSIONS = SSLSDK_TLSV1_0 | SSLSDK_TLSV1_1 | SSLSDK_TLSV1_2;

    private int protocolMask = 0;

    // Session caching
    // flag to control weather sessions should be re-used
    private boolean sessionReuseEnabled = true;
    private boolean allowLegacyHelloMessages = true;

    static private HashMap<String, CitrixSSLSession> sessionCache = new HashMap<String, CitrixSSLSession>(512);

    private CipherSuites cipherSuites = CipherSuites.CIPHER_ALL;

    // These are equivalent to the respective properties in the session config
    private ChainBuildingPolicy chainBuildingPolicy = ChainBuildingPolicy.CHAIN_BUILD_SERVER_OR_OS;
    private ClientCertificateSelector clientCertificateSelector = null;

    // For trusting invalid certs
    private boolean trustAll = false;

    private final ArrayList<X509KeyManager> keyManagers = new ArrayList<X509KeyManager>();
    private ArrayList<byte[]> acceptedIssuerCerts = new ArrayList<byte[]>();
    private ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    @Deprecated
    private X509HostnameVerifier hostnameVerifier = null;

    private RevocationPolicy revocationPolicy;

    CitrixSSLSocketFactory() {
        // SP800-52 compliance requires revocation checking by default
        this.revocationPolicy = (complianceMode == ComplianceMode.SSLSDK_SP_800_52) ? RevocationPolicy.MUST_CHECK : RevocationPolicy.NO_CHECK;
    }


    /**
     * It caches this session so it can be reused later
     *
     * @param config - it is cloned and kept in the session
     * @param sock   - used to retrieve the session ID
     * @return The cached (or a fresh if was not cached)
     */
    static synchronized CitrixSSLSession cacheSession(SslsdkConfig config, CitrixSSLSocket sock) {

        final long cx = sock.getContextHandle();

        // before we cache, check if existing first
        byte[] retrievedId = nativeGetSessionID(cx);

        String sessionId = new String(retrievedId);
        CitrixSSLSession ses = sessionCache.get(sessionId);
        if (ses == null) {

            byte[][] certs = nativeGetPeerCerts(cx);

            ses = new CitrixSSLSession(retrievedId, certs, config, sock);
            sessionCache.put(sessionId, ses);

            if (Debug.isON) {
                Debug.logd("Session added, java-side cache has " + sessionCache.size());
            }

        } else {
            ses.update(config, sock);
            if (Debug.isON) {
                Debug.logd("Session reused, java-side cache has " + sessionCache.size());
            }
        }
        return ses;
    }

    private SslsdkConfig createConfig() throws SSLException {
        SslsdkConfig config = new SslsdkConfig(protocolMask);
        config.setCipherSuites(cipherSuites);

        config.setRevocation(revocationPolicy);

        config.setChainBuildingPolicy(chainBuildingPolicy);
        ClientCertificateSelector myCertSelector = this.clientCertificateSelector;
        if (myCertSelector != null) {
            config.setClientCertificateSelector(myCertSelector);
        }

        if (acceptedIssuerCerts.size() > 0) {
            for (byte[] key : acceptedIssuerCerts) {
                config.nativePolicyAddCA(key);
            }
        }

        config.setAllowLegacyHelloMessages(allowLegacyHelloMessages);

        return config;
    }

    private Socket wrapSocket(Socket sock, SslsdkConfig config) throws IOException {
        return wrapSocket(sock, config, true);
    }

    private Socket wrapSocket(Socket sock, SslsdkConfig config, boolean startHandshake) throws IOException {

        if (initStatus != 0) {
            throw new CitrixSSLException("SSLSDK is not initialized");
        }

        CitrixSSLSocket citrixSSLSocket = new CitrixSSLSocket(sock, config, trustAll, this);

        if (startHandshake) {
            citrixSSLSocket.startHandshake();
        }

        return citrixSSLSocket;
    }

    /**
     * Attempts to load an old style keystore
     *
     * @param path             the keystore file
     * @param keyStoreType     the keystore type
     * @param keyStorePassword the password, may be null
     * @return the loaded keystore, or null if it could not be loaded
     */
    static private KeyStore loadKeyStore(String path, String keyStoreType, String keyStorePassword) {
        try {
            File keystoreFile = new File(path);
            if (keystoreFile.exists()) {

                KeyStore ks = KeyStore.getInstance(keyStoreType);
                FileInputStream fis = new FileInputStream(keystoreFile);

                try {
                    ks.load(fis, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
                } finally {
                    fis.close();
                }

                if (Debug.isON) {
                    Debug.logd("Loaded old-style keystore (" + ks.size() + " entries) at: " + path);
                }

                return ks;
            } else {
                Debug.logw("CA keystore at [" + path + "] does NOT exist!");
            }
        } catch (Throwable t) {
            Debug.loge("Exception while opening Android CA store [" + path + "] Returning empty");
        }
        return null;
    }

    /**
     * Initializes the SDK with the system CA store and the default compliance mode
     *
     * @param table - the table passed to the native initialization
     */
    static void setupSSLSDKDefault(int table) {
        setupSSLSDKwithCAs(table, null, defaultComplianceMode);
    }

    static synchronized void removeSession(byte[] sessionid) {
        final String sid = new String(sessionid);
        sessionCache.remove(sid);

        if (Debug.isON) {
            Debug.logd("Session removed, java-side cache has " + sessionCache.size());
        }
    }

    static boolean isInitialized() {
        return initStatus == 0;
    }

    /**
     * Turns debug logging on or off, on both the Java and the native side.
     *
     * @param onoff
     */
    public static void enableDebug(boolean onoff) {
        Debug.isON = onoff;
        nativeEnableDebug(onoff);
    }

    /**
     * Controls some runtime features of SSLSDK.
     *
     * @param feature the feature to configure
     * @param onoff   the value passed to the native side
     * @throws IllegalArgumentException - if an invalid value is passed
     */
    public static void featureConfig(Feature feature, int onoff) throws IllegalArgumentException {
        switch (feature) {
            case FEATURE_RC4MD5:
            case FEATURE_3DES:
            case FEATURE_RC4SHA:
            case FEATURE_RSA_KX:
                nativeFeatureCtrl(feature.ordinal(), onoff);
                break;
            default:
                throw new IllegalArgumentException();
        } // switch ...
    }

    /**
     * @return the singleton socket factory
     */
    static public synchronized javax.net.SocketFactory getDefault() {
        return getSocketFactory(); // this will get a socket factory with default SSLSDK configuration
    }

    /**
     * @return the FIPS mode: 1 if FIPS is enabled and 0 otherwise
     */
    public static int getFIPSMode() {
        int status;
        synchronized (CitrixSSLSocketFactory.class) {
            if (!isInitialized()) {
                if (Debug.isON) {
                    Debug.logd("calling getFIPSMode without initializing. Auto-init...");
                }
                setupSSLSDKDefault(0);
            }
            status = nativeGetFIPSMode();
        }
        return status;
    }

    /**
     * Returns the singleton socket factory, initializing the SDK first if needed.
     *
     * @return the singleton socket factory
     */
    public static CitrixSSLSocketFactory getSocketFactory() {

        synchronized (CitrixSSLSocketFactory.class) {
            if (Debug.isON) {
                Debug.logd("calling getSocketFactory with init_status=" + initStatus);
            }
            if (!isInitialized()) {
                setupSSLSDKDefault(0);
            }

            if (instance == null) {
                instance = new CitrixSSLSocketFactory();
                try {

                    // we always support 1.2 1.1 1.0
                    if (Debug.isON) {
                        Debug.logd("Citrix socket factory singleton by default negotiates " +
                                "TLSv1.2 then 1.1 then 1.0");
                    }

                    // set the default protocol mask into the default single factory
                    instance.setProtocolVersion(SSLSDK_ALL_TLS_VERSIONS);

                } catch (CitrixSSLException e) {
                    Debug.loge("Cannot set protocols in socket factory!");
                }
            }
            return instance;
        }
    } // getSocketFactory() ...

    /**
     * Loads the Android CA keystore. Tries first using provider names, then the static ones. Finally,
     * it uses the one provided by the system properties.
     */
    public static Object[] getSystemKeyStore() {
        KeyStore ks = null;
        try {
            // Android 4+ implementation
            ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Debug.logw("Loaded Android ICS+ keystore. Implementation provided by " + ks.getProvider().getName());
        } catch (Throwable anyTh) {

            Debug.logw("Loading Android ICS+ keystore fails with: " + anyTh);

            // try old method, get a BKS
            ks = loadKeyStore("/data/system/security/cacerts.bks", "BKS", null);

            // fall back to JavaSecurity storage
            if (ks == null) {
                String jssePath = System.getProperty("javax.net.ssl.trustStore", jsseCaCertsPath);
                String storeType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
                String storePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);

                ks = loadKeyStore(jssePath, storeType, storePassword);
            }

            // fall back to Java cacerts storage
            if (ks == null) {
                String path = System.getProperty("javax.net.ssl.trustStore", caCertsPath);
                String storeType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
                String storePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);

                ks = loadKeyStore(path, storeType, storePassword);
            }

        }

        if (ks == null) {
            Debug.loge("a keystore with Android CAs could not be loaded!");
            return null;
        }

        try {

            if (Debug.isON) {
                Debug.logd("Adding certs from keystore...");
            }
            ArrayList<byte[]> certs = new ArrayList<byte[]>();
            Enumeration<String> e = ks.aliases();
            String alias = "";
            Certificate cert = null;

            while (e.hasMoreElements()) {
                alias = e.nextElement();

                try {
                    cert = ks.getCertificate(alias);

                    byte[] encCert = cert.getEncoded();

                    certs.add(encCert);
                } catch (CertificateEncodingException ex) {
                    Debug.loge("*** could not add cert with alias: [" + alias + "] due to ex: " + ex.getMessage());
                }
            } // while ...

            if (Debug.isON) {
                Debug.logd("Added " + certs.size() + " certificates.");
            }

            return certs.toArray();
        } catch (Throwable th) {
            Debug.loge("Problem getting CAs: " + th);
            th.printStackTrace(System.err);
            return null;
        }
    } // getSystemKeyStore() ...

    private static native void nativeEnableDebug(boolean onoff);

    private static native void nativeFeatureCtrl(int feature, int onoff);

    private static native int nativeGetFIPSMode();

    private static native byte[][] nativeGetPeerCerts(long ctx);

    private static native byte[] nativeGetSessionID(long ctx);

    private static native int nativeInitNative(long table, Object[] certs, int compliance);

    private static native boolean nativeKeystoreSetRoot(String path);

    private static native boolean nativeSetFIPSMode(int on);

    private static native int nativeSetIdentity(long ctx, byte[] cert, byte[] key);

    private static native int nativeTerminate();

    public static boolean setFIPSMode(int on) {
        boolean success = false;

        synchronized (CitrixSSLSocketFactory.class) {
            if (!isInitialized()) {
                if (Debug.isON) {
                    Debug.logd("calling setFIPSMode without initializing. Auto-init...");
                }
                setupSSLSDKDefault(0);
            }
            success = nativeSetFIPSMode(on);
        }

        return success;
    }

    /**
     * Allows the override of the genuine keystore location.
     *
     * @param root The path of the keystore to use
     * @return the result reported by the native side
     */
    public static synchronized boolean setKeystoreRoot(String root) {
        return nativeKeystoreSetRoot(root);
    }

    public static synchronized void setupSSLSDK(int table) {
        setupSSLSDKwithCAs(table, null, defaultComplianceMode);
    }

    public static synchronized void setupSSLSDK(int table, Object[] CAs) {
        setupSSLSDKwithCAs(table, CAs, defaultComplianceMode);
    }

    public static synchronized void setupSSLSDK(int table, Object[] CAs, ComplianceMode compliance) {
        setupSSLSDKwithCAs(table, CAs, compliance);
    }

    /**
     * Initializes the SDK, loading CAs, and logs the current FIPS mode.
     *
     * @param table      the table passed to the native initialization
     * @param certs      this is a byte array of arrays (or Object representing it) that we need to give to the native side.
     *                   It has to a list of X509 root CA certs in DER encoded form
     * @param compliance which compliance mode to be used
     */
    @Deprecated
    public static synchronized void setupSSLSDKwithCAs(int table, Object[] certs, ComplianceMode compliance) {
        if (Debug.isON) {
            Debug.logd("calling CitrixSSLSocketFactory.setupSSLSDK2 with table " + table);
        }

        if (initStatus == 0) {
            if (Debug.isON) {
                Debug.logd("SSLSDK was already initialized so terminating first...");
            }
            nativeTerminate();
            initStatus = -2;
        }

        if (certs == null) {
            if (Debug.isON) {
                Debug.logd("No CAs provided. Using system keystore");
            }
            certs = getSystemKeyStore();

            if (certs == null) {
                Debug.loge("SSLSDK could not initialize! No system CA store");
                throw new RuntimeException("No system CA store!");
            }

        } else {

            if (Debug.isON) {
                Debug.logd("Using " + certs.length + " custom CAs provided");
            }
        }

        try {
            CitrixSSLSocketFactory.complianceMode = compliance;
            initStatus = nativeInitNative(table, certs, compliance.ordinal());
        } catch (Throwable th) {
            Debug.loge("SSLSDK could not initialize due to unexpected exception! Rethrowing RT from " + th);
            th.printStackTrace(System.err);
            throw new RuntimeException(th);
        }

        int curFIPSMode = 0;
        if (initStatus != 0) {
            throw new RuntimeException("SSLSDK could not initialize. Status is " + initStatus);
        } else {
            curFIPSMode = getFIPSMode();
            Debug.logw("Current FIPS status is " + ((curFIPSMode == 1) ? "ENABLED" : "DISABLED"));
        }
    }

    /**
     * Terminates the SDK
     */
    public static synchronized void terminateSSLSDK() {
        if (Debug.isON) {
            Debug.logd("calling terminateSSLSDK when init_status = " + initStatus);
        }
        nativeTerminate();
        initStatus = -2;
    }


    /**
     * Picks the first identity that a key manager offers for an RSA client alias and sets it on the socket.
     *
     * @param sock    the socket that needs a client certificate
     * @param sockctx the native context of the socket
     * @return true if a client cert was identified for the current socket.
     * @throws IOException
     */
    boolean setClientCertificate(CitrixSSLSocket sock, long sockctx) throws IOException {

        X509Certificate clientCerts[];
        PrivateKey privateKey;

        for (X509KeyManager keyManager : getKeyManagers()) {

            // Choose and store the client cert
            final String alias = keyManager.chooseClientAlias(new String[]{"RSA"}, new Principal[]{}, (Socket) sock);

            if (alias == null) {
                continue;
            } else {

                try {
                    clientCerts = keyManager.getCertificateChain(alias);
                    privateKey = keyManager.getPrivateKey(alias);

                    int rc = nativeSetIdentity(sockctx, clientCerts[0].getEncoded(), privateKey.getEncoded());
                    sock.checkStatus(rc);
                    sock.setPeerCertificates(clientCerts);

                    if (Debug.isON) {
                        Debug.logd("setClientCertFromKMs: chosen alias (" + alias + ") DN: " + clientCerts[0].getSubjectDN().getName());
                    }

                } catch (CertificateEncodingException e) {
                    Debug.loge("Encoding exception on identity with alias " + alias + ": " + e);
                    throw new CitrixSSLException(e);
                }

                return true;
            }
        }

        return false;
    }

    public void addKeyManager(KeyManager km) {
        synchronized (keyManagers) {
            X509KeyManager xkm = (X509KeyManager) km;

            if (xkm == null) {
                Debug.loge("Trying to add a null key manager!");
                return;
            }

            keyManagers.add(xkm);
        }
    }

    public void addTrustManager(X509TrustManager trustManager) {

        trustManagers.add(trustManager);

        X509Certificate[] issuers = trustManager.getAcceptedIssuers();
        if (issuers == null) {
            return;
        }
        for (int z = 0; z < issuers.length; z++) {
            try {

                byte[] encoded = issuers[z].getEncoded();

                if (encoded == null) {
                    Debug.loge("addTrustManager: You are passing a null cert!");
                    continue;
                }

                acceptedIssuerCerts.add(encoded);

            }

            catch (Exception e) {
                Debug.loge("addTrustManager: Cert passed cannot be encoded!");
            }
        }
    }

    public void clearKeyManagers() {
        synchronized (keyManagers) {
            keyManagers.clear();
        }
    }

    public void clearTrustManagers() {
        trustManagers.clear();
        acceptedIssuerCerts.clear();
    }

    /*
	   Primitive opener
	*/
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {

        if (Debug.isON) {
            Debug.logd("connectSocket -- lower %s connected to [%s:%d]", socket != null && socket.isConnected() ? "already" : "NOT", host, port);
        }

        Socket sock = socket;

        if (socket == null || !socket.isConnected()) {

            sock = PlainSocketFactory.getSocketFactory().connectSocket(socket, host, port, localAddress, localPort, params);
        }

        SslsdkConfig config = createConfig();
        config.setCommonName(host);
        return wrapSocket(sock, config);
    }

    @Override
    public Socket createSocket() throws IOException {
        if (Debug.isON) {
            Debug.logd("createSocket 0 [not connected]");
        }
        final Socket s = new Socket();
        SslsdkConfig config = createConfig();
        return wrapSocket(s, config, false);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        if (Debug.isON) {
            Debug.logd("createSocket 1 to host [" + host + ":" + port + "]");
        }

        final Socket s = new Socket(host, port);
        boolean wrapped = false;
        try {
            SslsdkConfig config = createConfig();
            config.setCommonName(host);
            Socket result = wrapSocket(s, config);
            wrapped = true;
            return result;
        } finally {
            if (!wrapped) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public Socket createSocket(String hostname, int port, InetAddress clientHostname, int clientPort) throws IOException, UnknownHostException {
        if (Debug.isON) {
            Debug.logd("createSocket 2 to host [" + hostname + "]");
        }
        final Socket s = new Socket(hostname, port, clientHostname, clientPort);
        SslsdkConfig config = createConfig();
        config.setCommonName(hostname);
        return wrapSocket(s, config);
    }

    @Override
    public Socket createSocket(InetAddress remoteHost, int remotePort) throws IOException {
        if (Debug.isON) {
            Debug.logd("createSocket 3");
        }
        return wrapSocket(new Socket(remoteHost, remotePort), createConfig());
    }

    @Override
    public Socket createSocket(InetAddress remoteHost, int remotePort, InetAddress clientHost, int clientPort) throws IOException {
        if (Debug.isON) {
            Debug.logd("createSocket 4");
        }
        return wrapSocket(new Socket(remoteHost, remotePort, clientHost, clientPort), createConfig());
    }

    @Override
    public Socket createSocket(Socket existingSock, String host, int port, boolean autoClose) throws IOException {

        if (Debug.isON) {
            Debug.logd("createSocket 5 (lower " + (existingSock != null && existingSock.isConnected() ? "already" : "NOT") + " connected) to host [" + host + ":" + port + "]");
        }

        Socket socket = existingSock;

        if (existingSock == null) {
            socket = new Socket(host, port);
        } else if (!existingSock.isConnected()) {
            existingSock.connect(new InetSocketAddress(host, port));
        }
        SslsdkConfig config = createConfig();
        config.setCommonName(host);
        return wrapSocket(socket, config);

    }

    public void enableSessionReuse(boolean on) {
        sessionReuseEnabled = on;
    }

    public ClientCertificateSelector getClientCertificateSelector() {
        return clientCertificateSelector;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Deprecated
    public X509HostnameVerifier getHostnameVerifier() {
        return this.hostnameVerifier;
    }

    public X509KeyManager[] getKeyManagers() {
        synchronized (keyManagers) {
            return keyManagers.toArray(new X509KeyManager[keyManagers.size()]);
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    /**
     * Checks whether the given socket was created by this SSL implementation.
     *
     * @param socket the socket to check
     * @return true if the socket is a CitrixSSLSocket instance
     */
    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return socket instanceof CitrixSSLSocket;
    }

    /**
     * querying the session re-use property
     *
     * @return true if session re-use is enabled
     */
    public boolean isSessionReuseEnabled() {
        return sessionReuseEnabled;
    }

    public boolean removeKeyManager(X509KeyManager km) {
        boolean found = false;

        synchronized (keyManagers) {
            found = (km == null) ? false : keyManagers.remove(km);
        }

        return found;
    }

    /**
     * Sets whether legacy hello messages are allowed.
     *
     * @param onoff true if legacy hello messages are allowed.
     */
    public void setAllowLegacyHelloMessages(boolean onoff) {
        allowLegacyHelloMessages = onoff;
    }

    /**
     * Indicates what should be used as chain building routine.
     *
     * @param policy
     */
    public void setChainBuildingPolicy(ChainBuildingPolicy policy) {
        chainBuildingPolicy = policy;
    }

    /**
     * setCipherSuites - Configure supported ciphers with as a mask
     * for this Socket.
     * Configures the values supported by the socket factory
     *
     * @param mask
     */
    public void setCipherSuites(CipherSuites mask) {
        cipherSuites = mask;
    }

    public void setClientCertificateSelector(ClientCertificateSelector cs) {
        clientCertificateSelector = cs;
    }

    @Deprecated
    public void setHostnameVerifier(X509HostnameVerifier hv) {
        hostnameVerifier = hv;
    }

    /**
     * Sets the protocol mask used by this factory. The bits can be ORed:
     * 1=SSLv3, 2=TLS1.0, 4=TLS1.1, 8=TLS1.2, 128=force SSLv3.
     * SSLv3 is only kept when 128 is set as well.
     *
     * @param protocols
     * @throws CitrixSSLException if no valid protocol remains
     */
    public void setProtocolVersion(int protocols) throws CitrixSSLException {
        protocols &= (SSLSDK_ALL_VERSIONS | SSLSDK_FORCESSLV3);

        // If ForceSSLv3 is not set, remove SSLv3 from the list
        if ((protocols & SSLSDK_FORCESSLV3) == 0) {
            protocols = protocols & (~SSLSDK_SSLV3);
        }

        if (protocols == 0) {
            Debug.loge("Invalid protocols [%s] passed to setProtocolVersion!", protocols);
            throw new CitrixSSLException("Invalid protocol " + protocols +
                    ". Valid protos are 1=SSL3, 2=TLS10, 4=TLS11, 8=TLS12, 128=ForceSSL3. They can be ORed.");
        }

        protocolMask = protocols;

        if (Debug.isON) {
            Debug.logd("this SocketFactory is using proto mask " + protocolMask);
        }
    }

    /**
     * Sets the revocation policy. In SP800-52 mode only MUST_CHECK or MUST_CHECK_ALL are accepted.
     *
     * @param policy - the revocation policy to set
     */
    public void setRevocationPolicy(RevocationPolicy policy) {
        if (complianceMode == ComplianceMode.SSLSDK_SP_800_52 && policy != RevocationPolicy.MUST_CHECK && policy != RevocationPolicy.MUST_CHECK_ALL) {
            Debug.loge("Revocation policy can only be changed to MUST_CHECK or MUST_CHECK_ALL in SP800-52 mode. Ignoring " + policy + "...");
            return;
        }

        this.revocationPolicy = policy;
    }


    /**
     * trustAll - controls whether this factory will ignore any errors and trust all
     * certificates it receives. If FALSE (default), it will be evaluated normally.
     *
     * @param trustAll TRUE works like a PERMIT-ALL, when FALSE the normal policy will be used
     */
    public void setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
    }
}
