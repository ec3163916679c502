package app.security2;

import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class CertHostVerifier {
    /**
     * Parse the 'X500 principal' string, and return the first value associated with the "CN"
     * (commonName) key.
     *
     * The common name generally is the (single) host name an SSL certificate covers - e.g.
     * "www.twitter.com", or "*.twitter.com" if a wildcard certificate covers the domain & all
     * subdomains. Note a wildcard 'host name' does NOT cover deeper subdomains (e.g.
     * "x.y.twitter.com" would NOT be matched by "*.twitter.com")
     *
     * @param cert the cert to extract the principal from
     * @return the common name, if the principal contains one (most do), or else null
     */
    private String getCommonName(X509Certificate cert) {
        // The subject DN is read in RFC 2253 form and split on unescaped separators, so only a
        // whole attribute whose key is "CN" is taken.
        String prin = cert.getSubjectX500Principal().getName();  // "X500 principal"
        int keyStart = 0;
        for (int i = 0; i <= prin.length(); i++) {
            char c = (i < prin.length()) ? prin.charAt(i) : ',';
            if (c == '\\') { i++; continue; }
            if (c != ',' && c != '+')  continue;
            // The value runs to the next unescaped separator or to the end of the string
            String keyValue = prin.substring(keyStart, i);
            if (keyValue.startsWith("CN="))  return keyValue.substring(3);  // length of "CN="
            keyStart = i + 1;
        }
        return null;
    }

    /**
     * Verifies that 'host' matches the 'pattern'.
     *
     * @param host - the host name at the other end of the connection
     * @param pattern the pattern to match ('host') against
     * @return true if 'host' does match, else false
     */
    private boolean matchesHostPattern(String host, String pattern) {
        // Match upper-case, lower-case, mix-case equally
        if (host.equalsIgnoreCase(pattern))  return true;

        String[] pp = pattern.split("\\.");
        String[] hp = host.split("\\.");

        // Unequal section counts won't be valid host names
        if (pp.length != hp.length)  return false;
        // split never returns an empty array for a non-empty string, but "." alone gives zero
        // sections and must not match.
        if (pp.length == 0)  return false;

        // Only the 1st section may be a wildcard topmost level of host/pattern name
        for (int s = 1; s < pp.length; s++) {
            // Every label below the first must match exactly, so "*.a.com" covers "x.a.com" but
            // never "x.y.a.com" or "a.com".
            if (hp[s].equalsIgnoreCase(pp[s]))  continue;
            else  return false;
        }

        // Allow an asterisk in the first (top-most level) section only
        return "*".equals(pp[0]);
    }

    /**
     * Attempts to verify the peer has a name that matches what we expected.
     *
     * @param sess the established session to verify
     * @throws SSLPeerUnverifiedException if the peer's name doesn't match what we expected
     */
    private void verifyPeerName(SSLSession sess) throws SSLPeerUnverifiedException {
        // Declared outside the try so the host name is in scope for every failure message.
        String hostName = null;
        try {
            hostName = sess.getPeerHost();
            if (hostName == null) {
                throw new SSLPeerUnverifiedException("No peer host to verify");
            }

            // Index 0 of the peer chain is the server's own certificate; a session without peer
            // certificates throws before this.
            X509Certificate cert = (X509Certificate)sess.getPeerCertificates()[0];

            // Null means the certificate has no subjectAltName extension at all, as distinct from
            // having entries of other types.
            Collection<List<?>> ipAddrs = cert.getSubjectAlternativeNames();
            if (ipAddrs == null) {
                // Without subjectAltName entries, the host name is checked against the cert's CommonName
                String cn = getCommonName(cert);
                if ((cn != null) && matchesHostPattern(hostName, cn))  return;

                // Saw the 'connected to' host name, but didn't match the cert
                throw new SSLPeerUnverifiedException("No IP address " +
                        "in the certificate did not match the requested Host:" + hostName);
            }
            else if (AddressUtil.isIpAddress(hostName))  {
                // An IP address host must match an iPAddress subjectAltName entry
                for (List<?> subj : ipAddrs) {
                    // Result is a tuple: key id, value string or int
                    if (subj.size() != 2) {
                        // Entries that are not a (type, value) pair are skipped rather than
                        // failing the whole check.
                        continue;
                    }

                    // For ipAddr (type 7) the second field is a string (which can be IPv4 or IPv6)
                    if (((Integer) subj.get(0)).intValue() == 7) {
                        String match = (String) subj.get(1);
                        // IP text is compared literally, so differently written forms of the same
                        // IPv6 address do not match.
                        if (hostName.equalsIgnoreCase(match))  return;
                    }
                }

                // Host name looks like an IP address, but didn't match anything in the cert
                throw new SSLPeerUnverifiedException("No IP address in the certificate did " +
                        "not match the requested Host:" + hostName);
            }

            // Otherwise the host name is checked against the cert's dNSName subjectAltName entries
            boolean foundDNS = false;
            // Only reached for a non-IP host on a certificate that has subjectAltName entries.
            for (List<?> subj : ipAddrs) {
                // Result is a tuple: key id, value string or int
                if (subj.size() != 2) {
                    continue;
                }

                // For dNSName (type 2) the second field is a string
                if (((Integer) subj.get(0)).intValue() == 2) {
                    foundDNS = true;
                    String lookForMatch = (String) subj.get(1);

                    if (matchesHostPattern(hostName, lookForMatch))  return;
                }
            }

            //
            // Saw dnsName entries in the cert, but none matched - so fail
            // if no dNSNames entries, try CommonName if present
            if (!foundDNS) {
                // CommonName is consulted only when no dNSName entry exists; a certificate with
                // non-matching dNSNames never falls back to it.
                String cn = getCommonName(cert);
                if ((cn != null) && matchesHostPattern(hostName, cn))  return;
            }

            throw new SSLPeerUnverifiedException("No name in the certificate did not match " +
                     "the requested " + hostName);

        } catch (CertificateParsingException exception) {
            // A certificate whose extensions cannot be parsed is treated as an unverified peer.
            throw new SSLPeerUnverifiedException("Unable to parse the remote certificate" +
                    " to verify its name: " + exception.getMessage());
        }
    }

    /**
     * Verifies that the SSL Session has a name that matches what we expected.
     *
     * @param hostNameOfEntity name (or IP as a string) used to establish the SSL Session
     * @param session established session to verify
     * @return true if the peer's name matches what we expected, else false
     */
    public boolean verifySession(String hostNameOfEntity, SSLSession session) {
        // A null host name always yields false without consulting any verifier.
        if (hostNameOfEntity != null) {
            final HostnameVerifier verifier =
                    HttpsURLConnection.getDefaultHostnameVerifier();

            // The platform verifier is tried first; the custom matching below is reached only when
            // it rejects.
            if (verifier.verify(hostNameOfEntity, session)) {
                return true;
            }

            // Fall back to matching the certificate's subjectAltName entries or CommonName
            try {
                if (!hostNameOfEntity.equalsIgnoreCase(session.getPeerHost())) {
                    throw new SSLPeerUnverifiedException("Session peer host does not match " +
                            "the requested Host:" + hostNameOfEntity);
                }
                verifyPeerName(session);
                return true;
            } catch (SSLPeerUnverifiedException e) {
                // The failure is logged and reported as false instead of propagating.
                AppLog.error("HostName" , "!@ caught exception in validation " + e);
            }
        }
        return false;
    }

    /**
     * Verifies that the socket's peer has a name that matches what we expected.
     *
     * @param socket to check for hostname verification
     * @throws SSLPeerUnverifiedException -  if the peer's name doesn't match what we expected
     */
    public void verifySocket(SSLSocket socket) throws SSLPeerUnverifiedException {
        SSLSession session = socket.getSession();
        if (session != null) {
            String hostName = session.getPeerHost();
            // With no peer host to compare, the socket is rejected.
            if (hostName == null) {
                throw new SSLPeerUnverifiedException("No peer host to verify");
            }
            final HostnameVerifier verifier = HttpsURLConnection
                    .getDefaultHostnameVerifier();

            if (verifier.verify(hostName, session)) {
                return;
            }

            // Fall back to matching the certificate's subjectAltName entries or CommonName
            verifyPeerName(session);
        } else {
            // A null session is only logged; the method returns normally, so callers see no
            // failure.
            AppLog.error("HostName", "Socket.getSession returned null");
        }
    }
}
