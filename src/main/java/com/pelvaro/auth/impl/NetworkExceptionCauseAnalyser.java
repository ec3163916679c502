/*
 * Classifies a network failure by searching the exception's cause chain for specific types in a
 * fixed order of precedence. If there is no SSLException the failure is a network failure;
 * otherwise an expired certificate comes first, then any other certificate exception, then SSL in
 * general. The result carries the cause, a readable message, and the exceptions that were found.
 */
package com.pelvaro.auth.impl;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;

import javax.net.ssl.SSLException;

/**
 * Walks the cause chain of a network exception and says what failed: the network, the server's
 * certificate, an expired client certificate, or the SSL handshake otherwise.
 */
public class NetworkExceptionCauseAnalyser {

    public enum FailureCause {
        NetworkFailure,
        ServerCertificateRejected,
        ClientCertificateExpired,
        SSLFailure
    }

    public static class CauseAnalysis {
        private final FailureCause failureCause;
        private final String message;
        private final SSLException sslException;
        /**
         * Non-null only for ServerCertificateRejected; every other outcome passes null.
         */
        private final CertificateException serverCertificateException;

        CauseAnalysis(FailureCause failureCause, String message, SSLException sslException,
                      CertificateException serverCertificateException) {
            this.failureCause = failureCause;
            this.message = message;
            this.sslException = sslException;
            this.serverCertificateException = serverCertificateException;
        }

        public FailureCause getFailureCause() {
            return failureCause;
        }

        public String getMessage() {
            return message;
        }

        public SSLException getSslException() {
            return sslException;
        }

        public CertificateException getServerCertificateSslException() {
            return serverCertificateException;
        }
    }

    public static CauseAnalysis analyse(Exception inner, boolean isProxyRequest) {
        // Suffix added to every message, for example "Network failure (through the proxy): ..."
        // when the request used a proxy.
        String where = isProxyRequest ? " (through the proxy)" : "";
        SSLException ssl = new ExceptionChainWalker<>(SSLException.class).findCause(inner);
        // With no SSLException anywhere in the chain, certificate exceptions are ignored and both
        // exception fields stay null.
        if (ssl == null) {
            return new CauseAnalysis(FailureCause.NetworkFailure, "Network failure" + where + ": " + inner, null, null);
        }
        // Checked before the general search because CertificateExpiredException is a subclass of
        // CertificateException, which that search would otherwise match first.
        CertificateExpiredException expired = new ExceptionChainWalker<>(CertificateExpiredException.class).findCause(inner);
        if (expired != null) {
            return new CauseAnalysis(FailureCause.ClientCertificateExpired, "Client certificate expired" + where + ": " + expired, ssl, null);
        }
        CertificateException cert = new ExceptionChainWalker<>(CertificateException.class).findCause(inner);
        if (cert != null) {
            return new CauseAnalysis(FailureCause.ServerCertificateRejected, "Server certificate rejected" + where + ": " + cert, ssl, cert);
        }
        // An SSL failure with no certificate exception in the chain.
        return new CauseAnalysis(FailureCause.SSLFailure, "SSL failure" + where + ": " + ssl, ssl, null);
    }
}
