/*
 * View contract carrying a host name with its X.509 certificate chain and an optional Android
 * SslCertificate, all final.
 */
package app.storeflow;

import android.net.http.SslCertificate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvaro.client.Receiver.contracts.ViewContract;

import java.security.cert.X509Certificate;

public final class SslCertificateHolder extends ViewContract
{
    @Nullable
    private final SslCertificate sslCertificate;
    @Nullable
    private final X509Certificate[] certificateChain;
    @NonNull
    private final String host;

    public SslCertificateHolder(@NonNull final String host,
                                @NonNull final X509Certificate[] certificateChain,
                                @Nullable final SslCertificate sslCertificate)
    {
        this.host = host;
        // Stores the array reference as given, so later changes to the caller's array show through
        // getCertificateChain.
        this.certificateChain = certificateChain;
        // May be null; the chain argument is still required.
        this.sslCertificate = sslCertificate;
    }

    @Nullable
    public SslCertificate getSslCertificate() {
        return this.sslCertificate;
    }

    @Nullable
    public X509Certificate[] getCertificateChain() {
        return this.certificateChain;
    }

    public @NonNull String getHost() {
        return this.host;
    }
}
