/*
 * Stand-in for the private-key operations binding of the vendor's native TLS SDK (a JNI class whose
 * library, fullsslsdk, no registry serves). It declares the members that the client-certificate
 * code calls. The library is not on this machine, so PkOperations' own load check leaves the
 * challenge unanswered and LandatoHelper's calls report the library missing
 * (UnsatisfiedLinkError); the native methods are never run here.
 */
package com.pelvaro.sdk.pkop;

public class NativePKOp {
    /** Status of the last operation; 0 is success. */
    public static int status;

    /** Imports a PKCS#12 blob (certificate and private key) into the native key store; 0 on success. */
    public static native int importPKCS12DataBlob(byte[] p12Blob, String password);

    /** Answers a gateway's private-key operation request with the imported key; null on failure (see status). */
    public static native byte[] processLandatoOpRequest(byte[] request);

    /** Drops the imported key; 0 on success. */
    public static native int clearLandatoOp();
}
