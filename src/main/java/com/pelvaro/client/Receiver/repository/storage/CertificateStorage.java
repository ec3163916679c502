/*
 * Contract for keeping server certificates keyed by URL, both a single SslCertificate and an X509
 * chain with its DER bytes; storing or reading a chain may throw CertStorageException.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;

import java.security.cert.X509Certificate;

public interface CertificateStorage {
    void storeCertificate(String url, SslCertificate certificate);

   SslCertificate getCertificate(String url);

   void storeCertificateChain(String url, byte[] derbytes, X509Certificate[] certificateChain) throws CertStorageException;

   void removeCertificateChain(X509Certificate[] certificateChain);

   X509Certificate[] getCertificateChain(String url) throws CertStorageException;

}
