/*
 * Presents a TLS session through the standard SSLSession interface, backed by a native socket and
 * a configuration object. The session keeps its id, creation time and a name-to-value map for its
 * whole life. The peer chain, configuration and socket can be swapped out by reuse. Peer
 * certificates are held as encoded byte arrays and parsed again on each request. Cipher and
 * protocol queries go live to the socket, and peer identity comes from the configuration's common
 * name.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class CitrixSSLSession
    implements SSLSession
{
    /**
     * Hex 0x4800 is 18432 bytes; this value is returned for both the packet and the application
     * buffer size.
     */
    private static final int SSL_PACKET_BUFFER_SIZE = 0x4800;

    private CitrixSSLContext context;
    private long creationTime;
    private long accessTime;
    private byte[] id;
    /**
     * One encoded certificate per element, in the order the peer sent them; null means no chain is
     * available, and both peer-certificate getters then throw.
     */
    private byte[][] certchain;
    private HashMap<String, Object> values;
    private CCKConfig config;
    private CitrixSSLSocket ccksocket;

    CitrixSSLSession(final CitrixSSLContext context, final byte[] id, final byte[][] certchain, final CCKConfig config,
                     final CitrixSSLSocket ccksocket)
    {
        this.context = context;
        // The access time is set equal to the creation time here and no shown method changes it
        // afterwards, so both getters return the same instant.
        this.creationTime = new Date().getTime();
        this.accessTime = this.creationTime;
        this.id = id;
        this.certchain = certchain;
        this.values = new HashMap<String, Object>();
        this.config = config;
        this.ccksocket = ccksocket;
    }

    @Override
    public int getApplicationBufferSize()
    {
        return getPacketBufferSize();
    }

    @Override
    public String getCipherSuite()
    {
        // Before the socket connects, or after it disconnects, this returns the standard null
        // cipher-suite name instead of asking the native layer.
        return ccksocket.isConnected() ? ccksocket.nativeGetActiveCipher() : "SSL_NULL_WITH_NULL_NULL";
    }

    @Override
    public long getCreationTime()
    {
        return creationTime;
    }

    @Override
    public byte[] getId()
    {
        return this.id;
    }

    @Override
    public long getLastAccessedTime()
    {
        return accessTime;
    }

    @Override
    public Certificate[] getLocalCertificates()
    {
        // The certificates are whatever the socket saved for client authentication, so the result
        // depends on that socket's handshake state.
        return ccksocket.getSavedClientCerts();
    }

    @Override
    public Principal getLocalPrincipal()
    {
        String clientCertHandle = config.getClientCertificateHandle();
        // The same handle string is passed for both principal arguments.
        return new CitrixPrincipal(clientCertHandle, clientCertHandle);
    }

    @Override
    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
    {
        if (CCK.isDebugEnabled())
            Debug.logd("CitrixSSLSession.getPeerCertificateChain() enter");

        if (certchain == null)
        {
            if (CCK.isDebugEnabled())
                Debug.logd("no certificate chain, exiting...");

            throw new SSLPeerUnverifiedException("No peer certificate chain available");
        }
        if (CCK.isDebugEnabled())
            Debug.logd("processing %d certs", certchain.length);

        // Each element is parsed with the legacy javax.security.cert API. One bad encoding aborts
        // the whole call with SSLPeerUnverifiedException, so no partly filled array is returned.
        X509Certificate[] chain = new X509Certificate[certchain.length];
        for (int ix = 0; ix < certchain.length; ++ix)
        {
            try
            {
                chain[ix] = X509Certificate.getInstance(certchain[ix]);
                if (CCK.isDebugEnabled())
                {
                    Debug.logd("Certificate %d", ix + 1);
                    Debug.logd("  Subject:   %s", chain[ix].getSubjectDN());
                    Debug.logd("  Issuer:    %s", chain[ix].getIssuerDN());
                    Debug.logd("  Serial No: %s", chain[ix].getSerialNumber().toString());
                }
            }
            catch (CertificateException e)
            {
                Debug.loge("Cannot obtain cert from encoded!");
                throw new SSLPeerUnverifiedException("Cannot obtain cert from encoded in peer chain due to: " + e);
            }
        }

        return chain;
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
        if (CCK.isDebugEnabled())
            Debug.logd("CitrixSSLSession.getPeerCertificates() enter");

        if (certchain == null)
        {
            if (CCK.isDebugEnabled())
                Debug.logd("no certificate chain, exiting...");

            throw new SSLPeerUnverifiedException("No peer certificate chain available");
        }
        if (CCK.isDebugEnabled())
            Debug.logd("processing %d certs", certchain.length);

        Certificate[] chain = new Certificate[certchain.length];
        try
        {
            // A single X.509 factory decodes every element. Its checked exception is wrapped so
            // that callers only ever see SSLPeerUnverifiedException.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            for (int ix = 0; ix < certchain.length; ++ix)
            {
                ByteArrayInputStream certstream = new ByteArrayInputStream(certchain[ix]);

                chain[ix] = cf.generateCertificate(certstream);
                if (CCK.isDebugEnabled())
                {
                    Debug.logd("Certificate %d", ix + 1);
                    try
                    {
                        // The factory has already consumed the stream, so it is rewound before the
                        // legacy parser reads the same bytes again for logging.
                        certstream.reset();
                        X509Certificate fmtstream = X509Certificate.getInstance(certstream);
                        Debug.logd("  Subject:   %s", fmtstream.getSubjectDN());
                        Debug.logd("  Issuer:    %s", fmtstream.getIssuerDN());
                        Debug.logd("  Serial No: %s", fmtstream.getSerialNumber().toString());
                    }
                    catch (CertificateException e)
                    {
                        // A failure in the logging-only parse is swallowed here; the certificate
                        // decoded above stays in the result.
                        Debug.logd("No information available");
                    }
                }
            }
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new SSLPeerUnverifiedException("Cannot obtain cert from encoded in peer chain due to: " + e);
        }

        return chain;
    }

    @Override
    public String getPeerHost()
    {
        // The host comes from the configured peer common name, not from the socket's remote
        // address.
        return config.getPeerCommonName();
    }

    @Override
    public int getPeerPort()
    {
        return ccksocket.getPort();
    }

    @Override
    public Principal getPeerPrincipal()
    {
        String peerCommonName = config.getPeerCommonName();
        return new CitrixPrincipal(peerCommonName, peerCommonName);
    }

    @Override
    public SSLSessionContext getSessionContext()
    {
        // Returns null, so callers can't reach a shared session cache through this session.
        return null;
    }

    @Override
    public String getProtocol()
    {
        return ccksocket.nativeGetActiveProtocol();
    }

    public int getProtocolOverhead()
    {
        return ccksocket.getProtocolOverhead();
    }

    @Override
    public Object getValue(String name)
    {
        return values.get(name);
    }

    @Override
    public String[] getValueNames()
    {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public void invalidate()
    {
        // The context removes this session by its id; the fields of this object are left
        // unchanged.
        context.removeSession(id);
    }

    @Override
    public boolean isValid()
    {
        // Returns true unconditionally, including after invalidate has been called.
        return true;
    }

    @Override
    public void putValue(String name, Object value)
    {
        // HashMap semantics apply: a repeated name replaces the earlier value, and null names and
        // values are accepted.
        values.put(name, value);
    }

    @Override
    public void removeValue(String name)
    {
        values.remove(name);
    }

    /**
     * Rebinds the session to a new connection's chain, configuration and socket while keeping the
     * id, timestamps and stored values.
     */
    void reuse(byte[][] certchain, CCKConfig config, CitrixSSLSocket ccksocket)
    {
        this.certchain = certchain;
        this.config = config;
        this.ccksocket = ccksocket;
    }

    @Override
    public int getPacketBufferSize()
    {
        return SSL_PACKET_BUFFER_SIZE;
    }
}
