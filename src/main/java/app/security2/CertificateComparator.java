package app.security2;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;

/**
 * Utility class used to verify certificates match.
 */
public class CertificateComparator {

    /**
     * Compares the issued to, issued by, expiry date, the effective date and the encoded
     * X.509 certificate of two ssl certificates
     */
    public static boolean certificatesMatch(SslCertificate cert1, SslCertificate cert2) {
       // All five fields must agree; any difference makes the caller prompt again.
       return   dNamesEqual(cert1.getIssuedTo(), cert2.getIssuedTo()) &&
                dNamesEqual(cert1.getIssuedBy(), cert2.getIssuedBy()) &&
                cert1.getValidNotAfterDate().compareTo( cert2.getValidNotAfterDate()) == 0 &&
                cert1.getValidNotBeforeDate().compareTo( cert2.getValidNotBeforeDate()) == 0 &&
                x509Equal(cert1, cert2);
    }

    private static boolean x509Equal(SslCertificate cert1, SslCertificate cert2) {
        X509Certificate x509a = cert1.getX509Certificate();
        X509Certificate x509b = cert2.getX509Certificate();
        if (x509a == null || x509b == null) {
            // Two missing X509 forms count as equal; exactly one missing does not.
            return x509a == x509b;
        }
        return x509a.equals(x509b);
    }

    private static boolean dNamesEqual(SslCertificate.DName dname1, SslCertificate.DName dname2) {
        String name1 = dname1.getDName();
        String name2 = dname2.getDName();
        // A null name on the first certificate never matches, even if the second is also null.
        return name1 != null && name1.equals(name2);
    }
}
