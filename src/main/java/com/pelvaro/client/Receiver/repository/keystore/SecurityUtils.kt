/*
 * Decodes Base64 text and checks signatures on certificates and JWTs with the standard Java
 * security APIs. parseCertificate turns certificate text into an X509Certificate, or logs and
 * returns null on failure. verifyCertificate uses it to load a root CA, then checks that a given
 * certificate names that CA as issuer and carries its signature. verifyJwt checks an RSA SHA-256
 * signature over a compact JWT, decoding the signature segment with decodeUrlSafeBase64. Both
 * verify methods report failure as false rather than throwing, and log through a Logger that Koin
 * resolves lazily.
 */
package com.pelvaro.client.Receiver.repository.keystore

import android.util.Base64
import com.pelvaro.client.Receiver.common.Logger
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.ByteArrayInputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class SecurityUtils : KoinComponent {

    /**
     * Resolved from Koin on first use of logger, not when the object is built.
     */
    private val loggerLazy = inject<Logger>()
    private val logger get() = loggerLazy.value
    private val tag = "SecurityUtils"

    /**
     * JWT signatures are checked as RSA with SHA-256, the JWS RS256 scheme.
     */
    private val signatureAlgorithm = "SHA256withRSA"

    /**
     * URL_SAFE expects '-' and '_' in place of '+' and '/', the alphabet used in JWT segments.
     */
    fun decodeUrlSafeBase64(data: String): ByteArray {
        val flags = Base64.URL_SAFE
        return Base64.decode(data, flags)
    }

    fun decodeBase64String(data: String): String {
        val flags = Base64.DEFAULT
        val bytes = Base64.decode(data, flags)
        return bytes.toString(charset = Charsets.UTF_8)
    }

    fun parseCertificate(certificateText: String?): X509Certificate? {
        return try {
            // The text is encoded to UTF-8 bytes before the X.509 factory reads it.
            val cf = CertificateFactory.getInstance("X.509")
            cf.generateCertificate(
                certificateText?.let {
                    ByteArrayInputStream(it.toByteArray())
                }
            ) as X509Certificate?
        } catch (exception: CertificateException) {
            logger.error(tag, "CertificateException occurred in getPublicKey()")
            null
        } catch (exception : Exception) {
            logger.error(tag, "getX509Cert exception occured e: ${exception.message}")
            null
        }
    }

    fun verifyCertificate(toVerify: X509Certificate, rootCaPem: String?): Boolean {
        val rootCa = parseCertificate(rootCaPem)

        // Only expiry makes the method return false here; other validity exceptions, such as a CA
        // that is not yet valid, are logged and checking goes on.
        rootCa?.also {
            try {
                (it.checkValidity())
            } catch (exception: CertificateExpiredException) {
                logger.error(tag, "Root CA is expired and should be replaced")
                return false
            } catch (exception : Exception) {
                logger.error(tag, "validateRootCA exception e:${exception.message}")
            }
        }

        // The certificate's issuer name must equal the root's subject name before the signature is
        // checked; verify throws on a bad signature, which becomes false.
        return if (toVerify.issuerDN == rootCa?.subjectDN) {
            try {
                toVerify.verify(rootCa?.publicKey)
                true
            } catch (e: Exception) {
                false
            }
        } else false
    }

    fun verifyJwt(jwt: String, publicKey: PublicKey): Boolean {
        // A compact JWT has a header, a payload and a signature separated by dots; "a.b.c" gives
        // signedData "a.b" and signature bytes decoded from "c".
        val parts = jwt.split(".")
        if (parts.size != 3) {
            return false
        }

        val signedData = "${parts[0]}.${parts[1]}"
        try {
            val signature = Signature.getInstance(signatureAlgorithm)
            signature.initVerify(publicKey)
            signature.update(signedData.toByteArray())
            return signature.verify(decodeUrlSafeBase64(parts[2]))
        } catch (exception: NoSuchAlgorithmException) {
            logger.error(tag, "NoSuchAlgorithmException occurred in verifyJWT()")
        } catch (exception: InvalidKeyException) {
            logger.error(tag, "InvalidKeyException occurred in verifyJWT()")
        } catch (exception: SignatureException) {
            logger.error(tag, "SignatureException occurred in verifyJWT()")
        } catch (e: Exception) {
            logger.error(tag, "Exception in verifyJWT() reason:${e.message}")
        }

        // Reached after any exception, so every failure reads as an invalid token.
        return false
    }
}
